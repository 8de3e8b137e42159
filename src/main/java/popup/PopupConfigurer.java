package popup;

import android.widget.PopupWindow;

/**
 * Sets up a tooltip popup: it may overlap its anchor and lets touches pass to the window beneath.
 */
public class PopupConfigurer {
   private final PopupWindow popup;

   public PopupConfigurer(PopupWindow popup) {
      this.popup = popup;
   }

   public void configure(boolean overlapAnchor) {
      popup.setOverlapAnchor(overlapAnchor);
      popup.setTouchable(false);
      popup.setOutsideTouchable(true);
   }
}
