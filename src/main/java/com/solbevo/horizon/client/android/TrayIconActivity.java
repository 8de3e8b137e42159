/*
 * Shows remote-session tray icons in a small window near the bottom-right of the primary display,
 * kept as one static instance that launch starts and finishActive tears down. A broadcast receiver
 * adds, updates and removes icons keyed by session id plus icon id, each with its own ImageView in
 * iconContainer. After each change, updateIconPosition recomputes the window rectangle from the
 * display metrics and icon count. It also sets iconSize, which the receiver then uses to scale new
 * bitmaps. Taps, mouse buttons and long clicks on an icon go back out as ACTION_TRAY_ICON_EVENT
 * broadcasts, and hovering shows the icon's tooltip in a popup.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import display.DisplayRectProvider;
import popup.PopupConfigurer;
import window.WindowController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TrayIconActivity extends AppCompatActivity implements View.OnClickListener, View.OnGenericMotionListener, View.OnHoverListener, View.OnLongClickListener, ViewTreeObserver.OnGlobalLayoutListener {
   /**
    * Static so launch and finishActive can reach the live window; set in onCreate and cleared in
    * cleanup.
    */
   private static TrayIconActivity instance = null;
   /**
    * Stays set from launch until cleanup, so further launch calls while the activity is starting
    * do not start a second one.
    */
   private static boolean launching = false;
   private LinearLayout iconContainer;
   private PopupWindow tooltipPopup;
   private TextView tooltipView;
   private Paint textPaint;
   private View hoveredView;
   /**
    * Pixels kept free below the icon row; computed in updateIconPosition, and half of it becomes
    * iconSize.
    */
   private int bottomInset;
   /**
    * Edge length in pixels of each icon; 48 until updateIconPosition sets it to bottomInset / 2.
    */
   private int iconSize = 48;
   private WindowController windowController;
   private DisplayManager.DisplayListener displayListener;
   private DisplayManager displayManager;
   /**
    * Makes onStart set up the window only on the first start.
    */
   private boolean started;
   /**
    * Keyed by sessionId + iconId joined directly; a ConcurrentHashMap, so removeIconsForSession
    * can remove entries while it walks the values.
    */
   private Map<String, TrayIconActivity.TrayIconEntry> icons = new ConcurrentHashMap();
   /**
    * Lower-cased rules, filled once by initBlacklist and matched by isBlacklisted.
    */
   private List<String> blacklist;

   /**
    * Registered with no scheduler handler, so onReceive runs on the main thread and may touch
    * views directly.
    */
   private BroadcastReceiver receiver = new BroadcastReceiver() {
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         Bitmap bitmap;
         byte[] iconData;
         String blacklistKey;
         String iconToken;
         if ("ACTION_TRAY_ICON_UPDATE".equals(action)) {
            String sessionToken = intent.getStringExtra("EXTRA_SESSION_ID");
            iconToken = intent.getStringExtra("EXTRA_TRAY_ICON_ID");
            // Op 1 adds, 2 updates, 3 removes; any other value is ignored.
            int op = intent.getIntExtra("EXTRA_TRAY_ICON_OP", 0);
            int flags = intent.getIntExtra("EXTRA_TRAY_ICON_FLAGS", 0);
            // Flag bit 1 means icon data is present, bit 2 a tooltip, bit 4 a blacklist key. Data
            // that fails to decode leaves bitmap null.
            if ((flags & 1) != 0 && (iconData = intent.getByteArrayExtra("EXTRA_TRAY_ICON_DATA")) != null) {
               bitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
               // Scaled to the current iconSize, e.g. a 32x32 image becomes 48x48 before
               // updateIconPosition has first run.
               if (bitmap != null && (bitmap.getWidth() != iconSize || bitmap.getHeight() != iconSize)) {
                  bitmap = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, true);
               }
            } else {
               bitmap = null;
            }

            String tooltip = null;
            if ((flags & 2) != 0) {
               tooltip = intent.getStringExtra("EXTRA_TRAY_ICON_TOOLTIP");
            }

            blacklistKey = null;
            String keyToken;
            if ((flags & 4) != 0) {
               keyToken = intent.getStringExtra("EXTRA_TRAY_ICON_BLACKLISTKEY");
               blacklistKey = keyToken;
               // A matching key drops the whole message, whatever the op.
               if (isBlacklisted(keyToken)) {
                  return;
               }
            }

            // Plain concatenation with no separator, the same form removeIconsForSession rebuilds
            // to remove entries.
            keyToken = sessionToken + iconToken;
            TrayIconActivity.TrayIconEntry iconEntry;
            switch(op) {
            case 1:
               iconEntry = icons.get(keyToken);
               if (iconEntry == null) {
                  TrayIconActivity.TrayIconEntry newEntry = new TrayIconActivity.TrayIconEntry();
                  newEntry.sessionId = sessionToken;
                  newEntry.iconId = iconToken;
                  newEntry.tooltip = tooltip;
                  newEntry.blacklistKey = blacklistKey;
                  newEntry.bitmap = bitmap;
                  newEntry.imageView = new ImageView(TrayIconActivity.this);
                  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                  newEntry.imageView.setImageBitmap(bitmap);
                  newEntry.imageView.setLayoutParams(params);
                  // The view is added before icons.put, and its tag links it back to the entry for
                  // every listener set below.
                  iconContainer.addView(newEntry.imageView);
                  icons.put(keyToken, newEntry);
                  newEntry.imageView.setTag(newEntry);
                  newEntry.imageView.setOnGenericMotionListener(TrayIconActivity.this);
                  newEntry.imageView.setOnHoverListener(TrayIconActivity.this);
                  newEntry.imageView.setOnClickListener(TrayIconActivity.this);
                  newEntry.imageView.setOnLongClickListener(TrayIconActivity.this);
                  // The handler is built here on the main thread, so its delayed single-tap
                  // messages run there too.
                  newEntry.handler = new TrayIconActivity.TrayIconHandler(newEntry);
                  // Recomputes bounds for the new icon count, then refreshes the window so it
                  // shows.
                  updateIconPosition();
                  refreshWindow();
                  return;
               }

               // An add for a key that already exists falls through to the update code below, just
               // like op 2.
               AppLog.error("TrayIconActivity", "Tray to add existing icon " + iconToken + " for session " + sessionToken);
               break;
            case 2:
               break;
            case 3:
               // Removal shrinks the window; an unknown key is ignored.
               iconEntry = icons.remove(keyToken);
               if (iconEntry == null) {
                  return;
               }

               iconContainer.removeView(iconEntry.imageView);
               updateIconPosition();
               return;
            default:
               return;
            }

            // Update changes only the fields whose values came with the message; a null bitmap,
            // tooltip or key keeps the old one. A missing entry is ignored.
            iconEntry = icons.get(keyToken);
            if (iconEntry != null) {
               if (bitmap != null) {
                  iconEntry.bitmap = bitmap;
                  iconEntry.imageView.setImageBitmap(bitmap);
               }

               if (tooltip != null) {
                  iconEntry.tooltip = tooltip;
               }

               if (blacklistKey != null) {
                  iconEntry.blacklistKey = blacklistKey;
               }
            }
         } else if ("com.solbevo.horizon.client.android.SessionManager.ACTION_CLOSE_SESSION".equals(action)) {
            // Close-session carries the session in EXTRA_LAUNCH_ITEM_ID, while stop uses
            // EXTRA_SESSION_ID; both drop every icon of that session.
            iconToken = intent.getStringExtra("EXTRA_LAUNCH_ITEM_ID");
            removeIconsForSession(iconToken);
         } else if ("ACTION_TRAY_ICON_STOP".equals(action)) {
            iconToken = intent.getStringExtra("EXTRA_SESSION_ID");
            removeIconsForSession(iconToken);
         }

      }
   };

   /**
    * Clears the statics first so a later launch can start a new window, then detaches both
    * listeners and finishes.
    */
   private void cleanup() {
      instance = null;
      launching = false;

      // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
      // that is ignored so a repeated cleanup still reaches finish.
      try {
         unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
      }

      try {
         displayManager.unregisterDisplayListener(displayListener);
      } catch (Exception e) {
         AppLog.errorWithThrowable("TrayIconActivity", "unregisterDisplayListener fail", e);
      }

      finish();
   }

   /**
    * Fills the list only when it is null, lower-casing each rule so matching is case-insensitive.
    */
   private void initBlacklist() {
      if (this.blacklist == null) {
         this.blacklist = new ArrayList();
         this.blacklist.add("tlsbln.exe,*".toLowerCase());
         this.blacklist.add("vmtoolsd.exe,*".toLowerCase());
         this.blacklist.add("wuauclt.exe,*".toLowerCase());
         this.blacklist.add("DaaSAgentTray.exe,*".toLowerCase());
         this.blacklist.add("slui.exe,*".toLowerCase());
         this.blacklist.add("explorer.exe,*".toLowerCase());
         this.blacklist.add("SecurityHealthSystray.exe,*".toLowerCase());
         this.blacklist.add("MSASCuiL.exe,*".toLowerCase());
      }
   }

   /**
    * A null key never matches; otherwise the first matching rule wins. E.g. rule "abc.exe,*"
    * matches key "ABC.exe,1" because the lower-cased key starts with "abc.exe,". A rule without
    * the star must equal the whole key.
    */
   private boolean isBlacklisted(String blacklistKey) {
      if (blacklistKey == null) {
         return false;
      } else {
         blacklistKey = blacklistKey.toLowerCase();
         Iterator iterator = blacklist.iterator();

         while(iterator.hasNext()) {
            String s = (String)iterator.next();
            // A trailing "*" makes the rule a prefix match
            if (s.endsWith("*")) {
               String prev = s.substring(0, s.length() - 1);
               if (blacklistKey.startsWith(prev)) {
                  AppLog.debug("TrayIconActivity", blacklistKey + " matches the blacklist rule " + s);
                  return true;
               }
            } else if (s.equals(blacklistKey)) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Tears down the live window if there is one, and does nothing otherwise.
    */
   public static void finishActive() {
      if (instance != null) {
         instance.cleanup();
      }

   }

   /**
    * Removes every entry whose sessionId equals the given id and detaches its view, then
    * repositions once at the end, even if nothing matched.
    */
   private void removeIconsForSession(String sessionToken) {
      Iterator iterator = icons.values().iterator();

      while(true) {
         while(iterator.hasNext()) {
            TrayIconActivity.TrayIconEntry iconEntry = (TrayIconActivity.TrayIconEntry)iterator.next();
            if (iconEntry.sessionId.equals(sessionToken)) {
               icons.remove(iconEntry.sessionId + iconEntry.iconId);
               iconContainer.removeView(iconEntry.imageView);
            }
         }

         updateIconPosition();
         return;
      }
   }

   /**
    * Reports an icon interaction to this app's own package, limited to holders of the
    * internal-broadcast permission. Codes sent: 1 from a quick second primary release or a long
    * click, 2 from the secondary button, 3 from a delayed single tap.
    */
   private void sendTrayEvent(TrayIconActivity.TrayIconEntry iconEntry, int eventType, int screenX, int screenY) {
      Intent intent = new Intent("ACTION_TRAY_ICON_EVENT");
      intent.setPackage(getPackageName());
      intent.putExtra("EXTRA_SESSION_ID", iconEntry.sessionId);
      intent.putExtra("EXTRA_TRAY_ICON_ID", iconEntry.iconId);
      intent.putExtra("EXTRA_TRAY_ICON_EVENT", eventType);
      intent.putExtra("EXTRA_TRAY_ICON_X", screenX);
      intent.putExtra("EXTRA_TRAY_ICON_Y", screenY);
      sendBroadcast(intent, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
   }

   /**
    * Starts the window only when none exists and none is starting. If one exists it is refreshed;
    * if a launch is still pending, nothing happens.
    */
   public static void launch(Context context) {
      if (instance == null && !launching) {
         launching = true;
         Intent newIntent = new Intent();
         newIntent.setClass(context, TrayIconActivity.class);
         newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
         ActivityOptions options = ActivityOptions.makeBasic();
         options.setLaunchDisplayId(0);
         // The cast requires context to be an Activity; any other Context throws
         // ClassCastException.
         DisplayMetrics metrics = new DisplayMetrics();
         ((Activity)context).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
         int w = (int)context.getResources().getDimension(R.dimen.non_resizable_activity_min_width);
         int h = (int)context.getResources().getDimension(R.dimen.non_resizable_activity_min_height);
         // The bounds are the bottom-right corner of the real display, sized by the minimum
         // dimens, e.g. 1920x1080 with 400x300 gives Rect(1520, 780, 1920, 1080).
         options.setLaunchBounds(new Rect(metrics.widthPixels - w, metrics.heightPixels - h, metrics.widthPixels, metrics.heightPixels));

         context.startActivity(newIntent, options.toBundle());
      } else if (instance != null) {
         instance.refreshWindow();
      }

   }

   /**
    * Posted to the UI thread because it reads view sizes and moves the window.
    */
   private void updateIconPosition() {
      runOnUiThread(new Runnable() {
         public void run() {
            DisplayMetrics metricsDisplay = new DisplayMetrics();
            DisplayMetrics realMetricsDisplay = new DisplayMetrics();
            Display display = displayManager.getDisplays()[0];
            display.getMetrics(metricsDisplay);
            display.getRealMetrics(realMetricsDisplay);
            // With equal widths, the height gap sets the inset, e.g. a real height of 1080 and a
            // usable height of 990 give 90 * 2 / 3 = 60. Otherwise a fixed 58 or 116 is chosen by
            // density, but only if no inset was set before.
            if (realMetricsDisplay.widthPixels == metricsDisplay.widthPixels) {
               bottomInset = (realMetricsDisplay.heightPixels - metricsDisplay.heightPixels) * 2 / 3;
            } else if (realMetricsDisplay.densityDpi < 200) {
               if (bottomInset == 0) {
                  bottomInset = 58;
               }
            } else if (bottomInset == 0) {
               bottomInset = 116;
            }

            // E.g. an inset of 60 gives 30-pixel icons; a zero inset falls back to 48.
            iconSize = bottomInset / 2;
            if (iconSize == 0) {
               iconSize = 48;
            }

            // The window spans the icons plus half an icon of margin, ends at the right edge and
            // sits bottomInset above the bottom. E.g. 1920x1080, inset 60, size 30 and 3 icons
            // give left 1919 - 90 - 15 = 1814, top 1080 - 60 - 30 = 990, bottom 1019.
            int iconRight = realMetricsDisplay.widthPixels - 1;
            int iconLeft = iconRight - iconSize * icons.size() - iconSize / 2;
            int iconTop = realMetricsDisplay.heightPixels - bottomInset - iconSize;
            int iconBottom = realMetricsDisplay.heightPixels - bottomInset - 1;
            Rect rect = new Rect(iconLeft, iconTop, iconRight, iconBottom);
            AppLog.debug("TrayIconActivity", "updatePosition, " + iconContainer.getHeight() + ", " + iconContainer.getWidth() + ": " + rect);
            DisplayRectProvider.setBounds(windowController, 0, rect);
         }
      });
   }

   /**
    * A touch tap uses the view center as its position and replaces any pending single tap. A
    * primary button release within 200 ms in onGenericMotion cancels it.
    */
   public void onClick(View v) {
      TrayIconActivity.TrayIconEntry iconEntry = (TrayIconActivity.TrayIconEntry)v.getTag();
      int[] loc = new int[2];
      v.getLocationOnScreen(loc);
      int screenX = loc[0] + v.getWidth() / 2;
      int screenY = loc[1] + v.getHeight() / 2;
      iconEntry.lastTapTime = System.currentTimeMillis();
      iconEntry.tapX = screenX;
      iconEntry.tapY = screenY;
      // Delay the single-tap event so that a second tap can turn it into a double tap
      Message msg = iconEntry.handler.obtainMessage(1001, screenX, screenY);
      iconEntry.handler.removeMessages(1001);
      iconEntry.handler.sendMessageDelayed(msg, 200L);
   }

   /**
    * Sets instance before anything else so launch sees a live window; launching stays set until
    * cleanup.
    */
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      instance = this;
      this.setContentView(R.layout.tray_icons);
      iconContainer = (LinearLayout)findViewById(R.id.parent);
      // Global-layout callbacks let onGlobalLayout reposition the window when the container fills
      // the display.
      iconContainer.getViewTreeObserver().addOnGlobalLayoutListener(this);
      windowController = new WindowController(this);
      IntentFilter intentFilter = new IntentFilter("ACTION_TRAY_ICON_UPDATE");
      intentFilter.addAction("ACTION_TRAY_ICON_STOP");
      intentFilter.addAction("com.solbevo.horizon.client.android.SessionManager.ACTION_CLOSE_SESSION");
      // Only senders holding the internal-broadcast permission, within this app, can reach the
      // receiver.
      registerReceiver(receiver, intentFilter, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST", null, Context.RECEIVER_NOT_EXPORTED);
      displayManager = (DisplayManager)this.getSystemService(Context.DISPLAY_SERVICE);
      displayListener = new DisplayManager.DisplayListener() {
         public void onDisplayAdded(int displayId) {
            AppLog.debug("TrayIconActivity", "onDisplayAdded " + displayId);
            updateIconPosition();
         }

         public void onDisplayChanged(int displayId) {
            AppLog.debug("TrayIconActivity", "onDisplayChanged " + displayId);
            updateIconPosition();
         }

         public void onDisplayRemoved(int displayId) {
            AppLog.debug("TrayIconActivity", "onDisplayRemoved " + displayId);
            updateIconPosition();
         }
      };
      // With a null handler, display callbacks arrive on the main looper.
      displayManager.registerDisplayListener(displayListener, null);
      String label = this.getString(R.string.system_tray);
      Bitmap icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
      this.setTaskDescription(new ActivityManager.TaskDescription(label, icon));
      // One shared tooltip popup, not focusable, so showing it does not take focus.
      tooltipPopup = new PopupWindow(this);
      tooltipPopup.setClippingEnabled(false);
      tooltipView = (TextView)View.inflate(this, R.layout.tray_icon_tooltip, null);
      tooltipPopup.setContentView(tooltipView);
      tooltipPopup.setBackgroundDrawable(null);
      tooltipPopup.setFocusable(false);
      tooltipPopup.setTouchable(true);
      new PopupConfigurer(tooltipPopup).configure(true);
      // textPaint only measures tooltip text, at the tooltip text size, to size the popup.
      textPaint = new Paint();
      float size = this.getResources().getDimension(R.dimen.tray_icon_tooltip_textsize);
      textPaint.setTextSize(size);
      // isBlacklisted needs this list; the receiver registered above runs on the main thread, so
      // it cannot fire before onCreate returns.
      initBlacklist();
   }

   public boolean onGenericMotion(View v, MotionEvent ev) {
      boolean handled = false;
      // Handles only button releases; primary and secondary buttons are told apart below.
      if (ev.getAction() == MotionEvent.ACTION_BUTTON_RELEASE) {
         TrayIconActivity.TrayIconEntry iconEntry = (TrayIconActivity.TrayIconEntry)v.getTag();
         int[] loc = new int[2];
         v.getLocationOnScreen(loc);
         int screenX = loc[0] + (int)ev.getX();
         int screenY = loc[1] + (int)ev.getY();
         int actionButton = ev.getActionButton();
         switch(actionButton) {
         case MotionEvent.BUTTON_PRIMARY:
            // A second primary release within 200 ms of the last tap cancels the pending single
            // tap and sends code 1. Otherwise a new 200 ms wait for code 3 starts, using the
            // pointer position rather than the view center.
            if (System.currentTimeMillis() - iconEntry.lastTapTime < 200L) {
               iconEntry.handler.removeMessages(1001);
               iconEntry.resetTap();
               sendTrayEvent(iconEntry, 1, screenX, screenY);
            } else {
               iconEntry.lastTapTime = System.currentTimeMillis();
               iconEntry.tapX = screenX;
               iconEntry.tapY = screenY;
               Message msg = iconEntry.handler.obtainMessage(1001, screenX, screenY);
               iconEntry.handler.sendMessageDelayed(msg, 200L);
            }
            break;
         // The secondary button sends code 2 at once and clears any tap state.
         case MotionEvent.BUTTON_SECONDARY:
            iconEntry.resetTap();
            sendTrayEvent(iconEntry, 2, screenX, screenY);
            break;
         // Other buttons are left unhandled.
         default:
            return handled;
         }

         handled = true;
      }

      return handled;
   }

   public boolean onHover(View v, MotionEvent ev) {
      int action = ev.getAction();
      switch(action) {
      case MotionEvent.ACTION_HOVER_ENTER:
         TrayIconActivity.TrayIconEntry iconEntry = (TrayIconActivity.TrayIconEntry)v.getTag();
         if (iconEntry.tooltip != null) {
            Rect rect = new Rect();
            textPaint.getTextBounds(iconEntry.tooltip, 0, iconEntry.tooltip.length(), rect);
            tooltipView.setText(iconEntry.tooltip);
            // The popup is 1.5 times the text bounds, e.g. 200x20 text gives a 300x30 popup.
            tooltipPopup.setWidth(rect.width() * 3 / 2);
            tooltipPopup.setHeight(rect.height() * 3 / 2);
            int w = iconContainer.getWidth();
            // x stays 0 unless the text is wider than the container; then it goes negative to
            // shift left, e.g. container 150 and text 200 give -50. A y of minus twice the text
            // height puts the popup above the container.
            int x = rect.width() > w ? w - rect.width() : 0;
            // Dismissed first so showAtLocation places the popup anew for this icon.
            tooltipPopup.dismiss();
            tooltipPopup.showAtLocation(iconContainer, Gravity.NO_GRAVITY, x, -rect.height() * 2);
            hoveredView = v;
            return true;
         }
         // Icons without a tooltip leave hover unhandled.
         return false;
      case MotionEvent.ACTION_HOVER_EXIT:
         // Only the icon that showed the popup may hide it, so an exit from another view does not
         // close it.
         if (v == hoveredView) {
            tooltipPopup.dismiss();
            hoveredView = null;
         }

        return true;
      default:
         return false;
      }
   }

   /**
    * A long press sends code 1 at the view center at once, with no tap timing.
    */
   public boolean onLongClick(View v) {
      TrayIconActivity.TrayIconEntry iconEntry = (TrayIconActivity.TrayIconEntry)v.getTag();
      int[] loc = new int[2];
      v.getLocationOnScreen(loc);
      int screenX = loc[0] + v.getWidth() / 2;
      int screenY = loc[1] + v.getHeight() / 2;
      sendTrayEvent(iconEntry, 1, screenX, screenY);
      return true;
   }

   public void onStart() {
      super.onStart();
      if (!started) {
         started = true;
         // Layout-in-screen and the controller flags are applied once; later starts leave them as
         // they are.
         DisplayRectProvider.applyFlags(windowController, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
         windowController.setFlags(63);
         updateIconPosition();
      }

   }

   protected void onDestroy() {
      // A window closed without finishActive still lets go of its listeners and of the statics.
      if (instance == this) {
         cleanup();
      }
      super.onDestroy();
   }

   /**
    * Acts only when the container is exactly as large as the real display, reapplying
    * layout-in-screen and resetting the bounds to the icon rectangle.
    */
   public void onGlobalLayout() {
      DisplayMetrics dm = new DisplayMetrics();
      Display display = displayManager.getDisplays()[0];
      display.getRealMetrics(dm);
      if (iconContainer.getWidth() == dm.widthPixels && iconContainer.getHeight() == dm.heightPixels) {
         DisplayRectProvider.applyFlags(windowController, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
         updateIconPosition();
      }

   }

   /**
    * Does nothing until onCreate has created the controller.
    */
   public void refreshWindow() {
      if (windowController != null) {
         windowController.refresh();
      }

   }

   /**
    * One per icon. Its only message, 1001, carries the tap position in arg1 and arg2 and sends
    * code 3 for that icon.
    */
   private class TrayIconHandler extends Handler {
      private TrayIconActivity.TrayIconEntry icon;

      public TrayIconHandler(TrayIconActivity.TrayIconEntry icon) {
         this.icon = icon;
      }

      public void handleMessage(Message msg) {
         switch(msg.what) {
         case 1001:
            icon.resetTap();
            sendTrayEvent(icon, 3, msg.arg1, msg.arg2);
         default:
         }
      }
   }

   /**
    * Per-icon state; the ImageView's tag points back to it, and the tap fields drive the 200 ms
    * single or double tap timing.
    */
   private static class TrayIconEntry {
      public String sessionId;
      public String iconId;
      public String tooltip;
      public String blacklistKey;
      public Bitmap bitmap;
      public ImageView imageView;
      public TrayIconHandler handler;
      public long lastTapTime;
      public int tapX;
      public int tapY;

      private TrayIconEntry() {
      }

      /**
       * -1 marks no pending tap: the current time minus -1 is never under 200 ms, so the next
       * primary release starts a fresh tap.
       */
      public void resetTap() {
         lastTapTime = -1L;
         tapX = -1;
         tapY = -1;
      }      
   }
}
