package app.db;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import tw.com.privaza.taiwanradio.controller.NetworkChangeReceiver;
import tw.com.privaza.taiwanradio.controller.RadioService;
import app.util.IntentHelper;

public final class RecorderStarter implements Runnable {
	public final Context context;
	public RecorderStarter(Context ctx) {
		this.context = ctx;
	}    @Override
	public final void run() {
		Context context = this.context;
		int defaultDelay = NetworkChangeReceiver.defaultDelay;
		Intent intent = new Intent(context,RadioService.class);
		IntentHelper.setAction(context,intent,"radio.action.startrecorder");

		// From API 26, starting a service from the background requires startForegroundService. The
		// service must then call startForeground shortly after it starts.
		if (Build.VERSION.SDK_INT >= 26) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}


}
