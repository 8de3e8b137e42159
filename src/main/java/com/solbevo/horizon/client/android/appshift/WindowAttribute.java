package com.solbevo.horizon.client.android.appshift;

/**
 * One attribute of a remote window: attr names it (1 minimizable, 2 maximizable, 3 maximized,
 * 27 minimized) and lValue 1 means it is set.
 */
public class WindowAttribute {
   public int attr;
   public int lValue;

   public WindowAttribute(int attr, int lValue) {
      this.attr = attr;
      this.lValue = lValue;
   }
}
