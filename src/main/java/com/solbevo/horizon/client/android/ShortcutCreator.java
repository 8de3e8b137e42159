/*
 * Adds a home-screen shortcut that launches a given intent. It uses ShortcutManager (a dynamic
 * shortcut plus a pin request) or the legacy install-shortcut broadcast, depending on
 * Utility.isEnabled. A single eagerly created instance caches the ShortcutManager after its first
 * use.
 */
package com.solbevo.horizon.client.android;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import com.solbevo.horizon.client.android.util.Utility;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ShortcutCreator {

   private static final ShortcutCreator instance = new ShortcutCreator();
   /**
    * Fetched on the first call that takes the ShortcutManager path, from that call's context, and
    * reused after that.
    */
   private ShortcutManager shortcutManager;

   private ShortcutCreator() {
   }

   public static ShortcutCreator getInstance() {
      return instance;
   }

   // If supported add shortcut using ShortcutManager, otherwise send the
   // legacy launcher install-shortcut broadcast.
   public void createShortcut(Context context, String title, Bitmap icon, Intent intent) {
      if (Utility.isEnabled()) {
         if (shortcutManager == null) {
            shortcutManager = context.getSystemService(ShortcutManager.class);
         }
         // The random UUID id makes each call create a new shortcut instead of replacing one with
         // the same id. The title serves as both the short and the long label.
         ShortcutInfo info = new ShortcutInfo.Builder(context, UUID.randomUUID().toString())
                                 .setShortLabel(title)
                                 .setLongLabel(title)
                                 .setIcon(Icon.createWithBitmap(icon))
                                 .setIntent(intent)
                                 .build();

         List<ShortcutInfo> shortcuts = shortcutManager.getDynamicShortcuts();
         // With more than one dynamic shortcut, the one ranked 0 is removed before the new one is
         // added. For example, two existing shortcuts become one and then two again.
         if (shortcuts.size() > 1) {
            String id = null;
            for (ShortcutInfo shortcutInfo : shortcuts) {
               if (shortcutInfo.getRank() == 0) {
                  id = shortcutInfo.getId();
                  break;
               }
            }
            shortcutManager.removeDynamicShortcuts(Arrays.asList(id));
         }
         
         shortcutManager.addDynamicShortcuts(Arrays.asList(info));
         if (shortcutManager.isRequestPinShortcutSupported()) {
            // The system fires this pending intent once the user pins the shortcut. FLAG_IMMUTABLE
            // keeps its contents fixed, and FLAG_UPDATE_CURRENT reuses request code 0 across
            // calls.
            Intent mutableIntent = new Intent(context, BroadcastReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context,
                    0, mutableIntent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            shortcutManager.requestPinShortcut(info, pi.getIntentSender());
         }
      } else {
         Intent intentToCreateShortcut = new Intent();
         // Restricting the broadcast to the default launcher keeps it from going to other apps'
         // receivers.
         intentToCreateShortcut.setPackage(getLauncherPackage(context));
         intentToCreateShortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
         intentToCreateShortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
         intentToCreateShortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
         // The legacy action that launchers listen for to install a shortcut from the extras
         // above.
         intentToCreateShortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
         context.sendBroadcast(intentToCreateShortcut);
      }
   }

   private static String getLauncherPackage(Context context) {
      // Resolves the default home-screen activity to find the launcher's package.
      Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
      ResolveInfo ri = context.getPackageManager().resolveActivity(home,
              PackageManager.MATCH_DEFAULT_ONLY);
      // When the user has not picked a default home app, resolveActivity returns the system
      // "android" package rather than a launcher, so that case is handled the same way as a null
      // result.
      if (ri == null || ri.activityInfo == null
              || "android".equals(ri.activityInfo.packageName)) {
         // With no default launcher the broadcast stays within this app, so no other app gets it.
         return context.getPackageName();
      }
      return ri.activityInfo.packageName;
   }
}
