/*
 * Runnable that, when run, asks NetworkChangeReceiver to stop radio play with the context stored
 * at construction.
 */
package tw.com.privaza.taiwanradio.controller;

import android.content.Context;

public final class StopPlaybackTask implements Runnable {
    public final Context context;

    public StopPlaybackTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        NetworkChangeReceiver.postStopRadioPlay(context);
    }
}
