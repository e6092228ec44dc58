/*
 * Exercises favourites from the station list through the favourites tab. Stars are clicked in the
 * rows of the channel list, the favourites list is read back from its visible rows, a drag
 * reorders it, and backup and restore go through drawer items whose document picker is answered
 * with a file URI. Each test starts a RadioServer and a returning user's main screen with the News
 * category open, so star and starred can find its rows. Restore is tried with a plain-text file
 * and then with the same records encrypted under the app's AESCrypt key string.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.scottyab.aescrypt.AESCrypt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.controller.RadioService;
import stubs.server.RadioServer;

/** The favourites: starred in the station list, played, dragged, backed up and restored (J7, J25-J27, J30, J31). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    private RadioServer server;
    private Phone phone;

    @Before
    public void returningUser() throws Exception {
        server = new RadioServer().start();
        phone = Phone.returningUser();
        // Opening News puts its station rows on screen, where stationStar looks for them.
        phone.tap("News").run(0.2);
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void draggedFavouritesComeBackFromABackupInTheirOrder() {
        star("Lantern News");
        star("Harbour Talk");
        phone.tap("Favorites").run(0.3);
        // The station starred last comes first in the list.
        assertEquals(Arrays.asList("Harbour Talk", "Lantern News"), favourites());

        ListView list = phone.top().findViewById(R.id.draplistview);
        // Dragging row 0 onto row 1 swaps the two.
        drag(list, 0, 1);
        assertEquals(Arrays.asList("Lantern News", "Harbour Talk"), favourites());

        Uri backup = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "favorites.bak"));
        // The backup goes to favorites.bak in the app's files directory, the same URI the restore
        // picks later.
        drawer(R.id.nav_backup_favorites).pick(backup).tap("OK");
        // Each unstar removes the first row, so index 0 is always the next row until the list is
        // empty.
        while (list.getChildCount() > 0) {
            list.getChildAt(0).findViewById(R.id.imagebuttonFavorite).performClick();
            phone.run(0.2);
        }
        assertEquals(Arrays.asList(false, false), Arrays.asList(starred("Lantern News"), starred("Harbour Talk")));

        drawer(R.id.nav_restore_favorites).pick(backup).run(1);
        assertTrue(phone.texts().toString(), phone.texts().contains(string(R.string.restore_success)));
        phone.tap("OK").run(0.3);
        assertEquals(Arrays.asList("Lantern News", "Harbour Talk"), favourites());
        assertEquals(Arrays.asList(true, true), Arrays.asList(starred("Lantern News"), starred("Harbour Talk")));
    }

    @Test
    public void aTappedFavouriteStartsTheRadioOnIt() throws Exception {
        star("Harbour Talk");
        phone.tap("News").tap("Favorites").run(1).tap("Harbour Talk");
        Intent start = null;
        // Polls the application's started services in real time, every 30 ms for up to 100 tries,
        // and not on the looper.
        for (int i = 0; i < 100 && start == null; i++) {
            Thread.sleep(30);
            start = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        }
        // The null check keeps a missing start as an assertion failure rather than an exception.
        assertEquals("radio.action.start", start == null ? null : start.getAction());
        assertEquals(RadioService.class.getName(), start.getComponent().getClassName());
        assertEquals("TW0102", AppSettings.getChannelId(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void restoreTakesOnlyItsOwnFilesAndDropsWhatTheServerWithdrew() throws Exception {
        drawer(R.id.nav_backup_favorites);
        // With no favourites yet, the backup shows a toast.
        assertEquals(string(R.string.backup_without_data_hit), ShadowToast.getTextOfLatestToast());

        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "favorites.bak");
        // Two records, each a run of comma-separated fields ending in a stream URL and M, and each
        // closed by a full-width vertical bar.
        String records = "TW,News,TW0101,Lantern News,http://localhost:8080/live/TW0101.mp3,M｜"
                + "TW,Community,TW0302,Old Street Voices,http://localhost:8080/live/TW0302.mp3,M｜";
        // Written as plain text, so the restore fails and no favourite is added.
        Files.write(file.toPath(), records.getBytes(StandardCharsets.UTF_8));
        drawer(R.id.nav_restore_favorites).pick(Uri.fromFile(file)).run(0.5);
        assertTrue(phone.texts().toString(), phone.texts().toString().contains(string(R.string.restore_fail)));
        phone.tap("OK").tap("Favorites").run(1);
        assertEquals(Arrays.asList(), favourites());

        // The same records encrypted with the key string: the restore accepts them but keeps only
        // Lantern News and drops Old Street Voices.
        Files.write(file.toPath(), AESCrypt.encrypt(string(R.string.AESCrypt_key), records).getBytes(StandardCharsets.UTF_8));
        drawer(R.id.nav_restore_favorites).pick(Uri.fromFile(file)).run(1);
        phone.tap("OK").run(0.3);
        assertEquals(Arrays.asList("Lantern News"), favourites());
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Opens the drawer and taps the item, as a user does; one that asks for a document leaves the picker to pick. */
    private Phone drawer(int item) {
        ((DrawerLayout) phone.top().findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        // Runs with layout passes so the drawer is open before its item is tapped.
        phone.runDrawing(1);
        // Taps the item's visible title, looked up from its menu id, so the click takes the same
        // path as a user's tap.
        return phone.tap(((NavigationView) phone.top().findViewById(R.id.shitstuff)).getMenu().findItem(item).getTitle().toString());
    }

    /** The star in the station-list row of this station. */
    private ImageView stationStar(String station) {
        ListView list = phone.top().findViewById(R.id.channelExpandableListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.textviewTitle);
            // Only visible children are searched, and rows without a title view are skipped.
            if (title != null && station.contentEquals(title.getText())) return row.findViewById(R.id.imagebuttonFavorite);
        }
        // Reached when no row on screen shows this station's title.
        throw new AssertionError("no station row " + station);
    }

    private void star(String station) {
        stationStar(station).performClick();
        phone.run(0.1);
    }

    private boolean starred(String station) {
        // Starred means the star's drawable was created from the starselected resource.
        return shadowOf(stationStar(station).getDrawable()).getCreatedFromResId() == R.drawable.starselected;
    }

    private List<String> favourites() {
        ListView list = phone.top().findViewById(R.id.draplistview);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.textviewTitle)).getText().toString());
        }
        return titles;
    }

    /** A finger held on one row until it is picked up, moved onto the other row and lifted. */
    private void drag(ListView list, int from, int to) {
        // from and to are child positions among the visible rows.
        View a = list.getChildAt(from), b = list.getChildAt(to);
        long down = SystemClock.uptimeMillis();
        // The touch lands 100 px into the row, at its vertical middle.
        touch(list, down, MotionEvent.ACTION_DOWN, a.getLeft() + 100, a.getTop() + a.getHeight() / 2);
        // Idling the main looper for a second of simulated time lets the hold run long enough for
        // the row to be picked up before the move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(list, down, MotionEvent.ACTION_MOVE, b.getLeft() + 100, b.getTop() + b.getHeight() / 2);
        // Every event carries the same down time, so the list treats them as one gesture.
        touch(list, down, MotionEvent.ACTION_UP, b.getLeft() + 100, b.getTop() + b.getHeight() / 2);
        phone.run(0.1);
    }

    private static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once it has been dispatched.
        event.recycle();
    }
}
