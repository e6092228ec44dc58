/*
 * Handles the app's timer alarms in three cases chosen by intent extras. cancelFlag only sends
 * message 2000 to MainActivity, AlarmFlag runs a wake-up alarm, and anything else is a sleep-timer
 * expiry. A wake-up alarm loads the saved alarm by its _id and makes its channel current. It then
 * holds a screen wake lock for up to ten seconds, applies the alarm's play time, volume, recorder
 * and WiFi options, and schedules playback on NetworkChangeReceiver's shared executor before
 * broadcasting TimerUp inside the app. A sleep expiry schedules SleepTask at once and may switch
 * WiFi off.
 */
package tw.com.privaza.taiwanradio.controller;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Calendar;

import app.settings.AppSettings;

import app.db.AlarmItem;
import app.db.FavoriteDao;
import app.db.NetworkUtils;
import app.db.SleepTask;
import app.db.StartServiceTask;
import app.db.ServiceStarter;

import app.data.ChannelRepository;

import net.grandcentrix.tray.AppPreferences;

import tw.com.privaza.taiwanradio.AlarmSettingActivity;
import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;

public class TimerBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("Times Up");

        if (intent.getBooleanExtra("cancelFlag", false)) {
            MainActivity.sendHandlerMessage(2000);
            return;
        }

        PowerManager pm;
        PowerManager.WakeLock wakeLock = null;
        if (intent.getBooleanExtra("AlarmFlag", false)) {
            System.out.println("AlarmFlag->Receiver True");
            boolean isAlarmRun = true;
            AlarmItem alarmItem;
            String channelId = null;
            // A missing _id extra reads as alarm 0.
            int alarmID = intent.getIntExtra("_id", 0);
            alarmItem = ChannelRepository.getAlarm(context, alarmID);
            channelId = alarmItem.channelId;
            try {
                // The alarm plays only if its channel is found, and lookup errors count as not
                // found. The found channel is saved as current with mode "R" before playback is
                // scheduled.
                BaseChannel channel = FavoriteDao.getChannel(context,channelId);
                if (channel != null) {
                    AppSettings.setChannelIndex(context, FavoriteDao.indexOfChannel(context, channel.getChannelID()));
                    AppSettings.saveCurrentChannel(context, "R", channel.getChannelMMS(), channel.getChannelName(), channel.getChannelType(), channel.getChannelID());
                    isAlarmRun = true;
                } else isAlarmRun = false;
            } catch (Exception e) {
                e.printStackTrace();
                isAlarmRun = false;
            }

            if (isAlarmRun) {
                pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // A new lock, tagged with a timestamp and given a 10 s timeout, wakes the screen
                // dimmed. The finally below releases it as soon as the setup steps end.
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE | PowerManager.ACQUIRE_CAUSES_WAKEUP, String.valueOf(System.currentTimeMillis()));
                if (wakeLock != null) {
                    if (wakeLock.isHeld()) wakeLock.release();
                    wakeLock.acquire(10000);
                }
                try {
                    int sleepTime = 0;
                    try {
                        // playTimes counts minutes from now: "30" at 07:00 sets the sleep end to
                        // 07:30 and schedules the sleep alarm. Zero, negative or unparseable
                        // values leave no sleep timer.
                        sleepTime = Integer.parseInt(alarmItem.playTimes);
                        if (sleepTime > 0) {
                            Calendar c = Calendar.getInstance();
                            c.add(Calendar.MINUTE, sleepTime);
                            AppSettings.setSleepEndTime(context, c.getTimeInMillis());
                            AlarmSettingActivity.scheduleSleepAlarm(context, c.getTimeInMillis());
                        } else {
                            System.out.println("sleepTime less than 0");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Unlike playTimes, a non-numeric volume throws out to the outer catch and
                    // skips every later step, including starting playback. Negative values are
                    // clamped to 0.
                    int alarmVolume = Integer.parseInt(alarmItem.volume);
                    if (alarmVolume >= 0) {
                        AppSettings.setAlarmVolume(context, alarmVolume);
                    } else {
                        AppSettings.setAlarmVolume(context, 0);
                    }

                    try {
                        // Stores the volume in force before the alarm together with an
                        // alarmVolumeChange flag. Each write has its own guard, so one failure
                        // does not block the other.
                        int currentVolume = ChannelRepository.getVolume(context)[0];
                        AppPreferences prefs = AppSettings.getPreferences(context);
                        try {
                            prefs.put("currentVolume", currentVolume);
                        } catch (Exception e) { e.printStackTrace(); };

                        AppPreferences prefs2 = AppSettings.getPreferences(context);
                        try {
                            prefs2.put("alarmVolumeChange", true);
                        } catch (Exception e) { e.printStackTrace(); };

                    } catch (Exception e) { e.printStackTrace(); };

                    // Resets the minutes the sleep timer dialog starts from.
                    ChannelRepository.setSleepMinutes(context, 0);
                    AppSettings.setAlarmId(context, null);
                    AppSettings.setAlarmMode(context, 0);
                    AppSettings.setAutoResume(context, true);
                    AppPreferences prefs = AppSettings.getPreferences(context);
                    try {
                        prefs.put("alarmWakeupState", true);
                    } catch (Exception e) { e.printStackTrace(); };

                    // parseBoolean accepts "true" in any letter case. Both branches start playback
                    // after 300 ms, but under different tags.
                    if (Boolean.parseBoolean(alarmItem.recorderEnabled)) {
                        AppSettings.setAutoRecord(context, true);
                        System.out.println("AutoRecorderEnabled");
                        NetworkChangeReceiver.postExecuteSchedule(new ServiceStarter(context), 300, "startRadioPlayWithRecorder");
                    } else NetworkChangeReceiver.postExecuteSchedule(new StartServiceTask(context), 300, "startRadioPlayWithBundle");
                    // Before enabling WiFi this waits 3 s, blocking the receiver for that time.
                    // Playback was already scheduled above, so it can start before WiFi is up.
                    if (!NetworkUtils.isWifiEnabled(context) && Boolean.parseBoolean(alarmItem.wifiEnabled)) {
                        try {
                            Thread.sleep(3000);
                            NetworkUtils.enableWifi(context);
                        } catch (Exception e) {
                            System.out.println("------call wifi enable throw exception:"+e.getMessage());
                            e.printStackTrace();
                        }
                        System.out.println("------Wait WiFi enabled.") ;
                    } else {
                        if (NetworkUtils.isNetworkConnected(context)) {
                            System.out.println("------Wifi or 3/4G is already enabled.") ;
                        } else {
                            System.out.println("------Network not connect.") ;
                        }
                    }
                    // A one-shot alarm is switched off by storing state "false" after it fires.
                    if (intent.getBooleanExtra("AlarmOnce", false)) {
                        alarmItem.state = "false";
                        ChannelRepository.updateAlarm(context, alarmItem);
                    }
                    System.out.println("AlarmFlag->Receiver RadioPlay");

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (wakeLock != null) wakeLock.release();
                }

            } else {
                System.out.println("station can't found");
            }
            // Sent whether or not the alarm played, and setPackage keeps the TimerUp broadcast
            // inside this app.
            MainActivity.sendHandlerMessage(2000);
            Intent customIntent = new Intent();
            customIntent.setPackage(context.getPackageName());
            customIntent.setAction(context.getString(R.string.custom_boot_receiver_action));
            customIntent.putExtra("TimerUp", true);
            context.sendBroadcast(customIntent);
            return;
        }

        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | 
                PowerManager.ACQUIRE_CAUSES_WAKEUP, String.valueOf(System.currentTimeMillis()));
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            // The six-second lock covers the 3 s wait below.
            wakeLock.acquire(6000);
        }
        System.out.println("AlarmFlag->Receiver False");
        AppSettings.setSleepEndTime(context, 0L);
        // The 3 s pause lets SleepTask, posted with no delay, start on the executor thread before
        // WiFi may be turned off in the finally block.
        NetworkChangeReceiver.postExecuteSchedule(new SleepTask(context), 0, "cancelRadioServiceWitSleep");
        try {
            Thread.sleep(3000);
        } catch( Exception e ) {
            e.printStackTrace();
        } finally {
            disableWifiIfConfigured(context);
            if (wakeLock != null) wakeLock.release();
        }
        MainActivity.sendHandlerMessage(2000);
    }

    /**
     * Does nothing unless the timerUpOffWiFi preference is true, and gets the WiFi service through
     * the application context.
     */
    public final void disableWifiIfConfigured(Context context ) {
        if (AppSettings.getPreferences(context).getBoolean("timerUpOffWiFi", false)) {
            WifiManager wifiMan = ((WifiManager) context.getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE));
            wifiMan.setWifiEnabled(false);
            System.out.println("Set WiFi Disabled");
        }
    }
}
