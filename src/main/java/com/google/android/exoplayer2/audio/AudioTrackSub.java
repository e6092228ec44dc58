package com.google.android.exoplayer2.audio;

import android.os.SystemClock;

import com.czt.mp3recorder.util.LameUtil;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AudioTrackSub extends DefaultAudioSink {
    public static int bitRate = 64;
    public OutputStream outputStream = null;
    public byte[] mp3Buffer = null;
    public AudioRecordProcess encodeProcess = null;
    public AudioRecordThread recordThread = null;
    public static short writeCount = 0;

    public AudioTrackSub(AudioCapabilities audioCapabilities, AudioProcessor[] audioProcessors) {
        super(audioCapabilities, audioProcessors);
    }

    public void startEncoding(OutputStream _outputStream, int _bitRate) {
        outputStream = _outputStream;
        bitRate = _bitRate;
        LameUtil.init(R, T, 44100, bitRate, 7);
        int bufferSize = (int) (7200 + (S * 2 * 1.25));
        System.out.println(S + " , " + bufferSize + " , " + 44100 + " , " + R + " , " + T);
        if (bufferSize < 7200) {
            bufferSize = 7200 * 2;
        }
        mp3Buffer = new byte[bufferSize];
        stopRecording();
        encodeProcess = new AudioRecordProcess();
        recordThread = new AudioRecordThread();
        recordThread.start();
    }

    public void stopRecording() {
        //停止录制
        try {
            if (recordThread == null || encodeProcess == null)
                return;
            synchronized (this) {
                if (recordThread != null && recordThread.isAlive()) {
                    try {
                        // 回收编码线程
                        recordThread.interrupt();
                        recordThread.join();
                        encodeProcess = null;
                        recordThread = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void a() {
        try {
            stopRecording();
            super.a();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void z(ByteBuffer buffer, long presentationTimeUs) throws AudioSink.WriteException {
        if (!buffer.hasRemaining()) {
            return;
        }

        if (G != null) {
            Assertions.a(G == buffer);
        } else {
            G = buffer;
            if (Util.SDK_INT < 21) {
                int bytesRemaining = buffer.remaining();
                if (H == null || H.length < bytesRemaining) {
                    H = new byte[bytesRemaining];
                }
                int originalPosition = buffer.position();
                buffer.get(H, 0, bytesRemaining);
                buffer.position(originalPosition);
                I = 0;
            }
        }

        int bytesRemaining = buffer.remaining();
        int bytesWritten = 0;
        if (Util.SDK_INT < 21) {  // Work out how many bytes we can write without the risk of blocking.
            int bytesPending =
                    (int) (x - (i.b() * i.d));
            int bytesToWrite = i.e - bytesPending;
            if (bytesToWrite > 0) {
                bytesToWrite = Math.min(bytesRemaining, bytesToWrite);
                bytesWritten = n.write(H, I, bytesToWrite);
                writeCount++;
                if (bytesWritten >= 2) {
                    try {
                        if (null != encodeProcess) {
                            encodeProcess.enqueue(
                                    Arrays.copyOfRange(H, I, I + bytesToWrite));
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                if (bytesWritten > 0) {
                    I += bytesWritten;
                    buffer.position(buffer.position() + bytesWritten);
                }
            }
        } else if (P) {
            Assertions.d(presentationTimeUs != -9223372036854775807L);
            ByteBuffer bufferExt = buffer.duplicate();
            byte[] byteArray = new byte[bufferExt.remaining()];
            bufferExt.get(byteArray, 0, byteArray.length);
            bytesWritten = B(n, buffer, bytesRemaining, presentationTimeUs);
            writeCount++;
            if (bytesWritten >= 2) {
                try {
                    if (null != encodeProcess) {
                        encodeProcess.enqueue(
                                Arrays.copyOfRange(byteArray, 0, bytesWritten));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {
            ByteBuffer bufferExt = buffer.duplicate();
            byte[] byteArray = new byte[bufferExt.remaining()];
            bufferExt.get(byteArray, 0, byteArray.length);
            bytesWritten = DefaultAudioSink.A(n, buffer, bytesRemaining);

            writeCount++;
            if (bytesWritten >= 2) {
                try {
                    if (null != encodeProcess) {
                        encodeProcess.enqueue(
                                Arrays.copyOfRange(byteArray, 0, bytesWritten));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
        Q = SystemClock.elapsedRealtime();

        if (bytesWritten < 0) {
            throw new AudioSink.WriteException(bytesWritten);
        }

        if (m.a) {
            x += bytesWritten;
        }

        if (bytesWritten == bytesRemaining) {
            if (!m.a) {
                y += z;
            }
            G = null;
        }
    }

    public class AudioRecordProcess {
        private final ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();

        public AudioRecordProcess() {
        }

        public void enqueue(final byte[] buf) {
            synchronized (queue) {
                queue.add(buf);
                queue.notify();
            }

        }

        public void encodePending() throws InterruptedException {
            synchronized (queue) {
                while (queue.isEmpty()) {
                    queue.wait();
                }
            }

            try {
                while (!queue.isEmpty()) {
                    byte[] buf = queue.remove();
                    //短整型数组，这是实际录制回来的数组
                    short[] rawData = new short[buf.length / 2];
                    ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
                            .asShortBuffer().get(rawData);
                    short[] lData = new short[rawData.length / 2];
                    short[] rData = new short[rawData.length / 2];
                    int start = 0, l = 0, r = 0;
                    while (start < rawData.length - 1) {
                        try {
                            lData[l++] = rawData[start];
                            rData[r++] = rawData[start + 1];
                            start = start + 2;
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    int encodedSize;
                    try {
                        if (T >= 2) {
                            encodedSize = LameUtil.encode(lData, rData, rawData.length / 2, mp3Buffer);
                        } else {
                            encodedSize = LameUtil.encode(rawData, rawData, rawData.length, mp3Buffer);
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                        return;
                    }

                    if (encodedSize > 0) {
                        outputStream.write(mp3Buffer, 0, encodedSize);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public class AudioRecordThread extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO); // 调整到最高优先级
            while (!this.isInterrupted()) {
                try {
                    encodeProcess.encodePending();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                }
            }

            try {
                //将MP3结尾信息写入buffer中
                if (null != outputStream) {
                    int flushResult = LameUtil.flush(mp3Buffer);
                    outputStream.write(mp3Buffer, 0, flushResult);
                    outputStream.close();
                } else {
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // 回收资源
                LameUtil.close();
                outputStream = null;
            }
            System.out.println("Push Record End");
        }
    }

}
