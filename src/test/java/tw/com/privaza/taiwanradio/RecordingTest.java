/*
 * Robolectric tests that drive the radio app against a stub RadioServer started before each test
 * and stopped after it, then check the recordings it writes. A test launches a returning user
 * through Phone, taps a station, waits for the "P" play state, records with the record button or
 * the notification's button, and then checks the files in the folder. It reads each MP3 back
 * through JLayer to get its length and reads the ID3 tag to get its title. It then plays, seeks
 * and deletes the recording from the recordings tab. The last test calls both recorders directly
 * to check that starting a second recording closes the first one's stream.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import app.db.Mp3RecordPlayer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioTrackSub;
import app.settings.AppSettings;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;
import stubs.server.RadioServer;
import tw.com.privaza.taiwanradio.controller.RadioService;

/** J20-J24: the stream recorded to MP3 on either engine, into the Music folder or the chosen one, listed in the recordings tab, played, sought and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Default recording folder, Music/RadioRecordings on the public external storage; the
     * custom-folder test asserts it stays empty.
     */
    private final File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "RadioRecordings");
    private RadioServer server;
    /**
     * Set by launch(); until() and notification() read it, so each test must call launch() before
     * waiting on anything.
     */
    private Phone phone;

    @Before
    public void start() throws Exception {
        server = new RadioServer().start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void recordButtonMakesAnMp3ThatTheTabListsPlaysSeeksAndDeletes() throws Exception {
        launch().tap("Music").tap("Night Market Pop");
        // Up to 15 s, in 75 steps of 0.2 s, for the service to report "P" before the record button
        // is pressed.
        until(() -> state().equals("P"), 15);
        View record = phone.top().findViewById(R.id.buttonRecord);
        record(record, 4);

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The file name starts with the station id and an underscore; TW0202 is the id the search
        // test sees for this station.
        assertTrue(files[0].getName(), files[0].getName().startsWith("TW0202_"));
        // Four seconds are recorded but only 2.5 are required, which leaves room for audio lost
        // while the recorder starts and stops.
        assertTrue("seconds of MP3: " + seconds(files[0]), seconds(files[0]) >= 2.5);
        assertEquals("Night Market Pop", id3Title(files[0]));

        phone.tap("Recordings");
        ListView list = phone.top().findViewById(R.id.recorderListView);
        assertEquals(1, list.getCount());
        assertEquals("Night Market Pop", ((TextView) list.getChildAt(0).findViewById(R.id.textviewTitle)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        SeekBar bar = phone.top().findViewById(R.id.seekBarPlayer);
        until(() -> bar.isShown() && bar.getProgress() >= 2, 15);
        // In the default folder the played channel's URL is the file's absolute path; with a
        // picked folder it is only the file name.
        assertEquals(files[0].getAbsolutePath(), AppSettings.getChannelUrl(app));
        assertTrue(bar.getMax() >= 3);
        // Position before the seek; DPAD_LEFT makes the SeekBar step its progress back, and after
        // 0.3 s the player must be more than 500 ms earlier.
        long before = RadioService.mediaPlayer.getCurrentPosition();
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        phone.run(0.3);
        assertTrue(RadioService.mediaPlayer.getCurrentPosition() < before - 500);

        list.getChildAt(0).performLongClick();
        // The long click opens a menu with "Delete", then a confirmation with "OK"; the 0.5 s lets
        // the file removal and list refresh happen.
        phone.run(0.1).tap("Delete").tap("OK").run(0.5);
        assertFalse(files[0].exists());
        assertEquals(0, list.getCount());
    }

    @Test
    public void whileARecordingPlaysRecordDoesNothingAndTheNextLiveStationRecordsIntoItsOwnFile() throws Exception {
        launch().tap("Music").tap("Night Market Pop");
        until(() -> state().equals("P"), 15);
        View record = phone.top().findViewById(R.id.buttonRecord);
        record(record, 2);

        phone.tap("Recordings");
        ListView list = phone.top().findViewById(R.id.recorderListView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        SeekBar bar = phone.top().findViewById(R.id.seekBarPlayer);
        until(() -> bar.isShown() && bar.getProgress() >= 1, 15);
        // Pressing record while a recording file plays must neither start recording nor add a
        // second file.
        record.performClick();
        phone.run(2);
        assertFalse(AppSettings.isRecording(app));
        assertEquals(1, folder.listFiles().length);

        phone.tap("All stations").run(0.5).tap("Jade Hill Classics");
        // The channel name is checked as well, so that a "P" left over from playing the recording
        // cannot end the wait before the new station plays.
        until(() -> state().equals("P") && AppSettings.getChannelName(app).startsWith("Jade Hill Classics"), 15);
        record(record, 3);
        // Only Jade Hill Classics' file, picked out by its TW0201_ prefix; the earlier recording
        // stays, which makes two files in all.
        File[] files = folder.listFiles((dir, name) -> name.startsWith("TW0201_"));
        assertEquals(Arrays.toString(folder.list()), 1, files.length);
        assertEquals("Jade Hill Classics", id3Title(files[0]));
        assertEquals(2, folder.list().length);
    }

    @Test
    public void exoPlayerRecordsFromTheNotificationAndTheNextRecordingIsANewFile() throws Exception {
        // Switches the country to HK, whose station list holds Bayfront News and which, according
        // to the test's name, plays on the ExoPlayer engine.
        AppSettings.getPreferences(app).put("countryCode", "HK,1");
        launch().tap("News").tap("Bayfront News");
        until(() -> state().equals("P"), 15);
        // Two start/stop cycles from the notification's record view; each must write its own file,
        // so two files with the HK0101_ prefix are expected.
        for (int i = 0; i < 2; i++) {
            notification().findViewById(R.id.noti_record).performClick();
            until(() -> AppSettings.isRecording(app), 5);
            phone.run(3);
            notification().findViewById(R.id.noti_record).performClick();
            until(() -> !AppSettings.isRecording(app), 5);
        }
        File[] files = folder.listFiles();
        assertEquals(Arrays.toString(files), 2, files.length);
        for (File file : files) {
            assertTrue(file.getName(), file.getName().startsWith("HK0101_"));
            assertTrue("seconds of MP3: " + seconds(file), seconds(file) >= 1.5);
        }
    }

    @Test
    public void theFolderChosenInAboutGetsTheRecordingWhichPlaysAndDeletesFromThere() throws Exception {
        File picked = new File(Environment.getExternalStorageDirectory(), "Picked");
        picked.mkdirs();
        launch();
        ((MainActivity) phone.top()).navigationView.getMenu().performIdentifierAction(R.id.nav_about, 0);
        phone.run(0.2).top().findViewById(R.id.button_Custom).performClick();
        phone.pick(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Picked"));
        phone.top().onBackPressed();
        phone.resumeTop().tap("Music").tap("Night Market Pop");
        until(() -> state().equals("P"), 15);
        View record = phone.top().findViewById(R.id.buttonRecord);
        record(record, 3);

        File[] files = picked.listFiles();
        assertEquals(1, files.length);
        assertTrue("seconds of MP3: " + seconds(files[0]), seconds(files[0]) >= 1.5);
        // Nothing may land in the default Music folder once a folder has been picked.
        assertFalse(folder.exists() && folder.list().length > 0);

        phone.tap("Recordings");
        ListView list = phone.top().findViewById(R.id.recorderListView);
        assertEquals("Night Market Pop", ((TextView) list.getChildAt(0).findViewById(R.id.textviewTitle)).getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        SeekBar bar = phone.top().findViewById(R.id.seekBarPlayer);
        until(() -> bar.isShown() && bar.getProgress() >= 1, 15);
        assertEquals(files[0].getName(), AppSettings.getChannelUrl(app));

        list.getChildAt(0).performLongClick();
        phone.run(0.1).tap("Delete").tap("OK").run(0.5);
        assertFalse(files[0].exists());
        assertEquals(0, list.getCount());
    }

    @Test
    public void aNewRecordingFirstFinishesTheRunningOneIntoItsOwnFileOnEitherEngine() {
        Mp3RecordPlayer player = new Mp3RecordPlayer(app);
        // Mp3RecordPlayer and ExoPlayer's AudioTrackSub are checked by the same helper, through
        // their own start and stop methods.
        secondRecordingFinishesTheFirst(player::startRecording, player::stopEncodeThread);
        AudioTrackSub sink = new AudioTrackSub(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES, new AudioProcessor[0]);
        secondRecordingFinishesTheFirst(sink::startEncoding, sink::stopRecording);
    }

    /**
     * Starting on a second stream must close the first one at once and leave the second open, and
     * the stop call must then close the second.
     */
    private static void secondRecordingFinishesTheFirst(BiConsumer<OutputStream, Integer> start, Runnable stop) {
        Output first = new Output();
        Output second = new Output();
        start.accept(first, 64);
        start.accept(second, 64);
        assertTrue(first.closed);
        assertFalse(second.closed);
        stop.run();
        assertTrue(second.closed);
    }

    /**
     * Keeps its bytes and only flags close(), so the helper can see which stream a recorder
     * finished.
     */
    private static class Output extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    /** The title frame of the ID3v2.4 tag that opens the file. */
    private static String id3Title(File file) throws Exception {
        byte[] head = new byte[128];
        try (FileInputStream in = new FileInputStream(file)) {
            in.read(head);
        }
        assertEquals("ID3TIT2", new String(head, 0, 3, StandardCharsets.US_ASCII) + new String(head, 10, 4, StandardCharsets.US_ASCII));
        // The TIT2 frame size is a synchsafe integer with 7 bits per byte in bytes 14 to 17: the
        // 10-byte tag header and the 4-byte frame id come before it.
        int size = (head[14] << 21) | (head[15] << 14) | (head[16] << 7) | head[17];
        // The frame's text starts at 21, after the 10-byte tag header, the 10-byte frame header
        // and one encoding byte, so size - 1 bytes are read: "Night Market Pop" gives a size of 17
        // and 16 bytes of text.
        return new String(head, 21, size - 1, StandardCharsets.UTF_8);
    }

    /** The seconds of audio JLayer decodes from the file; it fails on what is not MP3. */
    static double seconds(File file) throws Exception {
        Bitstream in = new Bitstream(new FileInputStream(file));
        Decoder decoder = new Decoder();
        double seconds = 0;
        // readFrame gives null at the end of the stream, and closeFrame after each frame moves the
        // stream on to the next one.
        for (Header header; (header = in.readFrame()) != null; in.closeFrame()) {
            SampleBuffer pcm = (SampleBuffer) decoder.decodeFrame(header, in);
            // Each frame adds its sample count per channel divided by the rate: 2304 values over 2
            // channels at 44100 Hz add about 0.026 s.
            seconds += (double) pcm.getBufferLength() / pcm.getChannelCount() / pcm.getSampleFrequency();
        }
        in.close();
        return seconds;
    }

    private Phone launch() {
        phone = Phone.returningUser();
        // The main screen counts as ready once some text begins with "Stations: "; it has 1 s,
        // that is 5 steps, to appear.
        until(() -> phone.texts().stream().anyMatch(t -> t.startsWith("Stations: ")), 1);
        return phone;
    }

    /** Taps record, lets it record this long, taps it again and waits for the recording to end. */
    private void record(View button, double seconds) {
        button.performClick();
        phone.run(seconds);
        button.performClick();
        until(() -> !AppSettings.isRecording(app), 5);
    }

    private String state() {
        return AppSettings.getPlayState(app);
    }

    private void until(BooleanSupplier done, double seconds) {
        // Checks every 0.2 s for up to seconds × 5 steps, then asserts once more, with the play
        // state and the screen texts in the message.
        for (int i = 0; i < seconds * 5 && !done.getAsBoolean(); i++) phone.run(0.2);
        assertTrue("not reached in " + seconds + " s; state " + state() + ", screen " + phone.texts(), done.getAsBoolean());
    }

    /** The foreground notification as the status bar lays it out. */
    private View notification() {
        // Takes the posted notification from the shadow NotificationManager and inflates its
        // RemoteViews into a real view tree, so its buttons can be clicked.
        Notification n = org.robolectric.Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1366);
        return n.contentView.apply(app, new FrameLayout(app));
    }
}
