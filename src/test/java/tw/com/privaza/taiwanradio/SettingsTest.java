/*
 * Tests settings-related behaviour of the app under Robolectric: the theme picked on the choice
 * screen, token and post-data encryption, a favourites database upgrade, and the stop task's
 * service intent. Before each test a local RadioServer is started, and after each test it is
 * stopped, so every test talks to its own running server.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;

import app.db.FavoriteDao;
import app.db.StopActionTask;
import stubs.server.KeySet;
import stubs.server.RadioServer;
import tw.com.privaza.taiwanradio.controller.RadioService;
import tw.com.privaza.taiwanradio.model.UpdateChannels;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private RadioServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        server = new RadioServer().start();
    }

    @After
    public void down() {
        server.stop();
    }

    @Test
    public void themeChosenOnTheChoiceScreenIsTheOneMainActivityApplies() {
        // Launches the app and lets it run for one second so the theme choice screen is on top
        // before it is clicked.
        Phone phone = new Phone().launch().run(1);
        phone.top().findViewById(R.id.radioButtonDark).performClick();
        phone.run(0.5);
        ArrayList<View> done = new ArrayList<>();
        // The Done button is found by its visible text. get(0) below throws if no view carries
        // that text.
        phone.top().getWindow().getDecorView().findViewsWithText(done, phone.top().getString(R.string.done), View.FIND_VIEWS_WITH_TEXT);
        done.get(0).performClick();
        phone.run(2);
        // After Done, the app must have moved on to MainActivity, so the theme read next is the
        // one it applied.
        assertEquals(MainActivity.class, phone.top().getClass());
        TypedValue primary = new TypedValue();
        // With resolveRefs true, data holds the final colour int rather than a resource reference.
        phone.top().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(0xFF37474F, primary.data); // colorPrimary of AppThemeNoActionBarNight
    }

    @Test
    public void tokenAndPostDataAreEncryptedWithTheServersKeyOfTheDay() throws Exception {
        KeySet keys = KeySet.loadOrCreate(Path.of(System.getProperty("radioserver.keyset")));
        Instant now = Instant.now();
        // The test treats a day of 0 as the token not matching any server key.
        int day = keys.verifyToken(UpdateChannels.buildAzureToken(app), now);
        assertNotEquals(0, day);
        // The same day and instant are passed so the field is decrypted with the key the token was
        // checked against.
        assertEquals("channelID=7", keys.decryptField(UpdateChannels.encryptPostData(app, "channelID=7"), day, now));
    }

    @Test
    public void anInstallAtSchemaThreeKeepsItsFavouritesWhenItsDatabaseUpgrades() {
        // The database folder is created first so the file can be written before the app has ever
        // opened it.
        app.getDatabasePath("radioChannel.db3").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("radioChannel.db3"), null);
        db.execSQL("create table RadioChannel(_id INTEGER primary key AUTOINCREMENT, CountryCode, CategoryName, ChannelID unique, ChannelName, ChannelMMS, ChannelType)");
        db.execSQL("create table FavoriteChannel(CountryCode, CategoryName, ChannelID primary key, ChannelName, ChannelMMS, ChannelType)");
        db.execSQL("insert into FavoriteChannel values('TW', 'News', 'TW0101', 'Lantern News', '', 'M')");
        // Marks the hand-made schema as version 3, so the app's first open has to upgrade it.
        db.setVersion(3);
        db.close();
        // This first app access opens the database, and the favourite row must survive that
        // upgrade.
        assertEquals("TW0101", FavoriteDao.getAllChannels(app).get(0).getChannelID());
    }

    @Test
    public void stopTaskSendsTheStopActionToTheAppsOwnService() {
        new StopActionTask(app).run();
        // Robolectric records started services rather than running them, so the intent can be
        // inspected here.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("radio.action.stop", intent.getAction());
        assertEquals(app.getPackageName(), intent.getPackage());
        assertEquals(RadioService.class.getName(), intent.getComponent().getClassName());
    }
}
