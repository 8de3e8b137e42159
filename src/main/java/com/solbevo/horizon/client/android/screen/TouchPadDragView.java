/*
 * Turns finger moves on this view into steps of raw screen position for the drag callback, so the
 * floating pad window can follow the finger.
 */
package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The title bar of the floating touchpad: dragging it moves the window by the finger's steps.
 */
public class TouchPadDragView extends View {
    public interface DragCallback {
        void onDrag(float dx, float dy);
    }

    private DragCallback callback;
    private float lastX, lastY;

    public TouchPadDragView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragCallback(DragCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && callback != null) {
            callback.onDrag(event.getRawX() - lastX, event.getRawY() - lastY);
        }
        // Raw coordinates are stored on every event, the down included. The first move therefore
        // gives the step since the down, and moving the window does not shift them.
        lastX = event.getRawX();
        lastY = event.getRawY();
        return true;
    }
}
