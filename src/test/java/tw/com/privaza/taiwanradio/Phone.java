package tw.com.privaza.taiwanradio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.MediaStore;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.settings.AppSettings;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a phone under Robolectric: starts the launcher activity, starts each
 * activity the app asks for, creates, binds and starts the app's service as the system would,
 * runs the main looper in real time, and reads the screen. It adds no behaviour of the app's own.
 * Its shadows (PacedAudioTrack, DeviceEqualizer, MediaScanner) are registered for every test in robolectric.properties.
 */
public class Phone {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ServiceController<? extends Service> service;
    private IBinder serviceBinder;
    private int startId;

    /**
     * What a phone has and Robolectric lacks: the MP3 decoder, a media player that opens the app's
     * raw resources, the MediaStore and the external storage's documents.
     */
    public Phone() {
        installMp3Decoder();
        ShadowMediaPlayer.setMediaInfoProvider(source -> ReflectionHelpers.<String>getField(source, "dataSource")
                .startsWith("android.resource://") ? new ShadowMediaPlayer.MediaInfo() : null);
        Robolectric.setupContentProvider(Storage.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Storage.class, "com.android.externalstorage.documents");
    }

    /** Installed with its runtime permissions granted (as adb install -g), then launched. */
    public Phone launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS);
        // The app's one service: bound lazily, so it is created when a client first uses the binding.
        ComponentName component = serviceComponent();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return service(component).queryLocalInterface(descriptor);
            }
        });
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class));
    }

    /** Runs the main looper for about this many seconds, starting what the app asks for. */
    public Phone run(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        step();
        return this;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // one that names no class of the app is for another app (the document picker: see pick)
            if (intent.getComponent() != null) start(intent);
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // bindService lands in this list too; the app's own starts all carry an action
            if (intent.getAction() == null) continue;
            service(intent.getComponent());
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
        stack.removeIf(c -> {
            if (!c.get().isFinishing()) return false;
            c.pause().stop().destroy();
            return true;
        });
    }

    @SuppressWarnings("unchecked")
    private Phone start(Intent intent) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) c.pause().stop().destroy();
            stack.clear();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty() && top().getClass() == type && !top().isFinishing() && singleTop(intent)) {
                stack.get(stack.size() - 1).newIntent(intent);
                return this;
            }
            if (!stack.isEmpty() && !top().isFinishing()) stack.get(stack.size() - 1).pause().stop();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).create();
            if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
            stack.add(c);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    private static boolean singleTop(Intent intent) {
        try {
            return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || RuntimeEnvironment.getApplication()
                    .getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static ComponentName serviceComponent() {
        try {
            ServiceInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                    RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_SERVICES).services[0];
            return new ComponentName(info.packageName, info.name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The running service, created (and bound once) on first use. */
    @SuppressWarnings("unchecked")
    private IBinder service(ComponentName component) {
        if (service == null) {
            try {
                Intent intent = new Intent().setComponent(component);
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()), intent).create();
                serviceBinder = service.get().onBind(intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return serviceBinder;
    }

    /**
     * The device's MP3 decoder (audio/mpeg), which a phone has and Robolectric lacks: each MPEG
     * audio frame the player queues is decoded with JLayer into 16-bit PCM.
     */
    private static void installMp3Decoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mpeg");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.mp3.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build())
                .build());
        ShadowMediaCodec.addDecoder("c2.android.mp3.decoder", new ShadowMediaCodec.CodecConfig(8192, 8192, new Mp3Codec()));
    }

    private static final class Mp3Codec implements ShadowMediaCodec.CodecConfig.Codec {
        private final ArrayDeque<Byte> pending = new ArrayDeque<>();
        private Bitstream bitstream;
        private Decoder decoder;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            pending.clear();
            bitstream = null;
            decoder = new Decoder();
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (!in.hasRemaining()) return;
            while (in.hasRemaining()) pending.add(in.get());
            try {
                if (bitstream == null) bitstream = new Bitstream(new InputStream() {
                    @Override
                    public int read() {
                        Byte b = pending.poll();
                        return b == null ? -1 : b & 0xff;
                    }
                });
                Header header = bitstream.readFrame();
                if (header == null) return;
                SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                short[] samples = pcm.getBuffer();
                for (int i = 0; i < pcm.getBufferLength(); i++) {
                    out.put((byte) samples[i]).put((byte) (samples[i] >> 8));
                }
            } catch (Exception e) {
                // a frame that does not decode (a stream joined mid-reservoir) plays as nothing
                if (bitstream != null) bitstream.closeFrame();
            }
        }
    }

    /**
     * The device's audio output, which plays PCM at the track's sample rate where Robolectric's
     * takes it all at once: the playback head moves on with the clock while the track plays (up to
     * what was written), and a write takes what fits in the track's buffer beyond the head, a
     * blocking one returning once all it took fits. Registered in robolectric.properties.
     */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        @RealObject
        private AudioTrack track;
        private long written;
        private long unplayedNanos;
        private long since;
        private volatile boolean playing;

        /** The frames written and not yet played, playing on until now. */
        private synchronized long queued() {
            long now = System.nanoTime();
            if (playing) unplayedNanos = Math.max(0, unplayedNanos - (now - since));
            since = now;
            return unplayedNanos * track.getSampleRate() / 1_000_000_000L;
        }

        private int room(int bytes) {
            int frame = track.getFormat().getFrameSizeInBytes();
            return (int) Math.min(bytes, Math.max(0, track.getBufferSizeInFrames() - queued()) * frame);
        }

        private int took(int bytes, boolean blocking) {
            if (bytes > 0) {
                synchronized (this) {
                    queued();
                    long frames = bytes / track.getFormat().getFrameSizeInBytes();
                    written += frames;
                    unplayedNanos += frames * 1_000_000_000L / track.getSampleRate();
                }
            }
            try {
                while (blocking && playing && queued() > track.getBufferSizeInFrames()) Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return bytes;
        }

        @Implementation
        protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
            return took(super.native_write_byte(data, offset, blocking ? size : room(size), format, blocking), blocking);
        }

        @Implementation(minSdk = 29)
        protected int native_write_native_bytes(ByteBuffer data, int position, int size, int format, boolean blocking) {
            return took(super.native_write_native_bytes(data, position, blocking ? size : room(size), format, blocking), blocking);
        }

        @Implementation
        protected int getPlaybackHeadPosition() {
            return (int) (written - queued());
        }

        @Implementation
        protected synchronized void native_start() {
            queued();
            playing = true;
        }

        @Implementation
        protected synchronized void native_pause() {
            queued();
            playing = false;
        }

        @Implementation
        protected synchronized void flush() {
            super.flush();
            written = unplayedNanos = 0;
        }
    }

    /**
     * The phone's equalizer effect, which Robolectric's lacks: five bands of -15..15 dB, flat until
     * set, two presets; it keeps the session it was made on (SDK 35's native setup is not shadowed).
     */
    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends ShadowEqualizer {
        private static final String[] PRESETS = {"Normal", "Rock"};
        @RealObject Equalizer real;
        int session;

        @Implementation
        protected void __constructor__(int priority, int audioSession) {
            session = audioSession;
            Shadow.invokeConstructor(Equalizer.class, real, ClassParameter.from(int.class, priority), ClassParameter.from(int.class, audioSession));
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
            ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
            switch (key.getInt(0)) {
                case 1: return value(AudioEffect.concatArrays(AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500)));
                case 2: case 6: return value(AudioEffect.shortToByteArray((short) 0));
                case 7: return value(AudioEffect.shortToByteArray((short) PRESETS.length));
                case 8: return value((PRESETS[key.getInt(4)] + "\0").getBytes());
                default: return super.getDefaultParameter(parameter);
            }
        }

        private static Optional<ByteBuffer> value(byte[] bytes) {
            return Optional.of(ByteBuffer.wrap(bytes));
        }
    }

    /** The phone's media scanner, which Robolectric lacks: a scanned file gets a MediaStore URI. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        static final List<String> files = new ArrayList<>();

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                if (!files.contains(path)) files.add(path);
                if (callback != null) callback.onScanCompleted(path, ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, files.indexOf(path)));
            }
        }

        @Resetter
        public static void reset() {
            files.clear();
        }
    }

    /**
     * The phone's storage, which Robolectric lacks: MediaStore, where deleting a scanned file's URI
     * deletes the file, and the external storage's documents ("primary:" and the path below it),
     * with the calls DocumentFile makes on a picked tree.
     */
    public static class Storage extends ContentProvider {
        private static File file(Uri uri) {
            String id = DocumentsContract.getDocumentId(uri);
            return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
        }

        private static String id(File file) {
            return "primary:" + Environment.getExternalStorageDirectory().toPath().relativize(file.toPath());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (uri.getAuthority().equals(MediaStore.AUTHORITY)) return null;
            MatrixCursor cursor = new MatrixCursor(projection);
            File[] files = uri.getPath().endsWith("/children") ? file(uri).listFiles() : new File[]{file(uri)};
            for (File f : files) {
                Map<String, Object> columns = Map.of(Document.COLUMN_DOCUMENT_ID, id(f),
                        Document.COLUMN_DISPLAY_NAME, f.getName(), Document.COLUMN_SIZE, f.length(),
                        Document.COLUMN_LAST_MODIFIED, f.lastModified(),
                        Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg");
                cursor.addRow(Arrays.stream(projection).map(columns::get).toArray());
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Uri uri = extras.getParcelable("uri");
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument")) {
                    File file = new File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME));
                    file.createNewFile();
                    out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(file)));
                } else if (method.equals("android:deleteDocument")) {
                    file(uri).delete();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return new File(MediaScanner.files.get((int) ContentUris.parseId(uri))).delete() ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The activity left on top after the one above it finished comes back (restart, start, resume), as on a phone. */
    public Phone resumeTop() {
        step();
        ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
        if (!c.get().isFinishing()) c.restart().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    public Service runningService() {
        return service == null ? null : service.get();
    }

    /** An intent the system delivers from outside the app (as SearchManager's ACTION_SEARCH), started as any other. */
    public Phone deliver(Intent intent) {
        return start(intent);
    }

    /** The system's document picker (ACTION_CREATE/OPEN_DOCUMENT): the top activity's pick is answered with this document. */
    public Phone pick(android.net.Uri document) {
        Intent pick = shadowOf(top()).getNextStartedActivityForResult().intent;
        shadowOf(top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
        step();
        return this;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** The root view on screen: a showing dialog, else the top activity's window. */
    public View screen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return top().getWindow().getDecorView();
    }

    /** The texts of the views on screen, one entry each. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        collect(screen(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
        }
    }

    /**
     * A returning user (the theme chosen before): launched, the server's announcement and the
     * battery hint answered, until the synced station list shows.
     */
    public static Phone returningUser() {
        AppSettings.getPreferences(RuntimeEnvironment.getApplication()).put("firstChannelUpdate", false);
        Phone phone = new Phone().launch();
        phone.until(() -> phone.texts().contains("OK"), 15);
        phone.tap("OK").tap("Later");
        phone.until(() -> phone.texts().stream().anyMatch(t -> t.startsWith("Stations: ")), 10);
        return phone;
    }

    private void until(BooleanSupplier done, double seconds) {
        for (int i = 0; i < seconds * 5 && !done.getAsBoolean(); i++) run(0.2);
    }

    /**
     * Taps the view showing this text, or an icon of this content description (the toolbar's "Open
     * navigation drawer"), as a finger would: on the newest dialog still showing, else on the top
     * activity; a row of a list is tapped as that list's item.
     */
    public Phone tap(String text) {
        View root = top().getWindow().getDecorView();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) root = dialog.getWindow().getDecorView();
        }
        View view = find(root, text);
        if (view == null) throw new IllegalStateException("nothing on screen shows " + text);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                break;
            }
            if (v.isClickable()) {
                v.performClick();
                break;
            }
        }
        step();
        return this;
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs like run, drawing the screen every step as the display does, so what moves only while drawn (a sliding drawer) moves. */
    public Phone runDrawing(double seconds) {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            run(0.02);
            View view = screen();
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        return this;
    }

    public void png(String path) throws IOException {
        View view = screen();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
