package display;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;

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
}
