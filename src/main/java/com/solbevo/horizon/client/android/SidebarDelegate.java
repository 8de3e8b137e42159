package com.solbevo.horizon.client.android;

import com.solbevo.horizon.client.android.appshift.SidebarHandler;

/**
 * What the sidebar's views (its scroll view, pull tab and search box) ask of the screen that hosts
 * them.
 */
public final class SidebarDelegate {
   private SidebarDelegate() {
   }

   /** The pull tab's drag moves the sidebar (onDrag) and ends with onDragEnd. */
   public interface Callback extends SidebarHandler.SidebarListener {
      boolean isSidebarActive();

      void onScrollChanged(int xPx, int yPx);

      void onScrollEnd(int yPx);

      void onRefreshRequested();

      void onDrag(int xPx, int yPx);

      void onDragEnd();

      void onSidebarToggled(boolean show);

      void onSearchClosed();

      void onSearchFocused();

      void onSearchTextChanged();

      @Override
      default void onTabMoved(int dx, int dy) {
         onDrag(dx, dy);
      }

      @Override
      default void onDragActiveChanged(boolean enable) {
         if (enable) {
            onDragEnd();
         }
      }
   }
}
