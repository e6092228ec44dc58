/*
 * Seek bar listener for the alarm screen that copies the bar's progress into the activity's volume
 * text while the user drags it.
 */
package app.ui;

import android.widget.SeekBar;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;

/**
 * AlarmSettingSecondSeekBar listener
 */
public class AlarmSettingSecondSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /* Activity */
    public final AlarmSettingActivity activity;


    public AlarmSettingSecondSeekBarListener (AlarmSettingActivity caller) {
        this.activity = caller;
    }

    @Override
    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made by setProgress from code are ignored, so only drags update the label; e.g.
        // dragging to 9 shows "9".
        if (fromUser) {
            this.activity.volumeText.setText(progress + "");
        }
    }

    @Override
    public void onStartTrackingTouch (SeekBar seekBar) {
        // Touch start and stop need no handling; the text follows onProgressChanged.
        ;
    }

    @Override
    public void onStopTrackingTouch (SeekBar seekBar) {
        ;
    }
}
