/*
 * Drives the floating touchpad popup and sends touchpad motion to the remote cursor.
 * toggleTouchpad or updateWindowPosition places the popup at the bottom centre of the anchor. Its
 * drag bar moves it through dragListener, and clampToBounds keeps it inside the scaled desktop.
 * onTouchpadMove and onTouchpadScroll add the pad's deltas to the shared ScreenState cursor, clamp
 * it to the desktop or the region under it, and send an absolute MouseState. onTouchpadMove also
 * pans the DesktopView when the cursor pushes past an inset edge, then limits the cursor with
 * clampMovement.
 */
package com.solbevo.horizon.client.android.screen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;

/**
 * Acts as a controller for the touchpad utilities:
 * the floating touchpad window and the full touchpad view.
 */
public class TouchPadController implements View.OnClickListener {

    public boolean isEnabled;
    public boolean isRelative;
    public boolean isLocked;
    private Activity activity;
    private PopupWindow touchpadWindow; // Floating touchpad
    private FullTouchPadView fullTouchPad; // Full touchpad
    private FullTouchPadView currentFullPad; // Full touchpad currently in use
    private View anchorView;
    private int offsetX;
    private int offsetY;
    private int width;
    private int height;
    /**
     * The anchor's top-left corner within its window. It is filled when the popup is placed and
     * serves as the lower drag bound.
     */
    private int[] windowLocation = new int[2];
    private DesktopView desktopView;
    private TouchPadDragView.DragCallback dragListener = new TouchPadDragView.DragCallback() {
        private float remainderX;
        private float remainderY;

        @Override
        public void onDrag(float dx, float dy) {
            // Whole pixels are applied; the fraction of each delta is carried to the next event.
            float fx = dx + remainderX;
            float fy = dy + remainderY;
            int stepX = (int) fx;
            int stepY = (int) fy;
            // Two moves of 0.6 give steps of 0 and then 1, with 0.2 carried forward.
            remainderX = fx - stepX;
            remainderY = fy - stepY;
            offsetX += stepX;
            offsetY += stepY;

            // Clamping comes before update, so the showing popup never moves outside the bounds.
            clampToBounds();
            touchpadWindow.update(offsetX, offsetY, -1, -1, true);
        }
    };

    public TouchPadController(Activity activity, DesktopView desktopView) {
        this.activity = activity;
        this.anchorView = desktopView;
        this.touchpadWindow = createTouchpadWindow(activity);
        this.desktopView = desktopView;
        // initialize fullTouchPad and setup controller
        this.fullTouchPad = (FullTouchPadView) View.inflate(activity, R.layout.view_full_touchpad, null).findViewById(R.id.full_touchpad);
        // Starts as the built-in pad. setFullTouchPad can replace it, and rebindFullPad restores
        // it.
        currentFullPad = fullTouchPad;
        currentFullPad.setController(this);
        currentFullPad.setDesktopView(desktopView);
    }

    private PopupWindow createTouchpadWindow(Context context) {
        TouchPadViewGroup content = (TouchPadViewGroup) View.inflate(activity, R.layout.view_touchpad, null);
        content.setController(this);

        TouchPadDragView dragBar = (TouchPadDragView) content.findViewById(R.id.dragbar);
        dragBar.setDragCallback(dragListener);

        TouchPadView touchpad = (TouchPadView) content.findViewById(R.id.touchpad);
        touchpad.setController(this);

        Button leftButton = (Button) content.findViewById(R.id.button_left);
        // Both buttons share the touchpad's touch listener, so button presses reach it along with
        // pad motion.
        leftButton.setOnTouchListener(touchpad);

        Button rightButton = (Button) content.findViewById(R.id.button_right);
        rightButton.setOnTouchListener(touchpad);

        Button close = (Button) content.findViewById(R.id.button_close);
        close.setOnClickListener(this);

        Resources resources = context.getResources();
        Drawable background = resources.getDrawable(R.drawable.touchpad_background);
        // Alpha 200 out of 255 leaves the pad slightly see-through.
        background.setAlpha(200);

        PopupWindow window = new PopupWindow(context);
        window.setBackgroundDrawable(background);
        window.setContentView(content);
        window.setFocusable(false);
        window.setTouchable(true);

        DisplayMetrics metrics = resources.getDisplayMetrics();
        double max = Math.min(metrics.widthPixels / 2.0, metrics.heightPixels / 2.0);

        // Uses 317 by 307 dp when both fit under half the smaller screen side, otherwise a square
        // of that size. A 1080 by 1920 screen at density 3 gives max 540; 951 exceeds it, so the
        // pad is 540 by 540.
        if (((317f * metrics.density) < max) && ((307f * metrics.density) < max)) {
            width = (int) (317f * metrics.density);
            height = (int) (307f * metrics.density);
        } else {
            width = height = (int) max;
        }

        window.setWidth(width);
        window.setHeight(height);
        return window;
    }

    /**
     * Bounds run from the anchor's window origin to that origin plus the desktop size scaled by
     * base and user zoom. A width of 1000 at total scale 1.5 gives maxX of origin + 1500.
     */
    private void clampToBounds() {
        ScreenState state = ScreenState.getInstance();

        float sx = state.baseScaleX * state.scaleX;
        float sy = state.baseScaleY * state.scaleY;

        int minX = windowLocation[0];
        int minY = windowLocation[1];
        int maxX = (int) (state.currentWidth * sx) + minX;
        int maxY = (int) (state.currentHeight * sy) + minY;

        offsetX = Math.min(maxX, Math.max(offsetX, minX));
        offsetY = Math.min(maxY, Math.max(offsetY, minY));
    }

    public boolean isTouchpadShowing() {
        return touchpadWindow.isShowing();
    }

    /**
     * Holds the cursor inside the visible area on each side that is panning. It does nothing with
     * more than one region. It acts only when viewX or viewY differs from its base scale or the
     * zoomed desktop is taller than the view.
     */
    public void clampMovement(boolean left, boolean top, boolean right, boolean bottom) {
        ScreenState state = ScreenState.getInstance();

        if (state.regions.size() > 1) {
            return;
        }

        float sx = state.baseScaleX * state.scaleX;
        float sy = state.baseScaleY * state.scaleY;

        float dx = state.viewX - state.baseScaleX;
        float dy = state.viewY - state.baseScaleY;
        if ((Math.abs(dx) > Float.MIN_VALUE) || (Math.abs(dy) > Float.MIN_VALUE)
                || (desktopView.getHeight() < state.currentHeight * state.scaleY)) {
            // A negative leftOffset means content is scrolled off to the left. Cursor x is then
            // kept at or beyond -leftOffset / sx.
            if (left && (state.leftOffset < 0)) {
                state.posX = Math.max(state.posX, -state.leftOffset / sx);
            }

            if (right) {
                float widthd = desktopView.getWidth() - state.leftOffset;
                // The right limit is the view width minus leftOffset, converted to desktop units
                // by the same scale.
                state.posX = Math.min(state.posX, widthd / sx);
            }

            if (top && (state.topOffset < 0)) {
                state.posY = Math.max(state.posY, -state.topOffset / sy);
            }

            if (bottom) {
                float heightd = desktopView.getHeight() - state.topOffset;
                state.posY = Math.min(state.posY, heightd / sy);
            }

        }
    }

    /**
     * Acts only when the full-screen touchpad setting is on. It closes a showing popup and makes
     * the cursor visible again.
     */
    public void dismissIfShown() {
        if (ResolutionSettings.getInstance().isFullScreenTouchpad()) {
            if (touchpadWindow.isShowing()) {
                touchpadWindow.dismiss();
                desktopView.setTouchpadOpen(false);
                desktopView.setCursorVisible(true);
            }
        }
    }

    public void rebindFullPad() {
        setFullTouchPad(fullTouchPad);
    }

    /**
     * Re-centres the popup only while it is showing.
     */
    public void updateWindowPosition() {
        if (!touchpadWindow.isShowing()) {
            return;
        }
        // >> binds more loosely than -, so this is the width difference halved. A 1000-wide anchor
        // and a 400-wide pad give 300.
        offsetX = anchorView.getWidth() - width >> 1;
        offsetY = Math.max(anchorView.getHeight() - height, 0);
        anchorView.getLocationInWindow(windowLocation);
        offsetX += windowLocation[0];
        offsetY += windowLocation[1];
        touchpadWindow.update(offsetX, offsetY, -1, -1, true);
    }

    public void onTouchpadMove(TouchPadStatus status) {

        ScreenState state = ScreenState.getInstance();

        // Default limits are the whole extent minus one. A single region uses its own size
        // instead.
        float maxX = state.maxX + 0.0f - 1.0f;
        float maxY = state.maxY + 0.0f - 1.0f;
        if (state.regions.size() == 1) {
            maxX = state.currentWidth + 0.0f - 1.0f;
            maxY = state.currentHeight + 0.0f - 1.0f;
        }

        float sx = state.baseScaleX * state.scaleX;
        float sy = state.baseScaleY * state.scaleY;

        // Deltas are applied before the pan test, so the test sees the new position.
        state.posX += status.dx;
        state.posY += status.dy;

        // Each pan flag needs the scaled position past an inset edge and motion toward that edge.
        // With sy 1, zero insets and an 800-high view, posY 800 moving down sets downPan.
        boolean downPan = ((state.posY * sy - state.insetTop) >= (desktopView.getHeight() - state.insetBottom * sy))
                && (status.dy > 0);
        boolean upPan = ((state.posY * sy) <= state.insetTop) && (status.dy < 0);
        boolean rightPan = (state.posX * sx - state.insetLeft) >= (desktopView.getWidth() - state.insetRight * sx)
                && (status.dx > 0);
        boolean leftPan = ((state.posX * sx) <= state.insetLeft) && (status.dx < 0);

        // Pan when the cursor crosses an inset edge of the view while moving outwards.
        if (downPan || upPan || rightPan || leftPan) {
            // Content is panned by the negated deltas, scaled to view pixels.
            desktopView.panBy(-status.dx * sx, -status.dy * sy);
        }
        state.posX = Math.min(maxX, Math.max(state.posX, 0.0f));

        // With several regions, the y limit comes from a region containing the cursor x at y 1.
        // The last match wins, and if none matches the overall limit stays.
        if (state.regions.size() > 1) {
            for (ScreenState.DesktopRegion region : state.regions) {
                if (region.bounds.contains((int) state.posX, 1)) {
                    maxY = region.bounds.bottom + 0.0f - 1.0f;
                }
            }
        }

        state.posY = Math.min(maxY, Math.max(state.posY, 0.0f));
        // The pan flags tell clampMovement which sides to limit.
        clampMovement(leftPan, upPan, rightPan, downPan);
        // cursorX and cursorY are relative to the origin, while MouseState receives the absolute
        // position.
        state.cursorX = (int) state.posX - state.originX;
        state.cursorY = (int) state.posY - state.originY;

        MouseState mstate = new MouseState();
        mstate.x = (int) state.posX;
        mstate.y = (int) state.posY;
        mstate.button0 = status.leftButton;
        mstate.button2 = status.rightButton;
        mstate.isScaled = false;
        // Sent as an unscaled absolute position. The pad's left and right buttons map to button0
        // and button2.
        mstate.isAbsolute = true;
        Native.getInstance().sendMouseEvent(mstate);
        state.setCursorDirty(false);
        state.commitCursor();

    }

    /**
     * Makes the same cursor update as onTouchpadMove, but without panning or clampMovement.
     */
    public void onTouchpadScroll(TouchPadStatus status) {
        ScreenState state = ScreenState.getInstance();

        float maxX = state.maxX + 0.0f - 1.0f;
        float maxY = state.maxY + 0.0f - 1.0f;
        if (state.regions.size() == 1) {
            maxX = state.currentWidth + 0.0f - 1.0f;
            maxY = state.currentHeight + 0.0f - 1.0f;
        }

        state.posX += status.dx;
        state.posY += status.dy;

        state.posX = Math.min(maxX, Math.max(state.posX, 0.0f));

        if (state.regions.size() > 1) {
            for (ScreenState.DesktopRegion region : state.regions) {
                if (region.bounds.contains((int) state.posX, 1)) {
                    maxY = region.bounds.bottom + 0.0f - 1.0f;
                }
            }
        }

        state.posY = Math.min(maxY, Math.max(state.posY, 0.0f));

        state.cursorX = (int) state.posX - state.originX;
        state.cursorY = (int) state.posY - state.originY;

        MouseState mstate = new MouseState();
        mstate.x = (int) state.posX;
        mstate.y = (int) state.posY;
        mstate.button0 = status.leftButton;
        mstate.button2 = status.rightButton;
        mstate.isScaled = false;
        mstate.isAbsolute = true;
        Native.getInstance().sendMouseEvent(mstate);
        state.setCursorDirty(false);
        state.commitCursor();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Closing only dismisses the popup; unlike dismissIfShown, it leaves cursor visibility
        // alone.
        if (id == R.id.button_close) {
            touchpadWindow.dismiss();
            desktopView.setTouchpadOpen(false);
        }
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    public void setDesktopView(DesktopView desktopView) {
        this.desktopView = desktopView;
        if (currentFullPad != null) {
            currentFullPad.setDesktopView(desktopView);
        }
    }

    public void setFullTouchPad(FullTouchPadView fullTouchPad) {
        currentFullPad = fullTouchPad;
    }

    public void setHandler(Handler handler) {
        if (currentFullPad != null) {
            currentFullPad.setHandler(handler);
        }
    }

    /**
     * Does nothing in full-screen touchpad mode. Otherwise it closes a showing popup, or opens it
     * at the bottom centre of the anchor, placed as in updateWindowPosition.
     */
    public void toggleTouchpad() {
        if (ResolutionSettings.getInstance().isFullScreenTouchpad()) {
            return;
        } else {
            if (touchpadWindow.isShowing()) {
                touchpadWindow.dismiss();
                desktopView.setTouchpadOpen(false);
            } else {
                offsetX = anchorView.getWidth() - width >> 1;
                offsetY = Math.max(anchorView.getHeight() - height, 0);
                anchorView.getLocationInWindow(windowLocation);
                offsetX += windowLocation[0];
                offsetY += windowLocation[1];
                touchpadWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, offsetX, offsetY);
                desktopView.setTouchpadOpen(true);
            }
        }
    }
}
