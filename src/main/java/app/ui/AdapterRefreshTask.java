package app.ui;

/**
 * refresh RecordingAdapter List
 */
public final class AdapterRefreshTask implements Runnable {
    public final FileListFragment outer;

    // constructor
    public AdapterRefreshTask (final FileListFragment caller) {
        this.outer = caller;
    }

    @Override
    public final void run () {
        // reload recordings
        if (this.outer.recordingAdapter != null) {
            // Reload first, then notify, so the list redraws from the fresh recordings; skipped
            // while no adapter exists.
            this.outer.recordingAdapter.reloadRecordings();
            this.outer.recordingAdapter.notifyDataSetChanged();
        }
    }
}
