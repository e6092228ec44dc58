/*
 * Radio playback service logic that keeps outside observers in step with the player. It publishes
 * metadata and playback state to a static media session and relays integer status codes to a bound
 * client through a Messenger. It starts and stops recording the live stream into a file path or a
 * content URI, schedules reconnect attempts after failures, and runs worker threads that watch
 * play state and drive a seek bar. Two static players share the work: mediaPlayer when playerType
 * is "MDP", and exoPlayer together with SimpleExoPlayer.C_2 otherwise. Persistent flags such as
 * play mode, record mode and recording state are read and written through AppSettings, so the
 * order of these writes decides what the notification and the client see.
 */
package tw.com.privaza.taiwanradio.controller;

import android.app.NotificationChannel;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioTrackSub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import net.grandcentrix.tray.AppPreferences;
import app.settings.AppSettings;
import app.db.Mp3RecordPlayer;
import app.db.RecorderDb;
import app.db.ReconnectTask;
import app.sync.RecordingFiles;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.RadioApplication;

public class RadioService extends Service implements ComponentCallbacks2 {


    public static boolean isActive = true;
    /**
     * Read by startPlayStateThread: with the "EDP" player type, the play-state thread is only
     * started while this is true.
     */
    public static boolean alarmIncrementing;

    /**
     * Shared across instances; while it is null, updateMediaSession builds the session instead of
     * publishing state.
     */
    public static MediaSessionCompat mediaSession;
    /**
     * Target of notifyClient; while null, messages are silently dropped.
     */
    public Messenger clientMessenger = null;
    public NotificationChannel notificationChannel = null;

    public final Object lock = new Object();
    public boolean stateFlag = false;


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
        Message msg_client = new Message();
        msg_client.what = message;
        try {
            int currentStatus = AppSettings.getLifecycleStage(getApplicationContext());
            // the message is only delivered in these playback states
            if (currentStatus == 30 ||
                    currentStatus == 20 ||
                    currentStatus == 40
            ) {
                try {
                    if (clientMessenger != null) {
                        clientMessenger.send(msg_client);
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
     * Selects the player branch in startRecording and updateMediaSession; any value other than
     * "MDP" takes the exoPlayer path while recording.
     */
    public static String playerType = "MDP";
    public static Mp3RecordPlayer mediaPlayer;
    public static SimpleExoPlayer exoPlayer;
    public static Handler mainHandler;

    public static String currentUrl;
    public static String currentTitle;
    public static String backupUrl;
    public String lastUrl = "";

    /**
     * Cleared every time a new play-state thread is started.
     */
    public final HashSet<Short> errorCodes = new HashSet<>();


    public Bitmap artwork = null;

    /**
     * Only acts when the play mode is not "R": it tells the main handler 300, switches the mode to
     * "B", refreshes the notification and sends 301. If mainHandler is null the exception is
     * caught and the later steps are skipped.
     */
    public final void resetPlaybackState() {
        //同步狀態到Main
        try {

            if (!AppSettings.getPlayState(getApplicationContext()).equals("R")) {
                mainHandler.sendEmptyMessage(300);
                AppSettings.setPlayState(getApplicationContext(), "B");
                updateNotification();
                notifyClient(301);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public PlayStateThread playStateThread = null;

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
            errorCodes.clear();
            playStateThread = new PlayStateThread(mContext);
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
                        int feder = AppSettings.getRecorderPathState(this);
                        // Storage setting 1 means a filesystem path; any other value treats
                        // fileName as a content URI.
                        if (feder == 1) {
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
                        SimpleExoPlayer.C_2.C(new FileOutputStream(new File(fileName), true), rate);
                    } else {
                        int feder = AppSettings.getRecorderPathState(this);
                        if (feder == 1) {
                            SimpleExoPlayer.C_2.C(new FileOutputStream(new File(fileName), true), rate);
                        } else {
                            OutputStream os = getContentResolver().openOutputStream(Uri.parse(fileName), "wa");
                            SimpleExoPlayer.C_2.C(os, rate);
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

                launchSender(getApplicationContext(), clientMessenger, true);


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

                // C_2 is static and may be null, so the null check avoids stopping an exo recorder
                // that does not exist.
                AudioTrackSub sub = SimpleExoPlayer.C_2;
                if (sub != null) {
                    sub.D();
                }


                RadioApplication.showShortToastRes(getApplicationContext(), tw.com.privaza.taiwanradio.R.string.recorder_stop);

                AppSettings.setRecording(getApplicationContext(), false);


                updateNotification();

                //fill the tag for this recording
                writeRecordingId3Tags();

                notifyClient(298);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public SeekBarThread playbackThread = null;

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

            ArrayList<PlaybackStateCompat.CustomAction> customActionList = new ArrayList<PlaybackStateCompat.CustomAction>();

            long whenInMs = SystemClock.elapsedRealtime();

            // Speed 1.0 together with elapsedRealtime as the update time lets controllers
            // extrapolate the position forward from msec.
            PlaybackStateCompat playbackState = new PlaybackStateCompat(
                    state,
                    msec,
                    0,
                    1.0F,
                    1588,
                    0,
                    null,
                    whenInMs,
                    customActionList,
                    -1,
                    null);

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

}
