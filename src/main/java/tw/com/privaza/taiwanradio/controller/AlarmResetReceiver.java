package tw.com.privaza.taiwanradio.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;
import tw.com.privaza.taiwanradio.R;

/**
 * Sets the next firing of every enabled alarm again: after boot, and on the app's reset action
 * (sent when an alarm has fired, after an upgrade and after an alarm restore).
 */
public class AlarmResetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] categories = context.getResources().getStringArray(R.array.alarmCategory);
        AlarmSettingActivity.scheduleAlarms(context, categories);
    }
}
