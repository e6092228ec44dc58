package io.vov.vitamio;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Stand-in for the Vitamio library's MediaPlayer (not on Maven Central), with the members this app
 * calls. It is an audio-only MP3 player: a worker thread reads an HTTP(S) stream, a local file, a
 * content Uri or a FileDescriptor, decodes it with JLayer and hands the 16-bit PCM to the audio
 * track hooks {@link #audioTrackInit}, {@link #audioTrackStart}, {@link #audioTrackWrite} and
 * {@link #audioTrackRelease}, which a subclass may override (app.db.Mp3RecordPlayer taps the PCM
 * there to record it). The listeners are called on the main looper. The decoder keeps to playing
 * speed by the clock as well, so a track that does not block (as under Robolectric) still gets
 * the audio in real time.
 *
 * <p>Once a source is open and its format known the player sends info 704 and waits until
 * {@link #audioInitedOk} was called; the app's listener does that with
 * {@code mp.audioInitedOk(mp.audioTrackInit())}, and the player does it itself when no listener
 * did. Then onPrepared follows. While playing a network stream it sends info 701 when its
 * read-ahead runs dry, 702 when it is filled again, and 901 about once a second with the download
 * rate in kbit/s; onBufferingUpdate reports how far a refill got. Errors (what, extra): -5 for an
 * I/O failure (extra: the HTTP status if the server refused), -110 for a time-out, -1007 for data
 * that holds no MP3 frames, -1010 for a source it cannot read (e.g. rtsp), 1 for an audio track
 * that could not be made. Seeking and the duration work on local sources, by MP3 frames; a network
 * stream has no duration (-1) and seeks nowhere. There is no video: the video settings are
 * accepted and do nothing.
 */
public class MediaPlayer {

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnHWRenderFailedListener {
        void onFailed();
    }

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    public interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    private static final int INFO_BUFFERING_START = 701;
    private static final int INFO_BUFFERING_END = 702;
    private static final int INFO_FILE_OPEN_OK = 704;
    private static final int INFO_DOWNLOAD_RATE_CHANGED = 901;
    private static final int ERROR_TRACK = 1;
    private static final int ERROR_IO = -5;
    private static final int ERROR_TIMED_OUT = -110;
    private static final int ERROR_MALFORMED = -1007;
    private static final int ERROR_UNSUPPORTED = -1010;

    /** Read-ahead of a network stream, in bytes, until {@link #setBufferSize} sets another. */
    private static final long DEFAULT_BUFFER_SIZE = 512 * 1024;
    /** Bytes a network stream must hold again before playing on after running dry. */
    private static final int REFILL_BYTES = 16 * 1024;
    private static final int TIMEOUT_MS = 20000;
    /** How far the decoder may run ahead of the clock when the track does not block. */
    private static final long MAX_AHEAD_MS = 500;

    /** The track the hooks create, start, write to and release. */
    protected AudioTrack mAudioTrack;
    /** Size in bytes of the buffer of {@link #mAudioTrack}, as {@link #audioTrackInit} made it. */
    protected int mAudioTrackBufferSize;
    /** What the opened source told about itself; null before. */
    protected Metadata mMeta;
    /** Sample rate of the decoded PCM, set when a source is opened. */
    protected volatile int SAMPLE_RATE_IN_HZ = 44100;
    /** Channel count (1 or 2) of the decoded PCM, set when a source is opened. */
    protected volatile int DEFAULT_LAME_IN_CHANNEL = 2;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();

    private volatile OnPreparedListener onPrepared;
    private volatile OnBufferingUpdateListener onBufferingUpdate;
    private volatile OnInfoListener onInfo;
    private volatile OnErrorListener onError;
    private volatile OnCompletionListener onCompletion;
    private volatile OnSeekCompleteListener onSeekComplete;

    private Uri uri;
    private Map<String, String> headers;
    private FileDescriptor fileDescriptor;

    /** Bumped by every new source and by release, so that work for an older one stops. */
    private volatile int generation;
    private volatile boolean prepared;
    private volatile boolean playing;
    private int trackState;
    private long seekTarget = -1;

    private Thread worker;
    private volatile StreamBuffer streamBuffer;
    private volatile HttpURLConnection connection;
    private long bufferSize = DEFAULT_BUFFER_SIZE;

    private Bitstream bitstream;
    private Decoder decoder;
    private Header firstHeader;
    private byte[] pcm = new byte[0];
    private volatile double positionMs;
    private volatile long durationMs = -1;
    private volatile long clockStartMs;
    private volatile double clockStartPositionMs;

    private float leftVolume = 1f;
    private float rightVolume = 1f;
    private float speed = 1f;
    private PowerManager.WakeLock wakeLock;

    public MediaPlayer(Context context) {
        this(context, false);
    }

    /**
     * @param preferHWDecoder asks for a hardware decoder; this player has only its software one,
     *                        so the flag changes nothing
     */
    public MediaPlayer(Context context, boolean preferHWDecoder) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    // ---- sources --------------------------------------------------------------------------

    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(context, uri, null);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("uri");
        }
        newSource();
        this.uri = uri;
        this.headers = headers;
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        if (fd == null || !fd.valid()) {
            throw new IOException("invalid file descriptor");
        }
        newSource();
        this.fileDescriptor = fd;
    }

    private boolean isNetwork() {
        String scheme = uri == null ? null : uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** Opens the local source from its start. A FileDescriptor stays open for its owner. */
    private InputStream openLocal() throws IOException {
        if (fileDescriptor != null) {
            FileInputStream in = new FileInputStream(fileDescriptor);
            in.getChannel().position(0);
            return new FilterInputStream(in) {
                @Override
                public void close() {
                }
            };
        }
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return new FileInputStream(uri.getPath());
        }
        if (ContentResolver.SCHEME_CONTENT.equals(scheme) || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("cannot open " + uri);
            }
            return in;
        }
        throw new PlayerException(ERROR_UNSUPPORTED, 0, "unsupported source " + uri);
    }

    /** Connects, then downloads on its own thread into a read-ahead buffer the decoder reads. */
    private InputStream openNetwork(final int gen) throws IOException {
        URL url = new URL(uri.toString());
        HttpURLConnection conn = null;
        for (int redirects = 0; ; redirects++) {
            conn = (HttpURLConnection) url.openConnection();
            connection = conn;
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setInstanceFollowRedirects(false);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    if (h.getKey() != null && h.getValue() != null) {
                        conn.setRequestProperty(h.getKey(), h.getValue());
                    }
                }
            }
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            if (status >= 300 && status < 400 && location != null && redirects < 5) {
                conn.disconnect();
                url = new URL(url, location);
                continue;
            }
            if (status >= 400) {
                conn.disconnect();
                throw new PlayerException(ERROR_IO, status, "HTTP " + status);
            }
            break;
        }
        final int metaInterval = conn.getHeaderFieldInt("icy-metaint", 0);
        final InputStream in = conn.getInputStream();
        final StreamBuffer buffer = new StreamBuffer(bufferSize, REFILL_BYTES, new StreamBuffer.Listener() {
            private boolean announced;

            @Override
            public void onBufferingStart() {
                // Buffering before onPrepared is part of preparing and is not announced.
                announced = prepared;
                if (announced) {
                    postInfo(gen, INFO_BUFFERING_START, 0);
                }
            }

            @Override
            public void onBufferingProgress(int percent) {
                postBufferingUpdate(gen, Math.min(percent, 100));
            }

            @Override
            public void onBufferingEnd() {
                if (announced) {
                    postInfo(gen, INFO_BUFFERING_END, 0);
                }
                restartClock();
            }
        });
        streamBuffer = buffer;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(gen, in, metaInterval, buffer);
            }
        }, "MediaPlayer-download").start();
        buffer.prefill();
        return buffer.inputStream();
    }

    /** Copies the stream into the buffer, leaving out the ICY title blocks some servers insert. */
    private void download(int gen, InputStream in, int metaInterval, StreamBuffer buffer) {
        byte[] chunk = new byte[8192];
        long rateBytes = 0;
        long rateStart = nowMs();
        int untilMeta = metaInterval;
        IOException failure = null;
        try {
            while (gen == generation) {
                int want = metaInterval > 0 ? Math.min(chunk.length, untilMeta) : chunk.length;
                int n = in.read(chunk, 0, want);
                if (n < 0) {
                    break;
                }
                if (!buffer.put(chunk, n)) {
                    break;
                }
                rateBytes += n;
                if (metaInterval > 0 && (untilMeta -= n) == 0) {
                    int blocks = in.read();
                    if (blocks < 0) {
                        break;
                    }
                    for (long skip = blocks * 16L; skip > 0; ) {
                        long k = in.skip(skip);
                        if (k <= 0) {
                            if (in.read() < 0) {
                                skip = 0;
                                break;
                            }
                            k = 1;
                        }
                        skip -= k;
                    }
                    untilMeta = metaInterval;
                }
                long elapsed = nowMs() - rateStart;
                if (elapsed >= 1000) {
                    postInfo(gen, INFO_DOWNLOAD_RATE_CHANGED, (int) (rateBytes * 8 / elapsed));
                    rateBytes = 0;
                    rateStart = nowMs();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            failure = e;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            buffer.end(failure);
        }
    }

    // ---- preparing ------------------------------------------------------------------------

    /** Opens the source synchronously; the listeners still hear of it on the main looper. */
    public void prepare() throws IOException {
        final int gen = beginPrepare();
        try {
            open(gen);
            awaitTrack(gen);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("released while preparing");
        }
        postPrepared(gen);
        startWorker(gen, false);
    }

    /** Opens the source on the worker thread; the outcome reaches the listeners. */
    public void prepareAsync() {
        startWorker(beginPrepare(), true);
    }

    private int beginPrepare() {
        if (uri == null && fileDescriptor == null) {
            throw new IllegalStateException("no data source");
        }
        endWork();
        synchronized (lock) {
            return ++generation;
        }
    }

    private void startWorker(final int gen, final boolean openFirst) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (openFirst) {
                    try {
                        open(gen);
                        awaitTrack(gen);
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException e) {
                        postError(gen, e);
                        return;
                    } catch (RuntimeException e) {
                        postError(gen, new PlayerException(ERROR_MALFORMED, 0, e.toString()));
                        return;
                    }
                    postPrepared(gen);
                }
                playLoop(gen);
            }
        }, "MediaPlayer-decode");
        synchronized (lock) {
            worker = t;
        }
        t.start();
    }

    /** Finds the first MP3 frame, which gives the PCM format, and for a local source the duration. */
    private void open(int gen) throws IOException {
        InputStream in;
        if (isNetwork()) {
            in = openNetwork(gen);
            durationMs = -1;
        } else {
            durationMs = scanDuration();
            in = openLocal();
        }
        Bitstream bs = new Bitstream(in);
        Header h;
        try {
            h = bs.readFrame();
        } catch (BitstreamException e) {
            throw asIOException(e);
        }
        if (h == null) {
            throw new PlayerException(ERROR_MALFORMED, 0, "no MP3 frame found");
        }
        if (gen != generation) {
            throw new InterruptedIOException("released while preparing");
        }
        SAMPLE_RATE_IN_HZ = h.frequency();
        DEFAULT_LAME_IN_CHANNEL = h.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        Metadata meta = new Metadata();
        meta.put(Metadata.BIT_RATE, h.bitrate());
        meta.put(Metadata.AUDIO_BIT_RATE, h.bitrate());
        mMeta = meta;
        bitstream = bs;
        decoder = new Decoder();
        firstHeader = h;
        positionMs = 0;
        if (!isNetwork()) {
            postBufferingUpdate(gen, 100);
        }
    }

    private long scanDuration() throws IOException {
        InputStream in = openLocal();
        Bitstream bs = new Bitstream(in);
        double ms = 0;
        try {
            Header h;
            while ((h = bs.readFrame()) != null) {
                ms += h.ms_per_frame();
                bs.closeFrame();
            }
        } catch (BitstreamException e) {
            // Counts the frames before the damage.
        } finally {
            in.close();
        }
        return (long) ms;
    }

    /** Sends info 704 and waits until the audio track was made (by the listener or here). */
    private void awaitTrack(final int gen) throws IOException, InterruptedException {
        synchronized (lock) {
            trackState = 0;
        }
        Runnable announce = new Runnable() {
            @Override
            public void run() {
                if (gen != generation) {
                    return;
                }
                OnInfoListener l = onInfo;
                if (l != null) {
                    l.onInfo(MediaPlayer.this, INFO_FILE_OPEN_OK, 0);
                }
                boolean pending;
                synchronized (lock) {
                    pending = trackState == 0;
                }
                if (pending && gen == generation) {
                    audioInitedOk(audioTrackInit());
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            announce.run();
        } else {
            mainHandler.post(announce);
        }
        synchronized (lock) {
            while (trackState == 0 && gen == generation) {
                lock.wait();
            }
            if (gen != generation) {
                throw new InterruptedException();
            }
            if (trackState < 0) {
                throw new PlayerException(ERROR_TRACK, 0, "audio track could not be made");
            }
        }
    }

    // ---- the audio track hooks ------------------------------------------------------------

    /**
     * Makes {@link #mAudioTrack} for the PCM format of the opened source and returns its buffer
     * size in bytes (also kept in {@link #mAudioTrackBufferSize}), or a value of 0 or less if no
     * track could be made.
     */
    public int audioTrackInit() {
        AudioTrack old = mAudioTrack;
        if (old != null) {
            mAudioTrack = null;
            old.release();
        }
        int rate = SAMPLE_RATE_IN_HZ;
        int mask = DEFAULT_LAME_IN_CHANNEL == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT);
        if (size <= 0) {
            return size;
        }
        // At least one MP3 frame of PCM (1152 samples per channel).
        size = Math.max(size, 1152 * 2 * DEFAULT_LAME_IN_CHANNEL);
        AudioTrack track;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(rate)
                            .setChannelMask(mask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(size)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } catch (RuntimeException e) {
            return -1;
        }
        if (track.getState() != AudioTrack.STATE_INITIALIZED) {
            track.release();
            return -1;
        }
        mAudioTrack = track;
        mAudioTrackBufferSize = size;
        applyVolume();
        applySpeed();
        return size;
    }

    /**
     * Tells the player that the track for the opened source is ready ({@code bufferSize} above 0,
     * the value {@link #audioTrackInit} returned) or could not be made.
     */
    public void audioInitedOk(long bufferSize) {
        synchronized (lock) {
            trackState = bufferSize > 0 ? 1 : -1;
            lock.notifyAll();
        }
    }

    /** Starts the track; called by {@link #start}. */
    protected void audioTrackStart() {
        AudioTrack t = mAudioTrack;
        if (t != null && t.getState() == AudioTrack.STATE_INITIALIZED
                && t.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            t.play();
        }
    }

    /** Plays a block of decoded 16-bit little-endian PCM; called on the worker thread. */
    protected void audioTrackWrite(byte[] buffer, int offset, int length) {
        AudioTrack t = mAudioTrack;
        while (t != null && length > 0) {
            int n = t.write(buffer, offset, length);
            if (n <= 0) {
                return;
            }
            offset += n;
            length -= n;
        }
    }

    /** Stops and frees the track; called by {@link #release}. */
    protected void audioTrackRelease() {
        AudioTrack t = mAudioTrack;
        mAudioTrack = null;
        if (t != null) {
            if (t.getState() == AudioTrack.STATE_INITIALIZED) {
                t.stop();
            }
            t.release();
        }
    }

    // ---- playing --------------------------------------------------------------------------

    private void playLoop(int gen) {
        Header h = firstHeader;
        firstHeader = null;
        int badFrames = 0;
        try {
            while (true) {
                long seek;
                synchronized (lock) {
                    while (gen == generation && !playing && seekTarget < 0) {
                        lock.wait();
                    }
                    if (gen != generation) {
                        return;
                    }
                    seek = seekTarget;
                    seekTarget = -1;
                }
                if (seek >= 0) {
                    if (!isNetwork()) {
                        h = seekLocal(seek);
                    }
                    restartClock();
                    postSeekComplete(gen);
                    continue;
                }
                if (h == null) {
                    h = bitstream.readFrame();
                }
                if (h == null) {
                    postCompletion(gen);
                    return;
                }
                SampleBuffer out = null;
                try {
                    out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                    badFrames = 0;
                } catch (DecoderException | RuntimeException e) {
                    // JLayer also throws runtime exceptions on damaged frames.
                    if (++badFrames > 10) {
                        throw new PlayerException(ERROR_MALFORMED, 0, "undecodable MP3 data");
                    }
                }
                bitstream.closeFrame();
                positionMs += h.ms_per_frame();
                h = null;
                if (out != null && gen == generation) {
                    int n = out.getBufferLength();
                    short[] samples = out.getBuffer();
                    if (pcm.length < n * 2) {
                        pcm = new byte[n * 2];
                    }
                    for (int i = 0; i < n; i++) {
                        pcm[2 * i] = (byte) samples[i];
                        pcm[2 * i + 1] = (byte) (samples[i] >> 8);
                    }
                    audioTrackWrite(pcm, 0, n * 2);
                }
                keepPace(gen);
            }
        } catch (InterruptedException e) {
            // released
        } catch (BitstreamException e) {
            postError(gen, asIOException(e));
        } catch (IOException e) {
            postError(gen, e);
        } catch (RuntimeException e) {
            postError(gen, new PlayerException(ERROR_MALFORMED, 0, e.toString()));
        }
    }

    /** Moves to the frame holding {@code targetMs} by counting frames from the start. */
    private Header seekLocal(long targetMs) throws IOException, BitstreamException {
        try {
            bitstream.close();
        } catch (BitstreamException ignored) {
        }
        bitstream = new Bitstream(openLocal());
        decoder = new Decoder();
        double pos = 0;
        Header h;
        while ((h = bitstream.readFrame()) != null && pos + h.ms_per_frame() <= targetMs) {
            pos += h.ms_per_frame();
            bitstream.closeFrame();
        }
        positionMs = pos;
        return h;
    }

    /**
     * A track blocks the writer while its buffer is full; where it does not, this holds the
     * decoder to playing speed.
     */
    private void keepPace(int gen) throws InterruptedException {
        while (gen == generation) {
            long ahead = (long) ((positionMs - clockStartPositionMs) / speed) - (nowMs() - clockStartMs);
            if (ahead <= MAX_AHEAD_MS) {
                return;
            }
            synchronized (lock) {
                if (gen == generation && seekTarget < 0 && playing) {
                    lock.wait(Math.min(ahead - MAX_AHEAD_MS, 100));
                } else {
                    return;
                }
            }
        }
    }

    private void restartClock() {
        clockStartMs = nowMs();
        clockStartPositionMs = positionMs;
    }

    private static long nowMs() {
        return System.nanoTime() / 1000000L;
    }

    public void start() {
        synchronized (lock) {
            if (!prepared || playing) {
                return;
            }
            audioTrackStart();
            playing = true;
            restartClock();
            lock.notifyAll();
        }
        holdWakeLock(true);
    }

    public void pause() {
        synchronized (lock) {
            playing = false;
            AudioTrack t = mAudioTrack;
            if (t != null && t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                t.pause();
            }
            lock.notifyAll();
        }
        holdWakeLock(false);
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Seeks a local source to about {@code msec} (the start of the MP3 frame holding it). */
    public void seekTo(long msec) {
        synchronized (lock) {
            seekTarget = Math.max(0, msec);
            lock.notifyAll();
        }
    }

    public long getCurrentPosition() {
        return (long) positionMs;
    }

    /** Length of a local source in ms; -1 for a network stream. */
    public long getDuration() {
        return durationMs;
    }

    public Metadata getMetadata() {
        return mMeta;
    }

    public int getAudioSessionId() {
        AudioTrack t = mAudioTrack;
        return t != null ? t.getAudioSessionId() : 0;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
        applyVolume();
    }

    @SuppressWarnings("deprecation")
    private void applyVolume() {
        AudioTrack t = mAudioTrack;
        if (t != null) {
            t.setStereoVolume(leftVolume, rightVolume);
        }
    }

    public void setPlaybackSpeed(float speed) {
        if (speed > 0) {
            this.speed = speed;
            applySpeed();
        }
    }

    private void applySpeed() {
        AudioTrack t = mAudioTrack;
        if (t != null && speed != 1f) {
            try {
                t.setPlaybackParams(new PlaybackParams().setSpeed(speed));
            } catch (RuntimeException ignored) {
                // A speed the device cannot play leaves the track at its speed.
            }
        }
    }

    /** Read-ahead of a network stream in bytes; takes effect at once. */
    public void setBufferSize(long bufferSize) {
        if (bufferSize > 0) {
            this.bufferSize = bufferSize;
            StreamBuffer b = streamBuffer;
            if (b != null) {
                b.setLimit(bufferSize);
            }
        }
    }

    /** Holds a wake lock of the given PowerManager flags while playing. */
    public void setWakeMode(Context context, int mode) {
        holdWakeLock(false);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(mode, MediaPlayer.class.getName());
            wakeLock.setReferenceCounted(false);
            holdWakeLock(playing);
        }
    }

    private void holdWakeLock(boolean hold) {
        PowerManager.WakeLock w = wakeLock;
        if (w == null) {
            return;
        }
        try {
            if (hold && !w.isHeld()) {
                w.acquire();
            } else if (!hold && w.isHeld()) {
                w.release();
            }
        } catch (SecurityException ignored) {
            // Without the WAKE_LOCK permission playback goes on without the lock.
        }
    }

    /** Accepted for the app's calls; this player buffers streams in memory only. */
    public void setUseCache(boolean useCache) {
    }

    /** Accepted for the app's calls; this player buffers streams in memory only. */
    public void setCacheDirectory(String directory) {
    }

    /** Video setting; this player plays audio only. */
    public void setVideoQuality(int quality) {
    }

    /** Video setting; this player plays audio only. */
    public void setAdaptiveStream(boolean adaptive) {
    }

    /** Video setting; this player plays audio only. */
    public void releaseDisplay() {
    }

    /** Stops playing, frees the source and the track; the player can take a new source. */
    public void release() {
        endWork();
        audioTrackRelease();
        holdWakeLock(false);
    }

    /**
     * Ends the work on the current source: the worker and downloader see the new generation or
     * their closed buffer and stop. Waits a while for the worker, which may be inside a write to
     * the track.
     */
    private void endWork() {
        Thread w;
        HttpURLConnection c;
        synchronized (lock) {
            generation++;
            prepared = false;
            playing = false;
            seekTarget = -1;
            lock.notifyAll();
            StreamBuffer b = streamBuffer;
            streamBuffer = null;
            if (b != null) {
                b.close();
            }
            c = connection;
            connection = null;
            w = worker;
            worker = null;
        }
        if (c != null) {
            // Closing the socket ends a read the downloader is blocked in.
            new Thread(c::disconnect, "MediaPlayer-disconnect").start();
        }
        if (w != null && w != Thread.currentThread()) {
            try {
                w.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void newSource() {
        endWork();
        uri = null;
        headers = null;
        fileDescriptor = null;
        mMeta = null;
        durationMs = -1;
        positionMs = 0;
    }

    // ---- listeners ------------------------------------------------------------------------

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
        onBufferingUpdate = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfo = l;
    }

    /** This player has no hardware decoder that could fail, so the listener is never called. */
    public void setOnHWRenderFailedListener(OnHWRenderFailedListener l) {
    }

    public void setOnErrorListener(OnErrorListener l) {
        onError = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    private void post(final int gen, final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation) {
                    r.run();
                }
            }
        });
    }

    private void postPrepared(final int gen) {
        synchronized (lock) {
            if (gen == generation) {
                prepared = true;
            }
        }
        post(gen, new Runnable() {
            @Override
            public void run() {
                OnPreparedListener l = onPrepared;
                if (l != null) {
                    l.onPrepared(MediaPlayer.this);
                }
            }
        });
    }

    private void postInfo(int gen, final int what, final int extra) {
        post(gen, new Runnable() {
            @Override
            public void run() {
                OnInfoListener l = onInfo;
                if (l != null) {
                    l.onInfo(MediaPlayer.this, what, extra);
                }
            }
        });
    }

    private void postBufferingUpdate(int gen, final int percent) {
        post(gen, new Runnable() {
            @Override
            public void run() {
                OnBufferingUpdateListener l = onBufferingUpdate;
                if (l != null) {
                    l.onBufferingUpdate(MediaPlayer.this, percent);
                }
            }
        });
    }

    private void postSeekComplete(int gen) {
        post(gen, new Runnable() {
            @Override
            public void run() {
                OnSeekCompleteListener l = onSeekComplete;
                if (l != null) {
                    l.onSeekComplete(MediaPlayer.this);
                }
            }
        });
    }

    private void postCompletion(final int gen) {
        synchronized (lock) {
            if (gen == generation) {
                playing = false;
            }
        }
        holdWakeLock(false);
        post(gen, new Runnable() {
            @Override
            public void run() {
                OnCompletionListener l = onCompletion;
                if (l != null) {
                    l.onCompletion(MediaPlayer.this);
                }
            }
        });
    }

    /** Reports a failure; as with Android's player, an error no listener handled ends in onCompletion. */
    private void postError(final int gen, IOException e) {
        if (gen != generation) {
            return;
        }
        final int what;
        final int extra;
        if (e instanceof PlayerException) {
            what = ((PlayerException) e).what;
            extra = ((PlayerException) e).extra;
        } else if (e instanceof SocketTimeoutException) {
            what = ERROR_TIMED_OUT;
            extra = 0;
        } else {
            what = ERROR_IO;
            extra = 0;
        }
        synchronized (lock) {
            if (gen == generation) {
                playing = false;
            }
        }
        holdWakeLock(false);
        post(gen, new Runnable() {
            @Override
            public void run() {
                OnErrorListener l = onError;
                boolean handled = l != null && l.onError(MediaPlayer.this, what, extra);
                OnCompletionListener c = onCompletion;
                if (!handled && c != null) {
                    c.onCompletion(MediaPlayer.this);
                }
            }
        });
    }

    private static IOException asIOException(JavaLayerException e) {
        Throwable cause = e.getException();
        if (cause instanceof IOException) {
            return (IOException) cause;
        }
        return new PlayerException(ERROR_MALFORMED, 0, e.getMessage());
    }

    /** A failure with the (what, extra) pair onError reports. */
    private static final class PlayerException extends IOException {
        final int what;
        final int extra;

        PlayerException(int what, int extra, String message) {
            super(message);
            this.what = what;
            this.extra = extra;
        }
    }
}
