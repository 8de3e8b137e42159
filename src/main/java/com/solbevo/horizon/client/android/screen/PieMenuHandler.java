/*
 * Manages a floating menu button and the pie menu that opens from it, each shown in its own
 * PopupWindow over the anchor view. DragController moves the button and calls back: moveTo clamps
 * each position, snapToEdge runs on release and onShow opens the menu. posX and posY hold the
 * button's top-left corner and onRight records the side it docks to. Every show and snap method
 * shares these fields, so the menu opens beside wherever the button last rested. The side and
 * vertical ratio are read from shared preferences in the constructor and written back on each
 * snap.
 */
package com.solbevo.horizon.client.android.screen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.appshift.AppShiftEnabledCheck;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

@TargetApi(12)
public class PieMenuHandler implements DragController.DragListener {
    private final String tag = "PieMenuHandler";
    private DragController dragHelper;
    private Activity activity;
    private float density;
    private ImageView imageView;
    private AppShiftEnabledCheck appShiftHandler;
    private PopupWindow imageWindow;
    private PopupWindow menuWindow;
    private PieMenuView pieMenuView;
    private View anchorView;
    private int menuWidth;
    private int menuHeight;
    private int posX;
    private int posY;
    private boolean onRight;
    private float savedRatio;
    private int iconSize;

    /**
     * Starts true. setAnimating copies it into the drag helper, so a false value blocks dragging
     * while the snap animation runs.
     */
    private boolean animating = true;

    public PieMenuHandler(Activity activity, AppShiftEnabledCheck ash, View anchor) {
        this.activity = activity;
        this.appShiftHandler = ash;
        this.anchorView = anchor;

        imageWindow = new PopupWindow(activity);
        imageView = new ImageView(activity);
        imageView.setImageResource(R.drawable.menu_wheelhide);
        imageWindow.setWindowLayoutMode(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageWindow.setContentView(imageView);
        imageWindow.setBackgroundDrawable(null);

        // Drags of the button window are measured against the anchor view.
        dragHelper = new DragController(anchor, imageWindow);

        Resources resources = activity.getResources();
        dragHelper.setMinSquaredDistance((int) resources.getDimension(R.dimen.drag_min_squared_distance));
        dragHelper.setDragView(imageView);
        dragHelper.setDragListener(this);

        density = activity.getResources().getDisplayMetrics().density;
        // The menu is 150 by 300 density-independent pixels. At density 2.0 that is 300 by 600
        // pixels.
        menuWidth = (int) (density * 150);
        menuHeight = (int) (density * 300);

        LinearLayout layout = (LinearLayout) View.inflate(activity, R.layout.view_pie_menu,
                null);
        pieMenuView = (PieMenuView) layout.findViewById(R.id.menu_view);
        pieMenuView.setHandler(this);

        menuWindow = new PopupWindow(activity);
        menuWindow.setBackgroundDrawable(null);
        menuWindow.setContentView(layout);
        menuWindow.setFocusable(false);
        menuWindow.setTouchable(true);

        // Decodes the icon bitmap once to learn its width in pixels. The same value serves as the
        // icon's width and height in every x and y offset below.
        iconSize = BitmapFactory.decodeResource(activity.getResources(), R.drawable.menu_wheelhide).getWidth();

        // Defaults to docked on the right, halfway down, when nothing is saved.
        Pair<Boolean, Float> savedPosition = SharedPreferencesUtil.getPieMenuPosition(activity, new Pair<Boolean, Float>(Boolean.valueOf(true), Float.valueOf(0.5F)));
        onRight = savedPosition.first.booleanValue();
        savedRatio = savedPosition.second.floatValue();
    }

    /**
     * Opens the menu for a button whose top-left corner is at (x, y). It picks the side by which
     * half of the anchor x falls in.
     */
    public void showAtPosition(int x, int y) {
        int offX = 0;
        int offY = menuHeight / 2;

        posX = x;
        posY = y;

        if (posX > getAnchorWidth() / 2) {
            onRight = true;
        } else {
            onRight = false;
        }

        menuWindow.setWidth(menuWidth);
        menuWindow.setHeight(menuHeight);

        // On the right the menu window ends at the icon's right edge; on the left it starts at x
        // 0. Vertically it is centred on the icon: with menuHeight 300, iconSize 50 and y 400,
        // windowY is 400 - 125 = 275.
        int windowX = onRight ? posX - menuWidth + iconSize : 0;
        int windowY = posY - (menuHeight - iconSize) / 2;
        menuWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, windowX, windowY);

        // offY is the icon centre's height inside the menu, normally half the menu. Near the top
        // it shrinks and near the bottom it grows, so the centre keeps its real place. With
        // menuHeight 300, icon 50 and y 10, offY is 35; with anchor height 1000 and y 900, it is
        // 300 - (1000 - 925) = 225.
        if (posY + iconSize / 2 < offY) {
            offY = posY + iconSize / 2;
        } else if ((posY + iconSize / 2 + offY) > getAnchorHeight()) {
            offY = menuHeight - (getAnchorHeight() - (posY + iconSize / 2));
        }

        // Zero on the left side. With menuWidth 150, icon 50, anchor width 1000 and the icon
        // docked at x 950, offX is 150 + 950 + 50 - 1000 = 150.
        offX = onRight ? (menuWidth + posX + iconSize - getAnchorWidth()) : 0;
        pieMenuView.setOffset(offX, offY);
        pieMenuView.show();
    }

    /**
     * Closes the menu and shows the button again, pushing a right-docked button back to the right
     * edge first. Nothing is shown while the anchor is GONE.
     */
    public void showWheel() {
        menuWindow.dismiss();

        if (anchorView.getVisibility() == View.GONE) {
            return;
        }

        if (onRight) {
            posX = getAnchorWidth() - iconSize;
        }

        // update moves the window when it is already showing, because showAtLocation does nothing
        // on a showing PopupWindow.
        imageWindow.update(posX, posY, -1, -1, true);
        imageWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, posX, posY);
    }

    /**
     * Expands the menu beside the resting button unless the AppShift check reports enabled. Unlike
     * showAtPosition, the bottom test adds the anchor's on-screen top, so it compares screen
     * coordinates.
     */
    public void showMenu() {
        if ((appShiftHandler != null) && (appShiftHandler.isEnabled())) {
            return;
        }
        int[] coords = new int[2];
        int offY = menuHeight / 2;
        menuWindow.setWidth(menuWidth);

        anchorView.getLocationOnScreen(coords);
        if (posY + iconSize / 2 < offY) {
            offY = posY + iconSize / 2;
            // Outside multi-window mode the anchor's screen top is subtracted from the near-top
            // offset. In multi-window mode, or where multi-window is unsupported, the offset is
            // left as is.
            if (Utility.supportsMultiWindow() && !activity.isInMultiWindowMode()) {
                offY -= coords[1];
            }
        } else if ((posY + iconSize / 2 + offY) > coords[1] + getAnchorHeight()) {
            offY = menuHeight - (coords[1] + getAnchorHeight() - (posY + iconSize / 2));
        }

        menuWindow.setHeight(menuHeight);
        // The window y is clamped at 0, so the menu never starts above the top.
        menuWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, onRight ? posX - menuWidth + iconSize : 0, Math.max(0, posY - (menuHeight - iconSize) / 2));

        int offX = onRight ? (menuWidth + posX + iconSize - getAnchorWidth()) : 0;
        pieMenuView.setOffset(offX, offY);
        pieMenuView.expand();
    }

    public static class PieMenuPosition {
    }

    public void initLocation(PieMenuPosition position, int mode) {
        int[] coords = new int[2];
        anchorView.getLocationOnScreen(coords);
    }

    /**
     * Runs when a drag ends. It picks the nearer side, records the vertical ratio, animates the
     * button to that edge and saves the side and ratio.
     */
    @Override
    public void snapToEdge() {
        setAnimating(false);
        onRight = posX > getAnchorWidth() / 2;
        // Ratio of the top within its travel range. Anchor height 1000, icon 50 and y 475 give
        // 0.5, which getScaledHeight turns back into 475.
        savedRatio = (posY / (float) (getAnchorHeight() - iconSize));
        int distance = getAnchorWidth() - iconSize - posX;
        // Animates a distance starting at 0. Each frame adds it to the start x when going right
        // and subtracts it when going left.
        ValueAnimator animator = ValueAnimator.ofInt(0, onRight ? getAnchorWidth() - iconSize - posX : posX);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Captures posX once, because moveTo rewrites posX on every frame.
            private int startX = posX;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int px = (Integer) animation.getAnimatedValue();
                imageWindow.update(onRight ? startX + px : startX - px, posY, -1, -1, true);
                moveTo(onRight ? startX + px : startX - px, posY);
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Lands exactly on the edge whatever the last frame was, then re-enables dragging.
                imageWindow.update(onRight ? getAnchorWidth() - iconSize : 0, posY, -1, -1, true);
                moveTo(onRight ? getAnchorWidth() - iconSize : 0, posY);
                setAnimating(true);
            }
        });
        // A full anchor width takes 1000 ms, so a width of 1000 with 300 pixels to go gives 300
        // ms. A negative distance on the right becomes 0.
        animator.setDuration(1000 * (onRight ? distance > 0 ? distance : 0 : posX) / getAnchorWidth());
        animator.start();
        // Saved as soon as the animation starts, not when it ends.
        Pair<Boolean, Float> pos = new Pair<>(onRight, savedRatio);
        SharedPreferencesUtil.setPieMenuPosition(activity, pos);
    }

    @Override
    public void moveTo(int x, int y) {
        int[] posfromghost = new int[2];
        anchorView.getLocationOnScreen(posfromghost);

        // Keeps the corner between 0 and the anchor size minus the icon, plus the anchor's screen
        // origin. Width 1000, icon 50 and origin 0 allow x from 0 to 950.
        posX = Math.min(Math.max(x, 0), getAnchorWidth() - iconSize + posfromghost[0]);
        posY = Math.min(Math.max(y, 0), getAnchorHeight() - iconSize + posfromghost[1]);
    }

    @Override
    public void onShow() {
        showMenu();
    }

    public int getHiddenOffsetX() {
        return onRight ? getAnchorWidth() - getIconSize() : 0;
    }

    /**
     * Turns the saved ratio back into a top y within the anchor.
     */
    public int getScaledHeight() {
        return (int) ((getAnchorHeight() - getIconSize()) * getSavedRatio());
    }

    public void disableClipping() {
        imageWindow.setClippingEnabled(false);
        menuWindow.setClippingEnabled(false);
    }

    public void hideAll() {
        imageWindow.dismiss();
        menuWindow.dismiss();
    }

    public void hideImage() {
        imageWindow.dismiss();
    }

    public void enableClipping() {
        imageWindow.setClippingEnabled(true);
        menuWindow.setClippingEnabled(true);
    }

    public int getAnchorHeight() {
        return anchorView.getMeasuredHeight();
    }

    public int getAnchorWidth() {
        return anchorView.getMeasuredWidth();
    }

    public int getIconSize() {
        return iconSize;
    }

    public float getDensity() {
        return density;
    }

    public float getSavedRatio() {
        return savedRatio;
    }

    public void cancelPending() {
        if (menuWindow.isShowing()) {
            pieMenuView.hide(0L);
        }
    }

    public boolean isOnRight() {
        return onRight;
    }

    public boolean isMenuShowing() {
        return menuWindow.isShowing();
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }

    protected void setAnimating(boolean animating) {
        this.animating = animating;
        dragHelper.setDragEnabled(animating);
    }

    public static interface PieMenuCallback {
        public boolean onMenuItemSelected(int id);
    }

    public void setMenuListener(PieMenuCallback listener) {
        if (pieMenuView != null) {
            pieMenuView.setMenuCallback(listener);
        }
    }

    /**
     * Shows the button at (x, y) and closes any open menu. The side is chosen by which half of the
     * anchor x falls in, and posX and posY are set after showing.
     */
    public void showImageAt(int x, int y) {
        if (x > getAnchorWidth() / 2) {
            onRight = true;
        } else {
            onRight = false;
        }

        menuWindow.dismiss();
        imageWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
        this.posX = x;
        this.posY = y;
    }
}
