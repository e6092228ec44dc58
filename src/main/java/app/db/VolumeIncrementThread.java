/*
 * Handles the alarm volume ramp for RadioService. With the alarmBell setting off, run sets the
 * target volume at once. With it on, which is the default, run raises the volume one step at a
 * time, about 1.9 s apart, for at most four steps. Each path that reaches or finds the target
 * clears RadioService.alarmIncrementing and the stored flag, and for the EDP player type also
 * stops the service's play-state thread. run replaces HandlerThread's own, so no message loop is
 * started.
 */
package app.db;

import android.content.Context;
import android.os.HandlerThread;

import app.data.ChannelRepository;
import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.controller.RadioService;

public class VolumeIncrementThread extends HandlerThread {

    public final RadioService service;
    public final int targetValue;
    public final Context context;

    public VolumeIncrementThread(RadioService service, String name, int targetValue, Context context) {

        super(name);

        this.service = service;
        this.targetValue = targetValue;
        this.context = context;

    }

    @Override
    public void run() {

        AppPreferences store = AppSettings.getPreferences(this.service.getApplicationContext());
        // getBoolean defaults to true, so an unset alarmBell means the volume ramps.
        if (!store.getBoolean("alarmBell", true)) {
            try {
                ChannelRepository.setVolume(this.service.getApplicationContext(), this.targetValue);
                RadioService.alarmIncrementing = false;
                AppSettings.setAlarmIncrementing(this.service.getApplicationContext(), false);
                System.out.println("Finish alarmvolumeincrement service 1.");

                if (RadioService.getPlayerType(this.context).equals("EDP")) {
                    service.stopPlayStateThread();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        try {
            int[] curVolumes = ChannelRepository.getVolume(this.service.getApplicationContext());
            // Only the first entry returned by getVolume is used as the current level.
            int curVolume = curVolumes[0];

            //每次调高一级音量，最多四次。
            for (int step = 1; step <= 4; step++) {
                // From 8 toward a target of 10, the steps are 9, a pause, then 10 and finish. From
                // 3, four steps reach 7, and run ends with the incrementing flags still set.
                if (curVolume < this.targetValue) {
                    curVolume++;
                    ChannelRepository.setVolume(this.service.getApplicationContext(), curVolume);
                    System.out.println("Alarm volume change success: " + curVolume);
                    if (curVolume >= this.targetValue) {
                        RadioService.alarmIncrementing = false;
                        AppSettings.setAlarmIncrementing(this.service.getApplicationContext(), false);
                        System.out.println("Finish alarmvolumeincrement service 2: " + curVolume);

                        if (RadioService.getPlayerType(this.context).equals("EDP")) {
                            service.stopPlayStateThread();
                        }

                        return;
                    }
                    try {
                        // No pause follows the step that reaches the target. An interrupted sleep
                        // is logged and the ramp goes on.
                        HandlerThread.sleep(1900);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // The volume is already at or above the target, so the flags are cleared with
                    // no volume change.
                    RadioService.alarmIncrementing = false;
                    AppSettings.setAlarmIncrementing(this.service.getApplicationContext(), false);
                    System.out.println("Finish alarmvolumeincrement service 3: " + curVolume);

                    if (RadioService.getPlayerType(this.context).equals("EDP")) {
                        service.stopPlayStateThread();
                    }

                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
