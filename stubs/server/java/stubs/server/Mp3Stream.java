/*
 * Stand-in for the app's server (local test replacement), part: the live audio. Splits an MP3 file
 * (made at build time) into its MPEG audio frames and sends them as an endless live stream at real
 * time pace, looping the file; every listener hears the same point of the loop, taken from the
 * clock. With "Icy-MetaData: 1" the stream carries ICY StreamTitle metadata.
 */
package stubs.server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

final class Mp3Stream {

    private static final int[] BITRATE_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATE_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[][] RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    final byte[] data;
    private final List<int[]> frames = new ArrayList<>();   // {offset, length, micros}
    final long loopMicros;
    final int bitrateKbps;

    Mp3Stream(Path file) throws IOException {
        data = Files.readAllBytes(file);
        int pos = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        long total = 0;
        int kbps = 0;
        while (pos + 4 <= data.length) {
            int[] f = frameAt(pos);
            if (f == null) {
                pos++;
                continue;
            }
            if (!(frames.isEmpty() && isInfoFrame(pos, f[1]))) {
                frames.add(new int[]{pos, f[1], f[2]});
                total += f[2];
                kbps = f[3];
            }
            pos += f[1];
        }
        if (frames.isEmpty()) throw new IOException("no MPEG audio frames in " + file);
        loopMicros = total;
        bitrateKbps = kbps;
    }

    /** {length, ?, micros, kbps} of a layer III frame header at pos, or null. */
    private int[] frameAt(int pos) {
        int h = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
        if ((h & 0xffe00000) != 0xffe00000) return null;
        int version = h >>> 19 & 3, layer = h >>> 17 & 3, br = h >>> 12 & 15, sr = h >>> 10 & 3, pad = h >>> 9 & 1;
        if (version == 1 || layer != 1 || br == 0 || br == 15 || sr == 3) return null;
        int kbps = version == 3 ? BITRATE_V1[br] : BITRATE_V2[br];
        int rate = RATES[version][sr];
        int samples = version == 3 ? 1152 : 576;
        int length = samples / 8 * kbps * 1000 / rate + pad;
        if (pos + length > data.length) return null;
        return new int[]{0, length, (int) (samples * 1_000_000L / rate), kbps};
    }

    private boolean isInfoFrame(int pos, int length) {
        String head = new String(data, pos, Math.min(length, 64), StandardCharsets.ISO_8859_1);
        return head.contains("Xing") || head.contains("Info");
    }

    /**
     * Sends the stream until the client goes away (an IOException) or the thread is interrupted.
     * The first second goes at once so that a player can start; then frames follow the clock.
     * title gives the StreamTitle when icyInterval > 0.
     */
    void play(OutputStream out, int icyInterval, Supplier<String> title) throws IOException {
        long micros = System.currentTimeMillis() * 1000 % loopMicros;
        int index = 0;
        for (long t = 0; index < frames.size() - 1 && t + frames.get(index)[2] <= micros; index++) {
            t += frames.get(index)[2];
        }
        IcyWriter icy = new IcyWriter(out, icyInterval, title);
        long start = System.nanoTime();
        long sentMicros = 0;
        while (!Thread.currentThread().isInterrupted()) {
            int[] f = frames.get(index);
            icy.write(data, f[0], f[1]);
            sentMicros += f[2];
            index = (index + 1) % frames.size();
            long ahead = sentMicros - 1_000_000L - (System.nanoTime() - start) / 1000;
            if (ahead > 0) {
                out.flush();
                try {
                    Thread.sleep(ahead / 1000, (int) (ahead % 1000) * 1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /** Writes audio bytes with an ICY metadata block after every interval bytes (none when 0). */
    private static final class IcyWriter {
        private final OutputStream out;
        private final int interval;
        private final Supplier<String> title;
        private int untilMeta;
        private String lastTitle;

        IcyWriter(OutputStream out, int interval, Supplier<String> title) {
            this.out = out;
            this.interval = interval;
            this.title = title;
            this.untilMeta = interval;
        }

        void write(byte[] b, int off, int len) throws IOException {
            if (interval <= 0) {
                out.write(b, off, len);
                return;
            }
            while (len > 0) {
                int n = Math.min(len, untilMeta);
                out.write(b, off, n);
                off += n;
                len -= n;
                untilMeta -= n;
                if (untilMeta == 0) {
                    String now = title.get();
                    if (now.equals(lastTitle)) {
                        out.write(0);
                    } else {
                        byte[] meta = ("StreamTitle='" + now.replace("'", "") + "';").getBytes(StandardCharsets.UTF_8);
                        int blocks = Math.min(255, (meta.length + 15) / 16);
                        byte[] block = new byte[1 + blocks * 16];
                        block[0] = (byte) blocks;
                        System.arraycopy(meta, 0, block, 1, Math.min(meta.length, blocks * 16));
                        out.write(block);
                        lastTitle = now;
                    }
                    untilMeta = interval;
                }
            }
        }
    }
}
