package com.solbevo.horizon.client.android.unity;

import android.content.Context;

/**
 * Seamless windows of an app session: each remote application window is shown as a local window.
 */
public interface UnityManager {
   void setContext(Context context);

   void setLaunchItemId(String launchItemId);

   void setKeyboardLayoutId(int layoutId);

   void onResolutionChanged();

   void updateWindowsPosition();

   void closeAllWindows();

   void makeWindowsActive();

   boolean hasFocus();

   void sendTrayIconEvent(String iconId, int event, int x, int y);
}
