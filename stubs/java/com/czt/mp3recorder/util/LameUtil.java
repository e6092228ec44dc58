package com.czt.mp3recorder.util;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

/**
 * Stand-in for LameUtil of the mp3recorder library (not on Maven Central), whose static native
 * methods wrap one process-wide LAME MP3 encoder. Here the encoder is jump3r, a Java port of
 * LAME: {@link #init} opens it for 16-bit PCM of the given rate and channel count, {@link #encode}
 * turns PCM samples into MP3 bytes, {@link #flush} writes the last frames and {@link #close}
 * frees it. As with the native library there is one encoder for the whole process, so only one
 * recording can run at a time; a second {@link #init} replaces the first encoder.
 */
public class LameUtil {

    private static LameEncoder encoder;
    private static int channels;

    private LameUtil() {
    }

    /**
     * Opens the encoder for signed 16-bit PCM of {@code inSamplerate} Hz with {@code inChannel}
     * channels (1 or 2), producing MP3 at {@code outSamplerate} Hz (LAME resamples when the rates
     * differ; 0 or less lets LAME choose a rate for the bit rate) and {@code outBitrate} kbit/s, with LAME's
     * {@code quality} 0 (best, slowest) to 9 (worst, fastest).
     */
    public static synchronized void init(int inSamplerate, int inChannel, int outSamplerate, int outBitrate, int quality) {
        close();
        int ch = inChannel >= 2 ? 2 : 1;
        AudioFormat pcm = new AudioFormat(inSamplerate, 16, ch, true, false);
        LameEncoder enc = new LameEncoder(pcm, outBitrate, LameEncoder.CHANNEL_MODE_AUTO, quality, false);
        if (outSamplerate > 0) {
            // Sets up LAME again with the output rate; bit rate, mode and quality are kept.
            enc.setFormat(pcm, new AudioFormat(outSamplerate, 16, ch, true, false));
        }
        encoder = enc;
        channels = ch;
    }

    /**
     * Encodes {@code samples} samples per channel, taken from {@code bufferLeft} and, for a stereo
     * encoder, {@code bufferRight} (a mono encoder reads only the left buffer). Returns the
     * number of MP3 bytes written to the start of {@code mp3buf}, 0 while LAME still collects
     * samples for a frame, -1 if {@code mp3buf} is too small, -2 on another encoder error and -3
     * if no encoder is open.
     */
    public static synchronized int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf) {
        if (encoder == null) {
            return -3;
        }
        if (samples <= 0) {
            return 0;
        }
        byte[] pcm = new byte[samples * channels * 2];
        int p = 0;
        for (int i = 0; i < samples; i++) {
            short l = bufferLeft[i];
            pcm[p++] = (byte) l;
            pcm[p++] = (byte) (l >> 8);
            if (channels == 2) {
                short r = bufferRight[i];
                pcm[p++] = (byte) r;
                pcm[p++] = (byte) (r >> 8);
            }
        }
        try {
            return encoder.encodeBuffer(pcm, 0, pcm.length, mp3buf);
        } catch (ArrayIndexOutOfBoundsException e) {
            return -1;
        } catch (RuntimeException e) {
            return -2;
        }
    }

    /**
     * Encodes what LAME still holds and writes the last MP3 frames to {@code mp3buf}; returns
     * their length in bytes (0 if no encoder is open).
     */
    public static synchronized int flush(byte[] mp3buf) {
        if (encoder == null) {
            return 0;
        }
        int n = encoder.encodeFinish(mp3buf);
        return Math.max(n, 0);
    }

    /** Frees the encoder; {@link #encode} fails until the next {@link #init}. */
    public static synchronized void close() {
        if (encoder != null) {
            encoder.close();
            encoder = null;
        }
    }
}
