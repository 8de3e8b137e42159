package com.solbevo.horizon.client.android.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.appshift.AppShiftHelper;
import com.solbevo.horizon.client.android.appshift.TrayIconNotification;
import com.solbevo.horizon.client.android.appshift.WindowInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Seamless windows: every remote application window that the session engine opens is shown as a local
 * window (a UnityWindowActivity); a remote close finishes it, and closing it locally closes the remote
 * window. It also hands the remote tray icons to the tray window and its clicks back to the engine.
 */
public class UnityManagerImpl implements UnityManager {

   /** A remote window and the local activity that shows it (null until it has started). */
   public static class Window {
      public final WindowInfo info;
      public Activity activity;
      public View view;

      Window(WindowInfo info) {
         this.info = info;
      }
   }

   static final String EXTRA_WINDOW_ID = "unity_window_id";
   private static final String INTERNAL_PERMISSION = "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST";
   private static UnityManagerImpl instance;

   private Context context;
   private String launchItemId;
   public int keyboardLayoutId;
   private final Map<Integer, Window> windows = new LinkedHashMap<>();
   private Window focused;
   Bitmap cursor;

   /** Takes the engine's app-shift messages in an app session (NativeCallback's app-shift handler). */
   public final Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         if (msg.what == 1009 || msg.what == 1010 || msg.what == 1011) {
            for (WindowInfo info : (WindowInfo[]) msg.obj) {
               onWindow(msg.what, info);
            }
         } else if (msg.what == 1020) {
            for (TrayIconNotification icon : (TrayIconNotification[]) msg.obj) {
               sendTrayIconUpdate(icon);
            }
         }
      }
   };

   public static synchronized UnityManagerImpl getInstance() {
      if (instance == null) {
         instance = new UnityManagerImpl();
      }
      return instance;
   }

   @Override
   public void setContext(Context context) {
      this.context = context;
   }

   @Override
   public void setLaunchItemId(String launchItemId) {
      this.launchItemId = launchItemId;
   }

   @Override
   public void setKeyboardLayoutId(int layoutId) {
      keyboardLayoutId = layoutId;
   }

   private void onWindow(int what, WindowInfo info) {
      Window window = windows.get(info.oid);
      if (what == 1009 && window == null) {
         windows.put(info.oid, new Window(info));
         // The window runs in the process of its session's slot: SessionService5 opens UnityWindowActivity5, and so on.
         String slot = context.getClass().getSimpleName().substring("SessionService".length());
         Intent intent = new Intent().setClassName(context, UnityWindowActivity.class.getName() + slot);
         intent.putExtra(EXTRA_WINDOW_ID, info.oid);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
         context.startActivity(intent);
      } else if (what == 1010 && window != null) {
         windows.remove(info.oid);
         if (window.activity != null) {
            window.activity.finish();
         }
      } else if (what == 1011 && window != null && (info.changeFlag & WindowInfo.WICHANGE_TITLE) != 0) {
         window.info.title = info.title;
         if (window.activity != null) {
            window.activity.setTitle(info.title);
         }
      }
   }

   /** The local window of a remote one has started; null if the remote window closed meanwhile. */
   Window attach(int windowId, Activity activity, View view) {
      Window window = windows.get(windowId);
      if (window != null) {
         window.activity = activity;
         window.view = view;
      }
      return window;
   }

   void onFocusChanged(Window window, boolean hasFocus) {
      if (hasFocus) {
         focused = window;
         AppShiftHelper.nativeActivateWindow(window.info.groupId, window.info.oid);
      } else if (focused == window) {
         focused = null;
      }
   }

   /** The user closed a local window: its remote window closes too. */
   void onLocalWindowClosed(Window window) {
      if (focused == window) {
         focused = null;
      }
      if (windows.remove(window.info.oid) != null) {
         AppShiftHelper.nativeCloseWindow(window.info.groupId, window.info.oid);
      }
   }

   public Window getFocusedWindow() {
      return focused;
   }

   @Override
   public boolean hasFocus() {
      return focused != null;
   }

   @Override
   public void onResolutionChanged() {
      invalidate(null);
   }

   @Override
   public void updateWindowsPosition() {
      invalidate(null);
   }

   /** The session ended: the local windows go, and nothing is sent to the remote side. */
   @Override
   public void closeAllWindows() {
      for (Window window : new ArrayList<>(windows.values())) {
         windows.remove(window.info.oid);
         if (window.activity != null) {
            window.activity.finish();
         }
      }
      focused = null;
   }

   /** Tells the remote side which window is in front again (the last focused, else the first opened). */
   @Override
   public void makeWindowsActive() {
      Window window = focused != null ? focused : windows.isEmpty() ? null : windows.values().iterator().next();
      if (window != null) {
         AppShiftHelper.nativeActivateWindow(window.info.groupId, window.info.oid);
      }
   }

   @Override
   public void sendTrayIconEvent(String iconId, int event, int x, int y) {
      Native.getInstance().nativeSendEventToSysTrayIcon(iconId, event, x, y);
   }

   private void sendTrayIconUpdate(TrayIconNotification icon) {
      Intent intent = new Intent("ACTION_TRAY_ICON_UPDATE");
      intent.setPackage(context.getPackageName());
      intent.putExtra("EXTRA_SESSION_ID", launchItemId);
      intent.putExtra("EXTRA_TRAY_ICON_ID", icon.iconId);
      intent.putExtra("EXTRA_TRAY_ICON_OP", icon.op);
      intent.putExtra("EXTRA_TRAY_ICON_DATA", icon.data);
      intent.putExtra("EXTRA_TRAY_ICON_TOOLTIP", icon.tooltip);
      intent.putExtra("EXTRA_TRAY_ICON_BLACKLISTKEY", icon.blacklistKey);
      intent.putExtra("EXTRA_TRAY_ICON_FLAGS", (icon.data != null ? 1 : 0) | (icon.tooltip != null ? 2 : 0)
            | (icon.blacklistKey != null ? 4 : 0));
      context.sendBroadcast(intent, INTERNAL_PERMISSION);
   }

   /** The remote side repainted: every local window redraws (a null rect: all of it). */
   public void invalidate(Rect dirty) {
      for (Window window : windows.values()) {
         if (window.view != null) {
            window.view.postInvalidate();
         }
      }
   }

   public void defineCursor(Bitmap cursor) {
      this.cursor = cursor;
      invalidate(null);
   }
}
