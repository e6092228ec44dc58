/*
 * Drives the app through Phone against a RadioServer that is started before each test and stopped
 * after it, and checks the channel tab's rows once a sync has run. The first test goes through a
 * new user's theme choice and start-up dialogs. The second presets the stored values a later start
 * reads, switches country, and then swaps in a server built with a different key set. waitFor and
 * chooseCountry step the simulated clock until a text shows or a drawer action is done, and
 * channelTab cuts the visible texts down to the tab's rows.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import app.settings.AppSettings;
import stubs.server.RadioServer;

/** J1, J2, J5, J17, J45-J47: the station list synced from the stand-in server, as a user browses it. */
@RunWith(RobolectricTestRunner.class)
public class BrowseStationsTest {
    private RadioServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server; the second test replaces it partway through, so stopServer
        // stops whichever server is current.
        server = new RadioServer().start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void firstStartSyncsTheCatalogueAndListsItsCategoriesAndStationsInTheChosenTheme() {
        Phone phone = new Phone().launch().run(0.5);
        phone.tap("Dark theme").run(0.2).tap("Done");
        // The catalogue sync takes simulated time, so the test waits for the OK dialog instead of
        // tapping it at once.
        waitFor(phone, "OK");
        phone.tap("OK").tap("Later");
        assertEquals(List.of("News", "Stations: 2", "Music", "Stations: 2", "Community", "Stations: 1"), channelTab(phone));
        phone.tap("News");

        TypedValue light = new TypedValue();
        // With resolveRefs true, resolveAttribute fills light.data, and zero means isLightTheme is
        // false, which shows the Dark theme choice reached the main screen.
        phone.top().getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        assertEquals("dark theme on the main screen", 0, light.data);
        assertEquals(List.of("News", "Stations: 2", "Lantern News", "Harbour Talk"), channelTab(phone).subList(0, 4));
    }

    @Test
    public void laterStartSyncsChangesThenACountryChangeBringsItsStationsAndAWrongTokenKeepsThem() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // These presets make the launch take the later-start path, and the test then waits for the
        // update-confirm dialog.
        AppSettings.getPreferences(app).put("firstChannelUpdate", false);
        // commit() rather than apply() writes the flag synchronously, so it is stored before
        // launch reads it.
        app.getSharedPreferences("ChannelSettting", 0).edit().putBoolean("channelUpdate", true).commit();
        AppSettings.setMessageId(app, 99);
        AppSettings.getPreferences(app).put("channelVersion", 1);
        Phone phone = new Phone().launch();
        waitFor(phone, app.getString(R.string.channel_update_confirm_title));
        phone.tap("Cancel").tap("Later");
        assertEquals(List.of("News", "Stations: 2", "Music", "Stations: 2", "Community", "Stations: 1"),
                channelTab(phone));

        chooseCountry(phone, "Japan");
        waitFor(phone, "Talk");
        // Kept so the test can check later that the failed switch leaves these rows in place.
        List<String> japan = List.of("News", "Stations: 1", "Music", "Stations: 1", "Talk", "Stations: 1");
        assertEquals(japan, channelTab(phone));

        // a server whose key set is not the one in the app's key file answers "token invalid"
        server.stop();
        server = serverWithOtherKeys().start();
        chooseCountry(phone, "United States");
        // the version fetch after the list fails too (502), then 400 reloads the list from the tables
        String updateFailed = app.getString(R.string.update_fail);
        // Polls for the update-failed toast for up to 80 steps of 0.25 s, 20 s of simulated time,
        // and one more step lets the next toast show.
        for (int i = 0; i < 80 && !ShadowToast.showedToast(updateFailed); i++) phone.run(0.25);
        phone.run(0.3);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.phone_time_incurr)));
        assertEquals(japan, channelTab(phone));
    }

    private static void chooseCountry(Phone phone, String country) {
        ((DrawerLayout) phone.top().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        phone.run(0.2).tap("Choose a country").tap(country).tap("OK");
    }

    private static void waitFor(Phone phone, String text) {
        // Waits for up to 120 steps of 0.25 s, 30 s of simulated time, and on a timeout the
        // failure message lists every visible text.
        for (int i = 0; i < 120 && !phone.texts().contains(text); i++) phone.run(0.25);
        assertTrue(text + " not in " + phone.texts(), phone.texts().contains(text));
    }

    /** The channel tab's rows: the texts after the tab titles, up to the drawer's header if it shows. */
    private static List<String> channelTab(Phone phone) {
        List<String> texts = phone.texts();
        assertTrue(texts.toString(), texts.contains("Recordings"));
        List<String> rows = texts.subList(texts.indexOf("Recordings") + 1, texts.size());
        // For example, the texts [..., Recordings, News, Stations: 2, Internet Radio, ...] give
        // [News, Stations: 2].
        return rows.contains("Internet Radio") ? rows.subList(0, rows.indexOf("Internet Radio")) : rows;
    }

    /**
     * Points both system properties at paths in a new, empty temp directory only while the server
     * is constructed, then restores the old values in finally so that later servers use the usual
     * files.
     */
    private static RadioServer serverWithOtherKeys() throws Exception {
        Path dir = Files.createTempDirectory("other-keys");
        String keys = System.getProperty("datas_lib.keys"), keySet = System.getProperty("radioserver.keyset");
        System.setProperty("datas_lib.keys", dir.resolve("datas_lib.keys").toString());
        System.setProperty("radioserver.keyset", dir.resolve("keyset.properties").toString());
        try {
            return new RadioServer();
        } finally {
            System.setProperty("datas_lib.keys", keys);
            System.setProperty("radioserver.keyset", keySet);
        }
    }
}
