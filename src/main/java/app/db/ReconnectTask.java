/*
 * Runnable for one reconnect attempt. It counts the attempt and replaces the stored SSID with a
 * time-based value. When reconnection is enabled, it then either schedules a restart of playback
 * or, past three attempts, resets the counter and schedules a play-failure notice.
 */
package app.db;

import android.content.Context;

import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;

public final class ReconnectTask implements Runnable {

    public final Context context;

    /**
     * Constructor sets up the context.
     */
    public ReconnectTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {

            // The count is incremented and stored even when reconnection is off.
            int reconnectCount = AppSettings.getRetryCount(context) + 1;

            AppSettings.setRetryCount(this.context, reconnectCount);

            try {
                NetworkUtils.saveFallbackNetworkInfo(this.context);

                //仅在已设定重连次数时处理。
                if (AppSettings.getPreferences(context).getInt("reconnectionCount", 0) != 0) {

                    // A stored count of 2 becomes 3 and retries while playing. A stored count of 3
                    // becomes 4, which takes the else branch, as does any non-playing state.
                    if (reconnectCount <= 3 && NetworkChangeReceiver.isPlayingState(context)) {

                        AppSettings.setReconnecting(context, true);
                        System.out.println(Thread.currentThread().getName() + ">>Send retry " + reconnectCount);
                        NetworkChangeReceiver.startRadioPlayDelayed(context, 300);

                    } else {

                        // The counter is reset to 1, so the next run counts 2.
                        AppSettings.setRetryCount(context, 1);
                        AppSettings.setReconnecting(context, true);

                        if (!NetworkChangeReceiver.isIdleState(context)) {

                            PlayFailNotifier playFailNotifier = new PlayFailNotifier(context);
                            NetworkChangeReceiver.postExecuteSchedule(playFailNotifier, 300, "playCantRadioPlay");

                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
