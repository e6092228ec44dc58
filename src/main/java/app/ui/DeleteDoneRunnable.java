/*
 * Posted when a delete attempt ends, it sends empty message 101 to the owning file list fragment's
 * handler.
 */
package app.ui;

public class DeleteDoneRunnable implements Runnable {
    public final DeleteTask deleteTask;

    public DeleteDoneRunnable(DeleteTask deleteTask) {
        this.deleteTask = deleteTask;
    }

    @Override
    public void run() {
        deleteTask.deleteMenuClickListener.fileListFragment.handler.sendEmptyMessage(101);
    }
}
