package util;

import android.content.Context;

import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.R;

/**
 * Day/night theme of the screens and dialogs, from the theme mode setting (1 = night, any other
 * value = day).
 */
public class ThemeHelper {

    /**
     * Sets the theme with an action bar on an activity, or on the application. An activity calls
     * it before super.onCreate.
     */
    public static void apply(Context context) {
        if (AppSettings.getThemeMode(context) == 1) {
            context.setTheme(R.style.AppThemeNight);
        } else {
            context.setTheme(R.style.AppTheme);
        }
    }

    /**
     * Theme id for android.app.AlertDialog, ProgressDialog and Dialog.
     */
    public static int getDialogTheme(Context context) {
        if (AppSettings.getThemeMode(context) == 1) {
            return R.style.AppDialogThemeNight;
        }
        return R.style.AppDialogTheme;
    }
}
