package com.google.android.exoplayer2.audio;

import com.czt.mp3recorder.util.LameUtil;
import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The audio sink of the ExoPlayer engine: it plays through a {@link DefaultAudioSink} whose last
 * audio processor is a {@link TeeAudioProcessor}, which hands this class every PCM block the sink
 * plays. Each block ticks {@link #writeCount} (the service watches it to see that audio flows)
 * and, while recording, goes to an encoder thread that turns it into MP3 with {@link LameUtil}
 * and writes it to the recording's stream.
 */
public class AudioTrackSub extends ForwardingAudioSink {

    /**
     * The sink of the player that {@link com.google.android.exoplayer2.AudioOnlyRenderersFactory}
     * built last; the service starts and stops the ExoPlayer recording through it and sets it to
     * null when it releases that player.
     */
    public static AudioTrackSub current;

    public static int bitRate = 64;
    /** Ticks once for each PCM block the sink plays (wraps around; the service resets it). */
    public static short writeCount = 0;

    public OutputStream outputStream = null;
    public byte[] mp3Buffer = null;
    public volatile AudioRecordProcess encodeProcess = null;
    public AudioRecordThread recordThread = null;

    /** Format of the PCM the sink plays, as the tee last reported it. */
    private volatile int sampleRateHz = 44100;
    private volatile int channelCount = 2;
    private volatile int encoding = C.ENCODING_PCM_16BIT;
    /** Largest PCM block seen so far, in bytes; sizes the MP3 buffer. */
    private volatile int blockBytes = 0;

    public AudioTrackSub(AudioCapabilities audioCapabilities, AudioProcessor[] audioProcessors) {
        this(audioCapabilities, audioProcessors, new PcmTap());
    }

    private AudioTrackSub(AudioCapabilities audioCapabilities, AudioProcessor[] audioProcessors, PcmTap tap) {
        super(new DefaultAudioSink(audioCapabilities, withTap(audioProcessors, tap)));
        tap.owner = this;
    }

    private static AudioProcessor[] withTap(AudioProcessor[] processors, PcmTap tap) {
        int n = processors == null ? 0 : processors.length;
        AudioProcessor[] all = new AudioProcessor[n + 1];
        if (n > 0) {
            System.arraycopy(processors, 0, all, 0, n);
        }
        all[n] = new TeeAudioProcessor(tap);
        return all;
    }

    /** Receives what the tee sees; static so that it can be made before the sink exists. */
    private static final class PcmTap implements TeeAudioProcessor.AudioBufferSink {
        volatile AudioTrackSub owner;

        @Override
        public void flush(int sampleRateHz, int channelCount, int encoding) {
            AudioTrackSub sink = owner;
            if (sink != null) {
                sink.sampleRateHz = sampleRateHz;
                sink.channelCount = channelCount;
                sink.encoding = encoding;
            }
        }

        @Override
        public void handleBuffer(ByteBuffer buffer) {
            AudioTrackSub sink = owner;
            if (sink != null) {
                sink.onPcm(buffer);
            }
        }
    }

    private void onPcm(ByteBuffer buffer) {
        int length = buffer.remaining();
        if (length <= 0) {
            return;
        }
        writeCount++;
        if (length > blockBytes) {
            blockBytes = length;
        }
        AudioRecordProcess process = encodeProcess;
        if (process != null && length >= 2 && encoding == C.ENCODING_PCM_16BIT) {
            byte[] copy = new byte[length];
            buffer.duplicate().get(copy);
            process.enqueue(copy);
        }
    }

    /**
     * Starts recording what the sink plays, as MP3 of {@code kbps} kbit/s at 44.1 kHz, to
     * {@code stream}; a recording still running is finished first.
     */
    public void startEncoding(OutputStream stream, int kbps) {
        stopRecording();
        outputStream = stream;
        bitRate = kbps;
        LameUtil.init(sampleRateHz, channelCount, 44100, bitRate, 7);
        int bufferSize = (int) (7200 + (blockBytes * 2 * 1.25));
        if (bufferSize < 7200) {
            bufferSize = 7200 * 2;
        }
        mp3Buffer = new byte[bufferSize];
        encodeProcess = new AudioRecordProcess();
        recordThread = new AudioRecordThread();
        recordThread.start();
    }

    /** Ends the recording: the encoder thread writes the last MP3 frames and closes the stream. */
    public void stopRecording() {
        synchronized (this) {
            AudioRecordThread thread = recordThread;
            encodeProcess = null;
            recordThread = null;
            if (thread != null && thread.isAlive()) {
                try {
                    thread.interrupt();
                    thread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** Ends a recording, then resets the sink. */
    @Override
    public void reset() {
        try {
            stopRecording();
        } finally {
            super.reset();
        }
    }

    public class AudioRecordProcess {
        private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
        private final int channels;

        /** Takes the channel count the sink plays now; {@link LameUtil#init} got the same. */
        public AudioRecordProcess() {
            this.channels = channelCount;
        }

        public void enqueue(final byte[] buf) {
            synchronized (queue) {
                queue.add(buf);
                queue.notify();
            }
        }

        /** Waits for PCM, then encodes all that is queued. */
        public void encodePending() throws InterruptedException {
            synchronized (queue) {
                while (queue.isEmpty()) {
                    queue.wait();
                }
            }
            encodeQueued();
        }

        void encodeQueued() {
            try {
                byte[] buf;
                while ((buf = queue.poll()) != null) {
                    // 16-bit little-endian samples, interleaved left/right when stereo.
                    short[] rawData = new short[buf.length / 2];
                    ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(rawData);
                    // LAME needs up to 1.25 bytes per sample plus 7200.
                    int needed = (int) (rawData.length * 1.25) + 7200;
                    if (mp3Buffer.length < needed) {
                        mp3Buffer = new byte[needed];
                    }
                    int encodedSize;
                    if (channels >= 2) {
                        short[] lData = new short[rawData.length / 2];
                        short[] rData = new short[rawData.length / 2];
                        for (int i = 0; i < lData.length; i++) {
                            lData[i] = rawData[2 * i];
                            rData[i] = rawData[2 * i + 1];
                        }
                        encodedSize = LameUtil.encode(lData, rData, lData.length, mp3Buffer);
                    } else {
                        encodedSize = LameUtil.encode(rawData, rawData, rawData.length, mp3Buffer);
                    }
                    if (encodedSize > 0) {
                        outputStream.write(mp3Buffer, 0, encodedSize);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public class AudioRecordThread extends Thread {
        private final AudioRecordProcess process = encodeProcess;

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            while (!this.isInterrupted()) {
                try {
                    process.encodePending();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // What arrived before the stop is still encoded.
            process.encodeQueued();
            OutputStream out = outputStream;
            try {
                if (out != null) {
                    // The last MP3 frames LAME holds.
                    int flushResult = LameUtil.flush(mp3Buffer);
                    out.write(mp3Buffer, 0, flushResult);
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                LameUtil.close();
                outputStream = null;
            }
        }
    }
}
