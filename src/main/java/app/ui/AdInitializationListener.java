/*
 * Receives the callback that the Google Mobile Ads SDK fires once its initialization finishes, and
 * only prints the reported status to standard output.
 */
package app.ui;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class AdInitializationListener implements OnInitializationCompleteListener {
    /**
     * One shared instance is enough because the listener has no fields and keeps no state between
     * calls.
     */
    public static final AdInitializationListener INSTANCE = new AdInitializationListener();

    @Override
    public final void onInitializationComplete (InitializationStatus initializationStatus) {
        System.out.println("------onInitializationComplete: " + initializationStatus);
    }
}
