/*
 * Runnable that sends RadioService the "radio.action.playcant" action through an explicit intent
 * whose action IntentHelper sets. From Android O it starts the service as a foreground service,
 * otherwise as a plain service.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util.IntentHelper;

import tw.com.privaza.taiwanradio.controller.RadioService;

public final class PlayFailNotifier
implements Runnable
{
    public PlayFailNotifier(Context context) {
        this.context = context;
    }

    public final void run() {
        Intent intent = new Intent(context, RadioService.class);
        IntentHelper.setAction(context, intent, "radio.action.playcant");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }

    }

    public final Context context;
}
