/*
 * Runnable that asks RadioService to handle the onlywifi action. It uses startForegroundService
 * from Android 8 on and startService before that.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tw.com.privaza.taiwanradio.controller.RadioService;

public final class OnlyWifiStarter implements Runnable {

    public final Context context;

    public OnlyWifiStarter(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {

        // Create a new intent to start the RadioService
        try {

            Intent intent = new Intent(context, RadioService.class);
            // setPackage limits delivery of the intent to this app's own package.
            intent.setPackage(context.getPackageName());
            intent.setAction("radio.action.onlywifi");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }
            else {
                context.startService(intent);
            }

        } catch (Exception e) {
            // A refused service start is only logged, and run returns normally.
            e.printStackTrace();
        }

    }

}
