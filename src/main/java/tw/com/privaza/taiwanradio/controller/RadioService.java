/*
 * Runs radio playback as an Android service that keeps two player back ends and chooses between
 * them by station source. It also manages the locks, audio focus and media session that playback
 * needs. Static fields hold the players, media session, handler and play flags, so receivers and
 * helpers can reach them without a service reference. Static helpers take the service as an
 * argument and work on its instance fields. Media keys and headset unplugging become posts to
 * NetworkChangeReceiver rather than direct player calls. Progress goes to a bound client through
 * clientMessenger, but only in some radio modes.
 */
package tw.com.privaza.taiwanradio.controller;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.exoplayer2.AudioOnlyRenderersFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioTrackSub;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp3.Mp3Extractor;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import app.data.ChannelRepository;


import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Metadata;
import io.vov.vitamio.Vitamio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import app.db.EqualizerHelper;
import app.db.FavoriteDao;
import app.db.Mp3RecordPlayer;
import app.db.NetworkUtils;
import app.db.OnlyWifiStarter;
import app.db.VolumeRestoreTask;
import app.db.ReconnectTask;
import app.db.RecorderDb;
import app.db.StreamConfig;
import app.db.VolumeIncrementThread;
import app.sync.ChannelSyncThread;
import app.sync.ProgramFetchTask;
import app.sync.RecordingFiles;

import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;

/**
 *  The radio player service.
 */
public class RadioService extends Service implements ComponentCallbacks2 {

    /**
     * Static fields are shared across the process, so every component reads the values whichever
     * service instance last set them. The first three hold the stream
     * session cookies that UpdateChannels captures; the start path clears them.
     * These three strings are joined in order to form a request header value, and only when
     * hasSessionCookies is true.
     */
    public static String sessionCookie1;
    public static String sessionCookie2;
    public static String sessionCookie3;
    /**
     * When true, both the ExoPlayer and the Vitamio stream paths add the extra header built from
     * the three strings above.
     */
    public static boolean hasSessionCookies;
    /**
     * Read by startPlayStateThread: with the "EDP" player type, the play-state thread is only
     * started while this is true.
     * Reloaded from AppSettings on every command that carries an action, so it follows the stored
     * setting.
     */
    public static boolean alarmIncrementing;
    /**
     * Static and assigned only in onCreate, so it stays null until the service has been created at
     * least once.
     * Becomes the callback handler of the Oreo focus request when that request is first built;
     * since the request is cached, a later reassignment does not change where focus callbacks run.
     */
    public static Handler handler;
    /**
     * Shared across instances; while it is null, updateMediaSession builds the session instead of
     * publishing state.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * checkPlayerStopped and acquireLocks pick between mediaPlayer and exoPlayer by playerType:
     * "MDP" means mediaPlayer, any other value means exoPlayer.
     */
    public static Mp3RecordPlayer mediaPlayer;
    public static SimpleExoPlayer exoPlayer;
    /**
     * Acts as a one-shot gate for the info code 705 restart in onInfo: that branch clears it, so
     * later 705 events are ignored until onPrepared sets it back to true after a successful start.
     */
    public static boolean isActive = true;
    /**
     * Defaults to "MDP", the same code getPlayerType returns for the MediaPlayer path.
     * Overwritten on each command by getPlayerType, so this initial value holds only until the
     * first command.
     */
    public static String playerType = "MDP";
    /**
     * Holds the read-only descriptor opened by message 220, because the player reads the file
     * through its FileDescriptor.
     */
    public ParcelFileDescriptor descriptor;
    public ExoPlayerEventListener analyticsListener;
    public MediaPlayerEventListener mediaPlayerListener;
    /**
     * Guards the writes to delayedFocus and focusFlag made by the focus listener.
     */
    public final Object lock = new Object();
    /**
     * Stays null until the end of onCreate; onBind dereferences it.
     */
    public Messenger messenger = null;
    /**
     * The start path interrupts a live handlerThread and always sets this field to null, even if
     * interrupt throws, before it starts a replacement.
     */
    public MediaInitThread handlerThread = null;
    /**
     * Holds the raw result code of the last focus request; it stays -1 until the first request.
     * On releases before API 26, focus is only abandoned when this equals 1.
     */
    public int audioFocusGain = -1;
    /**
     * Set by requestFocusO: true when the platform answered DELAYED, so a false return with this
     * flag set means focus may still be granted later through the listener, which clears it.
     */
    public boolean delayedFocus = false;
    /**
     * True after a transient loss and false after a permanent one; a later gain restores volume
     * only while this or delayedFocus is set.
     */
    public boolean focusFlag = false;
    public AudioFocusListener focusListener = null;
    public AudioAttributes audioAttributes = null;
    public AudioFocusRequest focusRequest = null;
    /**
     * Holds the last focus action chosen ("pause", "stop", "mute", "keep" or a
     * cached string), which is then saved with saveFocusState.
     */
    public String focusAction = "";
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    /**
     * Distinct write-counter samples collected by PlayStateCheckThread between checks; more than
     * two distinct values means the counter moved, so playback is treated as alive, and the set is
     * cleared after every check.
     * Cleared every time a new play-state thread is started.
     */
    public final HashSet<Short> writeCountSamples = new HashSet<>();
    public ComponentName mediaButtonComponent = null;
    public PlaybackPositionThread playbackThread = null;
    public PlayStateCheckThread playStateThread = null;
    public Bitmap artwork = null;
    public HeadsetReceiver headsetPlugReceiver = null;
    /**
     * Target of notifyClient; while null, messages are silently dropped.
     */
    public Messenger clientMessenger = null;
    /**
     * Must be created before updateNotification(Resources) is called, because its id is read when
     * the builder is made. A null channel throws there, the outer catch swallows it, and no
     * notification is shown.
     */
    public NotificationChannel notificationChannel = null;
    /**
     * Held by releaseAll so that stopping the recording and releasing both players happen as one
     * step.
     */
    public final Object playerLock = new Object();
    /**
     * errorCount and interrupted are set back to 0 and false by releaseAll.
     */
    public int errorCount = 0;
    public boolean interrupted = false;
    public NotificationManagerCompat compatNotifier = null;
    public NotificationManager notificationManager = null;

    /**
     * Kilobit-scale bitrate, set once by either bandwidth or format events; with bitrateReported
     * it keeps later events from overwriting the first reported value.
     */
    public int bitrate = 0;
    public boolean bitrateReported = false;

    /**
     * Sends playback progress to the bound client once a second as message 112, with arg1 set to
     * the stored "mpDuration" and arg2 set to the current position in whole seconds.
     */
    public class PlaybackPositionThread extends Thread {
        @Override
        public void run() {
            // Loop continuously until thread is interrupted
            try {
                // The thread is stopped with interrupt(): an interrupt during the sleep throws
                // InterruptedException, and the catch below the loop ends the thread.
                while (!isInterrupted()) {
                    MediaPlayer player = RadioService.mediaPlayer;
                    if (player != null && player.isPlaying()) {
                        int duration = AppSettings.getPreferences(RadioService.this.getApplicationContext()).getInt("mpDuration", 0);
                        // Integer division drops the milliseconds, so a position of 65,432 ms is
                        // sent as 65.
                        int current = (int) (RadioService.mediaPlayer.getCurrentPosition() / 1000L); // in seconds
                        RadioService.sendMessage(RadioService.this, 112, duration, current);
                        // Wait for 1 second and check again
                        Thread.sleep(1000L);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The catch sits outside the loop, so any exception, including a failed position
                // query, ends the thread; re-interrupting keeps isInterrupted() true afterwards.
                interrupt(); // Mark thread as ended
            }
        }
    }

    /**
     * Acts when audio is about to move from headphones to the speaker, applying the user's
     * "pluginHeadset" choice.
     * Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY only; the action check below still
     * guards against other intents.
     */
    public static class HeadsetReceiver extends BroadcastReceiver {
        public HeadsetReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Defaults to "quit"; any value other than quit, stop or pause is ignored.
                String plugMode = AppSettings.getPreferences(context).getString("pluginHeadset", "quit");
                String playState = AppSettings.getPlayState(context);

                switch (plugMode) {
                    // quit cancels the service whatever the play state, while stop and pause act
                    // only when the stored play state is "P".
                    case "quit":
                        NetworkChangeReceiver.cancelRadioService(context);
                        break;
                    case "stop":
                        if (playState.equals("P")) {
                            NetworkChangeReceiver.postStopRadioPlay(context);
                        }
                        break;
                    case "pause":
                        if (playState.equals("P")) {
                            NetworkChangeReceiver.postPauseRadio(context);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Common base that lets focusListener hold either LegacyFocusListener or AudioFocusListener2; it
     * adds no behaviour of its own.
     */
    public abstract static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        public AudioFocusListener() {

        }
    }

    /**
     * Turns media-session transport commands into posts to NetworkChangeReceiver or channel
     * changes through ChannelRepository, rather than driving the players directly.
     */
    public MediaSessionCompat.Callback mediaCallback = new MediaSessionCompat.Callback() {
        // Key already handled by the last transport callback
        public int pendingMediaKey = -1;
        // Key code from the latest ACTION_DOWN; the key-up that follows replays it if no transport
        // callback ran in between.
        public int lastKeyCode = -1;

        @Override
        public void onCustomAction(String action, Bundle extras) {
            System.out.println("mediaSession onCustomAction");
        }

        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            System.out.println("mediaSession onMediaButtonEvent");

            KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke != null && ke.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = ke.getKeyCode();
                System.out.println("onMediaButtonEvent Received command: " + keyCode);
                lastKeyCode = keyCode;
            } else {
                if (pendingMediaKey != -1) {
                    pendingMediaKey = -1;
                    return super.onMediaButtonEvent(intent);
                } else {
                    switch (lastKeyCode) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            onPlay();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            onPause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            onStop();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            onSkipToNext();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            onSkipToPrevious();
                            break;
                        default:
                            break;
                    }
                    // The callbacks called above set pendingMediaKey as they run, so it is cleared
                    // again to leave the next press unmarked.
                    pendingMediaKey = -1;
                }
            }
            return super.onMediaButtonEvent(intent);
        }

        @Override
        public void onPause() {
            // Marks this key as handled, so the key-up in onMediaButtonEvent does not dispatch it
            // a second time.
            pendingMediaKey = KeyEvent.KEYCODE_MEDIA_PAUSE;
            System.out.println("mediaSession onPause");
            NetworkChangeReceiver.postPauseRadio(RadioService.this.getApplicationContext());
        }

        @Override
        public void onPlay() {
            pendingMediaKey = KeyEvent.KEYCODE_MEDIA_PLAY;
            System.out.println("mediaSession OnPlay");
            // Playback starts after a 300 ms delay rather than immediately.
            NetworkChangeReceiver.startRadioPlayDelayed(RadioService.this.getApplicationContext(), 300);
        }

        @Override
        public void onSkipToNext() {
            pendingMediaKey = KeyEvent.KEYCODE_MEDIA_NEXT;
            System.out.println("mediaSession onSkipToNext");
            Context applicationContext = RadioService.this.getApplicationContext();
            // The next channel is chosen by ChannelRepository from the application context; the
            // service itself does not track channel order.
            ChannelRepository.nextChannel(applicationContext);
        }

        @Override
        public void onSkipToPrevious() {
            pendingMediaKey = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            System.out.println("mediaSession onSkipToPrevious");
            Context applicationContext = RadioService.this.getApplicationContext();
            ChannelRepository.previousChannel(applicationContext);
        }

        @Override
        public void onStop() {
            pendingMediaKey = KeyEvent.KEYCODE_MEDIA_STOP;
            System.out.println("mediaSession onStop");
            NetworkChangeReceiver.postStopRadioPlay(RadioService.this.getApplicationContext());
        }
    };

    /**
     * Wraps the arguments in one RequestParams object and runs a new ProgramFetchTask with it; each call
     * creates a fresh task.
     */
    public static void runFetchTask(Context context, Messenger messenger, boolean flag) {
        ProgramFetchTask.RequestParams params = new ProgramFetchTask.RequestParams(context, messenger, flag);
        new ProgramFetchTask().execute(new ProgramFetchTask.RequestParams[]{params});
    }

    /**
     * This and the get/set pairs below let helper classes act on a service instance; each setter
     * returns the value it stored, so it can be used inside an expression.
     */
    public static void retry(RadioService service, int seconds) {
        service.scheduleRetry(seconds);
    }

    public static Messenger getClientMessenger(RadioService service) {
        return service.clientMessenger;
    }

    public static Messenger setClientMessenger(RadioService service, Messenger messenger) {
        service.clientMessenger = messenger;
        return messenger;
    }

    /**
     * On API 26 and above, cancels through the service's notification manager. Below that, it
     * creates compatNotifier once, on first need, and cancels through that helper's manager.
     */
    public static void cancelAllNotifications(RadioService service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getNotificationManager().cancelAll();
        } else {
            if (service.compatNotifier == null) {
                service.compatNotifier = NotificationManagerCompat.from(service);
            }
            NotificationManagerCompat notifier = service.compatNotifier;
            // On older platforms the compat manager also pushes the cancel through its side
            // channel.
            notifier.cancelAll();
        }
    }

    /**
     * Does nothing unless the static alarmIncrementing flag is set. When "currentAlarmVolume" is
     * below 1, the ramp is over: the flag is cleared in memory and in settings, and on the EDP
     * path the play-state check thread, which keeps calling this method, is stopped. Otherwise a
     * VolumeIncrementThread starts from the stored volume.
     */
    public static void startAlarmVolumeIncrement(RadioService service, Context context) {
        System.out.println(new StringBuilder("startAlarmVolumeIncrement: ").append(alarmIncrementing).toString());
        if (alarmIncrementing) {
            int volume = AppSettings.getPreferences(service.getApplicationContext()).getInt("currentAlarmVolume", 0);
            if (volume < 1) {
                alarmIncrementing = false;
                AppSettings.setAlarmIncrementing(service.getApplicationContext(), false);
                System.out.println("Finish alarmvolumeincrement service 0.");
                // The player type here comes from the given context's station source, not from the
                // static playerType field.
                if (getPlayerType(context).equals("EDP")) {
                    service.stopPlayStateThread();
                }
            } else {
                new VolumeIncrementThread(service, "AlarmIncrementThread", volume, context).start();
            }
        }
    }

    /**
     * Forwards what, arg1 and arg2 to the bound client only in radio modes 20, 30 and 40. It
     * returns true for those modes even when no client messenger is set or the send throws. It
     * returns false for any other mode or when reading the mode fails.
     */
    public static boolean sendMessage(RadioService service, int what, int arg1, int arg2) {
        Message message = new Message();
        message.what = what;
        message.arg1 = arg1;
        message.arg2 = arg2;
        boolean sent = false;
        try {
            int playMode = AppSettings.getLifecycleStage(service.getApplicationContext());
            if (playMode == 30 || playMode == 20 || playMode == 40) {
                try {
                    Messenger messenger = service.clientMessenger;
                    if (messenger != null) {
                        messenger.send(message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                sent = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sent;
    }

    /**
     * Sets each player that exists back to full volume (1.0 on both channels for MediaPlayer).
     * The foreground notification refresh sits outside the try, so it always runs even if a
     * volume call throws.
     */
    public static void restoreFullVolume(RadioService service) {
        try {
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                player.setVolume(1.0F, 1.0F);
                System.out.println("StartForeground 1");
            }
            SimpleExoPlayer exo = exoPlayer;
            if (exo != null) {
                exo.setVolume(1.0F);
                System.out.println("StartForeground 2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        service.updateNotification();
    }

    public static ExoPlayerEventListener getAnalyticsListener(RadioService service) {
        return service.analyticsListener;
    }

    public static ExoPlayerEventListener setAnalyticsListener(RadioService service, ExoPlayerEventListener listener) {
        service.analyticsListener = listener;
        return listener;
    }

    /**
     * Precondition: mediaPlayer must be non-null, as it is used without a check; 2048 << 10 gives
     * a buffer size of 2,097,152.
     */
    public static void setWifiBufferSize(RadioService service) {
        int networkType = NetworkUtils.getNetworkType(service.getApplicationContext());
        int bufferSize = AppSettings.getPreferences(service.getApplicationContext()).getInt("wifiBufferSize", 5);
        long size = 2048 << 10;
        mediaPlayer.setBufferSize(size);

        System.out.println("MNetworktype: " + networkType + " ,BufferSize: " + bufferSize);
    }

    /**
     * Posts a stop and returns true when the player for the current playerType is gone, or when
     * the stored play state is "S" or "C"; a thrown exception gives false. Example: with
     * playerType "EDP" and exoPlayer null it stops, even if mediaPlayer exists.
     */
    public static boolean checkPlayerStopped(RadioService service) {
        try {
            String playState = AppSettings.getPlayState(service.getApplicationContext());
            if (playerType.equals("MDP")) {
                if (mediaPlayer == null) {
                    NetworkChangeReceiver.postStopRadioPlay(service.getApplicationContext());
                    return true;
                }
            } else if (exoPlayer == null) {
                NetworkChangeReceiver.postStopRadioPlay(service.getApplicationContext());
                return true;
            }
            if (playState.equals("S") || playState.equals("C")) {
                NetworkChangeReceiver.postStopRadioPlay(service.getApplicationContext());
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Takes a Wi-Fi lock, if the "wifiLock" setting (default true) allows, and a partial wake
     * lock. Each lock is released if held and rebuilt on every call, so repeated calls leave one
     * fresh acquisition of each rather than stacked ones.
     */
    public static void acquireLocks(RadioService service) {
        try {
            // WiFiLock
            if (AppSettings.getPreferences(service.getApplicationContext()).getBoolean("wifiLock", true)) {
                boolean isHeld = false;
                if (service.wifiLock != null) {
                    if (service.wifiLock.isHeld()) {
                        // Release the existing wifiLock
                        service.wifiLock.release();
                        isHeld = true;
                    }
                    service.wifiLock = null;
                }

                WifiManager wm = (WifiManager) service.getSystemService(WIFI_SERVICE);
                service.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, service.getResources().getString(R.string.wifiLock));
                // Not reference-counted, so a single release() frees the lock however many times
                // acquire() ran.
                service.wifiLock.setReferenceCounted(false);

                if (isHeld) {
                    System.out.println("release and create acquire WiFiLock");
                }
                else {
                    System.out.println("create acquire WiFiLock");
                }

                service.wifiLock.acquire();
                System.out.println("WiFi locked.");
            } else {
                System.out.println("WiFi unlocked.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The wake-lock part has its own try, so a failure while taking the Wi-Fi lock does not
        // skip it.
        try {
            // WakeLock
            PowerManager pm = (PowerManager) service.getSystemService(POWER_SERVICE);
            // The wake-lock tag is the class name of the player type in use.
            String className = (playerType.equals("MDP") ? MediaPlayer.class : SimpleExoPlayer.class).getName();

            boolean isHeld = false;

            if (service.wakeLock != null) {
                if (service.wakeLock.isHeld()) {
                    // Release the existing wakeLock
                    service.wakeLock.release();
                    isHeld = true;
                }
                service.wakeLock = null;
            }

            service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, className);
            service.wakeLock.setReferenceCounted(false);

            if (isHeld) {
                System.out.println("release and create acquire WakeLock");
            }
            else {
                System.out.println("create acquire WakeLock");
            }

            service.wakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("doing WiFiLock and WakeLock");
    }

    public static MediaPlayerEventListener getMediaPlayerListener(RadioService service) {
        return service.mediaPlayerListener;
    }

    public static MediaPlayerEventListener setMediaPlayerListener(RadioService service, MediaPlayerEventListener listener) {
        service.mediaPlayerListener = listener;
        return listener;
    }

    public static ParcelFileDescriptor getDescriptor(RadioService service) {
        return service.descriptor;
    }

    public static ParcelFileDescriptor setDescriptor(RadioService service, ParcelFileDescriptor descriptor) {
        service.descriptor = descriptor;
        return descriptor;
    }

    /**
     * Decodes a resource scaled down by a power-of-two sample size, keeping both sides at or above
     * the requested size. The first decode reads only the dimensions. The loop then doubles
     * sampleSize while both halved sides, divided by it, still reach the request. Example:
     * 1000x800 with a 200x200 request gives halves of 500x400; sampleSize goes 1, 2, 4 and stops
     * at 4 (125 < 200), giving about 250x200. Images already within the request keep sampleSize 1.
     */
    public static Bitmap decodeSampledBitmap(Resources resources, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = 1;
        // First pass reads only the bounds
        options.inJustDecodeBounds = true;
        options.inPurgeable = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int outHeight = options.outHeight;
        int outWidth = options.outWidth;
        if (outHeight > reqHeight || outWidth > reqWidth) {
            int halfHeight = outHeight / 2;
            int halfWidth = outWidth / 2;
            for (; halfHeight / sampleSize >= reqHeight && halfWidth / sampleSize >= reqWidth; sampleSize *= 2) {}
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Maps the station source code to "MDP" or "EDP". With "tStarTelecom" true (the default), only
     * S, W and R give MDP; with it false, C and K also give MDP. Every other code, unknown ones
     * included, gives EDP. Example: source "C" is EDP by default and MDP when the setting is
     * false.
     */
    public static String getPlayerType(Context context) {
        String source = AppSettings.getStationSource(context);
        String type;
        if (AppSettings.getPreferences(context).getBoolean("tStarTelecom", true)) {
            if (source.equals("S") || source.equals("W") || source.equals("R")) {
                type = "MDP";
            } else {
                type = "EDP";
            }
        } else if (source.equals("C") || source.equals("S") || source.equals("W") || source.equals("R") || source.equals("K")) {
            type = "MDP";
        } else {
            type = "EDP";
        }
        System.out.println(type);
        return type;
    }

    /**
     * Undoes an alarm's volume change: if "alarmVolumeChange" is set, it restores "currentVolume",
     * clears the flag and resets the stored current volume to 0. "alarmWakeupState" is cleared in
     * every case.
     */
    public final void restoreAlarmVolume() {
        try {
            if (AppSettings.getPreferences(getApplicationContext()).getBoolean("alarmVolumeChange", false)) {
                int volume = AppSettings.getPreferences(getApplicationContext()).getInt("currentVolume", 0);
                ChannelRepository.setVolume(getApplicationContext(), volume); // restore previous volume
                AppPreferences store = AppSettings.getPreferences(getApplicationContext());
                // Inner try, so a failed write of the flag does not skip resetting the current
                // volume.
                try {
                    store.put("alarmVolumeChange", false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                AppSettings.setCurrentVolume(getApplicationContext(), 0);
            }

            AppPreferences store = AppSettings.getPreferences(getApplicationContext());
            try {
                store.put("alarmWakeupState", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Radio modes 50 and 60 never notify; in all other modes, message 8003 goes to MainActivity
     * only when prompts are enabled.
     */
    public final void notifyMainActivity() {
        int playMode = AppSettings.getLifecycleStage(getApplicationContext());
        if (playMode == 50) {
            return;
        }
        else if (playMode == 60) {
            return;
        }

        if (AppSettings.isPromptEnabled(getApplicationContext())) {
            MainActivity.sendHandlerMessage(8003);
        }
    }

    /**
     * Creates the shared media session once, then on every call sets its flags, reattaches
     * mediaCallback and publishes state 3.
     */
    public final void setupMediaSession() {
        try {
            Intent intent = new Intent(this, MediaButtonReceiver.class);
            // The request code is the clock truncated to int, so each call uses a new code; this
            // PendingIntent is only used when the session is first created.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            if (mediaButtonComponent == null) {
                mediaButtonComponent = new ComponentName(this, MediaButtonReceiver.class);
            }

            // mediaSession is static, so a session made by one service instance is reused by later
            // ones rather than rebuilt.
            if (mediaSession == null) {
                String tag = getResources().getString(R.string.mediaSessionTAG);
                mediaSession = new MediaSessionCompat(this, tag, mediaButtonComponent, pendingIntent);
            }

            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(mediaCallback);

            updateMediaSession(PlaybackStateCompat.STATE_PLAYING);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when exoPlayer is already null. The finally block clears exoPlayer and
     * AudioTrackSub.current even when a call throws, so a later call returns immediately instead of
     * repeating the release.
     */
    public final void releaseExoPlayer() {
        if (exoPlayer == null) {
            return;
        }

        try {
            exoPlayer.stop(true);
            if (AudioTrackSub.current != null) {
                AudioTrackSub.current.reset();
                AudioTrackSub.current = null;
            }
            exoPlayer.clearVideoSurface();
            exoPlayer.release();
            System.out.println("---AndroidPlayer Release");
        } catch (Throwable e) {
            System.out.println("---Release AndroidPlayer Fail");
            e.printStackTrace();
        }
        finally {
            AudioTrackSub.current = null;
            exoPlayer = null;
        }
    }

    /**
     * Closes descriptor first, in its own try, so a failed close still lets the player be
     * released; mediaPlayer is set to null in finally whatever happens.
     */
    public final void releaseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }

        try {
            try {
                if (descriptor != null) {
                    descriptor.close();
                    descriptor = null;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            mediaPlayer.release();
            System.out.println("---MediaPlayer Release");
        } catch (Throwable e) {
            System.out.println("---Release MediaPlayer Fail");
            e.printStackTrace();
        }
        finally {
            mediaPlayer = null;
        }
    }

    /**
     * Under playerLock, stops recording, then releases the MediaPlayer and then the ExoPlayer,
     * then resets the error counters. EqualizerHelper.release is in finally, so it runs even if a
     * step throws.
     */
    public final void releaseAll() {
        try {
            synchronized (playerLock) {
                stopRecording();
                releaseMediaPlayer();
                releaseExoPlayer();

                interrupted = false;
                errorCount = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            EqualizerHelper.release();
        }
    }

    /**
     * Releases each lock if it is held and always nulls the field, so the next acquireLocks builds
     * new ones. The Wi-Fi and wake parts have separate try blocks, so a failure in one does not
     * skip the other.
     */
    public final void releaseLocks() {
        // WiFiLock
        try {
            if (wifiLock != null) {
                if (wifiLock.isHeld()) {
                    // Release the existing wifiLock
                    wifiLock.release();
                    System.out.println("release WiFiLock");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wifiLock = null;
        }

        System.out.println("doing release WiFiLock");

        // WakeLock
        try {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    // Release the existing wakeLock
                    wakeLock.release();
                    System.out.println("release WakeLock");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            wakeLock = null;
        }

        System.out.println("doing release WakeLock");
    }

    /**
     * Uses the AudioFocusRequest path on API 26 and above and the listener path below that; any
     * exception counts as not granted.
     */
    public final boolean requestAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                return requestFocusO();
            }
            return requestFocusLegacy();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Requests transient focus on the music stream, reusing one LegacyFocusListener across calls.
     * Only GRANTED returns true and sets up the media session; FAILED and any other result return
     * false.
     */
    public final boolean requestFocusLegacy() {
        if (focusListener == null) {
            focusListener = new LegacyFocusListener();
        }
        this.audioFocusGain = getAudioManager().requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        synchronized (lock) {
            int result = this.audioFocusGain;
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                System.out.println("Checked audiofocus GRANTED");
                setupMediaSession();
                return true;
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                System.out.println("Checked audiofocus FAILED");
                return false;
            }
            return false;
        }
    }

    /**
     * Builds the media audio attributes and a transient focus request once and reuses them.
     * GRANTED sets up the media session and clears delayedFocus. DELAYED returns false but sets
     * delayedFocus. FAILED returns false and clears the flag, and any other result returns false
     * and leaves the flag as it was.
     */
    public final boolean requestFocusO() {
        if (focusListener == null) {
            focusListener = new AudioFocusListener2();
        }
        if (audioAttributes == null) {
            audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        }
        if (focusRequest == null) {
            // The request accepts a delayed gain and asks to pause when ducked; it is built only
            // once, so these settings and the handler it captures are fixed after the first call.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setOnAudioFocusChangeListener(focusListener, handler).setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true).build();
        }
        this.audioFocusGain = getAudioManager().requestAudioFocus(focusRequest);
        synchronized (lock) {
            int result = this.audioFocusGain;
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                System.out.println("Checked audiofocus GRANTED O");
                setupMediaSession();
                delayedFocus = false;
                return true;
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
                System.out.println("Checked audiofocus FAILED O");
                delayedFocus = false;
                return false;
            }
            if (result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
                System.out.println("Checked audiofocus DELAYED O");
                delayedFocus = true;
                return false;
            }
            return false;
        }
    }

    /*
     * Radio playback service logic that keeps outside observers in step with the player. It publishes
     * metadata and playback state to a static media session and relays integer status codes to a bound
     * client through a Messenger. It starts and stops recording the live stream into a file path or a
     * content URI, schedules reconnect attempts after failures, and runs worker threads that watch
     * play state and drive a seek bar. Two static players share the work: mediaPlayer when playerType
     * is "MDP", and exoPlayer together with AudioTrackSub.current otherwise. Persistent flags such as
     * play mode, record mode and recording state are read and written through AppSettings, so the
     * order of these writes decides what the notification and the client see.
     */

    /**
     * Asks the system media scanner to index the recording so it can be found by other apps; both
     * callbacks only log, and any exception is caught and logged, so recording never fails because
     * of the scan.
     */
    public final void scanRecording(String fileName) {
        try {
            MediaScannerConnection.scanFile(
                    getApplicationContext(), new String[]{fileName},
                    null, new MediaScannerConnection.MediaScannerConnectionClient() {

                        @Override
                        public void onMediaScannerConnected() {
                            System.out.println("onMediaScannerConnected");
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            System.out.println("onScanCompleted path:" + path + " ,uri:" + uri);
                        }
                    });
        } catch (Exception e) {
            System.out.println("MediaScannerConnection fail");
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending what=5000 message on the main activity handler first, so an earlier
     * retry timeout cannot fire alongside the new schedule; the cancel happens even when the
     * method then returns early.
     */
    public final void scheduleRetry(int delay) {
        //if retry later timeout task existed, cancel it.
        try {
            if (MainActivity.handlerRef != null) {
                Handler handle = MainActivity.handlerRef.get();
                if (handle != null) {
                    handle.removeMessages(5000);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


        System.out.println("---RetryFlag " + AppSettings.getPreferences(getApplicationContext()).getBoolean("retryFlag", false));
        // No retry unless the "retryFlag" preference is set and the receiver still reports a
        // playing state.
        if (!AppSettings.getPreferences(getApplicationContext()).getBoolean("retryFlag", false)) {
            return;
        }
        if (!NetworkChangeReceiver.isPlayingState(getApplicationContext())) {
            return;
        }

        AppPreferences prefs = AppSettings.getPreferences(getApplicationContext());

        // The counter is bumped before the idle check, so it grows even when no task is posted; a
        // stored 2 becomes 3.
        int value = prefs.getInt("reconnectionCount", 0);
        prefs.put("reconnectionCount", value + 1);


        AppSettings.setRestorePending(getApplicationContext(), false);
        //如果執行狀態非Idle才執行

        if (!NetworkChangeReceiver.isIdleState(getApplicationContext())) {
            // The ReconnectTask runs after delay under the tag "sendPlayerRetry", only while the
            // state is not idle.
            NetworkChangeReceiver.postExecuteSchedule(new ReconnectTask(getApplicationContext()), delay, "sendPlayerRetry");

        }
    }

    /**
     * The return value reflects only whether the playback state is 20, 30 or 40, not delivery: it
     * is true even when clientMessenger is null or send throws, and false if reading the state
     * throws.
     */
    public final boolean notifyClient(int message) {
        Message clientMessage = new Message();
        clientMessage.what = message;
        try {
            int currentStatus = AppSettings.getLifecycleStage(getApplicationContext());
            // the message is only delivered in these playback states
            if (currentStatus == 30 ||
                    currentStatus == 20 ||
                    currentStatus == 40
            ) {
                try {
                    if (clientMessenger != null) {
                        clientMessenger.send(clientMessage);
                    }
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only acts when the play mode is not "R": it tells the main handler 300, switches the mode to
     * "B", refreshes the notification and sends 301. If handler is null the exception is
     * caught and the later steps are skipped.
     */
    public final void resetPlaybackState() {
        //同步狀態到Main
        try {

            if (!AppSettings.getPlayState(getApplicationContext()).equals("R")) {
                handler.sendEmptyMessage(300);
                AppSettings.setPlayState(getApplicationContext(), "B");
                updateNotification();
                notifyClient(301);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Always interrupts any running thread first, so a call that then returns early (mode "R", or
     * "EDP" without alarmIncrementing) still leaves no thread running.
     */
    public void startPlayStateThread(Context mContext) {
        stopPlayStateThread();

        if (AppSettings.getPlayState(mContext).equals("R")) {
            return;
        }

        if (getPlayerType(mContext).equals("EDP") && !RadioService.alarmIncrementing) {
            return;
        }
        try {
            writeCountSamples.clear();
            playStateThread = new PlayStateCheckThread(mContext);
            playStateThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Records only when a player exists and the record mode is "P". The target comes from the
     * saved recording path, or a newly created one when that is null or blank.
     */
    public void startRecording() {
        try {
            if (mediaPlayer != null || exoPlayer != null) {
                String recordMode = AppSettings.getPlayState(getApplicationContext());
                if (recordMode.equals("P") == false) {
                    // Returning here skips the final notifyClient(6000); that message is still
                    // sent when no player exists, after success, or after an exception.
                    return;
                }

                RadioApplication.showShortToastRes(getApplicationContext(), tw.com.privaza.taiwanradio.R.string.recorder_start);

                RecorderDb.saveRecorder(getApplicationContext(), AppSettings.getChannelId(getApplicationContext()), AppSettings.getChannelName(getApplicationContext()));

                //創建檔案
                String fileName = AppSettings.getRecordTarget(getApplicationContext());
                if (fileName == null || fileName.trim().length() == 0) {
                    fileName = RecordingFiles.createRecordingUri(getApplicationContext());
                }


                System.out.println("----fileName: " + fileName);

                int rate = AppSettings.getRecordBitrate(getApplicationContext());

                if (playerType.equals("MDP")) {
                    // Before Lollipop, the target is always opened as a plain file in append mode,
                    // whatever the storage setting.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.startRecording(new FileOutputStream(new File(fileName), true), rate);
                    } else {
                        int pathState = AppSettings.getRecorderPathState(this);
                        // Storage setting 1 means a filesystem path; any other value treats
                        // fileName as a content URI.
                        if (pathState == 1) {
                            mediaPlayer.startRecording(new FileOutputStream(new File(fileName), true), rate);
                        } else {
                            // Mode "wa" opens the URI for writing in append mode, matching the
                            // append flag used on the file streams.
                            OutputStream os = getContentResolver().openOutputStream(Uri.parse(fileName), "wa");
                            mediaPlayer.startRecording(os, rate);
                        }

                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                        AudioTrackSub.current.startEncoding(new FileOutputStream(new File(fileName), true), rate);
                    } else {
                        int pathState = AppSettings.getRecorderPathState(this);
                        if (pathState == 1) {
                            AudioTrackSub.current.startEncoding(new FileOutputStream(new File(fileName), true), rate);
                        } else {
                            OutputStream os = getContentResolver().openOutputStream(Uri.parse(fileName), "wa");
                            AudioTrackSub.current.startEncoding(os, rate);
                        }

                    }
                }

                scanRecording(fileName);

                // The flag is set before the notification refresh and the client message, so both
                // see the recording state.
                AppSettings.setRecording(getApplicationContext(), true);

                //開始紀錄 - 同步狀態到Main
                notifyClient(298);
                updateNotification();

                runFetchTask(getApplicationContext(), clientMessenger, true);


            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        notifyClient(6000);
    }

    /**
     * Unlike stopSeekBarThread, the reference is kept after the interrupt; startPlayStateThread
     * replaces it.
     */
    public void stopPlayStateThread() {

        try {
            if (playStateThread != null && playStateThread.isAlive()) {
                playStateThread.interrupt();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            System.out.println("---invoke stopCheckRadioPlayState");
        }
    }

    /**
     * Does nothing unless the recording flag is set. Both encoders are stopped whatever playerType
     * is, then the flag is cleared before the notification refresh, and the same 298 code as
     * startRecording is sent last.
     */
    public void stopRecording() {
        try {
            if (AppSettings.isRecording(getApplicationContext())) {
                if (mediaPlayer != null) {
                    mediaPlayer.stopEncodeThread();
                }

                // current is static and may be null, so the null check avoids stopping an exo
                // recorder that does not exist.
                AudioTrackSub sub = AudioTrackSub.current;
                if (sub != null) {
                    sub.stopRecording();
                }


                RadioApplication.showShortToastRes(getApplicationContext(), tw.com.privaza.taiwanradio.R.string.recorder_stop);

                AppSettings.setRecording(getApplicationContext(), false);


                updateNotification();

                //fill the tag for this recording
                writeID3V2Tag();

                notifyClient(298);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The reference is cleared only when the thread is still alive; a thread that has already
     * finished stays referenced.
     */
    public final void stopSeekBarThread() {
        if (playbackThread != null && playbackThread.isAlive()) {
            try {
                playbackThread.interrupt();
                playbackThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println("Stop seekbar thread.");
        }
    }

    /**
     * Publishes the channel title and app name as metadata, then a playback state with the active
     * player's position.
     */
    public void updateMediaSession(int state) {
        if (mediaSession != null) {

                Resources resources = getResources();
                MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, resources.getString(tw.com.privaza.taiwanradio.R.string.app_name))
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, AppSettings.getChannelName(getApplicationContext()))
                        .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, 1)
                        .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 1)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, resources.getString(tw.com.privaza.taiwanradio.R.string.app_name));

            // The "lockedScreenBackground" preference defaults to true; when it is off, no artwork
            // is attached.
            if (AppSettings.getPreferences(getApplicationContext()).getBoolean("lockedScreenBackground", true)) {
                metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork);
            }

            MediaMetadataCompat metadata = metadataBuilder.build();
            mediaSession.setMetadata(metadata);


            // Stays 0 when the matching player is null or getCurrentPosition throws, so the
            // session still gets a state.
            long msec = 0;
            try {
                // current playback position of the active player
                if (playerType.equals("MDP") && mediaPlayer != null) {
                    msec = mediaPlayer.getCurrentPosition();
                } else if (playerType.equals("EDP")) {
                    if (exoPlayer != null) {
                        msec = exoPlayer.getCurrentPosition();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            long whenInMs = SystemClock.elapsedRealtime();

            // Speed 1.0 together with elapsedRealtime as the update time lets controllers
            // extrapolate the position forward from msec.
            // Actions 1588: play, previous, next, play/pause and play from a media id.
            PlaybackStateCompat playbackState = new PlaybackStateCompat.Builder()
                    .setState(state, msec, 1.0F, whenInMs)
                    .setActions(1588)
                    .build();

            // Set the state
            mediaSession.setPlaybackState(playbackState);

            // Set the media session ready to receive media commands
            mediaSession.setActive(true);

            System.out.println("updateMediaSession");
        } else {
            // This path only builds the session; no metadata or state is published until the next
            // call.
            setupMediaSession();
        }
    }

    /*
     * Builds and posts this service's foreground media notification from the play state and recorder
     * state stored in AppSettings. On Android O and later it sets up a channel and passes the work to
     * a Resources overload of updateNotification. Older versions build a RemoteViews layout here. Each
     * button on that layout gets a PendingIntent that sends an action string back to this service, and
     * the result is posted with startForeground. The play-state letter picks the text and decides
     * which of play/pause, prev/next and record get an action, and recorder state "R" always disables
     * recording.
     */

	/**
	 * Safe to call repeatedly: every call rebuilds the whole notification from the stored states
	 * and does not patch the previous one, so the notification always matches AppSettings at the
	 * moment of the call.
	 */
	public final void updateNotification() {
		// get resources for localization
		Resources res = this.getResources();
		int smallIcon=R.drawable.radio_notification;
		// The channel is created before the Resources overload runs, because on Android O and
		// later a notification posted to a channel that doesn't exist is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel();
			updateNotification(res);
		}else{
			// Any exception from here to the end of the builder setup falls to the outer catch,
			// which logs and returns without posting, so the old notification stays on screen.
			try{
				String channelId="";
				String groupName=res.getString(R.string.notif_group);
				// The channel id is the app name with a fixed suffix, for example an app name
				// "Radio" gives "Radio_10001".
				channelId=String.format("%s_10001",getString(R.string.app_name));
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);

				RemoteViews contentView = new RemoteViews(this.getPackageName(), R.layout.custom_notification);
				// Each request code is the current time in milliseconds cast to int, which keeps
				// only the low 32 bits. It is re-read before every PendingIntent so that the codes
				// usually differ. Intents with different actions stay distinct PendingIntents even
				// if two codes collide.
				int m_pendingrequest=(int) System.currentTimeMillis();
				Intent launchIntent = new Intent(getApplicationContext(), MainActivity.class);
				// NEW_TASK is required because the activity is launched from outside an activity
				// context. SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity
				// forward and does not stack a second copy.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// With FLAG_UPDATE_CURRENT, a matching PendingIntent that already exists has its
				// extras replaced, so older notifications never fire stale data.
				PendingIntent launchPendingIntent = PendingIntent.getActivity(getApplicationContext(),m_pendingrequest,launchIntent,PendingIntent.FLAG_UPDATE_CURRENT);
				// add intent for stop event
				Intent stopServiceIntent = new Intent(getApplicationContext(), RadioService.class);
				stopServiceIntent.setAction("radio.action.cancel");
				// The same bundle, with fromNotify=true under the key "initFlags", is attached to
				// every service intent, so each request sent from the notification can be told
				// apart from requests sent by the app.
				Bundle bundle=new Bundle();
				bundle.putBoolean("fromNotify",true);
				stopServiceIntent.putExtra("initFlags", bundle);
				m_pendingrequest=(int) System.currentTimeMillis();
				// Unlike most intents here, this one and prev/next are created with the service
				// itself as context and not the application context. Both work, because getService
				// only needs a Context to resolve the component.
				PendingIntent pendingStopIntent = PendingIntent.getService(this, m_pendingrequest, stopServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// add intent for pause stream event
				Intent playPauseServiceIntent = new Intent(getApplicationContext(), RadioService.class);
				// Left without an action here. Each state branch below sets it to either
				// "radio.action.start" or "radio.action.pause", depending on whether the stream is
				// stopped or running.
				playPauseServiceIntent.putExtra("initFlags", bundle);

				// Its action is set only inside the branches, to stoprecorder or startrecorder.
				// Where neither applies it is never wrapped in a PendingIntent.
				Intent recordServiceIntent = new Intent(getApplicationContext(), RadioService.class);
				recordServiceIntent.putExtra("initFlags", bundle);

				// The prev and next intents always have fixed actions. Whether they are attached
				// depends on the state branch and on hasMultipleSources().
				Intent prevServiceIntent = new Intent(getApplicationContext(), RadioService.class);
				prevServiceIntent.putExtra("initFlags", bundle);
				prevServiceIntent.setAction("radio.action.goprev");

				Intent nextServiceIntent = new Intent(getApplicationContext(), RadioService.class);
				nextServiceIntent.putExtra("initFlags", bundle);
				nextServiceIntent.setAction("radio.action.gonext");

				// Both states are single-letter strings. The play state chooses the branch below,
				// and recorder state "R" forces the record button into its disabled look in every
				// branch.
				String actstate = AppSettings.getPlayState(getApplicationContext());
				String reactstate=AppSettings.getRecordState(getApplicationContext());
				PendingIntent pendingStartIntent = null;
				PendingIntent pendingStart3Intent = null;
				PendingIntent pendingStartPrev=null;
				PendingIntent pendingStartNext=null;
				// State "A" is stopped: the button shows the play icon and sends "start", the text
				// is the play_pause string plus the station title, and prev and next are disabled.
				if (actstate.equals("A")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext()));
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					// This recorder block repeats in almost every branch. "R" disables recording.
					// Otherwise a running recorder offers a stop action, and a stopped recorder
					// gets the disabled icon with a null intent, except in state "P".
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				} else if (actstate.equals("F")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.network_unavailabl));
					contentView.setImageViewResource(R.id.noti_record,R.drawable.mediarecord_disable2);
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				} else if (actstate.equals("W")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.only_wifi_hitmsg));
					contentView.setImageViewResource(R.id.noti_record,R.drawable.mediarecord_disable2);
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}else if (actstate.equals("P")){
					int updateIcon = R.drawable.mediapause2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.pause");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					//Now is running
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext()));
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					// Prev and next are enabled only when the recorder state is not "R" and
					// hasMultipleSources() returns true. Otherwise they keep the disabled icons
					// set just above and have no PendingIntent.
					if(!reactstate.equals("R") &&
							hasMultipleSources()) {
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartPrev = PendingIntent.getService(this, m_pendingrequest, prevServiceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartNext = PendingIntent.getService(this, m_pendingrequest, nextServiceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
						contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
					}else{
						pendingStartPrev=null;
						pendingStartNext=null;
					}
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							// Only the playing state offers to start a recording. The other
							// branches can only stop a running recorder or show the disabled icon.
							recordServiceIntent.setAction("radio.action.startrecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_start2);
						}
					}
				}else if (actstate.equals("B")){
					// State "B" (play_buffereing text) keeps the pause button live and uses the
					// same prev/next rule as "P". It cannot start a recording.
					int updateIcon = R.drawable.mediapause2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.pause");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					//Now is running
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_buffereing));
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(!reactstate.equals("R") &&
							hasMultipleSources()) {
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartPrev = PendingIntent.getService(this, m_pendingrequest, prevServiceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartNext = PendingIntent.getService(this, m_pendingrequest, nextServiceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
						contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
					}else{
						pendingStartPrev=null;
						pendingStartNext=null;
					}
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							// When nothing is recording, this branch never builds a record
							// PendingIntent, so pendingStart3Intent keeps its initial null.
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
				}else if (actstate.equals("H")){
					// State "H" is stopped after the play_pause text followed by audio_focus_lost.
					// It uses the same button setup as "A".
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + res.getString(R.string.audio_focus_lost));
					//now is stopped
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							pendingStart3Intent = null;
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}else if (actstate.equals("T")){
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					// The text keeps only the part of the station title before the first "-",
					// joined to play_can_not with a colon. For example, "ABC-News" gives "ABC:"
					// followed by that string, and a title with no "-" is used whole.
					contentView.setTextViewText(R.id.noti_text, String.format("%s:%s",AppSettings.getChannelName(getApplicationContext()).split("-")[0],res.getString(R.string.play_can_not)));
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					// Unlike "P" and "B", this check ignores the recorder state, so prev and next
					// stay usable in state "T" even while the recorder state is "R".
					if( hasMultipleSources()) {
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartPrev = PendingIntent.getService(this, m_pendingrequest, prevServiceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						m_pendingrequest=(int) System.currentTimeMillis();
						pendingStartNext = PendingIntent.getService(this, m_pendingrequest, nextServiceIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
						contentView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
					}else{
						pendingStartPrev=null;
						pendingStartNext=null;
					}
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						}
					}
				}else if (actstate.equals("R")){
					// State "R" shows only the textview_playstate_title string, with no station
					// name, and every navigation button is disabled.
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, String.format("%s",res.getString(R.string.textview_playstate_title)));

					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
							pendingStart3Intent = null;
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}else{
					// Any letter not matched above ends up here. It is treated as stopped, and the
					// fixed text "UNKNOWN State" is appended to play_pause.
					int updateIcon = R.drawable.mediaplay2;
					contentView.setImageViewResource(R.id.noti_pause, updateIcon);
					playPauseServiceIntent.setAction("radio.action.start");
					m_pendingrequest=(int) System.currentTimeMillis();
					pendingStartIntent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, playPauseServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					contentView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + "UNKNOWN State");
					// 先將上下首鈕關閉
					contentView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
					contentView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
					if(reactstate.equals("R")){
						contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
						pendingStart3Intent=null;
					}else {
						if(AppSettings.isRecording(getApplicationContext())){
							recordServiceIntent.setAction("radio.action.stoprecorder");
							m_pendingrequest=(int) System.currentTimeMillis();
							pendingStart3Intent = PendingIntent.getService(getApplicationContext(), m_pendingrequest, recordServiceIntent,
									PendingIntent.FLAG_UPDATE_CURRENT);
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
						}else {
							contentView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
							pendingStart3Intent = null;
						}
					}
					pendingStartPrev=null;
					pendingStartNext=null;
				}

				// Prev, next and record receive whatever their branch left, which is null where
				// the button was drawn disabled. Stop and the layout click are always bound.
				contentView.setOnClickPendingIntent(R.id.noti_layout, launchPendingIntent);
				contentView.setOnClickPendingIntent(R.id.noti_stop, pendingStopIntent);
				contentView.setOnClickPendingIntent(R.id.noti_prev, pendingStartPrev);
				contentView.setOnClickPendingIntent(R.id.noti_pause, pendingStartIntent);
				contentView.setOnClickPendingIntent(R.id.noti_next, pendingStartNext);
				contentView.setOnClickPendingIntent(R.id.noti_record,pendingStart3Intent);

				// The title and time fields are filled after the state-specific fields. They do
				// not depend on the branch.
				contentView.setTextViewText(R.id.noti_title, res.getString(R.string.app_name));
				// The format produces a 24-hour hour and minute from one Calendar argument, reused
				// through "<". For example, 9:05 pm gives "21:05".
				contentView.setTextViewText(R.id.noti_time, String.format("%tH:%<tM", Calendar.getInstance()));
				// The layout, the current timestamp, smallIcon, the group name and the same launch
				// PendingIntent used for the layout click are all passed to the builder here.
				mBuilder.setContent(contentView);
				mBuilder.setWhen(System.currentTimeMillis());
				mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
				mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				mBuilder.setSmallIcon(smallIcon);
				mBuilder.setAutoCancel(false);
				mBuilder.setContentIntent(launchPendingIntent);
				mBuilder.setOngoing(true);
				mBuilder.setGroup(groupName);
				mBuilder.setGroupSummary(true);
				// tickerText is built and handed to setTicker only for states "A" and "P". All other states
				// skip that call.
				String tickerText;
				if(actstate.equals("A")){
					tickerText = res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext());
					mBuilder.setTicker(tickerText);
				}else if(actstate.equals("P")){
					tickerText = res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext());
					mBuilder.setTicker(tickerText);
				}
				// startForeground is given its own try, so a failure there only prints the stack
				// trace and does not also log "Update Notification Fail". The same id 1366 is
				// reused, so each call replaces the earlier notification.
				try {
					startForeground(1366, mBuilder.build());
				}catch (Exception ex){
					ex.printStackTrace();
				}
			}catch(Exception ex) {
				System.out.println("Update Notification Fail");
				ex.printStackTrace();
			}
		}
	}

    /*
     * Keeps a foreground media notification in step with the radio's play and record state.
     * updateNotification reads the play state, record state, station name and recording flag from
     * AppSettings. It then fills a RemoteViews layout whose buttons fire PendingIntents back at this
     * same service with radio.action.* actions, so each tap comes back to the service as a start
     * command. The notificationChannel field must be set before updateNotification runs, and the
     * method needs API 26 or later. Each call rebuilds the whole notification and reposts it under one
     * fixed id.
     */

    // Builds the foreground notification from the current play and record state.
    @TargetApi(Build.VERSION_CODES.O)
    public final void updateNotification(Resources res) {
        // Declared outside the try only so it stays in scope. It is filled from
        // R.string.notif_group and later passed to setGroup, which makes this notification the
        // summary of that group.
        String groupKey = null;
        try {
            groupKey = res.getString(R.string.notif_group);
            // This constructor and NotificationChannel exist only from API 26. @TargetApi only
            // quiets lint, so callers must check the SDK level themselves.
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), notificationChannel.getId());
            RemoteViews customView = new RemoteViews(getPackageName(), R.layout.custom_notification);
            Intent activityIntent = new Intent(getApplicationContext(), MainActivity.class);
            // NEW_TASK is required when an activity is started from a service context. CLEAR_TOP
            // with SINGLE_TOP reuses an existing MainActivity instead of stacking another copy on
            // top.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The request code is the current time cast to an int, which keeps only the low 32
            // bits and may be negative. Android matches PendingIntents by request code and by the
            // intent's action, component and data, ignoring extras, so FLAG_UPDATE_CURRENT only
            // overwrites an earlier one when all of these line up.
            PendingIntent clickIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Every service intent built below carries this same bundle under the "initFlags"
            // extra, so the service can see that the command came from a notification button.
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromNotify", true);

            // The close button sends radio.action.cancel. Unlike the other buttons, it is wired in
            // every play state.
            Intent stpit = new Intent(getApplicationContext(), RadioService.class);
            stpit.setAction("radio.action.cancel");
            stpit.putExtra("initFlags", bundle);

            PendingIntent stopIntent = PendingIntent.getService(this, (int) System.currentTimeMillis(), stpit, PendingIntent.FLAG_UPDATE_CURRENT);

            // pit is the play/pause button's intent and pit1 is the record button's. Their actions
            // stay unset until a state branch below picks one, and a PendingIntent is only made
            // once an action has been set.
            Intent pit = new Intent(getApplicationContext(), RadioService.class);
            pit.putExtra("initFlags", bundle);

            Intent pit1 = new Intent(getApplicationContext(), RadioService.class);
            pit1.putExtra("initFlags", bundle);

            // Prev and next have fixed actions, but they are only wrapped in PendingIntents in the
            // branches that enable those buttons.
            Intent prev = new Intent(getApplicationContext(), RadioService.class);
            prev.putExtra("initFlags", bundle);
            prev.setAction("radio.action.goprev");

            Intent next = new Intent(getApplicationContext(), RadioService.class);
            next.putExtra("initFlags", bundle);
            next.setAction("radio.action.gonext");

            // Both states are short codes compared against literal strings below. A null play
            // state would throw on equals and fall into the outer catch.
            String playState = AppSettings.getPlayState(getApplicationContext());
            String recordState = AppSettings.getRecordState(getApplicationContext());
            // These stay null unless a branch assigns them. The null is later passed to
            // setOnClickPendingIntent, so that button gets no click action.
            PendingIntent actionPrevIntent = null;
            PendingIntent actionNextIntent = null;
            PendingIntent pauseIntent = null;
            PendingIntent recordIntent = null;
            // Every branch follows one pattern: set the play button's icon and action, set the
            // status text, show prev/next as disabled, maybe enable them, then pick the record
            // button. Only "P" and "B" show the pause icon and send radio.action.pause. Every
            // other state shows play and sends radio.action.start.
            if (playState.equals("A")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                // The station name is appended directly to R.string.play_pause, so any separator
                // must come from the string resource.
                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext()));

                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                // All branches share this record button rule. A record state of "R" disables the
                // button. Otherwise, if AppSettings reports a recording in progress, the button
                // becomes stop and sends radio.action.stoprecorder. Otherwise it shows as disabled
                // with no action.
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("F")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                customView.setTextViewText(R.id.noti_text, res.getString(R.string.network_unavailabl));
                // This icon does not decide the result, because the record if/else below always
                // sets the final record icon.
                customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("W")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                customView.setTextViewText(R.id.noti_text, res.getString(R.string.only_wifi_hitmsg));
                customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("P")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                pit.setAction("radio.action.pause");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                // Unlike "A", this text uses R.string.play_current before the station name.
                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext()));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                // Prev and next are enabled only when hasMultipleSources() is true and the record
                // state is not "R". Both PendingIntents can get the same millisecond request code,
                // but they stay distinct because their actions differ.
                if (!recordState.equals("R") && hasMultipleSources()) {
                    actionPrevIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), prev, PendingIntent.FLAG_UPDATE_CURRENT);
                    actionNextIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), next, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    customView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    // "P" is the only state that offers to start a recording. That happens when
                    // the record state is not "R" and no recording is running, and the button then
                    // sends radio.action.startrecorder.
                    pit1.setAction("radio.action.startrecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_start2);
                }
            } else if (playState.equals("B")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediapause2);
                pit.setAction("radio.action.pause");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_buffereing));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (!recordState.equals("R") && hasMultipleSources()) {
                    actionPrevIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), prev, PendingIntent.FLAG_UPDATE_CURRENT);
                    actionNextIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), next, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    customView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("H")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);
                // "H" shows R.string.play_pause followed by R.string.audio_focus_lost instead of
                // the station name.
                customView.setTextViewText(R.id.noti_text, res.getString(R.string.play_pause) + res.getString(R.string.audio_focus_lost));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }

            } else if (playState.equals("T")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);

                // Only the part of the station name before the first "-" is shown, so "News-FM"
                // becomes "News:" followed by R.string.play_can_not. A name with no "-" is used
                // whole, and a name starting with "-" gives an empty prefix.
                customView.setTextViewText(R.id.noti_text, String.format("%s:%s", AppSettings.getChannelName(getApplicationContext()).split("-")[0], res.getString(R.string.play_can_not)));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                // Unlike "P" and "B", this check ignores the record state, so prev/next are
                // offered even when the record state is "R".
                if (hasMultipleSources()) {
                    actionPrevIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), prev, PendingIntent.FLAG_UPDATE_CURRENT);
                    actionNextIntent = PendingIntent.getService(RadioService.this, (int) System.currentTimeMillis(), next, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprev2);
                    customView.setImageViewResource(R.id.noti_next, R.drawable.medianext2);
                }
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else if (playState.equals("R")) {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);
                // Formatting with "%s" returns R.string.textview_playstate_title unchanged, so the
                // status text is just that resource.
                String recordingText = String.format("%s", res.getString(R.string.textview_playstate_title));
                customView.setTextViewText(R.id.noti_text, recordingText);
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            } else {
                customView.setImageViewResource(R.id.noti_pause, R.drawable.mediaplay2);
                pit.setAction("radio.action.start");
                pauseIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit, PendingIntent.FLAG_UPDATE_CURRENT);
                // Any play state not matched above lands here. It shows R.string.wait_message,
                // read through the service's own getString instead of res.
                customView.setTextViewText(R.id.noti_text, getString(R.string.wait_message));
                customView.setImageViewResource(R.id.noti_prev, R.drawable.mediaprevdisable2);
                customView.setImageViewResource(R.id.noti_next, R.drawable.medianextdisable2);
                if (recordState.equals("R")) {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                } else if (AppSettings.isRecording(getApplicationContext())) {
                    pit1.setAction("radio.action.stoprecorder");
                    recordIntent = PendingIntent.getService(getApplicationContext(), (int) System.currentTimeMillis(), pit1, PendingIntent.FLAG_UPDATE_CURRENT);
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_stop2);
                } else {
                    customView.setImageViewResource(R.id.noti_record, R.drawable.mediarecord_disable2);
                }
            }
            // Clicks are bound only after the branches, so each button takes whatever
            // PendingIntent its branch chose. The notification body and the builder's content
            // intent both open MainActivity.
            customView.setOnClickPendingIntent(R.id.noti_layout, clickIntent);
            customView.setOnClickPendingIntent(R.id.noti_stop, stopIntent);
            customView.setOnClickPendingIntent(R.id.noti_prev, actionPrevIntent);
            customView.setOnClickPendingIntent(R.id.noti_pause, pauseIntent);
            customView.setOnClickPendingIntent(R.id.noti_next, actionNextIntent);
            customView.setOnClickPendingIntent(R.id.noti_record, recordIntent);
            customView.setTextViewText(R.id.noti_title, res.getString(R.string.app_name));
            // %tH:%<tM prints the 24-hour hour and the minute of the same Calendar, with "<"
            // reusing the previous argument. For example, 9:05 pm gives "21:05".
            customView.setTextViewText(R.id.noti_time, String.format("%tH:%<tM", Calendar.getInstance()));
            builder.setContent(customView);
            builder.setWhen(System.currentTimeMillis());
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setSmallIcon(R.drawable.radio_notification);
            // Marks the notification as ongoing and keeps it when it is tapped. The close button's
            // radio.action.cancel is the only dismiss action the notification itself provides.
            builder.setAutoCancel(false);
            builder.setContentIntent(clickIntent);
            builder.setOngoing(true);
            builder.setGroup(groupKey);
            builder.setGroupSummary(true);
            // A ticker is set only for "A" and "P". Other states are posted without one.
            if (playState.equals("A")) {
                builder.setTicker(res.getString(R.string.play_pause) + AppSettings.getChannelName(getApplicationContext()));
            } else if (playState.equals("P")) {
                builder.setTicker(res.getString(R.string.play_current) + AppSettings.getChannelName(getApplicationContext()));
            }

            // The fixed id 1366 means each call replaces the previous notification instead of
            // adding another. A failure here is caught on its own, so it is logged without the
            // outer failure message.
            try {
                startForeground(1366, builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            System.out.println("Update Notification Fail");
            e.printStackTrace();
        }
    }

    /*
     * Plays radio streams and stored audio files in a bound background service, driven by
     * integer-coded messages sent to a Handler created in onCreate. Clients bind to get the Messenger
     * around that Handler. Message 100 plays the StreamConfig URL through ExoPlayer, 200 plays it
     * through the Vitamio-based Mp3RecordPlayer, and 220 plays a file found in a saved storage tree.
     * Message 300 shows a buffering notice, 500 and 900 drive retry recovery, and 9990/9991 drop or
     * register a client reply Messenger. Both players and the handler sit in static fields, so every
     * message reuses the same instances. A receiver registered in onCreate reacts to audio becoming
     * noisy according to the "pluginHeadset" preference.
     */

    @Override
    public IBinder onBind(Intent intent) {

        // Every client gets the binder of the same Messenger, so all clients feed the one handler
        // built in onCreate.
        return messenger.getBinder();
    }

    /**
     * Tags the finished recording with the station's name, hands it to scanRecording, clears the
     * stored recorder path, and notifies the client with code 6000; it returns early for channel type "R" (a recording being played)
     * or when there is nothing to hand over.
     */
    public final void writeID3V2Tag() {
        try {
            // Returns before the stored recorder path is read or cleared, so that path stays set
            // for channel type "R".
            if (AppSettings.getStationSource(getApplicationContext()).equals("R")) {
                System.out.println("Recorder File don't wirte ID3V2Tag");
                return;
            }
            System.out.println("invoke writeID3V2Tag:" + AppSettings.getRecordTarget(getApplicationContext()));
            // Type 2 recordings are stored as a content URI rather than a file path
            if (AppSettings.getRecorderPathState(getApplicationContext()) == 2) {
                String recorderUri = AppSettings.getRecordTarget(getApplicationContext());
                if (recorderUri != null) {
                    // A null URI skips the scan, but the setting is still cleared and the client
                    // is still notified.
                    Uri uri = Uri.parse(recorderUri);
                    byte[] audio = readRecording(getContentResolver().openInputStream(uri));
                    writeTagged(getContentResolver().openOutputStream(uri, "wt"), audio);
                    scanRecording(Uri.parse(recorderUri).toString());
                }
                AppSettings.setRecordTarget(getApplicationContext(), "");
                notifyClient(6000);
                return;
            }
            String recorderPath = AppSettings.getRecordTarget(getApplicationContext());
            // A blank or whitespace-only path returns without notifying the client.
            if (recorderPath == null || recorderPath.trim().length() == 0) {
                return;
            }
            File file = new File(recorderPath);
            if (!file.exists()) {
                System.out.println("recorderFile not found");
                return;
            }
            // The path is cleared before scanning, so if scanRecording throws, the same file is
            // not handed over again on the next call.
            AppSettings.setRecordTarget(getApplicationContext(), "");
            byte[] audio = readRecording(new FileInputStream(file));
            writeTagged(new FileOutputStream(file), audio);
            scanRecording(file.getAbsolutePath());
            notifyClient(6000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static byte[] readRecording(InputStream in) throws IOException {
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) audio.write(buffer, 0, n);
        in.close();
        return audio.toByteArray();
    }

    /**
     * Writes an ID3v2.4 tag whose title frame (TIT2) names the station, in UTF-8, followed by the
     * recorded audio.
     */
    private void writeTagged(OutputStream out, byte[] audio) throws IOException {
        byte[] title = AppSettings.getChannelName(getApplicationContext()).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[]{'I', 'D', '3', 4, 0, 0});
        writeSyncsafe(tag, 10 + 1 + title.length);
        tag.write(new byte[]{'T', 'I', 'T', '2'});
        writeSyncsafe(tag, 1 + title.length);
        tag.write(new byte[]{0, 0, 3});
        tag.write(title);
        out.write(tag.toByteArray());
        out.write(audio);
        out.close();
    }

    private static void writeSyncsafe(ByteArrayOutputStream out, int size) {
        for (int shift = 21; shift >= 0; shift -= 7) out.write((size >> shift) & 0x7f);
    }

    /**
     * Both branches null the fields they release, so a second call does nothing. From API 26 the
     * stored request is released only if it asked for AUDIOFOCUS_GAIN_TRANSIENT, the gain
     * requestFocusO asks for; earlier releases use the listener-based call.
     */
    public final void abandonAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioFocusRequest request = focusRequest;
                if (request != null && request.getFocusGain() == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
                    getAudioManager().abandonAudioFocusRequest(focusRequest);
                    focusRequest = null;
                    focusListener = null;
                }
            } else if (focusListener != null && audioFocusGain == 1) {
                getAudioManager().abandonAudioFocus(focusListener);
                focusListener = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // onCreate runs on the main thread, so this raises that thread's priority; all handler
        // work below runs there too.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The receiver is kept in a field and reused if one already exists, but it is registered
        // on every onCreate.
        if (this.headsetPlugReceiver == null) this.headsetPlugReceiver = new HeadsetReceiver();
        registerReceiver(this.headsetPlugReceiver, filter);
        System.out.println("Call registerHeadsetPlugReceiver.");

        System.out.println("RadioService created");

        // The artwork is decoded at a 320 by 320 request below Android Q and at 24 by 24 from Q
        // onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            this.artwork = decodeSampledBitmap(getResources(), R.drawable.wear_background2, 320, 320);
        else
            this.artwork = decodeSampledBitmap(getResources(), R.drawable.wear_background2, 24, 24);

        // The handler is bound to the looper of the creating thread. Every playback setup below
        // therefore runs one at a time on that thread, including the blocking prepare in case 220.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Read once per message. Cases 100 and 200 treat it as a URL, and case 220
                    // treats it as a file name inside the saved tree.
                    String mediaUrl = StreamConfig.baseUrl;
                    // The no-stream marker a failed resolution leaves in StreamConfig.baseUrl
                    // counts as no URL, so cases 100 and 200 report the failure.
                    if ("https://127.0.0.1".equals(mediaUrl)) {
                        mediaUrl = null;
                    }
                    if (msg.what == 100) {
                        // Stream playback through ExoPlayer
                        HttpDataSource.BaseFactory dataSourceFactory;

                        // When the first configured header key equals the user agent string from
                        // NetworkUtils, the first header value becomes the user agent. Otherwise
                        // the library default built from the app name is used.
                        if (StreamConfig.requestHeaderKeys != null && StreamConfig.requestHeaderKeys.size() > 0 &&
                                StreamConfig.requestHeaderKeys.get(0).equals(NetworkUtils.getUserAgent
                                        (getApplicationContext())))
                            dataSourceFactory = new DefaultHttpDataSourceFactory
                                    (StreamConfig.requestHeaderValues.get(0));
                        else
                            dataSourceFactory = new DefaultHttpDataSourceFactory
                                    (Util.getUserAgent(getApplicationContext(), getString(R.string.app_name)));

                        try {
                            // The analytics listener is created once and kept for later messages.
                            if (RadioService.getAnalyticsListener(RadioService.this) == null) {
                                RadioService service = RadioService.this;
                                RadioService.setAnalyticsListener(service, service.new ExoPlayerEventListener());
                            }
                            if (mediaUrl != null && mediaUrl.trim().length() >= 10) {
                                // A new selector is built on every message, but it only reaches
                                // the player when exoPlayer is created here. An existing player
                                // keeps the selector it was built with.
                                DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                DefaultTrackSelector.ParametersBuilder params = trackSelector.buildUponParameters();
                                params.setMaxAudioBitrate(192000);
                                params.setMaxVideoBitrate(192000);
                                params.setMaxVideoSize(144, 144);
                                trackSelector.setParameters(params);
                                Uri uri = Uri.parse(mediaUrl);

                                if (exoPlayer == null) {
                                    exoPlayer = new SimpleExoPlayer.Builder(getApplicationContext(), new AudioOnlyRenderersFactory(RadioService.this)).setTrackSelector(trackSelector).build();
                                }
                                LoopingMediaSource mediaSource;

                                // The loop starts at index 1, so the pair at index 0 is never
                                // added as a header on this path. The keys list must hold at least
                                // as many entries as the values list.
                                if (StreamConfig.requestHeaderKeys != null && StreamConfig.requestHeaderValues != null) {
                                    HttpDataSource.RequestProperties properties = dataSourceFactory.getDefaultRequestProperties();
                                    for (int i = 1; i < StreamConfig.requestHeaderValues.size(); i++) {
                                        properties.set(StreamConfig.requestHeaderKeys.get(i), StreamConfig.requestHeaderValues.get(i));
                                    }
                                }
                                // Adds the joined session cookies under
                                // StreamConfig.requestCookieName when hasSessionCookies is true.
                                if (hasSessionCookies)
                                    dataSourceFactory.getDefaultRequestProperties().set(StreamConfig.requestCookieName, sessionCookie1 + sessionCookie2 + sessionCookie3);

                                // Util.inferContentType looks at the URI path. For example, a path
                                // ending in ".m3u8" gives TYPE_HLS and one ending in ".mpd" gives
                                // TYPE_DASH. Anything it does not recognise, such as a plain MP3
                                // stream, takes the progressive branch.
                                int type = Util.inferContentType(uri);
                                System.out.println("---type: " + type);
                                // Each source is wrapped in a LoopingMediaSource, so playback
                                // restarts from the beginning whenever the source ends.
                                if (type == C.TYPE_DASH)
                                    mediaSource = new LoopingMediaSource(new DashMediaSource
                                            .Factory(dataSourceFactory)
                                            .createMediaSource(uri));
                                else if (type == C.TYPE_SS)
                                    mediaSource = new LoopingMediaSource(new SsMediaSource
                                            .Factory(dataSourceFactory)
                                            .createMediaSource(uri));
                                else if (type == C.TYPE_HLS) {
                                    HlsMediaSource.Factory factory = new HlsMediaSource.Factory(dataSourceFactory);
                                    factory.setAllowChunklessPreparation(true);
                                    mediaSource = new LoopingMediaSource(factory.createMediaSource(uri));
                                } else {
                                    DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
                                    factory.setConstantBitrateSeekingEnabled(true);
                                    factory.setMp3ExtractorFlags(Mp3Extractor.FLAG_ENABLE_CONSTANT_BITRATE_SEEKING);
                                    factory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
                                    factory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);
                                    mediaSource = new LoopingMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory, factory).createMediaSource(uri));
                                }

                                // If playback was stopped meanwhile, checkPlayerStopped posts a stop
                                // and the handler returns after building the source but before
                                // attaching it, so nothing is prepared and no locks are taken.
                                if (RadioService.checkPlayerStopped(RadioService.this))
                                    return;

                                exoPlayer.addAnalyticsListener(RadioService.getAnalyticsListener(RadioService.this));
                                // ExoPlayer 2.14 takes its session when built and reports only a
                                // change: a new one reaches onAudioSessionIdChanged (the equalizer).
                                exoPlayer.setAudioSessionId(C.AUDIO_SESSION_ID_UNSET);
                                // prepare starts loading, and the locks are acquired only after
                                // that, so a failed build above leaves them untouched.
                                exoPlayer.prepare(mediaSource);
                                exoPlayer.setPlayWhenReady(true);
                                RadioService.acquireLocks(RadioService.this);

                            } else {
                                // An empty or too-short URL reports failure to the rest of the app
                                // instead of throwing.
                                NetworkChangeReceiver.postPlayCantRadio(getApplicationContext());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if (msg.what == 200) {
                        // Stream playback through Vitamio
                        Vitamio.isInitialized(getApplicationContext());

                        try {
                            if (RadioService.getMediaPlayerListener(RadioService.this) == null) {
                                RadioService service = RadioService.this;
                                // The monitor is created once and serves as the buffering,
                                // prepared, info, render-failure, error and completion listener.
                                RadioService.setMediaPlayerListener(service, service.new MediaPlayerEventListener());
                            }

                            // The hardware flag is only read when mediaPlayer is still null;
                            // changing the setting later has no effect on an existing player.
                            if (AppSettings.isHardwareDecoding(getApplicationContext())) {
                                if (mediaPlayer == null)
                                    mediaPlayer = new Mp3RecordPlayer(RadioService.this, true);
                            } else if (mediaPlayer == null) {
                                mediaPlayer = new Mp3RecordPlayer(RadioService.this);
                            }
                            mediaPlayer.setWakeMode(RadioService.this, PowerManager.PARTIAL_WAKE_LOCK);
                            mediaPlayer.setVideoQuality(-16);
                            mediaPlayer.setOnBufferingUpdateListener(RadioService.getMediaPlayerListener(RadioService.this));
                            mediaPlayer.setOnPreparedListener(RadioService.getMediaPlayerListener(RadioService.this));
                            mediaPlayer.setOnInfoListener(RadioService.getMediaPlayerListener(RadioService.this));
                            mediaPlayer.setOnHWRenderFailedListener(RadioService.getMediaPlayerListener(RadioService.this));
                            mediaPlayer.setOnErrorListener(RadioService.getMediaPlayerListener(RadioService.this));
                            mediaPlayer.setOnCompletionListener(RadioService.getMediaPlayerListener(RadioService.this));
                            HashMap<String, String> headers = new HashMap<>();
                            if (mediaUrl != null && mediaUrl.trim().length() >= 10) {
                                // RTSP URLs get only the transport header and ignore the
                                // configured request headers.
                                if (mediaUrl.contains("rtsp://")) {
                                    headers.put("rtsp_transport", "tcp");
                                    mediaPlayer.setDataSource(RadioService.this, Uri.parse(mediaUrl), headers);
                                } else if (StreamConfig.requestHeaderKeys != null && StreamConfig.requestHeaderValues != null) {
                                    for (int i = 0; i < StreamConfig.requestHeaderValues.size(); i++) {
                                        // Unlike the ExoPlayer path, this loop sends every pair
                                        // starting at index 0, with the keys lowercased.
                                        headers.put(StreamConfig.requestHeaderKeys.get(i).toLowerCase(), StreamConfig.requestHeaderValues.get(i));
                                    }
                                    if (hasSessionCookies)
                                        headers.put(StreamConfig.requestCookieName + "s", sessionCookie1 + sessionCookie2 + sessionCookie3);
                                    mediaPlayer.setDataSource(RadioService.this, Uri.parse(mediaUrl), headers);
                                } else {
                                    mediaPlayer.setDataSource(RadioService.this, Uri.parse(mediaUrl));
                                }

                                // As in case 100, playback stopped meanwhile returns here, after
                                // the data source is set but before preparing.
                                if (RadioService.checkPlayerStopped(RadioService.this))
                                    return;

                                // The external cache directory is preferred, with the internal
                                // cache as a fallback. Caching is switched on only if one of them
                                // exists.
                                File cacheDir = getApplicationContext().getExternalCacheDir();
                                if (cacheDir == null) {
                                    cacheDir = getApplicationContext().getCacheDir();
                                }
                                if (cacheDir != null) {
                                    mediaPlayer.setUseCache(true);
                                    mediaPlayer.setCacheDirectory(cacheDir.getAbsolutePath());
                                }
                                // prepareAsync returns at once; the outcome reaches the listeners
                                // registered above.
                                mediaPlayer.prepareAsync();
                                RadioService.acquireLocks(RadioService.this);
                            } else {
                                NetworkChangeReceiver.postPlayCantRadio(getApplicationContext());
                            }

                        } catch (Exception ex) {
                            System.out.println("---Throwable3-2");
                            ex.printStackTrace();
                        }

                    } else if (msg.what == 220) {
                        // Playback of a file from the selected storage tree
                        Vitamio.isInitialized(getApplicationContext());
                        try {
                            if (RadioService.getMediaPlayerListener(RadioService.this) == null) {
                                RadioService service = RadioService.this;
                                RadioService.setMediaPlayerListener(service, service.new MediaPlayerEventListener());
                            }
                            if (AppSettings.isHardwareDecoding(getApplicationContext())) {
                                if (mediaPlayer == null)
                                    mediaPlayer = new Mp3RecordPlayer(RadioService.this, true);
                            } else if (mediaPlayer == null) {
                                mediaPlayer = new Mp3RecordPlayer(RadioService.this);
                            }
                            mediaPlayer.setWakeMode(RadioService.this, PowerManager.PARTIAL_WAKE_LOCK);

                            // Below API 21 the player is created but nothing is played and no
                            // failure is reported.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                                return;

                            // The tree URI comes from settings and gets permission before
                            // DocumentFile resolves it; any failure here lands in the catch below.
                            Uri wholeTreeUri = Uri.parse(AppSettings.getCustomRecorderPath(getApplicationContext()));
                            ChannelRepository.grantTreeUriPermission(getApplicationContext(), wholeTreeUri);
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getApplicationContext(), wholeTreeUri);
                            // StreamConfig.baseUrl is looked up as a file name inside the tree; if
                            // no file matches, nothing happens and no failure is reported.
                            if (documentFile != null && documentFile.findFile(StreamConfig.baseUrl) != null) {
                                DocumentFile foundFile = documentFile.findFile(StreamConfig.baseUrl);
                                if (foundFile == null) return;
                                RadioService service = RadioService.this;
                                // The descriptor is opened read-only and kept in a field, so it
                                // outlives this message.
                                RadioService.setDescriptor(service,
                                        service.getContentResolver().openFileDescriptor(foundFile.getUri(), "r"));
                                if (RadioService.getDescriptor(RadioService.this) == null
                                        || RadioService.getDescriptor(RadioService.this).getFileDescriptor() == null)
                                    return;
                                FileDescriptor fileDescriptor = RadioService.getDescriptor(RadioService.this).getFileDescriptor();
                                mediaPlayer.setDataSource(fileDescriptor);
                                mediaPlayer.setOnPreparedListener(RadioService.getMediaPlayerListener(RadioService.this));
                                mediaPlayer.setOnInfoListener(RadioService.getMediaPlayerListener(RadioService.this));
                                mediaPlayer.setOnHWRenderFailedListener(RadioService.getMediaPlayerListener(RadioService.this));
                                mediaPlayer.setOnErrorListener(RadioService.getMediaPlayerListener(RadioService.this));
                                mediaPlayer.setOnCompletionListener(RadioService.getMediaPlayerListener(RadioService.this));

                                if (RadioService.checkPlayerStopped(RadioService.this))
                                    return;

                                // Here prepare is synchronous, so the handler's thread blocks
                                // until the file is ready or an exception is thrown.
                                mediaPlayer.prepare();
                                RadioService.acquireLocks(RadioService.this);

                            }
                        } catch (Exception ex) {
                            System.out.println("Throwable3-3");
                            ex.printStackTrace();
                        }
                    } else if (msg.what == 300) {
                        // Buffering notice with the connection in use
                        try {
                            // A connection type of 0 shows no notice. Type 2 is labelled Mobile
                            // and any other non-zero type WiFi.
                            int connectionType = NetworkUtils.getNetworkType(getApplicationContext());
                            String buffering = getApplicationContext().getResources()
                                    .getString(R.string.play_buffereing);
                            if (connectionType == 0)
                                return;
                            String connection = connectionType == 2 ? "Mobile Connected" : "WiFi Connected";
                            String text = String.format("%s\r\n(Use >> %s)", buffering, connection);
                            int retryCount = AppSettings.getRetryCount(getApplicationContext());
                            // From the second attempt on, the notice shows the number of earlier
                            // tries. For example, a stored retry count of 3 prints "(Try:2)".
                            // Locale.US keeps the digits ASCII.
                            String notice = retryCount > 1
                                    ? String.format(Locale.US, "%s(Try:%d)\r\n(Use >> %s)", buffering,
                                    retryCount - 1, connectionType != 2 ? "WiFi Connected" : "Mobile Connected")
                                    : text;
                            RadioApplication.showLongToast(getApplicationContext(), notice);
                        } catch (Throwable ex) {
                            System.out.println("Throwable1");
                            ex.printStackTrace();
                        }
                    } else if (msg.what == 500) {

                        // Recovery starts with the flag set and the retry count reset to 1 before
                        // playback is restarted.
                        AppSettings.setReconnecting(getApplicationContext(), true);
                        AppSettings.setRetryCount(getApplicationContext(), 1);
                        NetworkChangeReceiver.startRadioPlayDefault(getApplicationContext());
                    } else if (msg.what == 900) {
                        try {

                            // The incremented count is only used for the test below and is not
                            // stored here. For example, a stored count of 3 becomes 4, and with a
                            // live network that reports failure. Otherwise retry schedules a
                            // reconnect after 500 ms.
                            int retryCount = AppSettings.getRetryCount(getApplicationContext());
                            retryCount = retryCount + 1;
                            System.out.println("---retryCount:" + retryCount);
                            if (retryCount >= 4 && NetworkUtils.isNetworkConnected(getApplicationContext())) {
                                NetworkChangeReceiver.postPlayCantRadio(getApplicationContext());
                            } else {
                                RadioService.retry(RadioService.this, 500);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if (msg.what == 9990) {
                        try {
                            // Clearing the client messenger stops further replies until a client
                            // registers again with 9991.
                            RadioService.setClientMessenger(RadioService.this, null);
                            System.out.println("Receiver client message------remove messenger");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (msg.what == 9991) {
                        try {
                            int clientType = AppSettings.getLifecycleStage(getApplicationContext());
                            // Only bind types 20, 30 and 40 are registered; any other type is
                            // ignored without a reply.
                            if (clientType == 30 || clientType == 20 || clientType == 40) {
                                System.out.println("Receiver client message------" + msg.getData().get("clientMSG"));
                                // The sender's replyTo is saved as the client messenger and
                                // answered at once with message 9992 carrying "serviceREP".
                                RadioService.setClientMessenger(RadioService.this, msg.replyTo);
                                Message message = Message.obtain(null, 9992);
                                Bundle bundle = new Bundle();
                                bundle.putString("serviceREP", "RadioService");
                                message.setData(bundle);
                                RadioService.getClientMessenger(RadioService.this).send(message);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
            }
        };
        // Created last, wrapping the handler built above; onBind depends on this field being set.
        this.messenger = new Messenger(handler);
    }

    /*
     * Runs radio playback as an Android service that is driven by action strings in start intents.
     * onStartCommand sends each action to a branch that writes a play-state letter and a position to
     * AppSettings, stops worker threads, releases players and locks, and then reports to clients and
     * the media session. Other code reads shared state through public static fields (the session
     * cookies, the players, the session and the cookie flag), and AppSettings keeps the last play
     * state between commands. Starting playback holds the service monitor, replaces any running
     * MediaInitThread and needs audio focus before a new handler thread starts. onDestroy tears
     * everything down and ends the whole process.
     */

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so failures are caught;
            // audio focus is abandoned in finally either way.
            unregisterReceiver(headsetPlugReceiver);
            System.out.println("Call unregisterHeadsetPlugReceiver.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            abandonAudioFocus();
        }
        try {
            // The restore-pending and destroyed flags are written first, so they persist even
            // though the process is killed below.
            AppSettings.setRestorePending(getApplicationContext(), true);
            AppSettings.setServiceDestroyed(getApplicationContext(), true);
            try {
                // The inner catch keeps a failing release() call from skipping the log line; the
                // outer catch covers failures while writing the settings.
                if (mediaSession != null) mediaSession.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("RadioService destroy by onDestroy");
        } catch (Throwable e) {
            try {
                e.printStackTrace();
                System.out.println("RadioService destroy fail");
            } catch (Exception ex) {
                e.printStackTrace();
            }
        }
        System.out.println("Release RadioService Process");
        try {
            // killProcess sits in finally so the process ends even when onTerminate throws;
            // shutdownExecutor runs just before it.
            getApplication().onTerminate();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            RadioApplication.shutdownExecutor();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Locale.US keeps the %d digits ASCII whatever the device locale is.
        String msg = String.format(Locale.US,
                "1.%s>> onTrimMemory, level>> %d", getClass().getName(), level);
        System.out.println(msg);

        // Only TRIM_MEMORY_COMPLETE, the most severe trim level, asks ChannelRepository to free
        // memory; lower levels are only logged.
        if (level == TRIM_MEMORY_COMPLETE) {
            ChannelRepository.releaseMemory(getApplicationContext());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        String msg = String.format("%s>> onLowMemory", getClass().getName());
        // Low memory is only logged here; nothing is released.
        System.out.println(msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can deliver on a sticky restart, or a missing action
        // ends the command with START_NOT_STICKY; from here on action is non-null.
        if (intent == null) return START_NOT_STICKY;
        if (intent.getAction() == null) return START_NOT_STICKY;

        String action = intent.getAction();
        // Start, previous and next all call stopPlayer before their own branch runs.
        if (action != null
                && (
                action.equals("radio.action.start")
                || action.equals("radio.action.goprev")
                || action.equals("radio.action.gonext"))) {
            stopPlayer();
        }
        // On Android O and later the notification is refreshed for every action, before the
        // per-action work.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            updateNotification();
        }
        System.out.println("action:" + action + " , startId:" + startId);

        try {
            Bundle initFlags = intent.getBundleExtra("initFlags");
            // When the bundle has fromNotify true, the start source is set to 1 and the request is
            // flagged as coming from the notification; errors here are only logged, so the command
            // still goes on.
            if (initFlags != null && initFlags.getBoolean("fromNotify")) {
                AppSettings.setStartSource(getApplicationContext(), 1);
                AppSettings.setPlayRequested(getApplicationContext(), true);
                System.out.println("action from notification stream start.");
            }
            alarmIncrementing = AppSettings
                    .isAlarmIncrementing(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (AppSettings.isAlarmWakeup(getApplicationContext())) {
            // Below Android Q the wakeup artwork is decoded at 320x320 from alarm_wakeup; from Q
            // on it is decoded at 24x24 from alarm_wakeup2.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                artwork = decodeSampledBitmap(getResources(),
                        tw.com.privaza.taiwanradio.R.drawable.alarm_wakeup, 320, 320);
            } else {
                artwork = decodeSampledBitmap(getResources(),
                        tw.com.privaza.taiwanradio.R.drawable.alarm_wakeup2, 24, 24);
            }
        }

        playerType = getPlayerType(getApplicationContext());

        if (action != null && action.equals("radio.action.start")) {
            String status = AppSettings.getPlayState(getApplicationContext());
            boolean net = NetworkUtils.isNetworkConnected(getApplicationContext());
            // Playback may start without a network only when the stored state is "R"; any other
            // state needs NetworkUtils to report a network, or else the toast-and-netfail branch
            // returns START_NOT_STICKY.
            if (status.equals("R") || net) {
                // Returns without asking for redelivery when the only-WiFi rule blocks this
                // network; blockedByOnlyWifi never blocks state "R".
                if (blockedByOnlyWifi(status)) return START_NOT_STICKY;

                try {
                    // Coming from state "R", the notification is refreshed and the play-state
                    // thread stopped before the new stream is set up.
                    if (status.equals("R")) {
                        updateNotification();
                        stopPlayStateThread();
                    }

                    // The teardown of the old init thread, the static resets and the launch of the
                    // new thread all run while holding the service monitor.
                    synchronized (this) {
                        try {
                            if (handlerThread != null
                                    && handlerThread.isAlive()) {
                                System.out.println("------initMediaPlayerThread isAlive");
                                handlerThread.interrupt();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            handlerThread = null;
                        }
                        // The config, the cookie flag and the three session cookies are reset,
                        // and the auth threads stopped, before focus is requested, so they are
                        // cleared even when focus is refused.
                        StreamConfig.reset();
                        hasSessionCookies = false;
                        sessionCookie3 = null;
                        sessionCookie1 = null;
                        sessionCookie2 = null;
                        ChannelSyncThread.stopAuthThreads();
                        // Without audio focus, a pause is posted through NetworkChangeReceiver and
                        // the command ends with START_NOT_STICKY, and no new thread is started.
                        if (!requestAudioFocus()) {
                            NetworkChangeReceiver.postPausePhoneRadio(
                                    getApplicationContext());
                            return START_NOT_STICKY;
                        }
                        resetPlaybackState();
                        startHandlerThread();
                    }
                    // A successful start returns here and so skips the notifyClient(8000) at the
                    // end of the method.
                    return START_REDELIVER_INTENT;
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a failure in the start path, 300 is reported to clients, and control
                    // then falls through to the shared notifyClient(8000) and
                    // START_REDELIVER_INTENT at the end.
                    notifyClient(300);
                } finally {
                    System.out.println("radioActionSTREAM_STARTCommand");
                }
            } else {
                RadioApplication.showLongToastRes(this,
                        tw.com.privaza.taiwanradio.R.string.network_unavailabl);
                NetworkChangeReceiver.postNetfailRadioPlay(
                        getApplicationContext());
                return START_NOT_STICKY;
            }
        } else if (action.equals("radio.action.goprev")) {
            try {
                ChannelRepository.previousChannel(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("radioActionGO_PREVommand");
            }
        } else if (action.equals("radio.action.gonext")) {
            try {
                ChannelRepository.nextChannel(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("radioActionGO_NEXTommand");
            }
        } else if (action.equals("radio.action.stop")) {
            try {
                // Stop writes "S" and resets the position to 0, and it also notifies the main
                // activity; unlike cancel, it calls stopForeground but not stopSelf, so the
                // service keeps running.
                AppSettings.setPlayState(getApplicationContext(), "S");
                AppSettings.setPlayPosition(getApplicationContext(), 0L);
                stopPlayStateThread();
                stopSeekBarThread();
                releaseAll();
                notifyMainActivity();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // The reporting steps run in finally, so clients, the media session and the locks
                // are updated even when releasing the players threw; stopForeground sits in a
                // further finally so it always runs.
                try {
                    AppSettings.setPlaying(getApplicationContext(), false);
                    AppSettings.setPlayRequested(getApplicationContext(), false);
                    NetworkUtils.onPlaybackStopped(getApplicationContext());
                    restoreAlarmVolume();
                    notifyClient(303);
                    updateMediaSession(PlaybackStateCompat.STATE_STOPPED);
                    releaseLocks();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopForeground(true);
                }
            }
            System.out.println("radioActionSTOPCommand");
        } else if (action.equals("radio.action.prestop")) {
            try {
                // Prestop writes "R", keeps the play-state thread and the stored position, and
                // resets the retry count to 0; "R" is the state the start path lets through
                // without a network.
                AppSettings.setPlayState(getApplicationContext(), "R");
                stopSeekBarThread();
                releaseAll();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    AppSettings.setRetryCount(getApplicationContext(), 0);
                    notifyClient(303);
                    updateNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionPRESTOPCommand");
        } else if (action.equals("radio.action.cancel")) {
            try {
                // Cancel cleans up like stop but writes "C", skips notifyMainActivity, and calls
                // stopSelf after stopForeground.
                AppSettings.setPlayState(getApplicationContext(), "C");
                AppSettings.setPlayPosition(getApplicationContext(), 0L);
                stopPlayStateThread();
                stopSeekBarThread();
                releaseAll();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    AppSettings.setPlaying(getApplicationContext(), false);
                    AppSettings.setPlayRequested(getApplicationContext(), false);
                    NetworkUtils.onPlaybackStopped(getApplicationContext());
                    restoreAlarmVolume();
                    notifyClient(303);
                    updateMediaSession(PlaybackStateCompat.STATE_STOPPED);
                    releaseLocks();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopForeground(true);
                    stopSelf();
                }
            }
            System.out.println("radioActionCANCELCommand");
        } else if (action.equals("radio.action.sleep")) {
            try {
                // Sleep writes "C" and stops the service like cancel; it also turns the alarm
                // setting off and clears the recording path through RecordingFiles.
                AppSettings.setPlayState(getApplicationContext(), "C");
                AppSettings.setPlayPosition(getApplicationContext(), 0L);
                stopPlayStateThread();
                stopSeekBarThread();
                releaseAll();
                notifyMainActivity();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    AppSettings.setPlaying(getApplicationContext(), false);
                    AppSettings.setAlarmOn(getApplicationContext(), false);
                    RecordingFiles.clearRecordingPath(
                            getApplicationContext());
                    NetworkUtils.onPlaybackStopped(getApplicationContext());
                    restoreAlarmVolume();
                    notifyClient(303);
                    updateMediaSession(PlaybackStateCompat.STATE_STOPPED);
                    releaseLocks();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    stopForeground(true);
                    stopSelf();
                }
            }
            System.out.println("radioActionALARM_SLEEPCommand");
        } else if (action.equals("radio.action.pause")) {
            try {
                // Pause writes "A" and stores the player's current position, when a player exists,
                // before releaseAll drops it; stopForeground is not called, and the notification
                // is refreshed.
                AppSettings.setPlayState(getApplicationContext(), "A");
                if (mediaPlayer != null) {
                    AppSettings.setPlayPosition(getApplicationContext(),
                            mediaPlayer.getCurrentPosition());
                }
                stopPlayStateThread();
                stopSeekBarThread();
                releaseAll();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    notifyClient(303);
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                    releaseLocks();
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionPAUSECommand");
        } else if (action.equals("radio.action.pausephone")) {
            try {
                // Same steps as pause, but writes "H" and reports 299 to clients.
                AppSettings.setPlayState(getApplicationContext(), "H");
                if (mediaPlayer != null) {
                    AppSettings.setPlayPosition(getApplicationContext(),
                            mediaPlayer.getCurrentPosition());
                }
                stopPlayStateThread();
                stopSeekBarThread();
                releaseAll();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    notifyClient(299);
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                    releaseLocks();
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionPAUSE_PHONECommand");
        } else if (action.equals("radio.action.netfail")) {
            try {
                // Net-fail writes "F", leaves the play-state thread running, reports 901 and marks
                // a restore as pending, so NetworkChangeReceiver restarts playback once the network
                // is back.
                AppSettings.setPlayState(getApplicationContext(),
                        "F");
                stopSeekBarThread();
                releaseAll();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    notifyClient(901);
                    NetworkUtils.onPlaybackStopped(getApplicationContext());
                    AppSettings.setRestorePending(getApplicationContext(), true);
                    releaseLocks();
                    updateNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionNET_FAILCommand");
        } else if (action.equals("radio.action.playcant")) {
            try {
                // Writes "T" and reports through NetworkUtils.onPlaybackFailed, not
                // onPlaybackStopped, with client code 300.
                AppSettings.setPlayState(getApplicationContext(), "T");
                stopSeekBarThread();
                releaseAll();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    notifyClient(300);
                    NetworkUtils.onPlaybackFailed(getApplicationContext());
                    releaseLocks();
                    updateNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionPLAY_CANTCommand");
        } else if (action.equals("radio.action.onlywifi")) {
            try {
                // Writes "W", leaves the play-state thread running and reports 900 to clients.
                AppSettings.setPlayState(getApplicationContext(),
                        "W");
                stopSeekBarThread();
                releaseAll();
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    notifyClient(900);
                    NetworkUtils.onPlaybackStopped(getApplicationContext());
                    releaseLocks();
                    updateNotification();
                    updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            System.out.println("radioActionNET_NOT_STABLECommand");
        } else if (action.equals("radio.action.startrecorder")) {
            startRecording();
            System.out.println("radioActionSTART_RECORDERCommand");
        } else if (action.equals("radio.action.stoprecorder")) {
            stopRecording();
            System.out.println("radioActionSTOP_RECORDERCommand");
        } else if (action.equals("radio.action.changeposition")) {
            // data is a position in seconds; 0 or less, including a missing extra, is ignored. For
            // data 90 the seek goes to 90000 ms.
            int data = intent.getIntExtra("data", 0);
            if (data > 0) {
                long pos = data * 1000;
                if (mediaPlayer != null) {
                    try {
                        // The player is muted before the seek; nothing in this method restores the
                        // volume.
                        mediaPlayer.setVolume(0.0F, 0.0F);
                        mediaPlayer.seekTo(pos);
                        System.out.println("radioActionCHANGE_POSITIONCommand");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Every action that does not return earlier, unknown actions included, ends by sending
        // 8000 to clients and asking for redelivery.
        notifyClient(8000);
        return START_REDELIVER_INTENT;
    }

    /**
     * Tears down the current playback before a start or a channel change: both worker threads are
     * stopped and the players released (releaseAll also ends a running recording). It writes no
     * play state, so the start branch still sees the state the last command left.
     */
    public final void stopPlayer() {
        stopSeekBarThread();
        stopPlayStateThread();
        releaseAll();
    }

    // Returns true when the only-WiFi setting forbids playback on the current network.
    public final boolean blockedByOnlyWifi(String status) {
        // All three conditions must hold: onlyWiFi is set, the network type equals 2, and the
        // status is not "R"; with the setting off this always returns false.
        if (AppSettings.getPreferences(getApplicationContext()).getBoolean("onlyWiFi", false)
                && NetworkUtils.getNetworkType(getApplicationContext()) == 2
                && !status.equals("R")) {
            Context applicationContext = getApplicationContext();
            // The OnlyWifiStarter task is scheduled under "onlyWiFiPlayback" with 0 as its second
            // argument, and only when isTaskScheduled reports none yet, so repeated blocked starts
            // don't queue more tasks.
            if (!NetworkChangeReceiver.isTaskScheduled(applicationContext)) {
                NetworkChangeReceiver.postExecuteSchedule(
                        new OnlyWifiStarter(applicationContext), 0, "onlyWiFiPlayback");
            }
            // A restore is marked pending before returning true, so NetworkChangeReceiver restarts
            // playback on the next network change; the caller ends the command with no further
            // state writes.
            AppSettings.setRestorePending(getApplicationContext(), true);
            return true;
        }
        return false;
    }

    /*
     * Runs radio stream playback as an Android Service around the static Vitamio-based mediaPlayer,
     * with a static ExoPlayer reference kept alongside it. MediaPlayerEventListener callbacks move the
     * shared play state stored in AppSettings between string codes such as "R", "P" and "T". They
     * report to clients through notifyClient and sendMessage using integer codes. A prepared player
     * starts only after its play-state, readiness and Wi-Fi checks pass; errors, failures and
     * completions either stop playback through NetworkChangeReceiver or schedule a retry.
     * PlaybackPositionThread reports the position each second, and the static fields are read from
     * several threads without locking.
     */

    //<editor-fold desc="取得AudioManager">
    public final AudioManager getAudioManager() {
        System.out.println("receiver AudioManager.");
        // Looked up from the application context on every call rather than cached, unlike the
        // notification manager below.
        return (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }
    //</editor-fold>

    //<editor-fold desc="取得通知管理器">
    public final NotificationManager getNotificationManager() {
        // Lazily cached on first use; later calls reuse the same instance for the life of this
        // service object.
        if (notificationManager == null) {
            notificationManager = getApplicationContext().getSystemService(NotificationManager.class);
        }
        return notificationManager;
    }


    /**
     * NotificationChannel exists only from API 26, so callers must check the SDK level before
     * invoking this method.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public final void createNotificationChannel() {
        try {
            CharSequence name = getString(R.string.app_name);
            String description = getString(R.string.app_name);
            // The channel id joins the app name and a fixed suffix, e.g. an app name of "Radio"
            // gives "Radio_10001", so the id stays stable across restarts.
            String channelId = String.format("%s_%s", name, "10001");
            // The channel is built at most once per service instance; an exception during creation
            // is only logged.
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(description);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                getNotificationManager().createNotificationChannel(notificationChannel);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //</editor-fold>

    //<editor-fold desc="啟動子執行緒">
    public final void startHandlerThread() {
        // onPreStop runs before the new thread starts; it is an empty hook here that subclasses
        // can override.
        onPreStop();
        try {
            // Each call replaces the handlerThread field with a fresh MediaInitThread bound to
            // this service.
            handlerThread = new RadioService.MediaInitThread(RadioService.this);
            handlerThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    //</editor-fold>

    public final boolean hasMultipleSources() {
        try {
            int count = FavoriteDao.countChannels(getApplicationContext());
            // Only a count of two or more returns true; zero, one, or an exception from
            // FavoriteDao all give false.
            if (count > 1) {
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    //<editor-fold desc="停止播放">
    public final void preStopPlayer() {
        try {
            // Both players are stopped in turn; a Throwable from either is logged rather than
            // propagated, so the cleanup below still runs.
            releaseMediaPlayer();
            releaseExoPlayer();
        } catch (Throwable tx) {
            tx.printStackTrace();
        } finally {
            try {
                // The finally block always resets the play state to "R" and the stream duration to
                // -1, then sends code 303, session state 2 and a notification refresh, even when
                // stopping failed.
                AppSettings.setPlayState(getApplicationContext(), "R");
                AppSettings.setStreamDuration(getApplicationContext(), -1);
                notifyClient(303);
                updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                updateNotification();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        System.out.println("Call prestopPlayer.");
    }
    //</editor-fold>

    public void onPreStop() {
    }

    //<editor-fold desc="媒體播放事件監聽類別">
    public class MediaPlayerEventListener
            implements
            MediaPlayer.OnPreparedListener,
            MediaPlayer.OnBufferingUpdateListener,
            MediaPlayer.OnInfoListener,
            MediaPlayer.OnHWRenderFailedListener,
            MediaPlayer.OnErrorListener,
            MediaPlayer.OnCompletionListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            try {
                // The play state is captured once at the start; the "R" branch below uses this
                // snapshot, while the Wi-Fi and later checks re-read the live value.
                String playState = AppSettings.getPlayState(getApplicationContext());
                // A null callback argument or a cleared static player means playback was torn down
                // while preparing, so a stop is posted instead of starting.
                if ((mp == null) || (mediaPlayer == null)) {
                    NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
                    return;
                } else {
                    // If playback is no longer wanted, the prepared player is released rather than
                    // started.
                    if (NetworkChangeReceiver.isPlayingState(getApplicationContext()) == false) {
                        releaseMediaPlayer();
                        return;
                    } else {
                        try {
                            // Starts muted so any seek below is inaudible; the volume is raised
                            // again either after the seek or in the else branch.
                            mp.setVolume(0.0f, 0.0f);
                            mp.setPlaybackSpeed(1.0f);
                            mediaPlayer.setVideoQuality(-16);
                            mediaPlayer.setAdaptiveStream(true);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        setWifiBufferSize(RadioService.this);
                        notifyClient(5002);

                        AppSettings.setRetryCount(getApplicationContext(), 1);
                        AppSettings.setPlaying(getApplicationContext(), true);

                        // In state "R" the position reporter starts and playback resumes from the
                        // stored "mpRecPosition", read under the AppSettings class lock.
                        if (playState.equals("R")) {
                            playbackThread = new RadioService.PlaybackPositionThread();
                            playbackThread.start();
                            Context context = getApplicationContext();
                            long seekPosition;
                            synchronized (AppSettings.class) {
                                seekPosition = AppSettings.getPreferences(context).getLong("mpRecPosition", 0L);
                            }
                            // Stored in seconds for PlaybackPositionThread, e.g. a duration of
                            // 180000 ms is cached as 180.
                            int duration = (int) (mp.getDuration() / 1000);
                            AppSettings.getPreferences(getApplicationContext()).put("mpDuration", duration);
                            try {
                                mp.seekTo(seekPosition);
                                // The listener is attached after seekTo is called; the volume
                                // comes back 300 ms after the seek finishes, through handler.
                                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        // Restore the volume shortly after seeking to the stored position
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                MediaPlayer player = mediaPlayer;
                                                if (player != null) {
                                                    player.setVolume(1.0f, 1.0f);
                                                }
                                            }
                                        }, 300);
                                    }
                                });
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        } else {
                            // When checkPlayerStopped reports true (playback was stopped
                            // meanwhile), the method returns before start, leaving the player
                            // prepared but not started.
                            if (checkPlayerStopped(RadioService.this)) {
                                return;
                            }
                            mp.setVolume(1.0f, 1.0f);
                            // Outside "R", full volume is set at once and
                            // startAlarmVolumeIncrement is then invoked.
                            startAlarmVolumeIncrement(RadioService.this, getApplicationContext());
                        }

                        // Checked against the current stored state, not the snapshot; if blocked,
                        // the player is released and never started.
                        if (blockedByOnlyWifi(AppSettings.getPlayState(getApplicationContext()))) {
                            releaseMediaPlayer();
                            return;
                        }

                        mp.start();
                        // The state becomes "P" only after start() has been called, and the
                        // foreground service and client code 302 follow.
                        AppSettings.setPlayState(getApplicationContext(),"P");
                        startPlayStateThread(getApplicationContext());
                        restoreFullVolume(RadioService.this);
                        notifyClient(302);
                        // The alarm auto-record flag is one-shot: recording starts and the flag is
                        // cleared, so the next prepare does not record again unless a recording is
                        // scheduled.
                        if (AppSettings.getPreferences(getApplicationContext()).getBoolean("alarmAutoRecorder", false)) {
                            startRecording();
                            AppSettings.setAutoRecord(getApplicationContext(), false);
                        } else {
                            if (AppSettings.isRecording(getApplicationContext())) {
                                startRecording();
                            }
                        }
                        // The state was just set to "P", so this check passes and runFetchTask
                        // runs unless the state changed in between.
                        if (AppSettings.getPlayState(getApplicationContext()).equals("R") == false) {
                            runFetchTask(getApplicationContext(), clientMessenger, false);
                        }
                        isActive = true;
                        AppSettings.setReconnecting(getApplicationContext(), true);
                        AppSettings.setRestorePending(getApplicationContext(), true);
                        NetworkUtils.saveNetworkInfo(getApplicationContext());
                        try {
                            // Duration is taken from the first metadata key, tried in the order
                            // 18, 17, 19, whose value is above zero.
                            Metadata metaData = mp.getMetadata();
                            if (metaData != null) {
                                int duration = metaData.getInt(18);
                                if (duration <= 0) {
                                    duration = metaData.getInt(17);
                                    if (duration <= 0) {
                                        duration = metaData.getInt(19);
                                    }
                                }
                                // The value is divided by 1000, and again if five digits remain.
                                // For example 12345000 gives 12345 and then 12, while 180000 stays
                                // at 180. A missing value of -1 ends up as 0.
                                duration = duration / 1000;
                                if (String.valueOf(duration).length() == 5) {
                                    duration = duration / 1000;
                                }
                                AppSettings.setStreamDuration(getApplicationContext(), duration);
                                sendMessage(RadioService.this, 306, duration, 0);
                            } else {
                                AppSettings.setStreamDuration(getApplicationContext(), -1);
                                sendMessage(RadioService.this, 306, -1, 0);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } catch (Throwable tx) {
                System.out.println("Throwable7");
                tx.printStackTrace();
            }
            System.out.println("onPrepared");

            // The early returns inside the try leave the method entirely, so the equalizer setup
            // and code 8000 run only when the try body finishes or throws.
            if (mp != null) {
                int sessionId = mp.getAudioSessionId();
                System.out.println("---onAudioSessionId---" + sessionId);
                EqualizerHelper.initialize(getApplicationContext(), sessionId);
            }
            notifyClient(8000);
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // These cases only log; every error code, listed or not, follows the same recovery
            // path below.
            switch (what) {
                case -1010:
                    System.out.println("Unknowm Unsupported, ERROR4=>" + what + " , " + extra);
                    break;
                case -1007:
                    System.out.println("Unknowm Malformed, ERROR2=>" + what + " , " + extra);
                    break;
                case 1:
                    System.out.println("Unknowm Error, ERROR3=>" + what + " , " + extra);
                    break;
                case -5:
                    System.out.println("Unknowm IO, ERROR1=>" + what + " , " + extra);
                    break;
                case -110:
                    System.out.println("TimeOut, ERROR=>" + what + " , " + extra);
                    break;
            }
            try {
                // Recovery applies only while playback is wanted: the state becomes "T", the
                // client gets code 300, and a retry is scheduled after 2500 ms.
                if (NetworkChangeReceiver.isPlayingState(getApplicationContext())) {
                    AppSettings.setPlayState(getApplicationContext(),"T");
                    notifyClient(300);
                    updateNotification();
                    scheduleRetry(2500);
                }
            } catch (Throwable tx) {
                System.out.println("Throwable9");
                tx.printStackTrace();
            } finally {
                // The finally block always updates the media session and saves the recovery flags
                // and network info, whether or not a retry was scheduled.
                updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                AppSettings.setReconnecting(getApplicationContext(), true);
                AppSettings.setRestorePending(getApplicationContext(), true);
                NetworkUtils.saveNetworkInfo(getApplicationContext());
            }
            // Returning true reports the error as handled to the player.
            return true;
        }

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
        }

        @Override
        public void onFailed() {
            System.out.println("onFailed");
            // In state "R" a failure stops playback and resets the resume position to 0; otherwise
            // a retry happens only if the last state was "P".
            if (AppSettings.getPlayState(getApplicationContext()).equals("R")) {
                NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
                AppSettings.setPlayPosition(getApplicationContext() , 0);
            } else {
                if (AppSettings.getPlayState(getApplicationContext()).equals("P")) {
                    scheduleRetry(2500);
                }
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            try {
                switch (what) {
                    case 704:
                        try {
                            // On info code 704 the audio track is initialised and its result
                            // passed straight back to the player.
                            mp.audioInitedOk(mp.audioTrackInit());
                            System.out.println("MEDIA_INFO_FILE_OPEN_OK");
                        } catch (Throwable tx) {
                            System.out.println("Throwable8");
                            tx.printStackTrace();
                        }
                        break;
                    case 901:
                        if (extra == 0) {
                            System.out.println("DownloadRateChange: " + what + " , " + extra);
                        }
                        break;
                    case 701:
                        System.out.println(Thread.currentThread().getName() + ">>Buffering Start: " + what + " , " + extra);
                        break;
                    case 702:
                        System.out.println("Buffering End: " + what + " , " + extra);
                        break;
                    case 700:
                        System.out.println("DownloadRateChange: " + what + " , " + extra);
                        break;
                    default:
                        System.out.println("UNKNOWN: " + what + " , " + extra);
                        // Only the first 705 event while isActive is true triggers a delayed
                        // restart after 300 ms, and only if playback is still wanted.
                        if ((what == 705) && (isActive)) {
                            isActive = false;
                            if (NetworkChangeReceiver.isPlayingState(getApplicationContext())) {
                                NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(), 300);
                            }
                        }
                        break;
                }
            } catch (Throwable tx) {
                System.out.println("Throwable8");
                tx.printStackTrace();
            }
            // Every info event is reported as handled, including unknown codes.
            return true;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            System.out.println("onCompletion");
            // Uses the same rule as onFailed: "R" stops and rewinds the resume position to 0,
            // while any other state retries after 2500 ms only when the last state was "P".
            if (AppSettings.getPlayState(getApplicationContext()).equals("R")) {
                NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
                AppSettings.setPlayPosition(getApplicationContext(), 0);
            } else {
                if (AppSettings.getPlayState(getApplicationContext()).equals("P")) {
                    scheduleRetry(2500);
                }
            }
        }
    }
    //</editor-fold>

    /*
     * Hosts radio playback as an Android service built on two player back ends: an Mp3RecordPlayer or
     * an ExoPlayer instance, chosen by playerType. The player's events flow into ExoPlayerEventListener,
     * which updates stored player state, notifies the bound client with numeric codes, starts or stops
     * recording and schedules retries. Once the stream is ready, a PlayStateCheckThread samples the
     * active player's write counter every two seconds and restarts playback if the counter stalls.
     * PlaybackPositionThread reports position to the client, HeadsetReceiver reacts to audio becoming
     * noisy, and most state is shared through static fields and AppSettings.
     */

    /**
     * Runs after an encoder was stopped because the stream started buffering. The recording flag
     * and the recording target stay set, so the ready state starts recording again into the same
     * file, which startRecording opens for appending; the client only hears that the recorder
     * changed (298).
     */
    public final void onRecordingStopped() {
        notifyClient(298);
    }

    public class ExoPlayerEventListener implements AnalyticsListener {

        public ExoPlayerEventListener() {
        }

        @Override
        public void onPlayerStateChanged(EventTime eventTime, boolean playWhenReady, int playbackState) {
            // Every branch that returns early skips the restore-pending and reconnecting flag
            // writes at the end of this method; only the normal break paths reach them.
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
                                    player.stopEncodeThread();
                                    onRecordingStopped();
                                }
                                AudioTrackSub sub = AudioTrackSub.current;
                                if (sub != null) {
                                    sub.stopRecording();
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

                    if (blockedByOnlyWifi(streamType)) {
                        releaseExoPlayer();
                        return;
                    }

                    // State "P" is written before the check thread starts, because that thread and
                    // the headset receiver act only on a playing state.
                    AppSettings.setPlayState(getApplicationContext(), "P");
                    startPlayStateThread(getApplicationContext());
                    notifyClient(302);
                    restoreFullVolume(RadioService.this);

                    notifyClient(5002);

                    // A successful start resets the retry count to 1, so later failures begin
                    // counting from the start again.
                    AppSettings.setRetryCount(getApplicationContext(), 1);
                    AppSettings.setPlaying(getApplicationContext(), true);
                    NetworkUtils.saveNetworkInfo(getApplicationContext());

                    try {
                        runFetchTask(getApplicationContext(), clientMessenger, false);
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
            AppSettings.setRestorePending(getApplicationContext(), true);
            AppSettings.setReconnecting(getApplicationContext(), true);
        }

        // Not a callback of the AnalyticsListener this player version has; nothing calls it.
        public void onReadingStarted(EventTime eventTime) {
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
        public void onBandwidthEstimate(EventTime eventTime, int totalLoadTimeMs, long totalBytesLoaded, long bitrateEstimate) {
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
        public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
            try {
                // Errors are acted on only while the stored state says playing: the state becomes
                // "T", the client and the notification are updated, and a retry is scheduled after
                // 3000 ms, whatever the error's type (source, renderer or unexpected). Any
                // exception here is caught and printed.
                if (NetworkChangeReceiver.isPlayingState(getApplicationContext())) {
                    System.out.println(error.getMessage());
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
                updateMediaSession(PlaybackStateCompat.STATE_PAUSED);
                AppSettings.setRestorePending(getApplicationContext(), true);
                AppSettings.setReconnecting(getApplicationContext(), true);
                NetworkUtils.saveFallbackNetworkInfo(getApplicationContext());
            }
        }

        @Override
        public void onDownstreamFormatChanged(EventTime eventTime, MediaLoadData mediaLoadData) {
            try {
                // Like the bandwidth callback, this sets bitrate only when none has been reported;
                // the logged value is divided by 1000 and passed to updateBitrate.
                if (!bitrateReported && bitrate <= 0) {
                    System.out.println("---onDownstreamFormatChanged--->" + mediaLoadData.trackFormat.bitrate);
                    bitrate = mediaLoadData.trackFormat.bitrate / 1000;
                    updateBitrate();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAudioSessionIdChanged(EventTime eventTime, int audioSessionId) {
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
                if (writeCountSamples.size() > 2) {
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
                writeCountSamples.clear();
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
                        writeCountSamples.add(Mp3RecordPlayer.writeCount);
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
                            // reads and resets AudioTrackSub.writeCount instead of the Mp3RecordPlayer
                            // counter.
                            writeCountSamples.add(AudioTrackSub.writeCount);
                            tickCount++;
                            if (Math.abs(tickCount) % 4 == 0) {
                                AudioTrackSub.writeCount = -99;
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

    /*
     * Resolves where radio audio comes from and reacts to audio focus changes, inside an Android
     * service. MediaInitThread reads the channel type and either takes the local base URL or
     * resolves a remote one through ChannelSyncThread. dispatchResult then turns that outcome into a
     * message code on the static handler, or into a stream fetch that reports to the same handler. The
     * focus listeners read the user's choice for each focus event from cached settings, then pause,
     * stop, mute or keep playback on whichever static player exists, and save the chosen action. The
     * nested classes use handler without a null check, so it must be set before they run.
     */

	public static class MediaInitThread extends HandlerThread {

		public final RadioService service;

		public MediaInitThread(RadioService service) {
			super("InitMediaPlayerThread");
			this.service = service;
		}

		/**
		 * Replaces HandlerThread's own run, so this thread does one pass of setup work and ends
		 * instead of running a message loop.
		 */
		@Override
		public synchronized void run() {
			String mode = null;
			try {
				// A null mode makes the equals call below throw NullPointerException, which the
				// outer catch treats as a failed initialisation.
				mode = AppSettings.getStationSource(service);
				// Modes "S" and "M" both report "none.domain", so no remote sync happens, and "R"
				// selects the recording path; any other mode falls through to remote resolution.
				if(mode.equals("S")) {
					System.out.println("---from local mms mdp");
					StreamConfig.baseUrl = AppSettings.getChannelUrl(service);
					dispatchResult("none.domain");
					return;
				}
				else if(mode.equals("R")) {
					System.out.println("---from local record mdp");
					StreamConfig.baseUrl = AppSettings.getChannelUrl(service);
					dispatchResult("R");
					return;
				} else if(mode.equals("M")) {
					System.out.println("---from local mms edp");
					StreamConfig.baseUrl = AppSettings.getChannelUrl(service);
					dispatchResult("none.domain");
					return;
				}
				// A host lookup failure only schedules a retry after 2500 ms; every other
				// exception is rethrown to the outer catch, which marks init and stream as failed.
				try {
					ChannelSyncThread.resolveUrl(service, AppSettings.getChannelUrl(service),
							AppSettings.getChannelId(service), AppSettings.getStationSource(service));
					System.out.println("---from remote mms mdp/edp");
					dispatchResult(StreamConfig.domainName);
					return;
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
					service.scheduleRetry(2500);
					// A null result makes dispatchResult return at once, so nothing is sent to the
					// handler on this path.
					dispatchResult(null);
					return;
				} catch (Exception e3) {
					System.out.println("---Throwable3-1A");
					e3.printStackTrace();
					throw e3;
				}
			} catch (Exception e4) {
				System.out.println("---Throwable4A");
				e4.printStackTrace();
				System.out.println("Fail A.............................");
				AppSettings.setInitFailed(service, true);
				AppSettings.setStreamFailed(service, true);
				NetworkUtils.reset(service);
				NetworkChangeReceiver.postPlayCantRadio(service);
				// Interrupts this same thread before the final no-op dispatch.
				interrupt();
				dispatchResult(null);
				return;
			}
		}

		/**
		 * Maps the resolved source to a handler message: code 100 for the EDP player, 200 for MDP,
		 * and 220 for a recording whose media type is 2. Any other result string is taken as a
		 * domain, so the stream URL is fetched first and that fetch is given the code. If the
		 * player type is neither EDP nor MDP, nothing is sent.
		 */
		public final void dispatchResult(String result) {
				if (result == null) {
					System.out.println("---isCancelled!");
					return;

				} else {

					playerType = getPlayerType(service);

					if (playerType.equals("EDP")) {

						// 來源為本機，不要進行MMS網址同步
						if(result.equals("none.domain")) {

							handler.sendEmptyMessage(100);

						} else {// 來源為MMS網址，進行MMS網址同步

							ChannelSyncThread.fetchStreamUrl(service, handler, 100);

						}

					} else if (playerType.equals("MDP")) {

						// 來源為本機，不要進行MMS網址同步
						// 讀取錄音檔的判斷
						if (result.equals("R")) {
							// Example: mode "R" with media type 2 sends 220; with any other media
							// type it sends 200, the same code as a local stream.
							if (AppSettings.getRecorderPathState(service) == 2) {
								handler.sendEmptyMessage(220);
							} else {
								handler.sendEmptyMessage(200);
							}
						} else if (result.equals("none.domain")) {

							handler.sendEmptyMessage(200);

						} else {// 來源為MMS網址，進行MMS網址同步

							ChannelSyncThread.fetchStreamUrl(service, handler, 200);
						}

					}

				}

		}
	}

	/**
	 * Listener that tracks loss kind in focusFlag, so that a gain after a permanent loss leaves
	 * the player silent.
	 */
	public class AudioFocusListener2 extends AudioFocusListener {
		/**
		 * The service this listener belongs to, for tasks it hands on (VolumeRestoreTask).
		 */
		public final RadioService radioService = RadioService.this;

		@Override
		public void onAudioFocusChange(int focusChange) {
			System.out.println("AUDIOFOCUS -> " + focusChange);
			boolean inactive = false;
			String playState = AppSettings.getPlayState(getApplicationContext());
			// Play states S, C and A set this flag, which disables the full and transient loss
			// branches; their focus events fall through to the later checks.
			if (playState.equals("S") || playState.equals("C")
					|| playState.equals("A")) {
				inactive = true;
			}
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS
					&& !inactive) {
				synchronized (lock) {
					focusFlag = false;
					delayedFocus = false;
				}
				// The setting defaults to "pause". An unknown value leaves focusAction as it was, and
				// that old value is saved again.
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audiofocusLong", "pause")) {
					case "pause" :
						focusAction = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						focusAction = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							focusAction = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" : focusAction = "keep";
				}
				AppSettings.saveFocusState(getApplicationContext(), focusAction);
				System.out.println("AUDIOFOCUS_LOSS O");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
					&& !inactive) {
				synchronized (lock) {
					focusFlag = true;
					delayedFocus = false;
				}
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audiofocusShortly", "pause")) {
					case "pause" :
						focusAction = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						focusAction = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							focusAction = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" :
						focusAction = "keep";
						try {
							final int[] volumes = ChannelRepository.getVolume(getApplicationContext());
							// With "keep", playback continues, and a VolumeRestoreTask built from
							// the volume read now runs after 3000 ms on the shared handler and sets
							// the volume back to it.
							handler.postDelayed(new VolumeRestoreTask(AudioFocusListener2.this, volumes), 3000);
						} catch (Exception e) {e.printStackTrace();}
				}
				AppSettings.saveFocusState(getApplicationContext(), focusAction);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT O");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
					&& playState.equals("P")) {// P版
				synchronized (lock) {
					focusFlag = true;
					delayedFocus = false;
				}
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audioFocusIntermittent", "mute")) {
					case "keep" : focusAction = "keep";
						break;
					case "mute" :
						try {
							focusAction = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
				}
				AppSettings.saveFocusState(getApplicationContext(), focusAction);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK O");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				if (delayedFocus || focusFlag) {
					synchronized (lock) {
						delayedFocus = false;
						focusFlag = false;
					}
					focusAction = AppSettings.getPreferences(getApplicationContext()).getString("audioFocusAction", "");
					switch (focusAction) {
						case "pause" :
							// Only play state H restarts playback, 300 ms after a paused gain.
							// The volume is restored to full below whatever the action was.
							if (!playState.equals("P") && playState.equals("H")) {
								NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(), 300);
							}
							break;
						case "stop" :
						case "keep" : break;
					}
					try {
						if (mediaPlayer != null) {
							mediaPlayer.setVolume(1.0f, 1.0f);
						}
						if (exoPlayer != null) {
							exoPlayer.setVolume(1.0f);
						}
					} catch (Exception e) {e.printStackTrace();}
				}
				System.out.println("AUDIOFOCUS_GAIN , AUDIOFOCUS_GAIN_TRANSIENT , AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK O");
			} else {
				System.out.println("UNKNOWN AUDIOFOCUS O");
			}
		}

	}

	/**
	 * Same per-event choices as AudioFocusListener2, but it never touches focusFlag or
	 * delayedFocus. As a result, every gain, including transient ones, restores full volume and
	 * saves the action it read.
	 */
	public final class LegacyFocusListener extends AudioFocusListener {

		@Override
		public void onAudioFocusChange(int focusChange) {
			boolean inactive = false;
			String playState = AppSettings.getPlayState(getApplicationContext());
			if (playState.equals("S") || playState.equals("C")
					|| playState.equals("A")) {
				inactive = true;
			}
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS && !inactive) {
				switch (AppSettings.getPreferences(getApplicationContext()).getString("audiofocusLong", "pause")) {
					case "pause" :
						focusAction = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						focusAction = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							focusAction = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" : focusAction = "keep";
				}
				AppSettings.saveFocusState(getApplicationContext(), focusAction);
				System.out.println("AUDIOFOCUS_LOSS");
			} else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && !inactive) {
				switch (AppSettings.getPreferences(getApplicationContext())
						.getString("audiofocusShortly", "pause")) {
					case "pause" :
						focusAction = "pause";
						NetworkChangeReceiver.postPausePhoneRadio(getApplicationContext());
						break;
					case "stop" :
						focusAction = "stop";
						NetworkChangeReceiver.postStopRadioPlay(getApplicationContext());
						break;
					case "mute" :
						try {
							focusAction = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
					case "keep" :
						focusAction = "keep";
						try {
							final int[] volumes = ChannelRepository.getVolume(getApplicationContext());
							// Runs 3000 ms later on the handler and sets the volume back to the
							// first entry, the volume read now.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ChannelRepository.setVolume(getApplicationContext(), volumes[0]);
								}
							}, 3000);
						} catch (Exception e) {e.printStackTrace();}
				}
				AppSettings.saveFocusState(getApplicationContext(), focusAction);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT");
			} else if (playState.equals("P") && focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
				switch (AppSettings.getPreferences(getApplicationContext())
						.getString("audioFocusIntermittent", "mute")) {
					case "keep" : focusAction = "keep";
						break;
					case "mute" :
						try {
							focusAction = "mute";
							if (mediaPlayer != null) {
								mediaPlayer.setVolume(0, 0);
							}
							if (exoPlayer != null) {
								exoPlayer.setVolume(0);
							}
						} catch (Exception e) {e.printStackTrace();}
						break;
				}
				AppSettings.saveFocusState(getApplicationContext(), focusAction);
				System.out.println("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN
					|| focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
					|| focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK) {
				focusAction = AppSettings.getPreferences(getApplicationContext()).getString("audioFocusAction", "");
				switch (focusAction) {
					case "pause" :
						if (!playState.equals("P") && playState.equals("H")) {
							NetworkChangeReceiver.startRadioPlayDelayed(getApplicationContext(), 300);
						}
						break;
					case "stop" :
					case "keep" : break;
				}
				try {
					if (mediaPlayer != null) {
						mediaPlayer.setVolume(1.0f, 1.0f);
					}
					if (exoPlayer != null) {
						exoPlayer.setVolume(1.0f);
					}
				} catch (Exception e) {e.printStackTrace();}
				AppSettings.saveFocusState(getApplicationContext(), focusAction);
				System.out.println("AUDIOFOCUS_GAIN , AUDIOFOCUS_GAIN_TRANSIENT , AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
			}
			else System.out.println("UNKNOWN AUDIOFOCUS");
		}
	}
}
