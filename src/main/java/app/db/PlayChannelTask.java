/*
 * Starts playback of one channel, chosen by type and ID, records the choice in app settings, and
 * signals MainActivity through handler messages. run first resets playback state, then bumps a hit
 * counter that can trigger message 999. It looks the channel up in ChannelRepository or
 * FavoriteDao. If the channel is found, run saves it as current, schedules playback, and updates a
 * play counter that can trigger message 998. All exceptions are caught and logged, so a failure
 * part way leaves the settings already written in place.
 */
package app.db;

import android.content.Context;
import android.os.Handler;

import app.data.ChannelRepository;
import app.settings.AppSettings;
import net.grandcentrix.tray.AppPreferences;
import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.controller.BaseChannel;
import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;

public final class PlayChannelTask implements Runnable {
    public final ChannelType channelType;
    public final Context context;
    public final String channelId;

    public PlayChannelTask(Context context, ChannelType channelType, String channelId) {
        this.context = context;
        this.channelType = channelType;
        this.channelId = channelId;
    }

    @Override
    public final void run() {
        try {
            // Resets the start source to 0, the pause flag, the sleep end time and the alarm ID
            // before any new play state is written.
            AppSettings.setStartSource(context, 0);
            AppSettings.setPaused(context, false);
            AppSettings.setSleepEndTime(context, 0L);
            AppSettings.setAlarmId(context, null);
            AppPreferences preferences = AppSettings.getPreferences(context);
            int childHitCount = 1;
            try {
                int count = preferences.getInt("childHitCount", 0);
                // Stored values above 100 or below 0 restart at 0, so the saved counter stays
                // within 1 to 101. For example, a stored 100 becomes 101, and a stored 101 becomes
                // 1.
                if (count > 100 || count < 0) {
                    count = 0;
                }
                preferences.put("childHitCount", count + 1);
            } catch (Exception e) {
                // If reading or writing the counter fails, it is set to 1.
                preferences.put("childHitCount", childHitCount);
                e.printStackTrace();
            }
            AppSettings.setPlayUrl(context, "");
            Handler handler = MainActivity.handlerRef.get();
            if (handler != null) {
                try {
                    preferences = AppSettings.getPreferences(context);
                    childHitCount = preferences.getInt("childHitCount", 0);
                    // With the counter in 1 to 101, this fires at 7 and at every count above 7.
                    // For example, a count of 6 sends nothing and a count of 8 sends 999. An unset
                    // value of 0 also fires.
                    if (childHitCount % 7 == 0 || childHitCount > 7 || childHitCount < 0) {
                        handler.sendEmptyMessage(999);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BaseChannel channel;
            if (channelType == ChannelType.RadioChannel) {
                channel = ChannelRepository.getRadioChannel(context, channelId);
            } else {
                channel = FavoriteDao.getChannel(context, channelId);
            }
            // When the lookup yields null, everything below is skipped and only the resets above
            // take effect.
            if (channel != null) {
                AppSettings.saveCurrentChannel(context, "R", channel.getChannelMMS(),
                        channel.getChannelName(), channel.getChannelType(), channel.getChannelID());
                AppSettings.setVolume(context, 1);
                AppSettings.setPlayRequested(context, true);
                NetworkChangeReceiver.startRadioPlayDelayed(context, 0);
                String country = AppSettings.getCountryCode(context);
                AppPreferences radioPref = AppSettings.getPreferences(context);
                try {
                    radioPref.put("PlayCountry", country);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                int playTimes = AppSettings.getPreferences(context).getInt("playTimes", 0);
                playTimes = playTimes + 1;
                // The counter goes back to 0 instead of reaching Integer.MAX_VALUE, so the +1
                // above never overflows to a negative number.
                if(playTimes == Integer.MAX_VALUE) {
                    playTimes = 0;
                }
                AppSettings.setPlayTimes(context, playTimes);
                int playTimesHint = AppSettings.getPreferences(context).getInt("playTimesHint", 0);
                // Once more than 15 plays are counted and playTimesHint is 0 or 2, message 998 is
                // posted after one second. For example, the 16th play with no hint stored sends
                // it, and so does every later play until the hint changes.
                if(playTimes > 15 && (playTimesHint == 0 || playTimesHint == 2)) {
                    Handler playTimesHandler = MainActivity.handlerRef.get();
                    if (playTimesHandler != null) {
                        playTimesHandler.sendEmptyMessageDelayed(998, 1000);
                    }
                }
                // Sent on every successful lookup, after both counters are updated.
                MainActivity.sendHandlerMessage(8000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
