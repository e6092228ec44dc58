package app.util;

import android.content.Context;
import android.content.Intent;

/**
 * Small helper for service intents.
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
}
