/*
 * Click handler for the alarm screen's on/off box that sets the activity's alarm state label to on
 * or off after each click.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;
import tw.com.privaza.taiwanradio.R;

/**
 * 鬧鈴開關
 */
public class AlarmSettingStateCheckListener implements View.OnClickListener {
    /* Activity */
    public final AlarmSettingActivity activity;


    public AlarmSettingStateCheckListener (AlarmSettingActivity caller) {
        this.activity = caller;
    }

    @Override
    public void onClick (View v) {
        CheckBox check = (CheckBox) v;
        // The click has already toggled the box, so isChecked is the new state; the label is set
        // on alarmStateCheckBox.
        if (check.isChecked()) {
            this.activity.alarmStateCheckBox.setText(R.string.activity_alarm_state_on);
        } else {
            this.activity.alarmStateCheckBox.setText(R.string.activity_alarm_state_off);
        }
    }
}
