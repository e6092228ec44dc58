package tw.com.privaza.taiwanradio.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import app.ui.DragListCallback;

/**
 * A ListView whose rows can be reordered: a long press picks a row up, dragging moves it one row
 * at a time through the adapter's swapItems, and lifting the finger drops it and tells the callback.
 */
public class DynamicListView extends ListView {

    /**
     * The adapter swaps the two rows in its data and redraws.
     */
    public interface SwappableAdapter {
        void swapItems(int positionOne, int positionTwo);
    }

    public DragListCallback callback;
    /** Position of the row being dragged, or INVALID_POSITION. */
    public int dragPosition = INVALID_POSITION;

    public DynamicListView(Context context) {
        super(context);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener((parent, view, position, id) -> {
            dragPosition = position;
            return true;
        });
    }

    public void setCallback(DragListCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                int position = pointToPosition((int) event.getX(), (int) event.getY());
                if (position != INVALID_POSITION) {
                    SwappableAdapter adapter = (SwappableAdapter) getAdapter();
                    while (dragPosition < position) {
                        adapter.swapItems(dragPosition, dragPosition + 1);
                        dragPosition++;
                    }
                    while (dragPosition > position) {
                        adapter.swapItems(dragPosition, dragPosition - 1);
                        dragPosition--;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                if (callback != null) callback.onReordered();
                return true;
        }
        return true;
    }
}
