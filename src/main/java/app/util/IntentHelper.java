package app.util;

import android.content.Context;
import android.content.Intent;

/**
 * Small helpers for service intents and log text.
 */
public class IntentHelper {

    /**
     * Limits the intent to this app's package and sets the service action, for example
     * "radio.action.stop".
     */
    public static void setAction(Context context, Intent intent, String action) {
        intent.setPackage(context.getPackageName());
        intent.setAction(action);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    /**
     * Appends a value, its closing character and the label of the next field, so "7", '\'' and
     * ", Minute='" add "7', Minute='".
     */
    public static StringBuilder appendField(StringBuilder sb, String value, char close, String next) {
        return sb.append(value).append(close).append(next);
    }
}
