/*
 * On a long press it copies the song name text, or the program text when the song name is blank,
 * to the clipboard trimmed, then shows a "Copied." toast. It replaces the app-wide toast stored in
 * RadioApplication.toast, so repeated presses do not stack toasts.
 */
package app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import tw.com.privaza.taiwanradio.MainActivity;
import tw.com.privaza.taiwanradio.RadioApplication;

/**
 * Copy text to clipboard listener
 * 長按複製文章到剪貼簿
 * 插播歌曲名 > 節目名稱
 */
public final class CopyTextLongClickListener implements View.OnLongClickListener {
    /* Activity */
    public final MainActivity activity;


    public CopyTextLongClickListener (MainActivity caller) {
        this.activity = caller;
    }

    @Override
    public final boolean onLongClick (final View v) {
        try {
            CharSequence text = activity.songNameText.getText();
            // Whitespace-only text counts as empty, so the fallback also covers a song name of
            // spaces.
            if (text == null || text.toString().trim().length() == 0) {
                text = activity.currentProgramText.getText();
            }
            // If both texts are blank, nothing is copied and no toast appears.
            if (text != null && text.toString().trim().length() > 0) {
                ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("Copied", text.toString().trim()));
                try {
                    // replace the previous toast if one is still around
                    Toast toast = RadioApplication.toast;
                    if (toast != null && toast.getView() != null) {
                        if (RadioApplication.toast.getView().isShown()) {
                            RadioApplication.toast.cancel();
                        }
                        RadioApplication.toast = null;
                    }
                    (RadioApplication.toast = Toast.makeText(activity, "Copied.", Toast.LENGTH_SHORT)).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The long click is always reported as handled, even when nothing was copied or an
        // exception was logged.
        return true;
    }
}
