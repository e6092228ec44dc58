/*
 * Plays audio through the parent player's AudioTrack and can also record what is played as MP3.
 * audioTrackWrite copies each chunk written to the track into an EncodeQueue. An EncodeThread
 * drains that queue, encodes the data with LameUtil and writes it to the stream passed to
 * startRecording. output, encodeBuffer and encodeQueue are shared by the playback thread and the
 * encoder thread. stopEncodeThread, called from startRecording, audioTrackRelease and release,
 * interrupts the encoder and waits while it flushes, closes the stream and closes LameUtil.
 */
package app.db;

import android.content.Context;
import android.media.AudioTrack;
import android.os.Process;

import com.czt.mp3recorder.util.LameUtil;

import io.vov.vitamio.MediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Mp3RecordPlayer extends MediaPlayer {

    public OutputStream output = null;
    public byte[] encodeBuffer = null;
    public EncodeQueue encodeQueue = null;
    public EncodeThread encodeThread = null;

    /**
     * Static, so the last startRecording call sets it for every instance.
     */
    public static int bitRate = 64;
    public static short writeCount;

    public Mp3RecordPlayer(Context context) {
        super(context);
    }

    public Mp3RecordPlayer(Context context, boolean useCache) {
        super(context, useCache);
    }

    /**
     * Replaces any running encoder: stopEncodeThread lets it flush into and close its own output
     * before the new output, LameUtil.init and the new buffer are set up.
     */
    public void startRecording(final OutputStream stream, final int kbps) {

        stopEncodeThread();
        this.output = stream;
        bitRate = kbps;

        LameUtil.init(SAMPLE_RATE_IN_HZ, DEFAULT_LAME_IN_CHANNEL, 44100, bitRate, 7);
        // Output room is 7200 bytes plus 1.25 times the doubled track buffer size. A 4096 buffer
        // gives 7200 + 8192 × 1.25 = 17440 bytes.
        encodeBuffer = new byte[(int) (7200 + (double) (mAudioTrackBufferSize * 2) * 1.25)];
        System.out.println(mAudioTrackBufferSize + " , " + encodeBuffer.length + " , " + "44100" + " , " + SAMPLE_RATE_IN_HZ);
        // Only a negative buffer size can bring the length below 7200; for example, -2 gives 7195.
        // In that case a fixed 14400-byte buffer is used.
        if (encodeBuffer.length < 7200) {
            encodeBuffer = new byte[14400];
        }

        encodeQueue = new EncodeQueue();
        encodeThread = new EncodeThread();
        encodeThread.start();

    }

    @Override
    public void audioTrackRelease() {

        // This is a separate try, so a failure while stopping the encoder still lets the track be
        // stopped and released.
        try{
            this.stopEncodeThread();
        } catch (Throwable e) {
            e.printStackTrace();
        }


        try {

            if (mAudioTrack != null) {
                // stop is called only on an initialized track, because AudioTrack.stop throws
                // IllegalStateException otherwise.
                if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    mAudioTrack.stop();
                }
                mAudioTrack.release();
            }

            mAudioTrack = null;

        } catch (Throwable e) {
            System.out.println("audioTrackRelease Fail");
        }

    }

    @Override
    public void audioTrackStart() {

        if (mAudioTrack != null) {
            if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED && mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }
        }
    }

    @Override
    public void audioTrackWrite(byte[] buffer, int offset, int length) {

        try {
            // Data that arrives while the track is not playing is neither played nor recorded.
            if (buffer != null && mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                while (length > 0) {
                    // Writes go in chunks of at most mAudioTrackBufferSize: 10000 bytes with a
                    // 4096 buffer become 4096, 4096 and 1808.
                    int lenWritten = Math.min(mAudioTrackBufferSize, length);
                    int written = mAudioTrack.write(buffer, offset, lenWritten);
                    writeCount += 1;
                    // A chunk is recorded only when the track took at least one 16-bit sample. The
                    // copy covers the whole chunk, because the encoder reads it later on another
                    // thread.
                    if(written >= 2) {
                        try{
                            if (encodeQueue != null) {
                                encodeQueue.enqueue(Arrays.copyOfRange(buffer, offset, offset + lenWritten));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Advances by the chunk length, not by the count the track reported.
                    length -= lenWritten;
                    offset += lenWritten;
                }
            }
        } catch (Throwable e) {
            System.out.println("audioTrackWrite Fail");
        }

    }

    public void stopEncodeThread() {

        try{

            if (encodeThread == null || encodeQueue == null) {
                return;
            }

            if (encodeThread != null && encodeThread.isAlive()) {
                try {
                    encodeThread.interrupt();
                    // interrupt breaks the encoder's wait, and join blocks until it has flushed
                    // and closed output. The fields are cleared only after that, and
                    // audioTrackWrite stops enqueueing once encodeQueue is null.
                    encodeThread.join();
                    encodeQueue = null;
                    encodeThread = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void release() {

        try {
            this.stopEncodeThread();

            super.pause();
            super.releaseDisplay();
            super.release();

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            mMeta = null;
        }

    }

    public class EncodeThread extends Thread {

        @Override
        public void run() {

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

            while (!isInterrupted()) {
                try {
                    encodeQueue.encodePending();
                }
                catch (InterruptedException e){
                    // Catching InterruptedException clears the thread's flag, so it is set again
                    // for the loop test to end the loop.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }

            try {
                if (output != null) {
                    // flush emits the frames LAME still holds and returns their byte count.
                    final int flushResult = LameUtil.flush(encodeBuffer);
                    output.write(encodeBuffer, 0, flushResult);
                    output.close();
                } else {
                    // Returning from inside the try still runs the finally block, so LameUtil is
                    // closed on this path too; only the log line is skipped.
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                LameUtil.close();
                output = null;
            }


            System.out.println("Push Record End");

        }
    }

    public class EncodeQueue {
        public final ConcurrentLinkedQueue<byte[]> pcmQueue = new ConcurrentLinkedQueue<>();

        public void encodePending() throws InterruptedException {
            synchronized (pcmQueue) {
                // Waiting in a loop covers spurious wakeups. wait releases the lock so that
                // enqueue can add blocks.
                while (pcmQueue.isEmpty()) {
                    pcmQueue.wait();
                }
            }
            // Drains every queued block outside the lock. ConcurrentLinkedQueue lets enqueue keep
            // adding meanwhile, and those blocks are handled in this same pass.
            try {
                while (true) {
                    byte[] block = null;
                    if (!pcmQueue.isEmpty()) {
                        block = pcmQueue.remove();
                    } else {
                        break;
                    }

                    // Split interleaved PCM samples into left and right channels
                    int sampleCount = block.length / 2;
                    short[] buffer = new short[sampleCount];
                    // Samples are 16-bit little-endian: a 4096-byte block gives 2048 samples, 1024
                    // per channel.
                    ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);

                    short[] left = new short[sampleCount / 2];
                    short[] right = new short[sampleCount / 2];

                    int iLeft = 0;
                    int iRight = 0;
                    try {
                        // The loop stops before sampleCount - 1, so an odd trailing sample is
                        // dropped.
                        for (int k = 0; k < sampleCount - 1; k += 2) {
                            left[iLeft] = buffer[k];
                            right[iRight] = buffer[k + 1];
                            iRight += 1;
                            iLeft += 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    int encodedSize = 0;
                    try {

                        // Stereo passes the split channels with the per-channel count. Otherwise
                        // the same buffer goes in as both channels with the full count.
                        if (DEFAULT_LAME_IN_CHANNEL >= 2) {
                            encodedSize = LameUtil.encode(left, right, sampleCount / 2, encodeBuffer);
                        }
                        else {
                            encodedSize = LameUtil.encode(buffer, buffer, sampleCount, encodeBuffer);
                        }

                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    if (encodedSize > 0) {
                        // An exception while writing ends this drain pass. Blocks left in the
                        // queue are handled on the next call.
                        output.write(encodeBuffer, 0, encodedSize);
                    }

                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        public void enqueue(final byte[] pcm) {
            synchronized (pcmQueue) {
                pcmQueue.add(pcm);
                pcmQueue.notify();
            }
        }
    }

}
