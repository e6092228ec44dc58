/*
 * Runs radio playback as an Android service that is driven by action strings in start intents.
 * onStartCommand sends each action to a branch that writes a play-state letter and a position to
 * AppSettings, stops worker threads, releases players and locks, and then reports to clients and
 * the media session. Other code reads shared state through public static fields (the current title
 * and URLs, the players, the session and the pause flag), and AppSettings keeps the last play
 * state between commands. Starting playback holds the service monitor, replaces any running
 * MediaInitThread and needs audio focus before a new handler thread starts. onDestroy tears
 * everything down and ends the whole process.
 */
package tw.com.privaza.taiwanradio.controller;

import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFocusRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import com.google.android.exoplayer2.SimpleExoPlayer;

import media.channel.nav.ChannelRepository;

import java.util.HashSet;
import java.util.Locale;
import app.settings.AppSettings;
import app.db.Mp3RecordPlayer;
import app.db.NetworkUtils;
import app.db.OnlyWifiStarter;
import app.db.StreamConfig;
import app.sync.ChannelSyncThread;
import app.sync.RecordingFiles;
import tw.com.privaza.taiwanradio.RadioApplication;

public class RadioService extends Service implements ComponentCallbacks2 {

    /**
     * These fields are static so other components can read the current stream without a reference
     * to the service; the start path sets title, URL and backup URL to null before a new stream is
     * set up.
     */
    public static String currentTitle;
    public static String currentUrl;
    public static String backupUrl;
    public static Handler handler;
    /**
     * These player instances are shared; pause and pausephone read the position from mediaPlayer
     * only when it is non-null.
     */
    public static Mp3RecordPlayer mediaPlayer = null;
    public static SimpleExoPlayer exoPlayer = null;
    public static boolean isActive = true;
    public static MediaSessionCompat mediaSession = null;
    /**
     * Cleared to false on every start request, before audio focus is requested.
     */
    public static boolean isPlaybackPaused = false;
    /**
     * Reloaded from AppSettings on every command that carries an action, so it follows the stored
     * setting.
     */
    public static boolean alarmIncrementing = false;
    /**
     * Overwritten on each command by getPlayerType, so this initial value holds only until the
     * first command.
     */
    public static String playerType = "MDP";

    public ParcelFileDescriptor descriptor;
    /**
     * Set only when the alarm-wakeup setting is on; otherwise it keeps whatever an earlier command
     * decoded.
     */
    public Bitmap artwork = null;
    public int errorCount = 0;
    public boolean interrupted = false;
    public SeekBarThread playbackThread = null;
    /**
     * The start path interrupts a live handlerThread and always sets this field to null, even if
     * interrupt throws, before it starts a replacement.
     */
    public MediaInitThread handlerThread = null;
    public final Object playerLock = new Object();
    public HeadsetReceiver headsetPlugReceiver = null;
    public AudioFocusRequest focusRequest = null;
    public String lastUrl = "";
    public final HashSet<Short> errorCodes = new HashSet<>();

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
            abandonAudioFocus2();
        }
        try {
            // The stopped and destroyed flags are written first, so they persist even though the
            // process is killed below.
            AppSettings.setPlaybackStopped(getApplicationContext(), true);
            AppSettings.setServiceDestroyed(getApplicationContext(), true);
            try {
                // The inner catch keeps a failing a_4.a() call from skipping the log line; the
                // outer catch covers failures while writing the settings.
                if (mediaSession != null) mediaSession.a_4.a();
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
            boolean net = NetworkUtils.isNetworkAvailable(getApplicationContext());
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
                        // The config, the pause flag and the three static stream fields are reset,
                        // and the auth threads stopped, before focus is requested, so they are
                        // cleared even when focus is refused.
                        StreamConfig.reset();
                        isPlaybackPaused = false;
                        currentTitle = null;
                        currentUrl = null;
                        backupUrl = null;
                        ChannelSyncThread.stopAuthThreads();
                        // Without audio focus, a pause is posted through NetworkChangeReceiver and
                        // the command ends with START_NOT_STICKY, and no new thread is started.
                        if (!requestAudioFocus2()) {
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
                ChannelRepository.goPrevious(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                System.out.println("radioActionGO_PREVommand");
            }
        } else if (action.equals("radio.action.gonext")) {
            try {
                ChannelRepository.goNext(getApplicationContext());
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
                // playback stopped in AppSettings.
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
                    AppSettings.setPlaybackStopped(getApplicationContext(), true);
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
                NetworkChangeReceiver.scheduleTask(
                        new OnlyWifiStarter(applicationContext), 0, "onlyWiFiPlayback");
            }
            // Playback is marked stopped before returning true, so the caller can end the command
            // with no further state writes.
            AppSettings.setPlaybackStopped(getApplicationContext(), true);
            return true;
        }
        return false;
    }
}
