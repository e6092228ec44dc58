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
package tw.com.privaza.taiwanradio.controller;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Messenger;
import android.os.PowerManager;
import com.google.android.exoplayer2.SimpleExoPlayer;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Metadata;

import app.settings.AppSettings;
import app.db.EqualizerHelper;
import app.db.FavoriteDao;
import app.db.Mp3RecordPlayer;
import app.db.NetworkUtils;
import tw.com.privaza.taiwanradio.R;

public class RadioService extends Service implements ComponentCallbacks2 {
    public final Object lock = new Object();
    public Messenger messenger=null;
    public RadioService.MediaInitThread handlerThread=null;
    public AudioFocusRequest focusRequest=null;
    public String lastUrl="";
    public PowerManager.WakeLock wakeLock=null;
    public WifiManager.WifiLock wifiLock=null;
    public ComponentName componentName=null;
    public RadioService.PlaybackPositionThread playbackThread=null;
    public Bitmap artwork=null;
    public Messenger clientMessenger=null;
    /**
     * Shared by the service, its listeners and PlaybackPositionThread, and may be cleared by
     * another thread at any time. Readers that call into it more than once copy it to a local
     * first, as the seek-complete runnable does.
     */
    public static Mp3RecordPlayer mediaPlayer;
    public static SimpleExoPlayer exoPlayer;
    /**
     * Acts as a one-shot gate for the info code 705 restart in onInfo: that branch clears it, so
     * later 705 events are ignored until onPrepared sets it back to true after a successful start.
     */
    public static boolean isActive=true;
    public static String backupUrl;
    public static String playerType="MDP";
    public NotificationChannel notificationChannel=null;
    public final Object notificationLock = new Object();
    public NotificationManager notificationManager=null;
    /**
     * Must be assigned before a seek completes, because onSeekComplete posts the volume restore
     * through it without a null check.
     */
    public static Handler mainHandler;
    public static String currentTitle;
    public PlayerEventListener analyticsListener;
    public MediaPlayerEventListener mediaPlayerListener;
    public static boolean alarmIncrementing;
    public static boolean isPlaybackPaused;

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
    @TargetApi(26)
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
        getApplicationContext();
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
            int count = FavoriteDao.getCount(getApplicationContext());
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
            stopMediaPlayer();
            stopExoPlayer();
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
                updateMediaSession(2);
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

    //<editor-fold desc="計時器">
    public class PlaybackPositionThread extends Thread {
        @Override
        public void run() {
            try {
                while (!this.isInterrupted()) {
                    // Reports only while the player exists and is playing; the duration comes from
                    // the "mpDuration" cache filled by onPrepared.
                    if ((mediaPlayer != null) && (mediaPlayer.isPlaying())) {
                        int duration = AppSettings.getPreferences(getApplicationContext()).getInt("mpDuration",0);
                        // The position is in milliseconds, so it is divided by 1000, e.g. 65432 ms
                        // becomes 65 seconds, and sent with code 112.
                        int position = (int)(mediaPlayer.getCurrentPosition() / 1000);
                        sendMessage(RadioService.this, 112, duration, position);
                        Thread.sleep(1000);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // An interrupt during sleep lands here as InterruptedException, which clears the
                // interrupted flag; re-interrupting restores it before the thread ends.
                this.interrupt();
            }
        }
    }
    //</editor-fold>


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

                        AppSettings.setPlayStatus(getApplicationContext(), 1);
                        AppSettings.setPlaybackActive(getApplicationContext(), true);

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
                                // comes back 300 ms after the seek finishes, through mainHandler.
                                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                    @Override
                                    public void onSeekComplete(MediaPlayer mp) {
                                        // Restore the volume shortly after seeking to the stored position
                                        mainHandler.postDelayed(new Runnable() {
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
                            // When isPlayerReady reports true, the method returns before start,
                            // leaving the player prepared but not started.
                            if (isPlayerReady(RadioService.this)) {
                                return;
                            }
                            mp.setVolume(1.0f, 1.0f);
                            // Outside "R", full volume is set at once and
                            // startAlarmVolumeIncrement is then invoked.
                            startAlarmVolumeIncrement(RadioService.this, getApplicationContext());
                        }

                        // Checked against the current stored state, not the snapshot; if blocked,
                        // the player is released and never started.
                        if (isWifiOnlyBlocked(AppSettings.getPlayState(getApplicationContext()))) {
                            releaseMediaPlayer();
                            return;
                        }

                        mp.start();
                        // The state becomes "P" only after start() has been called, and the
                        // foreground service and client code 302 follow.
                        AppSettings.setPlayState(getApplicationContext(),"P");
                        startPlayStateThread(getApplicationContext());
                        startForegroundPlayback(RadioService.this);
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
                        // The state was just set to "P", so this check passes and launchSender
                        // runs unless the state changed in between.
                        if (AppSettings.getPlayState(getApplicationContext()).equals("R") == false) {
                            launchSender(getApplicationContext(), clientMessenger, false);
                        }
                        isActive = true;
                        AppSettings.setRecovering(getApplicationContext(), true);
                        AppSettings.setRequestStopped(getApplicationContext(), true);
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
                updateMediaSession(2);
                AppSettings.setRecovering(getApplicationContext(), true);
                AppSettings.setRequestStopped(getApplicationContext(), true);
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
                AppSettings.setResumePosition(getApplicationContext() , 0);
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
                AppSettings.setResumePosition(getApplicationContext(), 0);
            } else {
                if (AppSettings.getPlayState(getApplicationContext()).equals("P")) {
                    scheduleRetry(2500);
                }
            }
        }
    }
    //</editor-fold>

}
