package com.solbevo.horizon.client.android.keyboard;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.solbevo.horizon.client.android.screen.DragController;

public abstract class KeyboardPopup extends ToggleKey implements DragController.DragListener {

    protected Context context;
    protected PopupWindow popupWindow;
    protected View anchorView;
    protected int offsetX;
    protected int offsetY;
    protected DragController popupPositioner;

    KeyboardPopup(Context context, KeyboardManager keyboard, View anchorView) {
        super(keyboard);
        this.context = context;
        this.anchorView = anchorView;
        popupWindow = new PopupWindow(context);
        popupWindow.setClippingEnabled(false);
    }

    @Override
    public void onShow() {
    }

    @Override
    public void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    @Override
    public void onHide() {
    }

    @Override
    public boolean isOn() {
        return !!popupWindow.isShowing();
    }

    @Override
    protected void onActivated() {
        setActive(true);
    }

    @Override
    protected void onDeactivated() {
        popupWindow.dismiss();
    }

    /**
     * Shows the panel's content, or hides it.
     */
    public void setActive(boolean isActive) {
        if (isActive) {
            onContentShown();
        } else if (isOn()) {
            onDeactivated();
        }
    }

    /**
     * Shows the popup at the stored offsets.
     */
    protected void onContentShown() {
        measurePopup();
        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, offsetX, offsetY);
    }

    public void measurePopup() {
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) this.context).getWindowManager().getDefaultDisplay()
                .getMetrics(dm);

        View contentView = popupWindow.getContentView();

        contentView.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels,
                View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(
                dm.heightPixels, View.MeasureSpec.AT_MOST));

        popupWindow.setWidth(contentView.getMeasuredWidth());
        popupWindow.setHeight(contentView.getMeasuredHeight());
    }

    public void attachView(View view) {
        if (popupPositioner == null) {
            popupPositioner = new DragController(anchorView, popupWindow);
        }
        popupPositioner.setDragView(view);
    }

    public PopupWindow getPopupWindow() {
        return popupWindow;
    }

    public void setContentLayout(int resId) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(resId, null);
        popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setContentView(contentView);

        // Clear the default popup background
        popupWindow.setBackgroundDrawable(null);
    }

    public void showAtOffset(int offsetX, int offsetY) {
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        offsetX += location[0];
        offsetY += location[1];
        this.offsetX = offsetX;
        this.offsetY = offsetY;

        popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, offsetX,
                offsetY);
    }

    public void updatePosition(int offsetX, int offsetY) {
        if (offsetX > anchorView.getWidth() - popupWindow.getWidth()) {
            offsetX = anchorView.getWidth() - popupWindow.getWidth();
        }
        if (offsetX < 0) {
            offsetX = 0;
        }
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // -1 keeps the current width and height
        popupWindow.update(offsetX, offsetY, -1, -1, true);
    }
}
