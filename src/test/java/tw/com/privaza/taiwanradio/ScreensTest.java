/*
 * Robolectric tests of the app's secondary screens and the intents they send, each run against a
 * stub RadioServer that is started and stopped around the test. The screens are settings, About
 * with its recording-folder choice, play-failure reports, the rate prompt, share and station
 * suggestion, power-save warnings, the what's-new page and the web view. Most tests begin from
 * returningUser(), which launches Phone and confirms the start dialogs. Intents meant for other
 * apps are read from Robolectric's queue of started activities; drawer() only runs the phone when
 * the drawer item started nothing or started an intent that names a component.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

import app.data.ChannelRepository;
import app.db.PlayFailNotifier;
import app.settings.AppSettings;
import app.sync.RecordingFiles;
import stubs.server.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private RadioServer server;

    @Before
    public void startServer() throws Exception {
        server = new RadioServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void headsetChoiceStopOnTheSettingsScreenMakesTheServiceStopOnUnplug() {
        Phone phone = returningUser();
        drawer(phone, R.id.nav_action_setting);
        LinearLayout settings = ((RadioSettingsActivity) phone.top()).settingsLayout;
        // Each setting is a TextView label followed by its control, so the Spinner sits one child
        // after the label with the headset text; it is set to the item whose text is the "stop"
        // choice.
        for (int i = 1; i < settings.getChildCount(); i++) {
            if (settings.getChildAt(i - 1) instanceof TextView
                    && ((TextView) settings.getChildAt(i - 1)).getText().toString().equals(app.getString(R.string.settings_headset))) {
                Spinner headset = (Spinner) settings.getChildAt(i);
                for (int p = 0; p < headset.getCount(); p++) {
                    if (headset.getItemAtPosition(p).equals(app.getString(R.string.choice_stop))) headset.setSelection(p);
                }
            }
        }
        phone.run(0.1);
        // Back leaves settings, and resumeTop brings the main activity forward again so the choice
        // takes effect before a station plays.
        phone.top().onBackPressed();
        phone.resumeTop();
        phone.tap("News").tap("Lantern News");
        // Up to 15 s (60 steps of 0.25 s) for playback; after the unplug broadcast, up to 5 s for
        // the state to leave "P".
        for (int i = 0; i < 60 && !AppSettings.getPlayState(app).equals("P"); i++) phone.run(0.25);

        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        for (int i = 0; i < 20 && AppSettings.getPlayState(app).equals("P"); i++) phone.run(0.25);
        // "quit", the default, would have cancelled the service; "stop" leaves it stopped and alive
        assertEquals("S", AppSettings.getPlayState(app));
        assertNotNull(phone.runningService());
    }

    @Test
    public void aboutShowsTheServersPageAndItsFolderChoiceIsWhereTheNextRecordingGoes() throws Exception {
        Phone phone = returningUser();
        drawer(phone, R.id.nav_about);
        AboutActivity about = (AboutActivity) phone.top();
        String page = shadowOf(about.webView).getLastLoadedUrl();
        // The About web view loads the server's About.aspx, and the stub server must answer that
        // URL with HTTP 200.
        assertEquals(app.getString(R.string.radioserviceServer) + "About.aspx", page);
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());

        // The tree URI as the system picker returns it, with the colon encoded as %3A.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ARadio");
        about.findViewById(R.id.button_Custom).performClick();
        phone.pick(tree);
        assertEquals(tree.toString(), RecordingFiles.getRecordingFolder(app));
        // Picking the folder must take a persisted permission on that exact URI.
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // The screen shows the folder with the colon decoded.
        assertTrue(phone.texts().contains("content://com.android.externalstorage.documents/tree/primary:Radio"));

        // Choosing the default path must make new recordings go to Music/<recorder_folder>/ again
        // and must release the persisted permission.
        phone.tap(app.getString(R.string.label_default_path));
        String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                + "/" + app.getString(R.string.recorder_folder) + "/";
        assertTrue(RecordingFiles.createRecordingUri(app).startsWith(music));
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
    }

    @Test
    public void aStationThatCannotPlayIsReportedAndTheToastTellsWhetherTheServerTookIt() {
        Phone phone = returningUser();
        phone.tap("News").tap("Lantern News");
        // Up to 4 s for the tapped station to set a channel id, which the report then carries.
        for (int i = 0; i < 40 && AppSettings.getChannelId(app).isEmpty(); i++) phone.run(0.1);
        new PlayFailNotifier(app).run();
        String thanks = app.getString(R.string.play_fail_report_success);
        for (int i = 0; i < 40 && !ShadowToast.showedToast(thanks); i++) phone.run(0.1);
        assertEquals(1, server.reports().size());
        // The server got exactly one report, and its channelId field is the playing station's.
        assertEquals(AppSettings.getChannelId(app), server.reports().get(0).get("channelId"));

        // a station the server does not know: its answer is "Fail!"
        AppSettings.saveCurrentChannel(app, "R", "", "Gone-News", "M", "TW9999");
        new PlayFailNotifier(app).run();
        String fail = app.getString(R.string.play_fail_report_fail);
        for (int i = 0; i < 40 && !ShadowToast.showedToast(fail); i++) phone.run(0.1);
        assertTrue(ShadowToast.showedToast(fail));
        // The count stays at 1, so the refused report is not kept by the server.
        assertEquals(1, server.reports().size());
    }

    @Test
    public void rateAsksAfterTheSixteenthPlayUntilNeverAndAnInterstitialNotLoadedLetsTheAppGoOn() {
        Phone phone = returningUser();
        MainActivity main = (MainActivity) phone.top();
        // The banner AdView must be the first child of its layout, and the interstitial must use
        // the unit id from resources.
        assertEquals(main.adView, main.adViewLayout.getChildAt(0));
        assertEquals(app.getString(R.string.interstitialUnitId), ChannelRepository.interstitialAd.getAdUnitId());
        drawer(phone, R.id.nav_thumbs_up);
        // The thumbs-up item opens the store page: the intent's data is play_market_content
        // followed by the package name.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(app.getString(R.string.play_market_content) + app.getPackageName(), store.getDataString());

        // With 15 plays counted and childHitCount at 6, the next play is the sixteenth and must
        // bring up the rate message.
        AppSettings.setPlayTimes(app, 15);
        AppSettings.getPreferences(app).put("childHitCount", 6);
        phone.tap("News").tap("Lantern News");
        waitFor(phone, app.getString(R.string.rate_message));
        // offline the interstitial has not loaded: nothing is shown and the app goes on
        assertEquals(MainActivity.class, phone.top().getClass());
        phone.tap(app.getString(R.string.never_title));

        // After "never", the prompt must not come back, even at 20 plays with two more stations
        // played.
        AppSettings.setPlayTimes(app, 20);
        phone.tap("News").tap("Music").tap("Jade Hill Classics").run(2);
        assertFalse(phone.texts().contains(app.getString(R.string.rate_message)));
    }

    @Test
    public void shareAndStationSuggestionGoOutToOtherApps() {
        // Registers a mail app for SENDTO mailto: intents, so that the suggestion mails resolve to
        // an activity.
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        Phone phone = returningUser();

        drawer(phone, R.id.nav_shared_radio);
        // Sharing goes through a chooser, so the share intent itself is the chooser's
        // EXTRA_INTENT; its text must end with the store URL for this package.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.play_market_url) + app.getPackageName()));

        drawer(phone, R.id.nav_station_suggestion);
        Intent drawerMail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(app.getString(R.string.station_suggestion), drawerMail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(drawerMail.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.channel_name)));

        phone.deliver(new Intent(app, SuggestionChannelActivity.class));
        ((EditText) phone.top().findViewById(R.id.suggestionChannelName)).setText("Hill FM");
        ((EditText) phone.top().findViewById(R.id.suggestionChannelMms)).setText("http://hill.example/live");
        phone.top().findViewById(R.id.suggestionSend).performClick();
        Intent formMail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The form's mail body is the name label and value, a platform line separator from %n,
        // then the stream label and URL.
        assertEquals(String.format("%s Hill FM%n%s http://hill.example/live", app.getString(R.string.channel_name),
                app.getString(R.string.channel_mms)), formMail.getStringExtra(Intent.EXTRA_TEXT));
        phone.tap(app.getString(R.string.confirm_ok));
        assertEquals(MainActivity.class, phone.top().getClass());
    }

    @Test
    public void powerSaveModeWarnsInsteadOfTheBatteryHintAndTheDrawerItemOpensTheSystemList() {
        // With power save on, the start must show the power-saving dialog, the battery hint count
        // must stay 0, and confirming must set powerSaveAlert to false.
        shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        AppSettings.getPreferences(app).put("firstChannelUpdate", false);
        Phone phone = new Phone().launch();
        String powerSave = app.getString(R.string.power_saving_mode);
        for (int i = 0; i < 60 && dialog(powerSave) == null; i++) phone.run(0.25);
        assertEquals(0, AppSettings.getPreferences(app).getInt("batteryOptimizHitCount", 0));
        dialog(powerSave).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.run(0.1);
        assertFalse(AppSettings.getPreferences(app).getBoolean("powerSaveAlert", true));

        drawer(phone, R.id.nav_battery_optimiz);
        dialog(app.getString(R.string.battery_optimiz_hint)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button's work is posted to the main looper; idling it lets the settings
        // activity start before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.getAction());
    }

    @Test
    public void whatsNewPageComesFromTheServerAndItsButtonOpensTheAppsSystemSettings() throws Exception {
        Phone phone = new Phone().deliver(new Intent(app, UpgradeActivity.class));
        String page = shadowOf(((UpgradeActivity) phone.top()).webView).getLastLoadedUrl();
        assertEquals(app.getString(R.string.radioserviceServer) + app.getString(R.string.appinfo_setting_url), page);
        assertEquals(200, ((HttpURLConnection) new URL(page).openConnection()).getResponseCode());
        phone.top().findViewById(R.id.btnGoSetting).performClick();
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + app.getPackageName(), details.getDataString());
    }

    @Test
    public void aLinkFollowedOnAWebPageStillShowsWhenTheUserComesBack() {
        String server = app.getString(R.string.radioserviceServer);
        // The "url" extra carries URLADDR,0, followed by the page to load.
        Phone phone = new Phone().deliver(new Intent(app, WebViewActivity.class).putExtra("url", "URLADDR,0," + server + "About.aspx"));
        WebView web = ((WebViewActivity) phone.top()).webView;
        // Without these callbacks the shadow web view would not report its pages as finished.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks(); // its pages finish loading, as on a phone
        web.loadUrl(server + "link");
        // Another activity covers the web view and then finishes, so the web page is paused and
        // resumed.
        phone.deliver(new Intent(app, SuggestionChannelActivity.class)).top().finish();
        phone.resumeTop();
        // On return the web view must still be at the followed link, not back at About.aspx.
        assertEquals(server + "link", shadowOf(web).getLastLoadedUrl());
    }

    /** A returning user on the station list, the start's two dialogs (battery hint, announcement) closed. */
    private Phone returningUser() {
        AppSettings.getPreferences(app).put("firstChannelUpdate", false);
        Phone phone = new Phone().launch().run(1);
        // Up to 15 s: while fewer than two dialogs have shown or "News" is not on screen, every
        // dialog still showing is confirmed with its positive button.
        for (int i = 0; i < 60 && (ShadowDialog.getShownDialogs().size() < 2 || !phone.texts().contains("News")); i++) {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing()) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            phone.run(0.25);
        }
        return phone;
    }

    /** The dialog showing this message, whichever is on top. */
    private static AlertDialog dialog(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // String.valueOf also turns a CharSequence message, or null, into text for the match;
            // null is returned when no showing dialog matches.
            if (d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) return (AlertDialog) d;
        }
        return null;
    }

    private static void waitFor(Phone phone, String text) {
        // Up to 15 s in steps of 0.25 s; on failure the message lists every text on screen.
        for (int i = 0; i < 60 && !phone.texts().contains(text); i++) phone.run(0.25);
        assertTrue(phone.texts().toString(), phone.texts().contains(text));
    }

    /** Taps a drawer item; an activity of another app it starts stays queued for the test to read. */
    private static void drawer(Phone phone, int item) {
        ((MainActivity) phone.top()).navigationView.getMenu().performIdentifierAction(item, 0);
        // Peek leaves the intent queued; the phone runs on only when nothing started or the intent
        // names its component, and an implicit intent for another app gets no run.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        if (next == null || next.getComponent() != null) phone.run(0.1);
    }
}
