/*
 * Routes mouse input to a DesktopView and manages Android pointer capture for it. Touch-style
 * actions go to the desktop's mouse handler and all other actions to its generic-motion handler.
 * While capture is on, a listener on the focused view feeds captured events through the same
 * routing. setDesktopView must be called before any event arrives, because the routing uses the
 * desktop view without a null check.
 */
package com.solbevo.horizon.client.android.presentation;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.screen.DesktopView;
import com.solbevo.horizon.client.android.util.Utility;

public class PresentationMouseHandleView extends View {
    private static String logTag = "PresentationMouseHandleView";

    private DesktopView desktopView;
    private boolean pointerCaptured = false;

    public float pointerSensitivity = 1.0f;

    public PresentationMouseHandleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public boolean dispatchMotionEvent(View viewTarget, MotionEvent event)
    {
        int action = event.getActionMasked();
        // Down, move, cancel, outside and up take the mouse path. Anything else, such as hover or
        // scroll, goes to the generic handler, and the event is always reported as consumed.
        if(!(action==MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE || action == MotionEvent.ACTION_UP)){
            desktopView.onGenericMotionEvent(event);
        }else {
            desktopView.handleMouseEvent(event);
        }
        return true;
    }

    public void releaseCapture()
    {
        if (Utility.isAlwaysSupported() && pointerCaptured)
        {
            releasePointerCapture();
            pointerCaptured = false;
        }
    }

    public void captureMouse()
    {
        if (Utility.isAlwaysSupported() && !pointerCaptured)
        {
            requestPointerCapture();
            // The flag records the request, so repeat calls do nothing until releaseCapture clears
            // it.
            pointerCaptured = true;
        }
    }

    public void resetCapturePointerListener()
    {
        if( Utility.isAlwaysSupported() && pointerCaptured )
        {
            View focused = ((Activity)this.getContext()).getCurrentFocus();

            if (focused == null) {
                // Captured pointer events go to the focused view, so when nothing is focused this
                // view takes focus to have a view to attach the listener to.
                this.requestFocus();
                focused = ((Activity)this.getContext()).getCurrentFocus();
            }

            AppLog.debug(logTag, "resetCapturePointerListener, focused " + focused);

            if (focused != null) {
                focused.setOnCapturedPointerListener(new OnCapturedPointerListener() {
                    @Override
                    public boolean onCapturedPointer(View view, MotionEvent event) {
                        return PresentationMouseHandleView.this.dispatchMotionEvent(view, event);
                    }
                });
            }
        }
    }

    public void setDesktopView(DesktopView view)
    {
        desktopView = view;
        desktopView.setMouseHandle(this);
    }
}
