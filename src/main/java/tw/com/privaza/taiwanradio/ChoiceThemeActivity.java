/*
 * Lets the user pick the light theme (0) or the dark theme (1), then restarts the app on that
 * choice. Tapping a radio button stores the theme through AppSettings right away and opens a new
 * copy of this screen, whose onCreate reads the stored theme to check the matching button. The
 * done button stores the theme again, mirrors it as a string in the default SharedPreferences,
 * clears the firstChannelUpdate flag, and launches WelcomeActivity in a new, cleared task.
 */
package tw.com.privaza.taiwanradio;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import util.ThemeHelper;

import androidx.appcompat.app.AppCompatActivity;
import app.settings.AppSettings;

public class ChoiceThemeActivity extends AppCompatActivity {
    public RadioGroup themeRadioGroup;
    public RadioButton lightThemeButton;
    public RadioButton darkThemeButton;

    /**
     * 点击任何Theme按钮均可
     */
    public void radioButtonClick(View v) {
        switch (v.getId()) {
            case R.id.radioButtonLight:
                AppSettings.setThemeMode(this,0);
                break;

            case R.id.radioButtonDark:
                AppSettings.setThemeMode(this,1);
                break;
        }
        //切换Theme后直接重新启动 ChoiceThemeActivity
        Intent intent = new Intent(this, ChoiceThemeActivity.class);
        // This instance is not finished, so each tap stacks another copy; the clear-task launch in
        // btn_done_click removes them all.
        startActivity(intent);
    }
    public void btn_done_click(View view) {
        try {
            String currentTheme;
            //选择Theme后确定直接设置Theme
            if (themeRadioGroup.getCheckedRadioButtonId() == R.id.radioButtonDark) {
                AppSettings.setThemeMode(this, 1);
                currentTheme = String.valueOf(1);
            } else {
                AppSettings.setThemeMode(this, 0);
                currentTheme = String.valueOf(0);
            }

            // 设定选中后的blocktheme到sharepreference
            try {
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = settings.edit();
                // Saved as the string "0" or "1", not as an int.
                editor.putString("currentTheme", currentTheme);
                editor.apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //设定完Theme后，将firstChannelUpdate设为false
            AppSettings.getPreferences(getApplicationContext()).put("firstChannelUpdate", false);
            // 跳转到WelcomeActivity
            Intent intent = new Intent();
            intent.setClass(this,WelcomeActivity.class);
            // NEW_TASK together with CLEAR_TASK removes every activity in the task, including the
            // copies stacked by radioButtonClick, before WelcomeActivity starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_theme);
        themeRadioGroup = (RadioGroup) findViewById(R.id.radioGroupTheme);
        //Theme选择
        lightThemeButton = (RadioButton) findViewById(R.id.radioButtonLight);
        darkThemeButton = (RadioButton) findViewById(R.id.radioButtonDark);
        //获取当前Theme选项
        int oldTheme = AppSettings.getThemeMode(this);
        // Any stored value other than 0 checks the dark button.
        if (oldTheme == 0) {
            lightThemeButton.setChecked(true);
        } else {
            darkThemeButton.setChecked(true);
        }
    }
}
