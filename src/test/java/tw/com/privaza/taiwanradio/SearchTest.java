/*
 * Robolectric tests of station search against a stub RadioServer started and stopped around each
 * test. One test types a query in the main screen's search view, and the other sends ACTION_SEARCH
 * intents straight to GlobalSearchActivity. Both read the result rows through results() and check
 * the stations each query lists.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.settings.AppSettings;
import stubs.server.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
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

    /** The station names the result list shows, once the search has answered. */
    private static List<String> results(Phone phone, boolean empty) {
        ListView list = phone.top().findViewById(R.id.channelListView);
        // Waits up to 5 s (100 steps of 0.05 s) until the list's emptiness matches the expected
        // case, then runs one more step before the rows are read.
        for (int i = 0; i < 100 && (list.getCount() == 0) != empty; i++) phone.run(0.05);
        phone.run(0.05);
        List<String> names = new ArrayList<>();
        // Only the child views are read, so the names come from the rows laid out on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textviewTitle)).getText().toString());
        }
        return names;
    }

    @Test
    public void typedSearchListsTheCountrysMatchingStationsAndATapPlaysOne() {
        AppSettings.getPreferences(app).put("firstChannelUpdate", false);
        Phone phone = new Phone().launch().run(10);
        // Confirms every start dialog still showing, so the search menu item can be reached.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        phone.run(0.1);
        phone.top().findViewById(R.id.menu_item_search).performClick();
        phone.run(0.1);
        TextView query = phone.top().findViewById(androidx.appcompat.R.id.search_src_text);
        query.setText("ar");
        query.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // TW's stations with "ar" in the name; MO's Pearl Delta News is not the country's
        assertEquals(List.of("Harbour Talk", "Night Market Pop"), results(phone, false));

        ListView list = phone.top().findViewById(R.id.channelListView);
        // Row 1 is Night Market Pop; tapping it must return to MainActivity with channel TW0202
        // selected.
        list.performItemClick(list.getChildAt(1), 1, 1);
        phone.run(0.5);
        assertEquals(MainActivity.class, phone.top().getClass());
        assertEquals("TW0202", AppSettings.getChannelId(app));
        // radio.action.start reached the service, which left the stopped state
        assertNotEquals("S", AppSettings.getPlayState(app));
    }

    @Test
    public void searchIntentsAtStartAndAfterListMatchesNoMatchAndAnEmptyQuery() {
        Intent search = new Intent(Intent.ACTION_SEARCH).setClass(app, GlobalSearchActivity.class);
        Phone phone = new Phone().deliver(new Intent(search).putExtra(SearchManager.QUERY, "ar"));
        assertEquals(List.of("Harbour Talk", "Night Market Pop"), results(phone, false));
        ListView list = phone.top().findViewById(R.id.channelListView);
        // Two taps on the first row's star turn the favorite on and then off again.
        list.getChildAt(0).findViewById(R.id.imageFavorite).performClick();
        list.getChildAt(0).findViewById(R.id.imageFavorite).performClick();

        phone.deliver(new Intent(search).putExtra(SearchManager.QUERY, "zzz"));
        assertEquals(List.of(), results(phone, true));
        // the star taken off before shows empty when the row is drawn again
        phone.deliver(new Intent(search).putExtra(SearchManager.QUERY, "ar"));
        results(phone, false);
        assertEquals("unselected", ((GlobalSearchActivity.ChannelTag) list.getChildAt(0).findViewById(R.id.imageFavorite).getTag()).action);

        // An empty query must hide the result list altogether.
        phone.deliver(new Intent(search).putExtra(SearchManager.QUERY, ""));
        assertEquals(View.GONE, phone.top().findViewById(R.id.channelListView).getVisibility());
    }
}
