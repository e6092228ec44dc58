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

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import com.google.android.exoplayer2.SimpleExoPlayer;

import app.notify.NotificationHelper;
import app.media.ChannelRepository;

import app.text.IntentHelper;

import io.vov.vitamio.MediaPlayer;
import java.util.HashSet;

import app.db.EqualizerHelper;
import app.db.Mp3RecordPlayer;
import app.db.NetworkUtils;
import app.db.VolumeIncrementThread;
import app.sync.ProgramFetchTask;

import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.R;

/**
 *  The radio player service.
 */
public class RadioService extends Service implements ComponentCallbacks2 {

    /**
     * Static play-state fields are shared across the process, so every component reads the same
     * URL, title and flags whichever service instance last set them.
     */
    public static String currentUrl;
    public static String backupUrl;
    public static String currentTitle;
    public static boolean isPlaybackPaused;
    public static boolean alarmIncrementing;
    /**
     * Becomes the callback handler of the Oreo focus request when that request is first built;
     * since the request is cached, a later reassignment does not change where focus callbacks run.
     */
    public static Handler handler;
    public static MediaSessionCompat mediaSession;
    /**
     * checkPlayerStopped and acquireLocks pick between mediaPlayer and exoPlayer by playerType:
     * "MDP" means mediaPlayer, any other value means exoPlayer.
     */
    public static Mp3RecordPlayer mediaPlayer;
    public static SimpleExoPlayer exoPlayer;
    public static boolean isActive = true;
    /**
     * Defaults to "MDP", the same code selectPlayerType returns for the MediaPlayer path.
     */
    public static String playerType = "MDP";
    public ParcelFileDescriptor descriptor;
    public PlayerEventListener analyticsListener;
    public PlayerEventListener2 mediaPlayerListener;
    public final Object lock = new Object();
    public Messenger messenger = null;
    public MediaInitThread handlerThread = null;
    /**
     * Holds the raw result code of the last focus request; it stays -1 until the first request.
     */
    public int audioFocusGain = -1;
    /**
     * Written only by requestFocusO: true when the platform answered DELAYED, so a false return
     * with this flag set means focus may still be granted later through the listener.
     */
    public boolean delayedFocus = false;
    public boolean focusFlag = false;
    public AudioFocusListener focusListener = null;
    public AudioAttributes audioAttributes = null;
    public AudioFocusRequest focusRequest = null;
    public String lastUrl = "";
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    public final HashSet<Short> errorCodes = new HashSet<>();
    public ComponentName mediaButtonComponent = null;
    public PlaybackPositionThread playbackThread = null;
    public PlayStateCheckThread playStateThread = null;
    public Bitmap artwork = null;
    public HeadsetReceiver headsetPlugReceiver = null;
    public Messenger clientMessenger = null;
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
    public NotificationHelper compatNotifier = null;
    public NotificationManager notificationManager = null;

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
     * Common base that lets focusListener hold either LegacyFocusListener or OreoFocusListener; it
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
            int pressCount = MediaButtonReceiver.pressCount;
            // The next channel is chosen by ChannelRepository from the application context; the
            // service itself does not track channel order.
            ChannelRepository.playNextChannel(applicationContext);
        }

        @Override
        public void onSkipToPrevious() {
            pendingMediaKey = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
            System.out.println("mediaSession onSkipToPrevious");
            Context applicationContext = RadioService.this.getApplicationContext();
            int pressCount = MediaButtonReceiver.pressCount;
            ChannelRepository.playPreviousChannel(applicationContext);
        }

        @Override
        public void onStop() {
            pendingMediaKey = KeyEvent.KEYCODE_MEDIA_STOP;
            System.out.println("mediaSession onStop");
            NetworkChangeReceiver.postStopRadioPlay(RadioService.this.getApplicationContext());
        }
    };

    /**
     * Wraps the arguments in one Params object and runs a new ProgramFetchTask with it; each call
     * creates a fresh task.
     */
    public static void runFetchTask(Context context, Messenger messenger, boolean flag) {
        ProgramFetchTask.Params params = new ProgramFetchTask.Params(context, messenger, flag);
        new ProgramFetchTask().execute(new ProgramFetchTask.Params[]{params});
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
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 26) {
            service.getNotificationManager().cancelAll();
        } else {
            if (service.compatNotifier == null) {
                service.compatNotifier = new NotificationHelper(service);
            }
            NotificationHelper notifier = service.compatNotifier;
            notifier.notificationManager.cancelAll();
            if (sdk <= 19) {
                // Older platforms also need the cancel pushed through the side channel
                NotificationHelper.CancelTask task = new NotificationHelper.CancelTask(notifier.context.getPackageName());
                // Checking for the shared side channel and creating it under
                // NotificationHelper.lock makes the pair one step, so concurrent callers end up
                // with a single instance.
                synchronized (NotificationHelper.lock) {
                    if (NotificationHelper.sideChannel == null) {
                        NotificationHelper.sideChannel = new NotificationHelper.SideChannel(notifier.context.getApplicationContext());
                    }
                    NotificationHelper.sideChannel.handler.obtainMessage(0, task).sendToTarget();
                }
            }
        }
    }

    /**
     * Does nothing unless the static alarmIncrementing flag is set. When "currentAlarmVolume" is
     * below 1, the ramp is over: the flag is cleared in memory and in settings, and on the EDP
     * path the alarm playback is finished. Otherwise a VolumeIncrementThread starts from the
     * stored volume.
     */
    public static void startAlarmVolumeIncrement(RadioService service, Context context) {
        System.out.println(IntentHelper.startBuilder("startAlarmVolumeIncrement: ").append(alarmIncrementing).toString());
        if (alarmIncrementing) {
            int volume = AppSettings.getPreferences(service.getApplicationContext()).getInt("currentAlarmVolume", 0);
            if (volume < 1) {
                alarmIncrementing = false;
                AppSettings.setAlarmIncrementing(service.getApplicationContext(), false);
                System.out.println("Finish alarmvolumeincrement service 0.");
                // The player type here comes from the given context's station source, not from the
                // static playerType field.
                if (selectPlayerType(context).equals("EDP")) {
                    service.finishAlarmPlayback();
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
     * startForegroundPlayback sits outside the try, so it always runs even if a volume call
     * throws.
     */
    public static void restoreFullVolume(RadioService service) {
        try {
            MediaPlayer player = mediaPlayer;
            if (player != null) {
                player.setVolume(1.0F, 1.0F);
                System.out.println("StartForeground 1");
            }
            SimpleExoPlayer player1 = exoPlayer;
            if (player1 != null) {
                player1.t(1.0F);
                System.out.println("StartForeground 2");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        service.startForegroundPlayback();
    }

    public static PlayerEventListener getAnalyticsListener(RadioService service) {
        return service.analyticsListener;
    }

    public static PlayerEventListener setAnalyticsListener(RadioService service, PlayerEventListener listener) {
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

    public static PlayerEventListener2 getMediaPlayerListener(RadioService service) {
        return service.mediaPlayerListener;
    }

    public static PlayerEventListener2 setMediaPlayerListener(RadioService service, PlayerEventListener2 listener) {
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
    public static String selectPlayerType(Context context) {
        String source = AppSettings.getStationSource(context);
        String type;
        if (AppSettings.getPreferences(context).getBoolean("tStarTelecom", true)) {
            if (source.equals("S") || source.equals("W") || source.equals("R")) {
                type = "MDP";
            } else {
                if (!source.equals("C") && !source.equals("M") && !source.equals("B") && !source.equals("E") && !source.equals("K")) {
                    source.equals("Y");
                }
                type = "EDP";
            }
        } else if (source.equals("C") || source.equals("S") || source.equals("W") || source.equals("R") || source.equals("K")) {
            type = "MDP";
        } else {
            if (!source.equals("M") && !source.equals("E") && !source.equals("Y")) {
                source.equals("B");
            }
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

            mediaSession.a_4.e(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(mediaCallback);

            // STATE_PLAYING
            updateMediaSession(3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when exoPlayer is already null. The finally block clears exoPlayer and
     * SimpleExoPlayer.C_2 even when a call throws, so a later call returns immediately instead of
     * repeating the release.
     */
    public final void releaseExoPlayer() {
        if (exoPlayer == null) {
            return;
        }

        try {
            exoPlayer.u(true);
            if (SimpleExoPlayer.C_2 != null) {
                SimpleExoPlayer.C_2.a();
                SimpleExoPlayer.C_2 = null;
            }
            exoPlayer.w();
            exoPlayer.o();
            exoPlayer.r(null, false);
            exoPlayer.l(0, 0);
            exoPlayer.n();
            System.out.println("---AndroidPlayer Release");
        } catch (Throwable e) {
            System.out.println("---Release AndroidPlayer Fail");
            e.printStackTrace();
        }
        finally {
            SimpleExoPlayer.C_2 = null;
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
            if (Build.VERSION.SDK_INT >= 26) {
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
            focusListener = new OreoFocusListener();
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
}
