/*
 * Lays a sidebar and a main panel side by side inside one wide child and scrolls between them: a
 * scroll x of 0 shows the sidebar, and maxScrollX, the sidebar width, hides it. setPanels must run
 * before layout, drawing or input, since all of these read panels. Touches reach the gesture
 * detector only while swipe is enabled. onScroll drags the content, and a release that is not
 * handled as a tap snaps to the nearer side through showLeft or showRight, which update
 * leftVisible and notify the listener. Key and hover events go only to the visible panel.
 */
package com.solbevo.horizon.client.android.appshift;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;
import com.solbevo.horizon.client.android.settings.SettingsManager;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * Horizontal scroll view holding two child views: a left sidebar panel that
 * the user can drag out via touch events, and the main view. The sidebar
 * snaps to either its shown or its hidden position.
 */
public class SideBarScrollView extends HorizontalScrollView implements GestureDetector.OnGestureListener {

    /**
     * Callbacks for drag deltas, finger release, which side settled, and the main panel's window
     * position while the overlay is enabled.
     */
    public interface ScrollListener {
        void onScrolled(int scrollOffset);
        void onTouchReleased();
        void onShownLeft();
        void onShownRight();
        void onOverlayPositioned(int pos, int top);
    }

    /**
     * Index 0 is the sidebar and index 1 the main view; set once by setPanels.
     */
    protected View[] panels;
    protected ScrollListener scrollListener = null;
    private Context context;
    private GestureDetector gestureDetector = new GestureDetector(getContext(), this);

    /**
     * Set at the start of showLeft and showRight, before the smooth scroll finishes.
     */
    protected boolean leftVisible = false;
    protected boolean scrolling = false;
    protected boolean swipeEnabled = false;
    private boolean overlayEnabled = false;
    private boolean sidebarEnabled = true;
    private boolean showAll = false;

    protected int tabWidth;
    protected int maxScrollX;
    /**
     * Width of the left strip where a touch can start pulling out a hidden sidebar, read from the
     * sidebar_width dimension.
     */
    private int edgeWidth;

    public SideBarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);
        edgeWidth = (int)(context.getResources().getDimension(R.dimen.sidebar_width));
    }

    /**
     * Without a move, snaps to the nearer side: with maxScrollX 300, a scroll x of 100 is under
     * 150 and shows the sidebar, while 200 hides it. With a move, it toggles the current side.
     */
    public void settle(boolean isMove) {
        if (!isMove) {
            if (Math.abs(getScrollX()) < maxScrollX / 2) {
                showLeft();
            } else {
                showRight();
            }
        } else {
            if (leftVisible) {
                showRight();
            } else {
                showLeft();
            }
        }
    }

    public boolean isSidebarEnabled() {
        return sidebarEnabled;
    }

    /** Turning the sidebar off also hides it. */
    public void setSidebarShown(boolean shown) {
        sidebarEnabled = shown;
        if (!shown && leftVisible) {
            showRight();
        }
    }

    /** The full sidebar (search and list) is shown, or only its menu; its tab then moves vertically only. */
    public void setShowAll(boolean showAll) {
        // Calls made before setPanels only store the flag; the panel views are not changed then.
        this.showAll = showAll;
        if (panels != null) {
            int visibility = showAll ? View.VISIBLE : View.GONE;
            panels[0].findViewById(R.id.header_and_search).setVisibility(visibility);
            panels[0].findViewById(android.R.id.list).setVisibility(visibility);
        }
    }

    public boolean isOmnidirectional() {
        return showAll;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public void showRight() {
        smoothScrollTo(maxScrollX, 0);
        leftVisible = false;
        scrolling = false;
        if (scrollListener != null) {
            scrollListener.onShownRight();
        }
    }

    /**
     * While the swipe lock setting is on, calls are ignored and the current value stays.
     */
    public void setSwipeEnabled(boolean enabled) {
        if (SettingsManager.getInstance().isSwipeLocked()) {
            return;
        }
        swipeEnabled = enabled;
    }

    /**
     * Hover goes to the visible panel's generic-motion dispatch instead of the default routing, so
     * the hidden panel never sees it.
     */
    @Override
    @TargetApi(14)
    public boolean dispatchHoverEvent(MotionEvent event) {

        if(isLeftVisible())
            return panels[0].dispatchGenericMotionEvent (event);
        else
            return panels[1].dispatchGenericMotionEvent (event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(isLeftVisible())
            return panels[0].dispatchKeyEvent(event);
        else
            return panels[1].dispatchKeyEvent(event);
    }

    /**
     * Requires exactly two panels, checked after the fields are set. Sidebar width and maxScrollX
     * come from the same getSidebarWidth() value, so they always match. Child 0 must be a ViewGroup.
     */
    public void setPanels(View[] panels, int tabWidth) {
        this.panels = panels;
        this.tabWidth = tabWidth;
        if (panels.length != 2) {
            throw new RuntimeException("SideBarScrollView must initialize with two child views!");
        }
        // Child 0 is the layout's host view. The sidebar gets the fixed sidebar width and the main
        // view fills the rest.
        ViewGroup host = (ViewGroup)getChildAt(0);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ResolutionSettings.getInstance().getSidebarWidth(),LinearLayout.LayoutParams.MATCH_PARENT);
        host.addView(panels[0], layoutParams);
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        host.addView(panels[1], layoutParams);
        maxScrollX = ResolutionSettings.getInstance().getSidebarWidth();
    }

    public boolean isLeftVisible() {
        return leftVisible;
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void scrollByOffset(int offset, int startDx) {
        scrollBy(offset, 0);
        scrolling = true;
    }

    public void showLeft() {
        smoothScrollTo(0, 0);
        leftVisible = true;
        scrolling = false;
        if (scrollListener != null) {
            scrollListener.onShownLeft();
        }
    }

    public void setScrollListener(ScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setOverlayEnabled(boolean enabled) {
        overlayEnabled = enabled;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    private int[] location = new int[2];

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Reports the main panel's window position on every draw, so an overlay can follow it
        // while scrolling.
        if (panels.length > 0 && overlayEnabled) {
            if (scrollListener != null) {
                panels[1].getLocationInWindow(location);
                int pos = location[0];
                int top = location[1];
                scrollListener.onOverlayPositioned(pos, top);
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    @TargetApi(12)
    public boolean onGenericMotionEvent(MotionEvent event) {
        Util.updateLastUserActivityTimestampInSeconds();
        // Mouse-wheel scrolls are consumed so they never move the sidebar; the activity timestamp
        // is updated first for any generic motion.
        if (MotionEvent.ACTION_SCROLL == event.getActionMasked()) {
            return true;
        }

        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (!swipeEnabled) {
            return false;
        }

        ScreenState screenState = ScreenState.getInstance();
        if (screenState.swipeBlocked) {
			return false;
		}
        // Takes over a gesture when the sidebar is shown and the touch lies to its right (x >
        // maxScrollX, such as 320 against 300). It also does so when the sidebar is hidden and a
        // touchscreen press starts within edgeWidth of the left edge.
        return ((isLeftVisible() && (e.getX() > maxScrollX)) ||
                (!isLeftVisible() && Utility.hasSource(e, InputDevice.SOURCE_TOUCHSCREEN) &&
                 (e.getAction() == MotionEvent.ACTION_DOWN) && (e.getX() < edgeWidth)));
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        AppLog.debug("SideBarScrollView", "SideBarScrollView.onLayout(), l=" + l + ", t=" + t + ", r=" + r + ", b=" + b);
        // Place the sidebar and the main view side by side.
        getChildAt(0).layout(0, 0, getChildAt(0).getMeasuredWidth(), b);
        // The main panel starts where the sidebar ends: widths of 300 and 1080 place it at
        // 300..1380.
        int r1 = panels[0].getMeasuredWidth();
        int b1 = panels[0].getMeasuredHeight();
        panels[0].layout(0, 0, r1, b1);
        r1 += panels[1].getMeasuredWidth();
        b1 = panels[1].getMeasuredHeight();
        panels[1].layout(r1 - panels[1].getMeasuredWidth(), 0, r1, b1);
        // Snap to the visible side unless the user is swiping
        if (!isSwipeEnabled() || !isScrolling()) {
            if (isLeftVisible()) {
                smoothScrollTo(0, 0);
            } else {
                smoothScrollTo(maxScrollX, 0);
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content is as wide as this view plus the sidebar.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        synchronized (this)
        {
			// The host is measured at exactly the sidebar width plus w, such as 300 + 1080 = 1380,
			// so the scroll range equals the sidebar width. A pass with zero size skips measuring
			// the child.
			if ((w != 0) && (h != 0)) {
				int widthSpec = MeasureSpec.makeMeasureSpec(ResolutionSettings.getInstance().getSidebarWidth() + w, 
                    MeasureSpec.EXACTLY);
				getChildAt(0).measure(widthSpec, heightMeasureSpec);
			}
		}
        setMeasuredDimension(w, h);
    }

    @Override
    public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        // Disable the default scrolling towards a focused descendant.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // distanceX is the previous x minus the current x, so dragging left gives a positive delta
        // and scrolls toward the hidden side.
        int delta = (int)distanceX;
        scrollBy(delta, 0);

        Util.updateLastUserActivityTimestampInSeconds();

        // The listener hears only drags with a nonzero distance.
        if (!(Math.abs(distanceX) < Float.MIN_VALUE) && (getScrollX() >= Integer.MIN_VALUE)) {
            if (scrollListener != null) {
                scrollListener.onScrolled(delta);
            }
        }

        // Marks a swipe in progress so that onLayout does not snap back in the middle of a drag.
        scrolling  = true;

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // When the isDexEnabled preference is set, a tap to the right of maxScrollX hides the
        // sidebar.
        if (SharedPreferencesUtil.isDexEnabled(context) && 
            (e.getX() > maxScrollX)) {
             showRight();
             return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!swipeEnabled) {
            return false;
        }
        // ignore touches starting outside the edge while the sidebar is hidden
        if (!isLeftVisible() && (e.getAction() == MotionEvent.ACTION_DOWN) &&
            (e.getX() > edgeWidth)) {
             return false;
        }

        // onDown returns true, so presses are consumed. On ACTION_UP the detector reports the
        // event as handled when onSingleTapUp or onFling return true, and onFling here always
        // returns false; other releases snap to the nearer side and call onTouchReleased.
        boolean consumed = gestureDetector.onTouchEvent(e);
        if (!consumed && (e.getAction() == MotionEvent.ACTION_UP)) {
            if (Math.abs(getScrollX()) < maxScrollX / 2) {
                showLeft();
            } else {
                showRight();
            }
            if (scrollListener != null) {
                scrollListener.onTouchReleased();
            }
            return true;
        }
        return consumed;
    }

    /**
     * Accepts the request without scrolling, so a child asking to be shown cannot shift the view
     * between the sidebar and the main panel.
     */
    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
        return true;
    }
}
