/*
 * Click handler for the alarm screen's option box: on Android 10 (Q) and later it always unchecks
 * the box, labels it "no" and shows a centered long toast; on older versions the label follows the
 * checked state.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.widget.CheckBox;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;

/**
 * 鬧鈴option
 */
public class AlarmSettingOptionCheckListener implements View.OnClickListener {
    /* Activity */
    public final AlarmSettingActivity activity;


    public AlarmSettingOptionCheckListener (AlarmSettingActivity caller) {
        this.activity = caller;
    }

    @Override
    public void onClick (View v) {
        CheckBox check = (CheckBox) v;
        // The version test comes first, so on Q or newer any click ends with the box unchecked,
        // even one that just checked it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            /* 如果選中不support的選項
             * 跳出Toast警告, 並且自動uncheck */
            check.setChecked(false);
            // The label is written to the activity's autoWifiCheckBox, whichever CheckBox was
            // clicked.
            this.activity.autoWifiCheckBox.setText(R.string.confirm_no);
            RadioApplication.showCenteredLongToastRes(this.activity.getApplicationContext(), R.string.not_supported_pie);
        } else {
            if (check.isChecked()) {
                this.activity.autoWifiCheckBox.setText(R.string.confirm_yes);
            } else {
                this.activity.autoWifiCheckBox.setText(R.string.confirm_no);
            }
        }
    }
}
