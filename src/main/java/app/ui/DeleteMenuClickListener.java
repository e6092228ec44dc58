/*
 * Handles the confirm button of the delete dialog for one row of the recording list by queueing
 * work on the fragment's handler.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.AdapterView;

public class DeleteMenuClickListener implements DialogInterface.OnClickListener {
    public final AdapterView.AdapterContextMenuInfo info;

    public final FileListFragment fileListFragment;

    public DeleteMenuClickListener(FileListFragment fileListFragment, AdapterView.AdapterContextMenuInfo info) {
        this.fileListFragment = fileListFragment;
        this.info = info;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fileListFragment.handler.sendEmptyMessage(100);
        // Message 100 is queued first, so it is handled before DeleteTask runs 200 ms later on the
        // same handler.
        fileListFragment.handler.postDelayed(new DeleteTask(this), 200);
    }
}
