/*
 * Runnable that starts RadioService with the start action and an init bundle, after first marking
 * alarm volume incrementing as on.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.settings.AppSettings;
import tw.com.privaza.taiwanradio.controller.RadioService;

public final class StartServiceTask implements Runnable {

    public final Context context;

    public StartServiceTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {

        // Create a new intent to start the RadioService
        try {

            Intent intent = new Intent(context, RadioService.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("initFlag", true);
            // The flag is set before the service starts, and VolumeIncrementThread clears it when
            // its volume work ends.
            AppSettings.setAlarmIncrementing(context, true);

            // The bundle goes under the key initFlags, while the boolean inside it is initFlag; a
            // reader must use both names as written.
            intent.putExtra("initFlags", bundle);
            intent.setPackage(context.getPackageName());
            intent.setAction("radio.action.start");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            }
            else {
                context.startService(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

}
