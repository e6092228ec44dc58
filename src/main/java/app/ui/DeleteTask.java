/*
 * Deletes the recording at the long-pressed list position and then updates the list. It runs on
 * the fragment's handler and reads the storage mode from settings. It then deletes either through
 * a File path or through the granted document tree. From API R onward, the delete is handed to
 * ScanDeleteListener once a media scan completes. Whatever happens, the finally block posts
 * DeleteDoneRunnable.
 */
package app.ui;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

import app.settings.AppSettings;

public class DeleteTask implements Runnable {
    public final DeleteMenuClickListener deleteMenuClickListener;

    public DeleteTask(DeleteMenuClickListener deleteMenuClickListener) {
        this.deleteMenuClickListener = deleteMenuClickListener;
    }

    @Override
    public void run() {
        try {
            try {
                // Mode 1 deletes by file path under recordingFolder; any other value deletes
                // through the tree URI with DocumentFile.
                int storageMode =
                        AppSettings.getRecorderPathState(deleteMenuClickListener.fileListFragment.getAppContext());

                if (storageMode == 1) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                        File recFile =
                                new File(deleteMenuClickListener.fileListFragment.recordingAdapter.recordingFolder,
                                        deleteMenuClickListener.fileListFragment.recordingAdapter.recordings.get(deleteMenuClickListener.info.position).name);
                        // Before API R the scan is started with no callback, and File.delete runs
                        // at once; its result becomes deleteSucceeded.
                        MediaScannerConnection.scanFile(deleteMenuClickListener.fileListFragment.getAppContext(),
                                new String[]{recFile.getAbsolutePath()}, null, null /*listener*/);

                        deleteMenuClickListener.fileListFragment.deleteSucceeded = recFile.delete();
                    } else {
                        File recFile =
                                new File(deleteMenuClickListener.fileListFragment.recordingAdapter.recordingFolder,
                                        deleteMenuClickListener.fileListFragment.recordingAdapter.recordings.get(deleteMenuClickListener.info.position).name);
                        // From API R the scan callback resolves the path to a content URI, and
                        // ScanDeleteListener deletes through the ContentResolver and sets
                        // deleteSucceeded there.
                        MediaScannerConnection.scanFile(deleteMenuClickListener.fileListFragment.getAppContext(),
                                new String[]{recFile.getAbsolutePath()}, null, new ScanDeleteListener(this));
                    }
                } else {
                    // Tree URIs need API 21; below that the method returns without deleting, and
                    // the finally block still posts the done message.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                        return;

                    // Taking persistable read and write permission keeps access to the tree across
                    // app restarts.
                    deleteMenuClickListener.fileListFragment.getAppContext().getContentResolver().takePersistableUriPermission(deleteMenuClickListener.fileListFragment.recordingAdapter.treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    DocumentFile treeDir = DocumentFile.fromTreeUri(deleteMenuClickListener.fileListFragment.getAppContext(), deleteMenuClickListener.fileListFragment.recordingAdapter.treeUri);
                    // findFile matches by display name and returns null when nothing matches; the
                    // NullPointerException from delete is then caught below.
                    DocumentFile recordingFile =
                            treeDir.findFile(deleteMenuClickListener.fileListFragment.recordingAdapter.recordings.get(deleteMenuClickListener.info.position).name);

                    deleteMenuClickListener.fileListFragment.deleteSucceeded = recordingFile.delete();
                }

                if (deleteMenuClickListener.fileListFragment.deleteSucceeded) {
                    System.out.println(
                            "delete: " + deleteMenuClickListener.fileListFragment.deleteSucceeded);
                    AppSettings.markStorageChanged(deleteMenuClickListener.fileListFragment.getAppContext(), 0L);
                }

                // The row at info.position is removed and the adapter redrawn after every attempt
                // that reaches here, including one where deleteSucceeded is false.
                deleteMenuClickListener.fileListFragment.recordingAdapter.recordings.remove(deleteMenuClickListener.info.position);
                deleteMenuClickListener.fileListFragment.recordingAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // Runs after a normal end, after the early return and after any caught exception, so
            // message 101 is sent in each case.
            deleteMenuClickListener.fileListFragment.handler.post(new DeleteDoneRunnable(this));
        }
    }
}
