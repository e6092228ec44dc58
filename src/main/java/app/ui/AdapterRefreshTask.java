/*
 * Runnable that refreshes the file list fragment's recording adapter when it runs, so the refresh
 * can be posted from any scheduler.
 */
package app.ui;

/**
 * refresh RecordingAdapter List
 */
public final class AdapterRefreshTask implements Runnable {
    public final FileListFragment fragment;

    // constructor
    public AdapterRefreshTask (final FileListFragment caller) {
        this.fragment = caller;
    }

    @Override
    public final void run () {
        // reload recordings
        if (this.fragment.recordingAdapter != null) {
            // Reloading comes before notifying, so the list redraws from the new data; with no
            // adapter yet, the task does nothing.
            this.fragment.recordingAdapter.reloadRecordings();
            this.fragment.recordingAdapter.notifyDataSetChanged();
        }
    }
}
