package com.solbevo.horizon.client.android.screen;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Lets a floating window (pie toolbar, sidebar tab, key panel) be dragged over its anchor by a
 * handle view. A touch that moves farther than the slop drags the window in the allowed direction;
 * one that doesn't is a tap.
 */
public class DragController implements View.OnTouchListener {
    public enum DragDirection {
        OMNIDIRECTIONAL,
        VERTICAL
    }

    /** What the dragged window's owner hears; each has an empty default. */
    public interface DragListener {
        default void onDragStart() {}

        default void onDragMove(int x, int y) {}

        default void onDragEnd() {}

        /** The drag ended: the owner may move the window to an edge. */
        default void snapToEdge() {}

        /** The window was moved to x, y (window coordinates). */
        default void moveTo(int x, int y) {}

        default void setOffset(int x, int y) {}

        /** A tap on the handle, without a drag. */
        default void onShow() {}

        default void onHide() {}
    }

    private final View anchor;
    private final PopupWindow window;
    private DragListener listener;
    private DragDirection direction = DragDirection.OMNIDIRECTIONAL;
    private boolean enabled = true;
    private int minSquaredDistance;
    private boolean dragging;
    private float downX, downY;
    private int startX, startY;

    public DragController(View anchor, PopupWindow window) {
        this.anchor = anchor;
        this.window = window;
    }

    public void setDragView(View handle) {
        handle.setOnTouchListener(this);
    }

    public void setDragListener(DragListener listener) {
        this.listener = listener;
    }

    public void setDragEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setMinSquaredDistance(int minSquaredDistance) {
        this.minSquaredDistance = minSquaredDistance;
    }

    public void setDirection(DragDirection direction) {
        this.direction = direction;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!enabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                int[] location = new int[2];
                window.getContentView().getLocationOnScreen(location);
                int[] anchorLocation = new int[2];
                anchor.getLocationOnScreen(anchorLocation);
                startX = location[0] - anchorLocation[0];
                startY = location[1] - anchorLocation[1];
                dragging = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = direction == DragDirection.VERTICAL ? 0 : event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging && dx * dx + dy * dy > minSquaredDistance) {
                    dragging = true;
                    if (listener != null) listener.onDragStart();
                }
                if (dragging) {
                    int x = startX + (int) dx;
                    int y = startY + (int) dy;
                    window.update(x, y, -1, -1, true);
                    if (listener != null) {
                        listener.setOffset(x, y);
                        listener.moveTo(x, y);
                        listener.onDragMove(x, y);
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (dragging) {
                        listener.onDragEnd();
                        listener.snapToEdge();
                    } else {
                        listener.onShow();
                    }
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging && listener != null) listener.onDragEnd();
                dragging = false;
                return true;
            default:
                return false;
        }
    }
}
