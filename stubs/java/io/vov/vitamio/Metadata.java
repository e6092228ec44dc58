package io.vov.vitamio;

import android.util.SparseIntArray;

/**
 * Stand-in for the Vitamio library's Metadata: the integer facts a {@link MediaPlayer} learned
 * from the opened stream. The keys are the numbers the app reads; it asks for 18, then 17, then
 * 19 and takes the first value above zero as a bit rate in bit/s. For an MP3 stream the player
 * stores the bit rate of the first frame under {@link #BIT_RATE} (whole stream) and
 * {@link #AUDIO_BIT_RATE} (audio track); an audio-only stream has no value under 19.
 */
public class Metadata {

    static final int BIT_RATE = 17;
    static final int AUDIO_BIT_RATE = 18;

    private final SparseIntArray values = new SparseIntArray();

    Metadata() {
    }

    void put(int key, int value) {
        values.put(key, value);
    }

    /** The value stored under {@code key}, or 0 if the stream gave none. */
    public int getInt(int key) {
        return values.get(key, 0);
    }
}
