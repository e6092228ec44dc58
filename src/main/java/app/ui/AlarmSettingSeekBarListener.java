/*
 * Seek bar listener for the alarm screen that mirrors the bar's progress into the activity's
 * play-time text while the user drags it.
 */
package app.ui;

import android.widget.SeekBar;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;

/**
 * AlarmSettingSeekBar listener
 */
public class AlarmSettingSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    /* Activity */
    public final AlarmSettingActivity activity;


    public AlarmSettingSeekBarListener (AlarmSettingActivity caller) {
        this.activity = caller;
    }

    @Override
    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set from code is skipped, so only user drags rewrite the label; e.g. dragging
        // to 30 shows "30".
        if (fromUser) {
            this.activity.playTimeText.setText(progress + "");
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
