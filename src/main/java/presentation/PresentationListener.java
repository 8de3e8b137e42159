package presentation;

import com.solbevo.horizon.client.android.screen.DesktopHelper;

/**
 * Hands the external display's events to the session screen, and the screen's keyboard to the display.
 */
public class PresentationListener {
   private final PresentationController controller;
   private final DesktopHelper helper;

   public PresentationListener(PresentationController controller, DesktopHelper helper) {
      this.controller = controller;
      this.helper = helper;
   }

   /** The device's keyboard covers the bar or the touchpad while it is shown. */
   public void onKeyboardStateChanged(boolean shown) {
      if (shown) {
         controller.hideBar();
      } else if (controller.isActive()) {
         controller.showBar();
      }
   }

   /** A display came or went: the screen lays the desktop out again. */
   public void onDisplayChanged() {
      helper.onDisplayChanged();
   }
}
