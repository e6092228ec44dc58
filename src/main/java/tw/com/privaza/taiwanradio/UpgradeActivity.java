/*
 * Shows an upgrade notice in a WebView and, on the first open after a version change, moves a
 * single alarm kept in preferences into the alarm database and reschedules alarms. onCreate
 * configures the WebView and runs the migration when the stored "firstTimeRun" value is below the
 * first_run_version resource. onResume sends the app's custom boot action as a broadcast, then
 * loads either a server page (Android 8.0 and later) or a local HTML list built from a string
 * resource. The version value is written only when the user leaves by the back key or the home
 * button, which also start MainActivity and finish this screen.
 */
package tw.com.privaza.taiwanradio;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import util.ThemeHelper;

import app.data.ChannelRepository;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppSettings;
import app.db.AlarmItem;

import net.grandcentrix.tray.AppPreferences;

public class UpgradeActivity extends AppCompatActivity {
    /**
     * Set in onCreate and reset to null by onDestroy after the WebView is destroyed, so the
     * cleanup there runs once.
     */
    public WebView webView = null;
    public LinearLayout appInfoLayout = null;
    public LinearLayout rootLayout = null;

    /**
     * Returns the assets of the current Resources object rather than those of the base context.
     */
    @Override
    public AssetManager getAssets() {
        return getResources().getAssets();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so whatever it sets on the activity is
        // in place before the layout is inflated.
        ThemeHelper.apply(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        // The calls below assume the theme supplies an action bar, since getSupportActionBar
        // returns null otherwise; a null indicator restores the theme's default up arrow.
        ActionBar actionbar = getSupportActionBar();
        actionbar.setIcon(0);
        actionbar.setDisplayShowHomeEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setHomeButtonEnabled(true);
        actionbar.setHomeAsUpIndicator(null);

        rootLayout = (LinearLayout) findViewById (R.id.rootLayout);
        webView = (WebView) findViewById(R.id.webviewUpgrade);
        appInfoLayout = (LinearLayout) findViewById(R.id.linearlayoutAppinfoSetting);

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Mixed content mode exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setDisplayZoomControls(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAllowContentAccess(true);

        // 指定WebView控制開啟新畫面webView.loadUrl(“…”)
         webView.setWebViewClient(new WebViewClient(){

             @Override
             public boolean shouldOverrideUrlLoading(WebView view, String url) {
                 //存取網頁上的網址,也利用webView.loadUrl()來顯示網頁上網址
                 view.loadUrl(url);
                 // Returning true tells the WebView the host handled the link; loading it into the
                 // same view keeps navigation here instead of handing it to another app.
                 return true;
             }
         });

        int savedVersion;
        AppPreferences preferenceStore = AppSettings.getPreferences(getApplicationContext());
        // If reading fails, 0 is used, which is below any positive first_run_version, so the
        // migration still runs.
        try {
            savedVersion = preferenceStore.getInt("firstTimeRun", 0);
        } catch (Exception e) {
            e.printStackTrace();
            savedVersion = 0;
        }

        // Worked example: a stored 0 with first_run_version 5 migrates; once a back or home press
        // has stored 5, later opens skip this block.
        if (savedVersion < getResources().getInteger(R.integer.first_run_version)) {
            //***********************************
            //save old alarm to database
            //***********************************

            String[] pref_data = new String[9];
            // Defaults make a missing hour read as empty, which skips the migration, while missing
            // flags read "false", stopTime "0" and volume "-1".
            pref_data[0] = preferenceStore.getString("alarmHour", "");
            pref_data[1] = preferenceStore.getString("alarmMinute", "");
            pref_data[2] = preferenceStore.getString("alarmWeek", "");
            pref_data[3] = preferenceStore.getString("alarmChannelID", "");
            pref_data[4] = preferenceStore.getString("ararmState", "false");
            pref_data[5] = preferenceStore.getString("autoWiFiEnabled", "false");
            pref_data[6] = preferenceStore.getString("autoRecorderEnabled", "false");
            pref_data[7] = preferenceStore.getString("stopTime", "0");
            pref_data[8] = preferenceStore.getString("alarmVolume", "-1");

            // An empty or null hour means no old alarm was ever saved, so nothing is inserted or
            // scheduled.
            if (pref_data[0] != null && !"".equals(pref_data[0])) {
                long datetime = System.currentTimeMillis();
                AlarmItem alarm = new AlarmItem();
                alarm.hour = pref_data[0];
                alarm.minute = pref_data[1];
                alarm.week = pref_data[2];
                alarm.channelId = pref_data[3];
                alarm.state = pref_data[4];
                alarm.wifiEnabled = pref_data[5];
                alarm.recorderEnabled = pref_data[6];
                alarm.playTimes = pref_data[7];
                alarm.volume = pref_data[8];
                // Creation time is the current wall-clock time in milliseconds.
                alarm.createDate = datetime;

                // The version flag is saved only when the user leaves, so a recreated or
                // reopened screen finds the old alarm stored already.
                if (!ChannelRepository.isDuplicateAlarm(getApplicationContext(), alarm)) {
                    ChannelRepository.insertAlarmItem(getApplicationContext(), alarm);
                }

                // Rescheduling runs even when the duplicate check skipped the insert, so stored
                // alarms are scheduled again on every open before the version is saved.
                String[] category = getResources().getStringArray(R.array.alarmCategory);
                AlarmSettingActivity.scheduleAlarms(getApplicationContext(), category);
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (webView != null) {
                // The WebView is blanked, cleared and removed from its parent before destroy, and
                // the field is nulled so no later call reaches a destroyed view.
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();
                rootLayout.removeView(webView);
                webView.destroy();
                webView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // setPackage limits delivery to this app's own receivers; the broadcast is sent on
            // every resume, not only the first.
            Intent intent = new Intent();
            intent.setPackage(getPackageName());
            intent.setAction(getString(R.string.custom_boot_receiver_action));
            sendBroadcast(intent);
            System.out.println("Version Upgrade resetting Alarm to active");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // On Android 8.0 and later the app-info layout is shown and the page address is the
            // server string followed directly by the settings path, with no separator added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appInfoLayout.setVisibility(View.VISIBLE);
                String url = String.format("%s%s", getString(R.string.radioserviceServer),
                        getString(R.string.appinfo_setting_url));
                webView.loadUrl(url);
            } else {
                // Each marker from "1. " to "9. " becomes a list item tag wherever it appears, so
                // "1. Foo 2. Bar" renders as "<li>Foo <li>Bar".
                String html = getString(R.string.update_news_descript);
                html = html.replace("1. ", "<li>");
                html = html.replace("2. ", "<li>");
                html = html.replace("3. ", "<li>");
                html = html.replace("4. ", "<li>");
                html = html.replace("5. ", "<li>");
                html = html.replace("6. ", "<li>");
                html = html.replace("7. ", "<li>");
                html = html.replace("8. ", "<li>");
                html = html.replace("9. ", "<li>");
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent evt) {
        // Storing first_run_version here marks the migration as done, so the next onCreate skips
        // it; MainActivity is then opened and this screen finished.
        if (keyCode == KeyEvent.KEYCODE_BACK) { //capture back key
            int code = getResources().getInteger(R.integer.first_run_version);
            AppPreferences preferenceStore = AppSettings.getPreferences(getApplicationContext());
            try {
                preferenceStore.put("firstTimeRun", code);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent intent = new Intent(UpgradeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }
        return super.onKeyDown(keyCode, evt);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Same exit as the back key: store the version, open MainActivity, finish.
            case android.R.id.home: //go back
                int code = getResources().getInteger(R.integer.first_run_version);
                AppPreferences preferenceStore = AppSettings.getPreferences(getApplicationContext());
                try {
                    preferenceStore.put("firstTimeRun", code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(UpgradeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void applyOverrideConfiguration(Configuration configuration) {
        // On API 21 through 24 the night bits are cleared, leaving UI_MODE_NIGHT_UNDEFINED in the
        // override before it is applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            configuration.uiMode &= ~Configuration.UI_MODE_NIGHT_MASK; //apply night mode fix
        }
        super.applyOverrideConfiguration(configuration);
    }

    /**
     * Public with a single View parameter so it can serve as a layout click handler; the
     * "package:" URI opens the system details screen for this app.
     */
    public void btnClick(View target) {
        switch (target.getId()) {
            case R.id.btnGoSetting:
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }
}
