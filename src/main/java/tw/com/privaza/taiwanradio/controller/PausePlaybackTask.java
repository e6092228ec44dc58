/*
 * Runnable that, when run, asks NetworkChangeReceiver to pause the radio with the context stored
 * at construction.
 */
package tw.com.privaza.taiwanradio.controller;

import android.content.Context;

public final class PausePlaybackTask implements Runnable {
    public final Context context;

    public PausePlaybackTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        NetworkChangeReceiver.postPauseRadio(context);
    }
}
