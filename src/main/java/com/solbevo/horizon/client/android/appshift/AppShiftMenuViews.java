package com.solbevo.horizon.client.android.appshift;

import android.view.View;
import android.widget.ImageView;

import com.solbevo.horizon.client.android.R;

/**
 * Bundles the views of the AppShift menu in one place.
 */
public class AppShiftMenuViews {
   private View headerView = null; // The search bar header.
   private View listView = null; // The sections and items list.
   private View menuItems = null; // Just the menu items portion of the menu.
   private View menuTitle = null; // The clickable title of the menu.
   private View auxKeyboardButton = null; // Auxiliary keyboard button.
   private View arcMenu = null; // The menu container.
   private View restoreScreen = null; // The restore screen view.

   /**
    * Initializes the menu views and wires the provided click listeners.
    *
    * @param menu The inflated menu root view.
    * @param menuClickListener Listener for menu item clicks (keyboard/options/disconnect).
    * @param restoreScreenClickListener Listener for the restore screen view.
    */
   public AppShiftMenuViews(
         View menu,
         View.OnClickListener menuClickListener,
         View.OnClickListener restoreScreenClickListener) {
      // The menu layout must contain each of these ids, because every lookup result is used
      // directly.
      headerView = menu.findViewById(R.id.header_and_search);
      listView = menu.findViewById(android.R.id.list);
      arcMenu = menu.findViewById(R.id.arc_menu);
      // Shown on construction. setMenuVisibility can change it later.
      arcMenu.setVisibility(View.VISIBLE);
      // The buttons are looked up under arcMenu, so they must be its descendants. The header, list
      // and restore screen are looked up from the root.
      auxKeyboardButton = arcMenu.findViewById(R.id.menu_auximkeyboard);
      auxKeyboardButton.setOnClickListener(menuClickListener);
      arcMenu.findViewById(R.id.menu_option).setOnClickListener(menuClickListener);
      arcMenu.findViewById(R.id.menu_disconnect).setOnClickListener(menuClickListener);
      menuTitle = arcMenu.findViewById(R.id.menu_title);
      menuItems = arcMenu.findViewById(R.id.menu_items);
      menuTitle.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            // Toggles between GONE and VISIBLE. INVISIBLE counts as shown and collapses on the
            // next click. A down arrow marks the expanded state.
            ImageView iconView = menuTitle.findViewById(android.R.id.icon);
            if (View.GONE == menuItems.getVisibility()) {
               menuItems.setVisibility(View.VISIBLE);
               iconView.setImageResource(R.drawable.arrow_down);
            } else {
               menuItems.setVisibility(View.GONE);
               iconView.setImageResource(R.drawable.arrow_right);
            }
         }
      });
      restoreScreen = menu.findViewById(R.id.restore_screen);
      restoreScreen.setOnClickListener(restoreScreenClickListener);
   }

   /**
    * Hides the header and list while keeping the menu visible.
    */
   public void hideContent() {
      // The menu and restore screen are left as they are.
      headerView.setVisibility(View.GONE);
      listView.setVisibility(View.GONE);
   }

   /**
    * Sets the visibility of the menu.
    *
    * @param visibility One of {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
    */
   public void setMenuVisibility(int visibility) {
      arcMenu.setVisibility(visibility);
   }

   /**
    * Sets the visibility of the restore screen view.
    *
    * @param visibility One of {@link View#VISIBLE}, {@link View#INVISIBLE}, or {@link View#GONE}.
    */
   public void setRestoreVisibility(int visibility) {
      restoreScreen.setVisibility(visibility);
   }

   /**
    * Shows the header and list content.
    */
   public void showContent() {
      headerView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.VISIBLE);
   }
}
