package app.ui;

/**
 * refresh RecordingAdapter List
 */
public final class AdapterRefreshTask implements Runnable {
    public final ChannelFragment.ChannelSection.ChannelFragmentHolder outer;

    // constructor
    public AdapterRefreshTask (final ChannelFragment.ChannelSection.ChannelFragmentHolder caller) {
        this.outer = caller;
    }

    @Override
    public final void run () {
        // reload recordings
        if (this.outer.section.host.recordingAdapter != null) {
            // Reload first, then notify, so the list redraws from the fresh recordings; skipped
            // while no adapter exists.
            this.outer.section.host.recordingAdapter.reloadRecordings();
            this.outer.section.host.recordingAdapter.notifyDataSetChanged();
        }
    }
}
