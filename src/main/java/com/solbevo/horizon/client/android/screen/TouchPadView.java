package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.solbevo.horizon.client.android.R;

/**
 * The pad of the floating touchpad: a finger moving on it moves the remote pointer by its steps, a
 * tap clicks. It also listens to the pad's left and right buttons, which hold their mouse button
 * while pressed, so that moving with a button held drags.
 */
public class TouchPadView extends View implements View.OnTouchListener {
    protected TouchPadController controller;
    private final TouchPadStatus status = new TouchPadStatus();
    private final int touchSlop;
    private float downX, downY, lastX, lastY;
    private boolean moved;

    public TouchPadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setController(TouchPadController controller) {
        this.controller = controller;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop) {
                    break;
                }
                moved = true;
                status.dx = Math.round(event.getX() - lastX);
                status.dy = Math.round(event.getY() - lastY);
                lastX += status.dx;
                lastY += status.dy;
                onMove(event, status);
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // A tap: the left button down and up where the pointer is.
                    status.dx = status.dy = 0;
                    status.leftButton = 1;
                    controller.onTouchpadMove(status);
                    status.leftButton = 0;
                    controller.onTouchpadMove(status);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** A step of the finger; with a button held it drags, without panning the desktop. */
    protected void onMove(MotionEvent event, TouchPadStatus status) {
        if (status.leftButton != 0 || status.rightButton != 0) {
            controller.onTouchpadScroll(status);
        } else {
            controller.onTouchpadMove(status);
        }
    }

    /** The left and right buttons: pressed holds the mouse button, released lets it go. */
    @Override
    public boolean onTouch(View button, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL) {
            return false;
        }
        int pressed = action == MotionEvent.ACTION_DOWN ? 1 : 0;
        if (button.getId() == R.id.button_left) {
            status.leftButton = pressed;
        } else if (button.getId() == R.id.button_right) {
            status.rightButton = pressed;
        }
        status.dx = status.dy = 0;
        controller.onTouchpadMove(status);
        return false;
    }
}
