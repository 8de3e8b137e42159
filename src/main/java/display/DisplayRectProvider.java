package display;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import window.WindowController;

/**
 * The device's display panels, side by side in pixels.
 */
public final class DisplayRectProvider {
   private DisplayRectProvider() {
   }

   /**
    * A device with one panel has one rect, the size of its screen.
    */
   public static Rect[] getDisplayRects() {
      DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
      return new Rect[] {new Rect(0, 0, metrics.widthPixels, metrics.heightPixels)};
   }

   /** Places a floating window at bounds (pixels of that display) and applies it. */
   public static void setBounds(WindowController window, int displayId, Rect bounds) {
      window.setBounds(bounds);
      window.refresh();
   }

   /** Adds WindowManager.LayoutParams flags to a floating window and applies them. */
   public static void applyFlags(WindowController window, int flags) {
      window.addWindowFlags(flags);
      window.refresh();
   }
}
