package com.solbevo.horizon.client.android;

/**
 * What the sidebar's views (its scroll view, pull tab and search box) ask of the screen that hosts
 * them.
 */
public final class SidebarDelegate {
   private SidebarDelegate() {
   }

   public interface Callback {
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
   }
}
