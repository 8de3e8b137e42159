/*
 * Sends each touch event through three recognisers, the platform GestureDetector and
 * ScaleGestureDetector plus GestureHelper, and forwards what they report to one TouchListener.
 * Taps, double taps and long presses come from GestureDetector. Down, tap-up, scroll, drag start
 * and end, fling and show-press come from GestureHelper. Pinch scaling comes from
 * ScaleGestureDetector but is dropped while GestureHelper reports a drag. TouchListenerAdapter
 * gives empty defaults, so callers override only what they need.
 */
package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * TouchInputHandler captures all touch related gestures and dispatches them to the delegate listener.
 */
public class TouchInputHandler {
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private GestureHelper gestureHelper;
    private TouchListener listener;

    public TouchInputHandler(Context context, TouchListener listener) {
        this.listener = listener;
        // Only double tap, long press and confirmed single tap are taken from the platform
        // detector. Its other callbacks keep their defaults.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return TouchInputHandler.this.listener.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                TouchInputHandler.this.listener.onLongPress(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return TouchInputHandler.this.listener.onSingleTap(e);
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Returning true even when the scale is skipped makes the detector measure each
                // scale factor from the previous event rather than letting it build up.
                if (!gestureHelper.isDragging()) {
                    TouchInputHandler.this.listener.onScale(detector);
                }
                return true;
            }
        });
        // Created in the constructor before any event arrives, so gestureHelper is already set
        // when onScale reads it.
        gestureHelper = new GestureHelper(context, new GestureHelper.GestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return TouchInputHandler.this.listener.onDown(e);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return TouchInputHandler.this.listener.onSingleTapUp(e);
            }

            @Override
            public void onScroll(float dx, float dy, MotionEvent e) {
                TouchInputHandler.this.listener.onScroll(dx, dy, e);
            }

            @Override
            public void onDragEnd() {
                TouchInputHandler.this.listener.onDragEnd();
            }

            @Override
            public void onDragStart() {
                TouchInputHandler.this.listener.onDragStart();
            }

            @Override
            public boolean onFling(float velocityX, float velocityY, MotionEvent e1, MotionEvent e2) {
                return TouchInputHandler.this.listener.onFling(velocityX, velocityY, e1, e2);
            }

            @Override
            public boolean onShowPress(MotionEvent e) {
                return TouchInputHandler.this.listener.onShowPress(e);
            }
        });
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        // The non-short-circuit | makes every detector see every event, even when an earlier one
        // consumed it. The result is true if any of them did.
        boolean consumed = scaleDetector.onTouchEvent(event) | gestureDetector.onTouchEvent(event);
        consumed |= gestureHelper.handleTouch(event);
        return consumed;
    }

    public interface TouchListener {

        boolean onDown(MotionEvent e);

        boolean onSingleTapUp(MotionEvent e);

        void onScroll(float dx, float dy, MotionEvent e);

        void onDragEnd();

        void onDragStart();

        boolean onFling(float velocityX, float velocityY, MotionEvent e1, MotionEvent e2);

        boolean onShowPress(MotionEvent e);

        boolean onSingleTap(MotionEvent e);

        boolean onDoubleTap(MotionEvent e);

        void onLongPress(MotionEvent e);

        void onScale(ScaleGestureDetector detector);
    }

    /**
     * Every boolean callback returns false and every void one does nothing.
     */
    public static class TouchListenerAdapter implements TouchListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onScroll(float dx, float dy, MotionEvent e) {

        }

        @Override
        public void onDragEnd() {

        }

        @Override
        public void onDragStart() {

        }

        @Override
        public boolean onFling(float velocityX, float velocityY, MotionEvent e1, MotionEvent e2) {
            return false;
        }

        @Override
        public boolean onShowPress(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onSingleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public void onScale(ScaleGestureDetector detector) {

        }
    }
}
