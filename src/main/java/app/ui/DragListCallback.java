package app.ui;

/**
 * Marker type the drag list's host context must implement.
 */
public interface DragListCallback {
}
