/*
 * Launches the app with no stored settings and checks that after one simulated second the top
 * screen is ChoiceThemeActivity and shows some text.
 */
package tw.com.privaza.taiwanradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void newUserLandsOnTheThemeChoice() {
        Phone phone = new Phone().launch().run(1);
        assertEquals(ChoiceThemeActivity.class, phone.top().getClass());
        assertTrue(phone.texts().toString(), phone.texts().size() > 0);
    }
}
