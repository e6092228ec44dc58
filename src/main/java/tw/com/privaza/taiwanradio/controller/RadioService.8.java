/*
 * Hosts radio playback as an Android service built on two player back ends: an Mp3RecordPlayer or
 * an ExoPlayer instance, chosen by playerType. The player's events flow into PlayerEventListener,
 * which updates stored player state, notifies the bound client with numeric codes, starts or stops
 * recording and schedules retries. Once the stream is ready, a PlayStateCheckThread samples the
 * active player's write counter every two seconds and restarts playback if the counter stalls.
 * PlaybackPositionThread reports position to the client, HeadsetReceiver reacts to audio becoming
 * noisy, and most state is shared through static fields and AppSettings.
 */
package tw.com.privaza.taiwanradio.controller;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioTrackSub;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.util.Assertions;

import java.io.IOException;
import java.util.HashSet;

import app.db.EqualizerHelper;
import app.db.Mp3RecordPlayer;
import app.db.NetworkUtils;
import app.settings.AppSettings;

public class RadioService extends Service implements ComponentCallbacks2 {
    /**
     * Static so that the inner threads and listeners read the current players without holding a
     * service reference; PlayStateCheckThread checks mediaPlayer before exoPlayer to pick which
     * counter to sample.
     */
    public static Mp3RecordPlayer mediaPlayer;
    public static SimpleExoPlayer exoPlayer;
    public static String currentTitle;
    /**
     * "MDP" makes PlayStateCheckThread sample Mp3RecordPlayer.writeCount while mediaPlayer is set;
     * any other value, or a null mediaPlayer, makes it sample the ExoPlayer counter instead.
     */
    public static String playerType = "MDP";
    public static String backupUrl;
    public AudioFocusListener focusListener = null;
    public boolean focusFlag = false;
    public boolean delayedFocus = false;
    public AudioAttributes audioAttributes = null;
    public AudioFocusRequest focusRequest = null;
    public String lastUrl = "";

    public ParcelFileDescriptor descriptor;

    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;

    public static boolean isActive = true;
    public ComponentName mediaButtonComponent = null;

    public static Handler handler;

    public static boolean isPlaybackPaused;
    public static boolean alarmIncrementing;

    public PlayerEventListener analyticsListener;

    public MediaPlayerListener mediaPlayerListener;

    public HeadsetReceiver headsetPlugReceiver = null;

    public Messenger clientMessenger = null;

    public NotificationChannel notificationChannel = null;

    public Messenger messenger = null;

    public MediaInitThread handlerThread = null;

    public PlaybackPositionThread positionThread = null;

    public Bitmap art = null;

    /**
     * Distinct write-counter samples collected by PlayStateCheckThread between checks; more than
     * two distinct values means the counter moved, so playback is treated as alive, and the set is
     * cleared after every check.
     */
    public final HashSet<Short> errorCodes = new HashSet<>();

    public final Object lock = new Object();

    public final Object stateLock = new Object();

    /**
     * Kilobit-scale bitrate, set once by either bandwidth or format events; with bitrateReported
     * it keeps later events from overwriting the first reported value.
     */
    public int bitrate = 0;
    public boolean bitrateReported = false;

    public f.i.b.l_2 notificationBuilder = null;
    public NotificationManager notificationManager = null;

    public abstract static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        public AudioFocusListener() {
        }
    }

    public static class HeadsetReceiver extends BroadcastReceiver {
        public HeadsetReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Only the becoming-noisy broadcast is handled; the stored "pluginHeadset" choice
            // defaults to "quit" when never set, and any other stored value does nothing.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                String headsetPlugState = AppSettings.getPreferences(context).getString("pluginHeadset", "quit");
                String playState = AppSettings.getPlayState(context);

                switch (headsetPlugState) {
                    case "pause":
                        // Pause and stop are posted only while the stored player state is "P", but
                        // quit cancels the service whatever the state.
                        if (playState.equals("P")) {
                            NetworkChangeReceiver.postPauseRadio(context);
                        }
                        break;
                    case "stop":
                        if (playState.equals("P")) {
                            NetworkChangeReceiver.postStopRadioPlay(context);
                        }
                        break;
                    case "quit":
                        NetworkChangeReceiver.cancelRadioService(context);
                        break;
                }
            }
        }
    }

    public class PlayerEventListener implements AnalyticsListener {

        public PlayerEventListener() {
        }

        @Override
        public void r(EventTime eventTime, boolean playWhenReady, int playbackState) {
            // Every branch that returns early skips the stop and play flag resets at the end of
            // this method; only the normal break paths reach them.
            switch (playbackState) {
                case Player.STATE_IDLE:
                    System.out.println("---STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    System.out.println("---STATE_BUFFERING");
                    if (AppSettings.isRecording(getApplicationContext())) {
                        // Stop any recording running on either player while the stream buffers
                        try {
                            if (AppSettings.isRecording(getApplicationContext())) {
                                Mp3RecordPlayer player = mediaPlayer;
                                if (player != null) {
                                    player.stopRecording();
                                    onRecordingStopped();
                                }
                                AudioTrackSub sub = SimpleExoPlayer.C_2;
                                if (sub != null) {
                                    sub.D();
                                    onRecordingStopped();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a network the buffering state is turned into a net-fail post and the
                    // method returns, so the flags stay as they were.
                    if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
                        NetworkChangeReceiver.postNetfailRadioPlay(getApplicationContext());
                        return;
                    }
                    break;
                case Player.STATE_READY:
                    System.out.println("---STATE_READY");

                    // Reaching ready after playback was no longer wanted releases the player
                    // instead of starting it, so a stop issued while buffering still takes effect.
                    if (!NetworkChangeReceiver.isPlayingState(getApplicationContext())) {
                        releaseExoPlayer();
                        return;
                    }

                    String streamType = AppSettings.getPlayState(getApplicationContext());

                    if (isWifiOnlyBlocked(streamType)) {
                        releaseExoPlayer();
                        return;
                    }

                    // State "P" is written before the check thread starts, because that thread and
                    // the headset receiver act only on a playing state.
                    AppSettings.setPlayState(getApplicationContext(), "P");
                    startPlayStateThread(getApplicationContext());
                    notifyClient(302);
                    startForegroundPlayback(RadioService.this);

                    notifyClient(5002);

                    // A successful start resets the retry count to 1, so later failures begin
                    // counting from the start again.
                    AppSettings.setRetryCount(getApplicationContext(), 1);
                    AppSettings.setPlaying(getApplicationContext(), true);
                    NetworkUtils.saveNetworkInfo(getApplicationContext());

                    try {
                        launchSender(getApplicationContext(), clientMessenger, false);
                    } catch (Throwable throwable) {
                        System.out.println("Android Throwable7");
                        throwable.printStackTrace();
                    }

                    try {
                        // An alarm-triggered auto recording starts once and then turns the
                        // auto-recording setting off; otherwise recording starts only when the
                        // recording setting is enabled.
                        if (AppSettings.getPreferences(getApplicationContext()).getBoolean("alarmAutoRecorder", false)) {
                            startRecording();
                            AppSettings.setAutoRecord(getApplicationContext(), false);
                        } else {
                            if (AppSettings.isRecording(getApplicationContext())) {
                                startRecording();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs last in the ready path, after state, notification and recording are set
                    // up.
                    startAlarmVolumeIncrement(RadioService.this, getApplicationContext());
                    System.out.println("Android state ready");
                    notifyClient(8000);
                    break;
                case Player.STATE_ENDED:
                    System.out.println("---STATE_ENDED");
                    try {
                        // The end of the stream is treated as a failure and playback is retried
                        // after 3000 ms.
                        scheduleRetry(3000);
                    } catch (Exception e) {
                        System.out.println("Exception 9C");
                        e.printStackTrace();
                    }
                    break;
                default:
                    System.out.println("---STATE_UNKNOWN");
                    break;

            }
            AppSettings.resetStopFlag(getApplicationContext(), true);
            AppSettings.resetPlayFlag(getApplicationContext(), true);
        }

        @Override
        public void G(EventTime eventTime) {
            System.out.println("---onReadingStarted--->");
        }

        public final void updateBitrate() {
            // Does nothing while bitrate is zero or negative; once it sends message 306 it marks
            // bitrateReported, which stops both estimate callbacks from recomputing.
            if (bitrate > 0) {
                AppSettings.setBitrate(getApplicationContext(), bitrate);
                sendMessage(RadioService.this, 306, bitrate, 0);
                System.out.println(("--3.bitrate: " + bitrate));
                bitrateReported = true;
            }
        }

        @Override
        public void a(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
            try {
                // Used only while no bitrate exists yet. For 120000 bytes the first value is 120;
                // for 600000 bytes the value 600 is at least 400, so it is recomputed as bytes per
                // load millisecond, for example 600000 / 2000 = 300.
                if (!bitrateReported && bitrate <= 0) {
                    System.out.println("---onBandwidthEstimate--->" + totalLoadTimeMs + " , " + totalBytesLoaded + " , " + bitrateEstimate);
                    bitrate = (int) (totalBytesLoaded / 1000L);

                    if (bitrate >= 400) {
                        bitrate = (int) (totalBytesLoaded / totalLoadTimeMs);
                    }

                    updateBitrate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void I(EventTime eventTime, ExoPlaybackException error) {
            try {
                // Errors are acted on only while the stored state says playing: the state becomes
                // "T", the client and the notification are updated, and a retry is scheduled after
                // 3000 ms. Any exception here, including a cause that is not an IOException, is
                // caught and printed.
                if (NetworkChangeReceiver.isPlayingState(getApplicationContext())) {
                    Assertions.d(error.j == 0);
                    System.out.println(((IOException) error.n).getMessage());
                    AppSettings.setPlayState(getApplicationContext(), "T");
                    notifyClient(300);
                    updateNotification();
                    scheduleRetry(3000);
                }
            } catch (Exception e) {
                System.out.println("Throwable 9B");
                e.printStackTrace();
            } finally {
                // Runs on every error, acted on or not, so the media session, the flags and the
                // saved fallback network info are always refreshed.
                updateMediaSession(2);
                AppSettings.resetStopFlag(getApplicationContext(), true);
                AppSettings.resetPlayFlag(getApplicationContext(), true);
                NetworkUtils.saveFallbackNetworkInfo(getApplicationContext());
            }
        }

        @Override
        public void w(EventTime eventTime, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            try {
                // Like the bandwidth callback, this sets bitrate only when none has been reported;
                // the logged value is divided by 1000 and passed to updateBitrate.
                if (!bitrateReported && bitrate <= 0) {
                    System.out.println("---onDownstreamFormatChanged--->" + mediaLoadData.c.n);
                    bitrate = mediaLoadData.c.n / 1000;
                    updateBitrate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void H(EventTime eventTime, int audioSessionId) {
            try {
                System.out.println("---onAudioSessionId---" + audioSessionId);
                // Each new audio session id is handed to the equalizer; a failure is only printed
                // and does not affect playback.
                EqualizerHelper.initialize(getApplicationContext(), audioSessionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class PlaybackPositionThread extends Thread {
        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // Reports only while mediaPlayer exists and is playing: the stored
                    // "mpDuration" and the position in whole seconds, so 65400 ms becomes 65, are
                    // sent as message 112 once a second.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            int duration = AppSettings.getPreferences(getApplicationContext()).getInt("mpDuration", 0);
                            int position = (int) (mediaPlayer.getCurrentPosition() / 1000L);
                            sendMessage(RadioService.this, 112, duration, position);
                            Thread.sleep(1000L);
                        }
                    }
                }
            } catch (Exception e) {
                // Interrupting the thread, whether from outside or through any other exception,
                // lands here and ends the loop for good.
                e.printStackTrace();
                interrupt();
            }
        }
    }

    public class PlayStateCheckThread extends HandlerThread {
        public int tickCount = 0;
        public final Context context;

        public PlayStateCheckThread(final Context context) {
            super("CheckRadioPlayStateThread");
            this.context = context;
        }

        // Restarts playback when the sampled write counters barely changed between checks
        public final boolean checkPlayState() {

            if (alarmIncrementing) {
                startAlarmVolumeIncrement(RadioService.this, context);
            }

            try {
                if (errorCodes.size() > 2) {
                    return false;
                }
                System.out.println("---------10E/M android times position fail---------");

                try {
                    // Both network branches make the same state change and retry; they differ only
                    // in the message they print, and both return true.
                    if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                        if (NetworkChangeReceiver.isPlayingState(context)) {
                            AppSettings.setPlayState(context, "T");
                            updateNotification();
                            notifyClient(300);

                            AppSettings.setRetryCount(getApplicationContext(), 1);
                            AppSettings.setPlaying(getApplicationContext(), true);
                            scheduleRetry(300);
                        }
                        System.out.println("Send Time tick reStartRadioPlay");
                        return true;
                    } else {
                        if (NetworkChangeReceiver.isPlayingState(context)) {
                            AppSettings.setPlayState(context, "T");
                            updateNotification();
                            notifyClient(300);

                            AppSettings.setRetryCount(getApplicationContext(), 1);
                            AppSettings.setPlaying(getApplicationContext(), true);
                            scheduleRetry(300);
                            System.out.println("Send Time tick fail again");
                        }
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returns true on an inner failure so the check thread ends instead of
                    // checking the same stalled stream again.
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                errorCodes.clear();
                tickCount = 0;
            }
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    if (mediaPlayer != null && playerType.equals("MDP")) {
                        // Each two-second tick adds the current counter. On every fourth tick,
                        // about eight seconds, the counter is set to -99 before the check, so if
                        // nothing is written afterwards the next samples repeat -99 and collapse
                        // into few distinct values. For example, the samples {-99, -99, -99, 12}
                        // give two distinct values, which triggers a restart.
                        errorCodes.add(Mp3RecordPlayer.writeCount);
                        tickCount++;
                        if (Math.abs(tickCount) % 4 == 0) {
                            Mp3RecordPlayer.writeCount = -99;
                            if (checkPlayState()) {
                                // A true result means a retry was scheduled, so this thread stops;
                                // the playback that follows is expected to start a new check
                                // thread when it reaches ready.
                                interrupt();
                            }
                        }
                    } else {
                        if (exoPlayer != null) {
                            // The ExoPlayer path uses the same four-tick sampling as above, but
                            // reads and resets AudioTrackSub.Y instead of the Mp3RecordPlayer
                            // counter.
                            errorCodes.add(AudioTrackSub.Y);
                            tickCount++;
                            if (Math.abs(tickCount) % 4 == 0) {
                                AudioTrackSub.Y = -99;
                                if (checkPlayState()) {
                                    interrupt();
                                }
                            }
                        }
                    }

                    // The two-second pause runs on every pass, even when no player exists, so an
                    // idle thread wakes only every two seconds.
                    Thread.sleep(2000L);
                }
            } catch (Exception e) {
                e.printStackTrace();
                interrupt();
            }
        }
    }

}
