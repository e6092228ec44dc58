/*
 * Click handler for the alarm screen's auto-record box that shows a yes or no label for its new
 * checked state.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;
import tw.com.privaza.taiwanradio.R;

public class AlarmSettingYesNoCheckListener implements View.OnClickListener {
    /* Activity */
    public final AlarmSettingActivity activity;


    public AlarmSettingYesNoCheckListener (AlarmSettingActivity caller) {
        this.activity = caller;
    }

    @Override
    public void onClick (View v) {
        CheckBox check = (CheckBox) v;
        // isChecked reads the state after the click's toggle; the label goes on the activity's
        // autoRecorderCheckBox.
        if (check.isChecked()) {
            this.activity.autoRecorderCheckBox.setText(R.string.confirm_yes);
        } else {
            this.activity.autoRecorderCheckBox.setText(R.string.confirm_no);
        }
    }
}
