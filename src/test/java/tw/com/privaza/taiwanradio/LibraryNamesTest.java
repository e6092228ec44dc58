/*
 * Checks how the main screen uses platform and support widgets, namely the toolbar's drawer toggle
 * and the tab strip with its pager, and how NetworkUtils opens HTTPS connections. The UI tests run
 * a returning user against a RadioServer started and stopped around each test. The HTTPS test
 * builds its own local server from the keystore named by a system property and records each
 * request's method, content type and body.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import app.db.NetworkUtils;
import stubs.server.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class LibraryNamesTest {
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

    /** A returning user's main screen, its start-up dialogs dismissed. */
    private Phone mainScreen() {
        return Phone.returningUser();
    }

    @Test
    public void toolbarButtonOpensAndClosesTheDrawer() {
        Phone phone = mainScreen();
        DrawerLayout drawer = phone.top().findViewById(R.id.drawerLayout);
        Toolbar toolbar = phone.top().findViewById(R.id.toolbar);
        View button = null;
        // Finds the toggle by its content description; if several children match, the last one
        // wins.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (phone.top().getString(R.string.navigation_drawer_open).equals(toolbar.getChildAt(i).getContentDescription())) {
                button = toolbar.getChildAt(i);
            }
        }
        button.performClick();
        // Runs with layout passes so the drawer's slide and callbacks finish before its state is
        // read.
        phone.runDrawing(2);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // the toggle's drawer callbacks fill the header with the chosen country
        assertTrue(((TextView) drawer.findViewById(R.id.nav_country_textiew)).getText().length() > 0);
        button.performClick();
        phone.runDrawing(2);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void tabSwitchReachesThePagerAndLeavingOnFavouritesAsksForReplay() {
        Phone phone = mainScreen();
        TabLayout tabs = phone.top().findViewById(R.id.tabs);
        ViewPager pager = phone.top().findViewById(R.id.mainPager);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
        phone.run(0.2);
        assertEquals(1, pager.getCurrentItem());
        // onDestroy keeps the favourites tab as auto-replay, which the next onResume reads
        phone.top().finish();
        phone.run(0.2);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoReplayChannel", false));
    }

    @Test
    public void httpsHelperSendsAPostWithItsBodyAndAGetWithNone() throws Exception {
        // The password has to match the one the keystore file was saved with.
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("radioserver.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Passing null trust managers and a null random source uses the JSSE defaults, since this
        // side only needs its own key.
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 takes a free port, which is read back from getAddress to build the URL.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        List<String> received = new ArrayList<>();
        https.createContext("/", exchange -> {
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type")
                    + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 tells the server to send no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        try {
            String url = "https://localhost:" + https.getAddress().getPort() + "/api/RequestProgram";
            HttpsURLConnection post = NetworkUtils.openConnection(url, "POST");
            post.getOutputStream().write("channelID=7".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, post.getResponseCode());
            assertEquals(200, NetworkUtils.openConnection(url, "GET").getResponseCode());
            // The GET sends no content type, so the header reads null, and its empty body leaves a
            // trailing space.
            assertEquals(List.of("POST application/x-www-form-urlencoded channelID=7", "GET null "), received);
        } finally {
            // A delay of 0 stops the server without waiting for open exchanges.
            https.stop(0);
        }
    }
}
