package tw.com.privaza.taiwanradio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.RadioServer;

/**
 * The start: starts the stand-in server, runs the app as a phone would for -Dseconds, prints the
 * texts on screen one a line and writes a PNG of the screen to -Dpng; -Dtap taps texts on the
 * way. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        RadioServer server = new RadioServer().start();
        try {
            double seconds = Double.parseDouble(System.getProperty("seconds", "5"));
            Phone phone = new Phone().launch().run(seconds);
            // -Dtap=TEXT,TEXT...: taps each text on screen in turn, as a user would, running and drawing -Dseconds after each
            for (String text : System.getProperty("tap", "").split(",")) {
                if (!text.isEmpty()) phone.tap(text).runDrawing(seconds);
            }
            System.out.println("---- screen: " + phone.top().getClass().getSimpleName());
            for (String text : phone.texts()) System.out.println(text);
            String png = System.getProperty("png");
            if (png != null) phone.png(png);
        } finally {
            server.stop();
        }
    }
}
