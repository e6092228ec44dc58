/*
 * Runnable that asks RadioService to switch to a given position, passed as the int extra "data".
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tw.com.privaza.taiwanradio.controller.RadioService;

public final class ChangePositionTask implements Runnable {
    public final int position;
    public final Context context;

    public ChangePositionTask(Context context, int position) {
        this.context = context;
        this.position = position;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(context, RadioService.class);
        // Setting the package and action directly keeps the intent limited to this app, as
        // IntentHelper.setAction does elsewhere.
        intent.setPackage(context.getPackageName());
        intent.setAction("radio.action.changeposition");
        intent.putExtra("data", position);
        // From Android O, a background app cannot use startService, so the service is started as a
        // foreground service. The service then has to call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
