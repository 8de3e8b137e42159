package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Full-screen touchpad mode: the whole desktop area is a pad. One finger moves the remote pointer
 * and a tap clicks, as on the floating pad; two fingers pan the desktop view.
 */
public class FullTouchPadView extends TouchPadView {
    private DesktopView desktopView;
    private Handler handler;

    public FullTouchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDesktopView(DesktopView desktopView) {
        this.desktopView = desktopView;
    }

    /** The session screen's handler. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onMove(MotionEvent event, TouchPadStatus status) {
        if (event.getPointerCount() > 1 && desktopView != null) {
            desktopView.panBy(status.dx, status.dy);
        } else {
            super.onMove(event, status);
        }
    }
}
