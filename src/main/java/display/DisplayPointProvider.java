package display;

import android.graphics.Point;

import com.solbevo.horizon.client.android.screen.ScreenState;

/**
 * Where a secondary display starts in the remote desktop: right of the displays laid out before it.
 */
public class DisplayPointProvider {
   public void fillPosition(int displayId, Point out) {
      int right = 0;
      for (ScreenState.DesktopRegion region : ScreenState.getInstance().regions) {
         if (region.bounds != null) {
            right = Math.max(right, region.bounds.right);
         }
      }
      out.set(right, 0);
   }
}
