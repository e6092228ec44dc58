package app.sync;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import tw.com.privaza.taiwanradio.RadioApplication;
import tw.com.privaza.taiwanradio.controller.RadioService;
import tw.com.privaza.taiwanradio.model.UpdateChannels;

/**
 * The screens' and the service's way into the server exchanges of UpdateChannels. start() queues a
 * full channel refresh; the other methods run one exchange on the calling thread. Results go to the
 * handler: 201 and 400 around a full refresh, 301 progress, 302 done, 502 failed update, 960 newer
 * channel data.
 */
public class ChannelSyncThread extends Thread {

    public final Context context;
    public final Handler handler;

    public ChannelSyncThread(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Full refresh of the channel list: the favourites are synced from their last update on.
     */
    @Override
    public void run() {
        new UpdateChannels(context, handler).checkUpdates(0);
    }

    public void syncFavoriteChannels() {
        new UpdateChannels.updateFavoriteChannelRunnableV2(context, handler).run();
    }

    public void checkChannelVersion() {
        new UpdateChannels.channelVerCheckRunnable(context, handler).run();
    }

    public void checkLastUpdate() {
        new UpdateChannels.syncLastUpdateRunnable(context, handler).run();
    }

    public static void updateAlarmFavorites(Context context, String channelId) {
        ArrayList<String> stations = new ArrayList<>();
        stations.add(channelId);
        new UpdateChannels.updateAlarmFavoriteChannelRunnable(context, stations).run();
    }

    public static String getAzureToken(Context context) {
        return UpdateChannels.buildAzureToken(context);
    }

    /**
     * Resolves the stream of the current channel into StreamConfig: mms is its ChannelMMS, channelId
     * its ChannelID and type its ChannelType letter.
     */
    public static void resolveUrl(RadioService service, String mms, String channelId, String type) throws Exception {
        UpdateChannels.resolveChannelUrl(service, mms, channelId, type);
    }

    /**
     * Runs the stream authorisation of a resolved stream; handler then gets errCode (100 or 200)
     * when the stream URL is ready, or 900 when the request failed.
     */
    public static void fetchStreamUrl(RadioService service, Handler handler, int errCode) {
        UpdateChannels.getCRHKAuth(service, handler, errCode);
    }

    public static void stopAuthThreads() {
        RadioApplication.cancelTask("getFirstAuthRunnalb");
        RadioApplication.cancelTask("getCRHKAuthRunnable");
    }
}
