/*
 * Feeds each touch event through one state machine. The machine tracks whether the finger has
 * moved past the slop, whether a second finger ever came down, and whether a one-finger drag is
 * running. It turns these into listener calls: a show-press after the tap timeout, a tap on a
 * still single-finger up, a drag or a multi-finger scroll, and a fling when a scroll ends fast
 * enough. Steps are measured from the mean position of the fingers still down. That position is
 * stored after every event.
 */
package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Down, tap, scroll and fling detection for the desktop, with a drag state: one finger that moves
 * past the touch slop drags (the listener holds the button down until onDragEnd), while two or more
 * fingers scroll and may fling. Every move is reported through onScroll with the step since the last
 * event.
 */
public class GestureHelper {
    public interface GestureListener {
        boolean onDown(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        void onScroll(float dx, float dy, MotionEvent e);

        void onDragStart();

        void onDragEnd();

        boolean onFling(float velocityX, float velocityY, MotionEvent e1, MotionEvent e2);

        boolean onShowPress(MotionEvent e);
    }

    private final GestureListener listener;
    /**
     * The show-press runnable is posted on the main looper and removed as soon as the gesture
     * turns into anything but a still press.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int touchSlopSquare;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private MotionEvent downEvent;
    private float lastX, lastY;
    private boolean moved;
    private boolean multiTouch;
    private boolean dragging;

    private final Runnable showPress = new Runnable() {
        @Override
        public void run() {
            listener.onShowPress(downEvent);
        }
    };

    public GestureHelper(Context context, GestureListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        int slop = configuration.getScaledTouchSlop();
        // The slop is kept squared so the move test can compare squared distances without a square
        // root.
        touchSlopSquare = slop * slop;
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public boolean isDragging() {
        return dragging;
    }

    public boolean handleTouch(MotionEvent event) {
        // The tracker lives from the first event until the next up, so it collects the whole
        // gesture.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        float x = focusX(event);
        float y = focusY(event);
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (downEvent != null) {
                    downEvent.recycle();
                }
                // The down event is copied because the framework reuses the events it delivers;
                // the copy serves the slop test and the fling call.
                downEvent = MotionEvent.obtain(event);
                moved = multiTouch = dragging = false;
                handler.postDelayed(showPress, ViewConfiguration.getTapTimeout());
                handled = listener.onDown(event);
                break;
            // A finger added or lifted during a drag leaves it a drag. Otherwise the gesture
            // counts as multi-touch until the next down, so it scrolls and never taps.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The focus point jumps when a finger comes or goes: start the steps from it.
                multiTouch |= !dragging;
                handler.removeCallbacks(showPress);
                break;
            case MotionEvent.ACTION_MOVE: {
                // Steps run from the last position to the new one, so a finger moving from x 100
                // to 110 gives dx -10.
                float dx = lastX - x;
                float dy = lastY - y;
                if (!moved) {
                    float tx = x - downEvent.getX();
                    float ty = y - downEvent.getY();
                    // A single finger inside the slop reports nothing, yet its position is still
                    // stored below. The first step after the slop is therefore the step since the
                    // previous event, not since the down. Multi-touch skips the test and scrolls
                    // on its first move.
                    if (!multiTouch && tx * tx + ty * ty <= touchSlopSquare) {
                        break;
                    }
                    moved = true;
                    handler.removeCallbacks(showPress);
                    if (!multiTouch) {
                        dragging = true;
                        listener.onDragStart();
                    }
                }
                listener.onScroll(dx, dy, event);
                handled = true;
                break;
            }
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(showPress);
                if (dragging) {
                    dragging = false;
                    listener.onDragEnd();
                    handled = true;
                } else if (!moved && !multiTouch) {
                    handled = listener.onSingleTapUp(event);
                } else if (moved) {
                    // The velocity is in pixels per second; it is over the minimum if either axis
                    // is.
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    float vy = velocityTracker.getYVelocity();
                    if (Math.abs(vx) > minFlingVelocity || Math.abs(vy) > minFlingVelocity) {
                        handled = listener.onFling(vx, vy, downEvent, event);
                    }
                }
                velocityTracker.recycle();
                velocityTracker = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(showPress);
                if (dragging) {
                    dragging = false;
                    listener.onDragEnd();
                }
                break;
            default:
                break;
        }
        // Storing the focus after pointer down and up events keeps the jump they cause out of the
        // next step.
        lastX = x;
        lastY = y;
        return handled;
    }

    /** The mean position of the fingers still down. */
    private static float focusX(MotionEvent event) {
        return focus(event, true);
    }

    private static float focusY(MotionEvent event) {
        return focus(event, false);
    }

    private static float focus(MotionEvent event, boolean x) {
        // On a pointer-up the lifting finger is still in the event, so it is skipped. For fingers
        // at x 100 and 300, with the one at 300 lifting, the focus is 100, not 200.
        int skip = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sum = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sum += x ? event.getX(i) : event.getY(i);
                count++;
            }
        }
        // With no finger counted the focus is 0.
        return count == 0 ? 0 : sum / count;
    }
}
