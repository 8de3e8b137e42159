package com.solbevo.horizon.client.android.watermark;

import com.solbevo.horizon.client.android.screen.ScreenState;

/**
 * Whether the session's views draw the watermark over the desktop. A session service turns it on, the
 * launcher starts with it off; each new display mode lays it out again on the views.
 */
public final class WatermarkManager {
   private static final WatermarkManager instance = new WatermarkManager();
   private boolean enabled;

   private WatermarkManager() {
   }

   public static WatermarkManager getInstance() {
      return instance;
   }

   public static void init(boolean enabled) {
      instance.enabled = enabled;
   }

   public boolean isEnabled() {
      return enabled;
   }

   /** Redraws the views of the desktop so that the watermark follows the new mode. */
   public void update() {
      for (ScreenState.DesktopRegion region : ScreenState.getInstance().regions) {
         if (region.view != null) {
            region.view.postInvalidate();
         }
      }
   }

   public void reset() {
      enabled = false;
   }
}
