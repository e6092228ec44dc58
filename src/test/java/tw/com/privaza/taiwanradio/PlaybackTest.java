/*
 * Each test starts a RadioServer before it and stops it after. It then launches a returning user
 * in Phone, taps through the station list and polls the play state that AppSettings stores, using
 * until, which runs the phone in 0.2 s slices. Assertions read static fields of RadioService and
 * StreamConfig, the engines' write counters, the texts on screen and the foreground notification,
 * which is inflated from its RemoteViews. The phone field is set only by launch, so the teardown
 * can tell whether a service may still be running.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.db.Mp3RecordPlayer;
import app.db.StreamConfig;
import app.settings.AppSettings;
import com.google.android.exoplayer2.audio.AudioTrackSub;
import stubs.server.RadioServer;
import tw.com.privaza.taiwanradio.controller.MediaButtonReceiver;
import tw.com.privaza.taiwanradio.controller.RadioService;
import tw.com.privaza.taiwanradio.model.UpdateChannels;

/** J6, J8-J16, J28: a station tapped in the list plays through the service on either engine, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PlaybackTest {
    /**
     * Preferences written through this context before launch are already stored when the app
     * starts, as the country code and the retry flag are below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Replaced by the failing-stream test with a server of its own; the teardown stops whichever
     * one is current.
     */
    private RadioServer server;
    /**
     * Null until launch runs, which is why the teardown checks it.
     */
    private Phone phone;

    @Before
    public void startServer() throws Exception {
        server = new RadioServer().start();
    }

    @After
    public void stopServer() {
        // the players are static: none may outlive its test
        if (phone != null && phone.runningService() != null) ((RadioService) phone.runningService()).stopPlayer();
        server.stop();
    }

    @Test
    public void exoPlayerPlaysACookieAuthorisedStationAndShowsWhatIsOnAir() {
        // Put before launch so the app reads this country code when it starts.
        AppSettings.getPreferences(app).put("countryCode", "HK,1");
        launch().tap("News").tap("Bayfront News");
        until(() -> state().equals("P"), 15);

        assertEquals("EDP", RadioService.playerType);
        // RequestUrl, the cookie authorisation and DecodeCRHKUrl gave the session's stream URL
        assertTrue(StreamConfig.baseUrl, StreamConfig.baseUrl.startsWith(server.streamUrl("HK0101") + "?sess="));
        // The counter is a short, so the check is that it changed and not that it grew; a change
        // still shows after a wrap past 32767.
        short decoded = AudioTrackSub.writeCount;
        phone.run(1);
        assertNotEquals("the stream is decoded and played", decoded, AudioTrackSub.writeCount);
        assertTrue(phone.texts().toString(), phone.texts().contains("Playing: Bayfront News"));
        assertEquals("Playing: Bayfront News", notificationText(R.id.noti_text));

        TextView song = phone.top().findViewById(R.id.textSongName);
        // The song view turns visible only once what is on air has arrived, so this waits up to 5
        // s instead of asserting at once.
        until(() -> song.getVisibility() == View.VISIBLE, 5);
        assertTrue(((TextView) phone.top().findViewById(R.id.textview_currentProgram)).getText().length() > 0);
        // A long click on the programme text puts the song name on the clipboard; the test
        // compares it after trimming the view's text.
        phone.top().findViewById(R.id.textview_currentProgram).performLongClick();
        assertEquals(song.getText().toString().trim(),
                ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void aRefusedCookieAuthorisationTellsTheServiceThatTheRequestFailed() {
        StreamConfig.requestUrl = server.baseUrl() + "auth/start?ch=TW0202"; // not a type "C" station: 403
        List<Integer> messages = new ArrayList<>();
        // The handler's callback records each message's what; the idle below drains the main
        // looper so the reply arrives before the assertion.
        UpdateChannels.requestCRHKAuth(app, new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what)), 100);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message comes back, and its what is 900.
        assertEquals(List.of(900), messages);
    }

    @Test
    public void vitamioPlaysAStationTheServerResolvesAndTheScheduleOpens() {
        launch().tap("Music").tap("Night Market Pop");
        until(() -> state().equals("P"), 15);

        assertEquals("MDP", RadioService.playerType);
        // No ExoPlayer exists while the other engine plays.
        assertNull(RadioService.exoPlayer);
        assertEquals(server.streamUrl("TW0202"), StreamConfig.baseUrl);
        short decoded = Mp3RecordPlayer.writeCount;
        phone.run(1);
        assertNotEquals("the stream is decoded and played", decoded, Mp3RecordPlayer.writeCount);
        assertTrue(phone.texts().toString(), phone.texts().containsAll(java.util.List.of("Playing: Night Market Pop", "bit:64k")));

        phone.tap("News");
        // The button inside the row is clicked directly, because tap on the row would act as a
        // click on the list item and play the station.
        row("Lantern News").findViewById(R.id.imagebuttonProgList).performClick();
        until(() -> phone.top() instanceof WebViewActivity, 5);
        assertTrue(phone.top().getIntent().getStringExtra("url").contains("City Desk"));
        // Finishing the web view and then calling resumeTop destroys it and brings the station
        // list back, as the back key would.
        phone.top().finish();
        phone.resumeTop();
    }

    @Test
    public void theBarTheNotificationAndTheMediaKeysPauseResumeSkipAndStop() {
        launch().tap("News");
        // The two favourites are marked before anything plays.
        row("Lantern News").findViewById(R.id.imagebuttonFavorite).performClick();
        row("Harbour Talk").findViewById(R.id.imagebuttonFavorite).performClick();
        phone.tap("Lantern News");
        until(() -> state().equals("P"), 15);

        phone.top().findViewById(R.id.buttonPause).performClick();
        until(() -> state().equals("A"), 5);
        // Pausing releases the ExoPlayer, so the field is null while paused.
        assertNull(RadioService.exoPlayer);
        assertEquals("Paused: Lantern News", notificationText(R.id.noti_text));

        notification().findViewById(R.id.noti_pause).performClick();
        until(() -> state().equals("P"), 15);
        assertEquals("Playing: Lantern News", notificationText(R.id.noti_text));

        // prev and next are offered once two favourites exist; next walks the station list
        notification().findViewById(R.id.noti_next).performClick();
        // The state alone could still read "P" for the old station, so the wait also needs the
        // stored channel name to change.
        until(() -> state().equals("P") && AppSettings.getChannelName(app).equals("Harbour Talk"), 15);
        assertEquals("Playing: Harbour Talk", notificationText(R.id.noti_text));

        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        until(() -> state().equals("A"), 5);

        phone.top().findViewById(R.id.buttonStop).performClick();
        until(() -> state().equals("S"), 5);
        assertNull("the foreground notification goes with the stop", notification());
        assertNotNull(phone.runningService());
    }

    @Test
    public void focusLossPausesUntilGainWifiOnlyAndNoNetworkBlockAndUnpluggingQuits() {
        launch().tap("News").tap("Lantern News");
        until(() -> state().equals("P"), 15);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener from the app's last focus request is called directly, as the system would
        // call it.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        until(() -> state().equals("H"), 5);
        assertEquals("Paused: another app is using audio", notificationText(R.id.noti_text));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        until(() -> state().equals("P"), 15);

        AppSettings.getPreferences(app).put("onlyWiFi", true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi is marked disconnected, and the active network stays as it was, so the
        // Wi-Fi-only rule is what blocks playback.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        // tapStation opens the category first if the list has closed it since the last tap.
        tapStation("News", "Harbour Talk");
        until(() -> state().equals("W"), 5);
        assertEquals("Playback is set to Wi-Fi only.", notificationText(R.id.noti_text));
        assertNull(RadioService.exoPlayer);

        // Kept so the network can be restored after the no-network case.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        // A null active network means there is no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tapStation("News", "Harbour Talk");
        until(() -> state().equals("F"), 5);
        assertEquals(app.getString(R.string.network_unavailabl), notificationText(R.id.noti_text));

        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        AppSettings.getPreferences(app).put("onlyWiFi", false);
        tapStation("News", "Lantern News");
        until(() -> state().equals("P"), 15);
        // The app takes this broadcast as the headset being unplugged: the service ends and the
        // stored state becomes "C".
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        until(() -> phone.runningService() == null, 5);
        assertEquals("C", state());
    }

    @Test
    public void aStreamThatFailsIsRetriedThenCannotBePlayed() throws Exception {
        server.stop();
        // The server is rebuilt to serve an audio file that does not exist, and the old property
        // is put back in the finally block for later tests.
        String audio = System.setProperty("radioserver.audio", "no-such-stream.mp3");
        try {
            server = new RadioServer().start();
        } finally {
            System.setProperty("radioserver.audio", audio);
        }
        // Retries are on, so the tap is followed by more attempts before the station is given up.
        AppSettings.getPreferences(app).put("retryFlag", true);
        launch().tap("Music").tap("Jade Hill Classics");
        // The wait is 25 s to leave room for three failed attempts and the release of the player.
        until(() -> state().equals("T") && RadioService.mediaPlayer == null, 25);

        // three failures (the tap and two retries), then radio.action.playcant released the player
        assertTrue(phone.texts().toString(), phone.texts().containsAll(
                java.util.List.of("Jade Hill Classics: cannot be played right now", "/3")));
        assertEquals("Jade Hill Classics: cannot be played right now", notificationText(R.id.noti_text));
    }

    private Phone launch() {
        phone = Phone.returningUser();
        // returningUser has already waited for the list; this until asserts it, and its failure
        // message shows the screen.
        until(() -> phone.texts().stream().anyMatch(t -> t.startsWith("Stations: ")), 1);
        return phone;
    }

    private String state() {
        return AppSettings.getPlayState(app);
    }

    private void until(BooleanSupplier done, double seconds) {
        // Five slices a second: 15 s allows up to 75 runs of 0.2 s, stopping early once done
        // holds. The assert checks done once more, so a timeout reports the state and the screen.
        for (int i = 0; i < seconds * 5 && !done.getAsBoolean(); i++) phone.run(0.2);
        assertTrue("not reached in " + seconds + " s; state " + state() + ", screen " + phone.texts(), done.getAsBoolean());
    }

    /** Taps a station, opening its category first when the list shows it closed. */
    private void tapStation(String category, String name) {
        // A station's name is on screen only while its category is open.
        if (!phone.texts().contains(name)) phone.tap(category);
        phone.tap(name);
    }

    /** The station row of the list showing this name. */
    private View row(String name) {
        ViewGroup list = phone.top().findViewById(R.id.channelExpandableListView);
        // Only the rows laid out as children are searched, so a station scrolled off screen is not
        // found and the method throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.textviewTitle);
            if (title != null && title.getText().toString().equals(name)) return list.getChildAt(i);
        }
        throw new IllegalStateException("no row " + name);
    }

    /** The foreground notification as the status bar lays it out, or null. */
    private View notification() {
        // The app's foreground notification is looked up by id 1366; it is absent once the service
        // stops.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1366);
        // The content view is applied to a new FrameLayout to get real views whose texts and
        // buttons can be read and clicked.
        return n == null ? null : n.contentView.apply(app, new FrameLayout(app));
    }

    private String notificationText(int id) {
        // Assumes the notification exists and fails if it does not.
        return ((TextView) notification().findViewById(id)).getText().toString();
    }

    /** A headset key press as the system sends it: key down and key up. */
    private void mediaKey(int code) {
        // Two broadcasts go straight to MediaButtonReceiver, one for key down and one for key up,
        // with the same key code.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonReceiver.class)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
    }
}
