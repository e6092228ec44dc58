/*
 * Runnable that sends the stop action to RadioService. It starts the service on Android O and
 * later with startForegroundService and before that with startService.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.IntentHelper;
import tw.com.privaza.taiwanradio.controller.RadioService;

public final class StopActionTask implements Runnable {
    public final Context context;

    public StopActionTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(context, RadioService.class);
        IntentHelper.setAction(context, intent, "radio.action.stop");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
