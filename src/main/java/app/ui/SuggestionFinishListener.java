/*
 * Closes the suggestion screen when the dialog button it is attached to is pressed, whichever
 * button index arrives.
 */
package app.ui;

import android.content.DialogInterface;

import tw.com.privaza.taiwanradio.SuggestionChannelActivity;

public class SuggestionFinishListener implements DialogInterface.OnClickListener {

    public final SuggestionChannelActivity activity;

    public SuggestionFinishListener(SuggestionChannelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
