/*
 * Finishes a recording delete from API R on. Once the media scan yields a content URI, it deletes
 * that URI and stores the outcome in the fragment's deleteSucceeded.
 */
package app.ui;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

public class ScanDeleteListener implements MediaScannerConnection.OnScanCompletedListener {
    public final DeleteTask deleteTask;

    public ScanDeleteListener(DeleteTask deleteTask) {
        this.deleteTask = deleteTask;
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        try {
            try {
                int result =
                        deleteTask.deleteMenuClickListener.fileListFragment.getAppContext().getContentResolver().delete(uri, null);
                deleteTask.deleteMenuClickListener.fileListFragment.deleteSucceeded = result > 0;
                System.out.println("-------delete result : " + result);
            } catch (RecoverableSecurityException
                    securityException) {
                // For media the app does not own, the system asks for user consent; the prompt is
                // launched with request code 311 so the fragment's result callback can match it,
                // and deleteSucceeded is left unchanged.
                PendingIntent intent = MediaStore.createDeleteRequest(deleteTask.deleteMenuClickListener.fileListFragment.getAppContext().getContentResolver(),
                        Arrays.asList(new Uri[]{uri}));

                deleteTask.deleteMenuClickListener.fileListFragment.startIntentSenderForResult(intent.getIntentSender(),
                        311, null, 0, 0, 0, null);

                securityException.printStackTrace();
            }
        } catch (Exception e) {
            // A null URI from a failed scan makes the delete throw, and the exception ends up
            // printed here.
            e.printStackTrace();
        }
    }
}
