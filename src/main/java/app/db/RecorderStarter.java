/*
 * Runnable that tells RadioService to start recording by sending it an intent whose action is set
 * through IntentHelper.
 */
package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tw.com.privaza.taiwanradio.controller.RadioService;
import app.util.IntentHelper;

public final class RecorderStarter implements Runnable {
	public final Context context;
	public RecorderStarter(Context context) {
		this.context = context;
	}    @Override
	public final void run() {
		Intent intent = new Intent(context,RadioService.class);
		IntentHelper.setAction(context,intent,"radio.action.startrecorder");

		// From Android O on, starting a service from the background needs startForegroundService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}


}
