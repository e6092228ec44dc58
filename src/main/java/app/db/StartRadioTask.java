/*
 * Runnable that sends the start action to RadioService. It uses a foreground-service start on
 * Android O and later and a plain start before that.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.IntentHelper;
import tw.com.privaza.taiwanradio.controller.RadioService;

public final class StartRadioTask implements Runnable {
    public final Context context;

    public StartRadioTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(context, RadioService.class);
        IntentHelper.setAction(context, intent, "radio.action.start");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
