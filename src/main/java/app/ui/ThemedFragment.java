/*
 * Base class for the app's fragments: it keeps the Context from onAttach, drops it in onDetach,
 * and getAppContext falls back to the RadioApplication instance while no context is held. A static
 * helper picks a layout's border drawable from the theme mode, the play state and the stored
 * channel id.
 */
package app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.R;
import tw.com.privaza.taiwanradio.RadioApplication;

/**
 * App theme abstract fragment
 * 其他的Fragment繼承之
 */
public abstract class ThemedFragment extends Fragment {
    /* app context */
    public Context context = null;

    public ThemedFragment () {
    }

    /**
     * set border style by theme settings
     */
    public static void setBorderBackground (Context appContext, LinearLayout layout,
                                            String chCode) {
        // Theme mode 0 selects the day drawables; any other value selects the night ones, both
        // here and for the selected border.
        int currentThemeMode = AppSettings.getThemeMode(appContext);
        // default setting
        layout.setBackgroundResource((currentThemeMode == 0)
                ? R.drawable.custom_layout_border
                : R.drawable.custom_layout_border_night);

        try {
            // Only the listed play states get a selected border; other states keep the default
            // border set above.
            switch (AppSettings.getPlayState(appContext)) {
                case "P":
                case "A":
                case "H":
                case "F":
                case "T":
                case "B":
                case "R":
                    // E.g. state "P", theme 0 and a chCode equal to the stored channel id give
                    // custom_layout_border_selected; any other code keeps the default border.
                    if (chCode.equals(AppSettings.getChannelId(appContext))) {
                        // selected style
                        layout.setBackgroundResource((currentThemeMode == 0)
                                ? R.drawable.custom_layout_border_selected
                                : R.drawable.custom_layout_border_night_selected);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the attached context when there is one; otherwise it uses RadioApplication.instance
     * and creates it with new when it is still null, so callers never get null.
     */
    public Context getAppContext () {
        Context context = this.context;
        if (context == null) {
            if (RadioApplication.instance == null) {
                /* 生成新的instance, 以避免發生NullPointerException */
                RadioApplication.instance = new RadioApplication();
            }
            context = RadioApplication.instance;
        }
        return context;
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);
        // Stored so that getAppContext uses the host's context while the fragment is attached.
        this.context = context;
    }

    /**
     * Override onDetach and release the attached context
     */
    @Override
    public void onDetach () {
        super.onDetach();
        // help garbage-collecting
        this.context = null;
    }
}
