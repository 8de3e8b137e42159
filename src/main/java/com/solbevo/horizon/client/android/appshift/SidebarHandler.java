package com.solbevo.horizon.client.android.appshift;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.screen.DragController;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the sidebar's pull tab and drag behavior.
 */
public class SidebarHandler implements DragController.DragListener {

   private int windowX;
   private int windowY;
   private int tabWidth;
   private int tabHeight;
   private final String tag = "SidebarHandler";
   private boolean active = true;
   private ImageView tabView;
   private PopupWindow popupWindow;
   private Activity activity;
   private View anchorView; // The actual sidebar.
   private DragController dragController;
   private SidebarListener listener = null;
   private SideBarScrollView scrollView; // The scrolling container for the sidebar.
   /**
    * 0 puts the tab at the anchor top and 1 at the anchor bottom minus the tab height. It is
    * restored from preferences, defaulting to 0.5.
    */
   private float scrollRatio; // Vertical tab position as a fraction of the free anchor height.

   /**
    * Construct a new {@link SidebarHandler} for the provided activity.
    * @param activity Activity displaying the sidebar
    * @param sbar Scroll container for sidebar
    * @param anchor View that sidebar anchored to
    */
   public SidebarHandler(Activity activity, SideBarScrollView sbar, View anchor) {
      this.activity = activity;
      this.anchorView = anchor;
      this.scrollView = sbar;

      popupWindow = new PopupWindow(this.activity);

      tabView = new ImageView(this.activity);
      tabView.setImageResource(R.drawable.app_sidebar_tab);
      tabView.setId(android.R.id.icon);

      popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,
                                      ViewGroup.LayoutParams.WRAP_CONTENT);
      popupWindow.setContentView(tabView);
      popupWindow.setBackgroundDrawable(null);

      dragController = new DragController(anchor, popupWindow);
      // The cast drops any fractional part of the dimension.
      int minDistance = (int) activity.getResources().getDimension(R.dimen.drag_min_squared_distance);
      dragController.setMinSquaredDistance(minDistance);
      dragController.setDragView(tabView);
      dragController.setDragListener(this);
      dragController.setDragEnabled(true);
      if (this.scrollView.isOmnidirectional()) {
         dragController.setDirection(DragController.DragDirection.OMNIDIRECTIONAL);
      } else {
         dragController.setDirection(DragController.DragDirection.VERTICAL);
      }

      // Cache the tab size for position limit calculations.
      Drawable initialDrawable = this.activity.getDrawable(R.drawable.app_sidebar_tab);
      this.tabWidth = initialDrawable.getIntrinsicWidth();
      this.tabHeight = initialDrawable.getIntrinsicHeight();

      popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

      float ratio = SharedPreferencesUtil.getSidebarPosition(this.activity, 0.5F);
      this.scrollRatio = ratio;
   }

   /**
    * Excludes the left system gesture area from the anchor and tab views.
    */
   public void excludeGestureArea(){
       try {
           List<Rect> rectL = new ArrayList<Rect>();
           // getRootWindowInsets returns null before the view is attached. The resulting exception
           // is only logged.
           int sysGestureLeft = anchorView.getRootWindowInsets().getSystemGestureInsets().left;
           // Covers the left gesture inset width from the top of the view down 20000 pixels.
           rectL.add(new Rect(0, 0, sysGestureLeft, 20000));
           anchorView.setSystemGestureExclusionRects(rectL);
           tabView.setSystemGestureExclusionRects(rectL);
       } catch (Exception e) {
           AppLog.debugWithThrowable(tag, "Error when disabling left gestural navigation", e);
       }
   }

   /**
    * Allows for positioning outside of display area
    */
   public void disableClipping() {
      popupWindow.setClippingEnabled(false);
   }

   /** @return measured anchor height */
   public int getAnchorHeight() {
      return anchorView.getMeasuredHeight();
   }

   @Override
   public void onDragStart() {
      if (scrollView.isOmnidirectional()) {
         listener.onDragActiveChanged(false);
         dragController.setDirection(DragController.DragDirection.OMNIDIRECTIONAL);
      }

      // From windowY before this drag.
      saveScrollRatio();
   }

   /** Calculates and stores the scroll ratio for the sidebar from the tab's windowY. */
   private void saveScrollRatio() {
      int[] loc = new int[2];
      anchorView.getLocationInWindow(loc);
      // Anchor at window y 100, anchor height 1100, tab height 100 and tab y 600 give (600 - 100)
      // / (1100 - 100) = 0.5.
      float ratio = ((float) windowY - loc[1])
                    / (getAnchorHeight() - tabHeight);
      scrollRatio = ratio;
      SharedPreferencesUtil.setSidebarPosition(activity, ratio);
   }

   @Override
   public void onDragMove(int x, int y) {
      int[] loc = new int[2];
      anchorView.getLocationInWindow(loc);
      // Clamped between 0 and the anchor bottom minus the tab height, in window coordinates.
      windowY = Math.min(
            Math.max(y, 0),
            getAnchorHeight() - tabHeight + loc[1]);
      // dx is measured against the previous windowX, so windowX is updated only after this call.
      listener.onTabMoved(x - windowX, windowY);

      windowX = Math.min(
            Math.max(x, 0),
            ResolutionSettings.getInstance().getSidebarWidth());
   }

   @Override
   public void onDragEnd() {
      if (scrollView.isOmnidirectional()) {
         listener.onDragActiveChanged(true);
         dragController.setDirection(DragController.DragDirection.OMNIDIRECTIONAL);
      }
      saveScrollRatio();
   }

   /** @return height of tab view */
   public int getTabHeight() {
      return tabHeight;
   }

   /** @return scroll ratio for sidebar */
   public float getScrollRatio() {
      return scrollRatio;
   }

   /** The tab takes part again (desktop mode). */
   public void enable() {
      active = true;
   }

   /** The sidebar's list is loading: the tab is dimmed until it reaches 100. */
   public void setProgress(int progress) {
      if (tabView != null) {
         tabView.setAlpha(progress >= 100 ? 1f : 0.5f);
      }
   }

   /** Hides tab view from user */
   public void hideTab() {
      // Made invisible before dismissing. showTab makes it visible again.
      ImageView tab = (ImageView) popupWindow.getContentView();
      if (tab != null) {
         tab.setVisibility(View.INVISIBLE);
      }
      popupWindow.dismiss();
   }

   /**
    * Sets tab position to follow anchor position.
    * Used when parent re-positions.
    */
   public void updateTabPosition(int dx, int dy) {
      // Align the tab with the anchor's horizontal screen position.
      int[] loc = new int[2];
      anchorView.getLocationOnScreen(loc);

      windowX  = Math.min(Math.max(loc[0], 0),
                         ResolutionSettings.getInstance().getSidebarWidth());
      // Width and height of -1 keep the popup's current size. windowY is unchanged.
      popupWindow.update(windowX, windowY, -1, -1, true);
   }

   /** Shows the tab at, or moves it to, the given position. */
   public void showTabAt(int x, int y) {
      try {
         if (popupWindow.isShowing()) {
            popupWindow.update(x, y, -1, -1, true);
         } else {
            showTab(x, y);
         }
         // Recorded only after the popup call succeeds. On an exception the stored position stays
         // as it was.
         windowX = x;
         windowY = y;
      } catch (Exception e) {
         AppLog.debugWithThrowable(tag, "Error when resetting sidebar window", e);
      }
   }

   /**
    * Moves the tab view to a specific point.  Calculates limits based on anchor
    * rectangle and adjusts scroll ratio if there's clipping
    * @param x x location on tab popup
    * @param y y location on tab popup
    * @param limit vertical pixel limit of anchor view
    */
   public void dragTabTo(int x, int y, int limit) {
      int[] loc = new int[2];
      anchorView.getLocationInWindow(loc);
      int y0 = loc[1];
      // y is replaced only when the tab's current bottom passes y0 + limit, and then by
      // scrollRatio's share of the remaining room. limit 500, tab 100 and ratio 0.25 place it 100
      // below the anchor top.
      if (windowY + tabHeight > y0 + limit) {
         // Cut the tab and set it to the scroll ratio
         if (limit <= tabHeight) {
            // No room to show the tab
            hideTab();
            return;
         }
         y = (int) ((limit - tabHeight) * scrollRatio) + y0;
      }

      try {
         if (popupWindow.isShowing()) {
            // Hiding here leaves windowX, windowY and scrollRatio unchanged.
            if (y < 0) {
               hideTab();
               return;
            } else {
               popupWindow.update(x, y, -1, -1, true);
            }
         } else {
            showTab(x, y);
         }
         windowX = x;
         windowY = y;

         // Calculate and store scroll ratio for sidebar
         float ratio = ((float) windowY - loc[1])
                       / (getAnchorHeight() - tabHeight);
         scrollRatio = ratio;
      } catch (Exception e) {
         AppLog.debugWithThrowable(tag, "Error when resetting sidebar window", e);
      }
   }

   /** Sets drag direction on drag controller*/
   public void setDragDirection(DragController.DragDirection dir) {
      if (dragController != null) {
         dragController.setDirection(dir);
      }
   }

   /**
    * Must be set before any drag, because onDragMove calls it without a null check.
    */
   public void setListener(SidebarListener listener) {
      this.listener = listener;
   }

   /**
    * Show and set the tab location to the x and y passed in.
    * @param x
    * @param y
    */
   public void showTab(int x, int y) {
      // Sizes come from the cached drawable dimensions, not from a measured view.
      popupWindow.setWidth(tabWidth);
      popupWindow.setHeight(tabHeight);
      popupWindow.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
      windowX = x;
      windowY = y;

      // The content view is the tab ImageView.
      ImageView iView = (ImageView) popupWindow.getContentView();
      if (iView != null) {
         iView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Aligns the tab with the anchor's horizontal screen position.
    */
   public void snapToEdge(int x) {
      int[] loc = new int[2];
      anchorView.getLocationOnScreen(loc);

      windowX  = Math.min(Math.max(loc[0], 0),
                         ResolutionSettings.getInstance().getSidebarWidth());
      popupWindow.update(windowX, windowY, -1, -1, true);
   }

   /**
    * Events fired by the sidebar
    */
   public interface SidebarListener {
      /**
       * Called when the tab is dragged
       * @param dx Horizontal offset from the previous tab x position
       * @param dy New tab y position
       */
      void onTabMoved(int dx, int dy);

      /**
       * Called with false when a drag starts and true when it ends
       */
      void onDragActiveChanged(boolean enable);

   }
}
