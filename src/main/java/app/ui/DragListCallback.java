package app.ui;

/**
 * The drag list's host context implements it to keep the order the user dragged.
 */
public interface DragListCallback {
	/** A dragged row was dropped; the list's adapter holds the new order. */
	void onReordered();
}
