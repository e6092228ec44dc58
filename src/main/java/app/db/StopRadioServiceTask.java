/*
 * Runnable that stops RadioService with an explicit, package-scoped intent. Stopping a service
 * that is not running has no effect.
 */
package app.db;

import android.content.Context;
import android.content.Intent;

import tw.com.privaza.taiwanradio.controller.RadioService;

public final class StopRadioServiceTask implements Runnable {
    public final Context context;

    public StopRadioServiceTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        Intent intent = new Intent(context, RadioService.class);
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }
}
