/*
 * Runnable that first records in AppSettings that alarm incrementing is on and the app is
 * initialized. It then starts RadioService with "radio.action.start" and an "initFlags" bundle
 * holding initFlag=true. Any exception, including one from the settings writes, is printed and
 * swallowed.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.settings.AppSettings;

import tw.com.privaza.taiwanradio.controller.RadioService;

public final class ServiceStarter implements Runnable {

    public ServiceStarter(Context context) {
        this.context = context;
    }

    public final void run() {
        try {
            Intent intent = new Intent(context, RadioService.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("initFlag", true);
            AppSettings.setAlarmIncrementing(context, true);
            AppSettings.setInitialized(context, true);
            intent.putExtra("initFlags", bundle);
            // Limits delivery to this app's own package, alongside the explicit RadioService
            // component.
            intent.setPackage(context.getPackageName());
            intent.setAction("radio.action.start");
            // From Android O a background start must use startForegroundService; older releases
            // use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final Context context;
}
