/*
 * Wraps the activity's loadAd call as a Runnable so it can be posted or scheduled to run on
 * whichever thread executes it.
 */
package app.ui;

import tw.com.privaza.taiwanradio.MainActivity;

public final class AdLoadTask implements Runnable {
    public final MainActivity activity;

    // constructor
    public AdLoadTask (MainActivity caller) {
        this.activity = caller;
    }

    @Override
    public final void run () {
        this.activity.loadAd();
    }
}
