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
package tw.com.privaza.taiwanradio.controller;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.exoplayer2.AudioOnlyRenderersFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import radio.storage.ChannelRepository;
import io.vov.vitamio.Vitamio;

import java.io.File;
import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Locale;
import app.db.Mp3RecordPlayer;
import app.db.NetworkUtils;
import app.db.StreamConfig;
import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;

public class RadioService extends Service implements ComponentCallbacks2 {

    /**
     * These three strings are joined in the order currentUrl, backupUrl, currentTitle to form a
     * request header value, and only when isPlaybackPaused is true.
     */
    public static String currentTitle;
    public static String backupUrl;
    public static String currentUrl;
    /**
     * When true, both the ExoPlayer and the Vitamio stream paths add the extra header built from
     * the three strings above.
     */
    public static boolean isPlaybackPaused;
    /**
     * Static and assigned only in onCreate, so it stays null until the service has been created at
     * least once.
     */
    public static Handler messageHandler;
    /**
     * Created lazily by message 200 or 220 and then reused; the hardware-decoding setting only
     * takes effect when the instance is first built.
     */
    public static Mp3RecordPlayer mediaPlayer;
    /**
     * Built on the first message 100 and reused afterwards, so the track selector passed at
     * construction stays with it for its whole life.
     */
    public static SimpleExoPlayer exoPlayer;
    /**
     * Holds the read-only descriptor opened by message 220, because the player reads the file
     * through its FileDescriptor.
     */
    public ParcelFileDescriptor descriptor;
    public final Object lock = new Object();
    /**
     * Stays null until the end of onCreate; onBind dereferences it.
     */
    public Messenger messenger = null;
    public MediaInitThread handlerThread = null;
    /**
     * On releases before API 26, focus is only abandoned when this equals 1.
     */
    public int audioFocusGain = -1;
    public boolean isStarted = false;
    public boolean isPausedByFocusLoss = false;
    public AudioFocusListener focusListener = null;
    public AudioAttributes audioAttributes = null;
    public AudioFocusRequest focusRequest = null;
    public String updateSource = "";
    public PowerManager.WakeLock wakeLock = null;
    public Bitmap artwork = null;
    public HeadsetReceiver headsetPlugReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {

        // Every client gets the binder of the same Messenger, so all clients feed the one handler
        // built in onCreate.
        return messenger.getBinder();
    }

    /**
     * Registered in onCreate for ACTION_AUDIO_BECOMING_NOISY only; the action check below still
     * guards against other intents.
     */
    public static class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                // Falls back to "quit" when the preference was never stored.
                String headsetEvent = AppSettings.getPreferences(context).getString(
                        "pluginHeadset", "quit");
                String playerStatus = AppSettings.getPlayState(context);
                // "quit" exits whatever the player status, while "stop" and "pause" act only when
                // the status is "P"; any other stored value does nothing.
                switch (headsetEvent) {
                    case "quit":
                        NetworkChangeReceiver.exitApp(context);
                        break;
                    case "stop":
                        if (playerStatus.equals("P"))
                            NetworkChangeReceiver.stopPlayer(context);
                        break;
                    case "pause":
                        if (playerStatus.equals("P"))
                            NetworkChangeReceiver.pausePlayer(context);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Declares no members, so a concrete subclass must supply onAudioFocusChange.
     */
    public abstract static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    }

    /**
     * Hands the finished recording to scanRecording, clears the stored recorder path, and notifies
     * the client with code 6000; it returns early for play source "R" or when there is nothing to
     * hand over.
     */
    public final void writeID3V2Tag() {
        try {
            // Returns before the stored recorder path is read or cleared, so that path stays set
            // for play source "R".
            if (AppSettings.getPlaySource(getApplicationContext()).equals("R")) {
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
            scanRecording(file.getAbsolutePath());
            notifyClient(6000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Both branches null the fields they release, so a second call does nothing. From API 26 the
     * stored request is released only if it asked for AUDIOFOCUS_GAIN; earlier releases use the
     * listener-based call.
     */
    public final void abandonAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                AudioFocusRequest request = focusRequest;
                if (request != null && request.getFocusGain() == AudioManager.AUDIOFOCUS_GAIN) {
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
        messageHandler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                try {
                    // Read once per message. Cases 100 and 200 treat it as a URL, and case 220
                    // treats it as a file name inside the saved tree.
                    String mediaUrl = StreamConfig.baseUrl;
                    if (msg.what == 100) {
                        // Stream playback through ExoPlayer
                        DefaultHttpDataSource.t.clear();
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
                                RadioService.setAnalyticsListener(service, service.new PlayerEventListener());
                            }
                            if (mediaUrl != null && mediaUrl.trim().length() >= 10) {
                                // A new selector is built on every message, but it only reaches
                                // the player when exoPlayer is created here. An existing player
                                // keeps the selector it was built with.
                                DefaultTrackSelector trackSelector = new DefaultTrackSelector();
                                DefaultTrackSelector.ParametersBuilder params = trackSelector.buildUponParameters();
                                params.c(192000);
                                params.d(192000);
                                params.e(144, 144);
                                params.b(true);
                                trackSelector.setParameters(params);
                                Uri uri = Uri.parse(mediaUrl);

                                if (exoPlayer == null) {
                                    exoPlayer = ExoPlayerFactory.newSimpleInstance(getApplicationContext(), new AudioOnlyRenderersFactory(RadioService.this), trackSelector);
                                }
                                LoopingMediaSource mediaSource;

                                exoPlayer.s(null);

                                // The loop starts at index 1, so the pair at index 0 is never
                                // added as a header on this path. The keys list must hold at least
                                // as many entries as the values list.
                                if (StreamConfig.requestHeaderKeys != null && StreamConfig.requestHeaderValues != null) {
                                    HttpDataSource.RequestProperties properties = dataSourceFactory.getDefaultRequestProperties();
                                    for (int i = 1; i < StreamConfig.requestHeaderValues.size(); i++) {
                                        properties.set(StreamConfig.requestHeaderKeys.get(i), StreamConfig.requestHeaderValues.get(i));
                                    }
                                }
                                // Adds the joined title and URL strings under
                                // StreamConfig.requestCookieName when isPlaybackPaused is true.
                                if (isPlaybackPaused)
                                    dataSourceFactory.getDefaultRequestProperties().set(StreamConfig.requestCookieName, currentUrl + backupUrl + currentTitle);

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
                                    factory.b(true);
                                    mediaSource = new LoopingMediaSource(factory.createMediaSource(uri));
                                } else {
                                    DefaultExtractorsFactory factory = new DefaultExtractorsFactory();
                                    factory.b(true);
                                    factory.c(1);
                                    factory.d(8);
                                    factory.d(1);
                                    mediaSource = new LoopingMediaSource(new ProgressiveMediaSource.Factory(dataSourceFactory, factory).createMediaSource(uri));
                                }

                                // If the player already reports ready, the handler returns after
                                // building the source but before attaching it, so nothing is
                                // prepared and no locks are taken.
                                if (RadioService.isPlayerReady(RadioService.this))
                                    return;

                                exoPlayer.addAnalyticsListener(RadioService.getAnalyticsListener(RadioService.this));
                                // prepare starts loading, and the locks are acquired only after
                                // that, so a failed build above leaves them untouched.
                                exoPlayer.prepare(mediaSource);
                                exoPlayer.q(true);
                                RadioService.acquireLocks(RadioService.this);

                            } else {
                                // An empty or too-short URL reports failure to the rest of the app
                                // instead of throwing.
                                NetworkChangeReceiver.notifyPlayFailed(getApplicationContext());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                    } else if (msg.what == 200) {
                        // Stream playback through Vitamio
                        Vitamio.isInitialized(getApplicationContext());

                        try {
                            if (RadioService.getMonitor(RadioService.this) == null) {
                                RadioService service = RadioService.this;
                                // The monitor is created once and serves as the buffering,
                                // prepared, info, render-failure, error and completion listener.
                                RadioService.setMonitor(service, service.new PlayerEventListener2());
                            }

                            // The hardware flag is only read when mediaPlayer is still null;
                            // changing the setting later has no effect on an existing player.
                            if (AppSettings.isHardwareDecoding(getApplicationContext())) {
                                if (mediaPlayer == null)
                                    mediaPlayer = new Mp3RecordPlayer(RadioService.this, true);
                            } else if (mediaPlayer == null) {
                                mediaPlayer = new Mp3RecordPlayer(RadioService.this);
                            }
                            mediaPlayer.setWakeMode(RadioService.this, 1);
                            mediaPlayer.setVideoQuality(-16);
                            mediaPlayer.setOnBufferingUpdateListener(RadioService.getMonitor(RadioService.this));
                            mediaPlayer.setOnPreparedListener(RadioService.getMonitor(RadioService.this));
                            mediaPlayer.setOnInfoListener(RadioService.getMonitor(RadioService.this));
                            mediaPlayer.setOnHWRenderFailedListener(RadioService.getMonitor(RadioService.this));
                            mediaPlayer.setOnErrorListener(RadioService.getMonitor(RadioService.this));
                            mediaPlayer.setOnCompletionListener(RadioService.getMonitor(RadioService.this));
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
                                    if (isPlaybackPaused)
                                        headers.put(StreamConfig.requestCookieName + "s", currentUrl + backupUrl + currentTitle);
                                    mediaPlayer.setDataSource(RadioService.this, Uri.parse(mediaUrl), headers);
                                } else {
                                    mediaPlayer.setDataSource(RadioService.this, Uri.parse(mediaUrl));
                                }

                                // As in case 100, a player that already reports ready returns
                                // here, after the data source is set but before preparing.
                                if (RadioService.isPlayerReady(RadioService.this))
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
                                NetworkChangeReceiver.notifyPlayFailed(getApplicationContext());
                            }

                        } catch (Exception ex) {
                            System.out.println("---Throwable3-2");
                            ex.printStackTrace();
                        }

                    } else if (msg.what == 220) {
                        // Playback of a file from the selected storage tree
                        Vitamio.isInitialized(getApplicationContext());
                        try {
                            if (RadioService.getMonitor(RadioService.this) == null) {
                                RadioService service = RadioService.this;
                                RadioService.setMonitor(service, service.new PlayerEventListener2());
                            }
                            if (AppSettings.isHardwareDecoding(getApplicationContext())) {
                                if (mediaPlayer == null)
                                    mediaPlayer = new Mp3RecordPlayer(RadioService.this, true);
                            } else if (mediaPlayer == null) {
                                mediaPlayer = new Mp3RecordPlayer(RadioService.this);
                            }
                            mediaPlayer.setWakeMode(RadioService.this, 1);

                            // Below API 21 the player is created but nothing is played and no
                            // failure is reported.
                            if (Build.VERSION.SDK_INT < 21)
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
                                mediaPlayer.setOnPreparedListener(RadioService.getMonitor(RadioService.this));
                                mediaPlayer.setOnInfoListener(RadioService.getMonitor(RadioService.this));
                                mediaPlayer.setOnHWRenderFailedListener(RadioService.getMonitor(RadioService.this));
                                mediaPlayer.setOnErrorListener(RadioService.getMonitor(RadioService.this));
                                mediaPlayer.setOnCompletionListener(RadioService.getMonitor(RadioService.this));

                                if (RadioService.isPlayerReady(RadioService.this))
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
                            int connectionType = NetworkUtils.getConnectionType(getApplicationContext());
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
                                    Integer.valueOf(retryCount - 1), connectionType != 2 ? "WiFi Connected" : "Mobile Connected")
                                    : text;
                            RadioApplication.showMessage(getApplicationContext(), notice);
                        } catch (Throwable ex) {
                            System.out.println("Throwable1");
                            ex.printStackTrace();
                        }
                    } else if (msg.what == 500) {

                        // Recovery starts with the flag set and the retry count reset to 1 before
                        // recoverPlayer is asked to restart playback.
                        AppSettings.setReconnecting(getApplicationContext(), true);
                        AppSettings.setRetryCount(getApplicationContext(), 1);
                        NetworkChangeReceiver.recoverPlayer(getApplicationContext());
                    } else if (msg.what == 900) {
                        try {

                            // The incremented count is only used for the test below and is not
                            // stored here. For example, a stored count of 3 becomes 4, and with a
                            // live network that reports failure. Without a network, message 500 is
                            // posted instead.
                            int retryCount = AppSettings.getRetryCount(getApplicationContext());
                            retryCount = retryCount + 1;
                            System.out.println("---retryCount:" + retryCount);
                            if (retryCount >= 4 && NetworkUtils.isNetworkConnected(getApplicationContext())) {
                                NetworkChangeReceiver.notifyPlayFailed(getApplicationContext());
                            } else {
                                RadioService.callUpdate(RadioService.this, 500);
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
        this.messenger = new Messenger(messageHandler);
    }
}
