/*
 * Runnable that sends RadioService an intent with the cancel action, which IntentHelper.setAction
 * sets on the intent.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.IntentHelper;
import tw.com.privaza.taiwanradio.controller.RadioService;

public final class CancelTask implements Runnable {

    public final Context context;

    public CancelTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {

        // Create a new intent to start the RadioService
        Intent intent = new Intent(context, RadioService.class);
        IntentHelper.setAction(context, intent, "radio.action.cancel");
        // From Android 8 on, a service started this way must call startForeground soon, so
        // RadioService has to do so for this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }

    }

}
