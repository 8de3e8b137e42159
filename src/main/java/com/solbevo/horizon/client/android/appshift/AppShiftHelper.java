/*
 * Keeps one shared sidebar model for a desktop session. onMessage runs on the main looper through
 * handler. It fills the app, favourite and file lists and updates the list manager's window
 * groups, and then refresh rebuilds titled sections with buildSections and hands them to the
 * adapter given to setAdapter. Taps and menu choices come back through activate, launchApp,
 * openFile and showPopupMenu, which call the native methods after recording a pending window where
 * one applies. setShown reports onExpand or onCollapse to the callback only when the shown state
 * flips, and reset clears every list and the session state.
 */
package com.solbevo.horizon.client.android.appshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.PopupMenu;

import com.solbevo.horizon.client.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The sidebar of a desktop session: takes the remote windows, apps and files that the session engine
 * reports through its app-shift messages, builds the sidebar's sections from them, and sends the
 * user's window, launch and file commands back to the engine.
 */
public class AppShiftHelper {

   /** What the sidebar host does; the list manager's events fall back on the four the host writes. */
   public interface AppShiftCallback {
      /**
       * Called by setShown when the sidebar first gets remote content, from an apps list or agent
       * info message.
       */
      void onExpand();

      /**
       * Called by setShown(false), so through close and reset, when the sidebar had been shown.
       */
      void onCollapse();

      /**
       * The four default events route here: true asks the host to show the sidebar, false to hide
       * it.
       */
      void onSidebarRequested(boolean show);

      void onSearchReset();

      default void onShow() {
         onSidebarRequested(true);
      }

      default void onHide() {
         onSidebarRequested(false);
      }

      default void onDismiss() {
         onSidebarRequested(false);
      }

      /** All remote windows minimized or closed: the sidebar is the way back to them. */
      default void onWindowsChanged(boolean noWindows) {
         // Only the case with no windows opens the sidebar; windows coming back do not hide it.
         if (noWindows) {
            onSidebarRequested(true);
         }
      }
   }

   /**
    * Dialog id passed to the host's showDialog; createDialog builds a dialog for this id only and
    * returns null for any other.
    */
   public static final int DIALOG_CLOSE_GROUP = 3000;
   /**
    * Bundle key that carries a group's oid from the menu to createDialog.
    */
   public static final String EXTRA_GROUP_ID = "group_id";
   /**
    * onMenuItem treats any id other than MENU_RESTORE as a close.
    */
   private static final int MENU_RESTORE = 1;
   private static final int MENU_CLOSE = 2;
   /** A window id that names every window of a group. */
   private static final int ALL_WINDOWS = -1;
   /**
    * The value of a message's arg1 for which updateApps removes apps instead of adding them.
    */
   private static final int APPS_REMOVED = 2;

   /**
    * Shared by every caller; a later getInstance rebinds it to the newest activity.
    */
   private static AppShiftHelper instance;

   /**
    * Used for strings, icon selection and dialogs, so it must be the screen currently on top.
    */
   private Activity activity;
   private final AppShiftListManager manager;
   private AppShiftCallback callback;
   private AppShiftListAdapter adapter;
   private PopupMenu popupMenu;
   /**
    * While true, refresh leaves the adapter's content alone.
    */
   private boolean appSession;
   /**
    * Changes only through setShown, which compares against it to report flips.
    */
   private boolean shown;
   /**
    * Set by search and cleared by clearSearch and reset; while set, refresh does nothing, so
    * search results are not overwritten by a message.
    */
   private boolean searching;
   /**
    * Taken from arg1 of message 1013, and zero after reset.
    */
   public int sessionId;
   public final List<AppShortcutInfo> apps = new ArrayList<>();
   public final List<AppShortcutInfo> favApps = new ArrayList<>();
   public final List<FileItem> files = new ArrayList<>();
   public final List<FileItemId> favFiles = new ArrayList<>();
   /**
    * Folder of the last file listing, read from that message's bundle; null after reset.
    */
   public FileItemPath folder;

   /** Takes the engine's app-shift messages (NativeCallback's app-shift handler). */
   public final Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         // The handler uses the main looper, so list changes and adapter refreshes run on the UI
         // thread.
         onMessage(msg);
      }
   };

   private AppShiftHelper(Activity activity) {
      this.activity = activity;
      // The list manager is fetched once, with the first activity, and kept across rebinds.
      this.manager = AppShiftListManager.getInstance(activity);
   }

   /**
    * Synchronized so that two concurrent first calls cannot create two instances.
    */
   public static synchronized AppShiftHelper getInstance(Activity activity) {
      if (instance == null) {
         instance = new AppShiftHelper(activity);
      } else {
         instance.activity = activity;
      }
      return instance;
   }

   public static AppShiftHelper get(Context context) {
      // The context must be an Activity, or the cast throws ClassCastException.
      return getInstance((Activity) context);
   }

   /**
    * Appends each part's string value: concat("id", 7) gives "id7", and a null part gives "null".
    */
   public static String concat(Object... parts) {
      StringBuilder sb = new StringBuilder();
      for (Object part : parts) {
         sb.append(part);
      }
      return sb.toString();
   }

   // The engine's side of the sidebar's commands; a window id of -1 names all windows of the group.
   public static native void nativeActivateWindow(int groupId, int windowId);

   public static native void nativeCloseWindow(int groupId, int windowId);

   public static native void nativeLaunchApp(String path);

   public static native void nativeOpenFile(String path);

   public void init() {
      // Icon directories are prepared before any icon message saves into them. reset then clears
      // the last session and, through close, collapses the host if it was shown.
      IconCache.initDirectories(activity);
      reset();
   }

   public void setCallback(AppShiftCallback callback) {
      this.callback = callback;
   }

   public void setAdapter(AppShiftListAdapter adapter) {
      this.adapter = adapter;
   }

   public void setAppSession(boolean appSession) {
      this.appSession = appSession;
   }

   public boolean isShown() {
      return shown;
   }

   public boolean isMenuShown() {
      // hide and the menu's dismiss listener both null popupMenu, so a non-null value means a menu
      // is open.
      return popupMenu != null;
   }

   /** Keeps an order the user dragged: moves item to where target stands in the list holding both. */
   public void move(Object item, Object target) {
      // Only lists holding both objects change. The target's index is read before the removal, so
      // an item moved down lands after its target: in apps [A,B,C], move(C,A) gives [C,A,B], while
      // move(A,C) gives [B,C,A].
      for (List list : new List[] {apps, favApps, favFiles}) {
         int to = list.indexOf(target);
         if (to >= 0 && list.remove(item)) {
            list.add(to, item);
         }
      }
   }

   /**
    * Dismisses only the popup menu; the shown state is untouched.
    */
   public void hide() {
      if (popupMenu != null) {
         popupMenu.dismiss();
         popupMenu = null;
      }
   }

   /** The remote side went away: its lists are no longer shown. */
   public void close() {
      hide();
      setShown(false);
   }

   /** The sidebar has the remote's content (or loses it): the host shows (or hides) its search box and list. */
   private void setShown(boolean shown) {
      // Repeated apps or agent messages call setShown(true) again, but the callback hears only
      // real changes.
      boolean changed = this.shown != shown;
      this.shown = shown;
      if (changed && callback != null) {
         if (shown) {
            callback.onExpand();
         } else {
            callback.onCollapse();
         }
      }
   }

   public void reset() {
      // close runs first, so the host collapses before the lists empty.
      close();
      searching = false;
      sessionId = 0;
      folder = null;
      apps.clear();
      favApps.clear();
      files.clear();
      favFiles.clear();
   }

   public void onConfigurationChanged(Configuration config) {
      // The menu is anchored to views that may be laid out again, so it is dismissed before the
      // list is rebuilt.
      hide();
      refresh(true);
   }

   /** Rebuilds the sections unless a search shows its results; an app session lists broker items instead. */
   public void refresh(boolean keepState) {
      if (adapter == null || searching || appSession) {
         return;
      }
      // A null query gives the full, unfiltered sections; the adapter rebuilds its rows in
      // setItems and again in notifyDataSetChanged.
      adapter.setItems(buildSections(null));
      adapter.notifyDataSetChanged();
   }

   public void clearSearch() {
      searching = false;
   }

   public List search(String query) {
      // searching is set here, so refresh from later messages leaves these results on screen. The
      // query is lower-cased in the root locale to match what matches compares, and a null query
      // throws NullPointerException.
      searching = true;
      return buildSections(query.toLowerCase(Locale.ROOT));
   }

   /** Running windows, favourite apps, apps and favourite files; a query keeps the names that contain it. */
   private List buildSections(String query) {
      List sections = new ArrayList();
      List windows = new ArrayList();
      ArrayList<WindowInfoGroup> groups = manager.getWindowGroups();
      // Sorts the manager's own list in place, by WindowInfoGroup's natural order.
      Collections.sort(groups);
      for (WindowInfoGroup group : groups) {
         // Without a query each group is one row; with a query only matching windows are listed,
         // loose, with no group row.
         if (query == null) {
            windows.add(group);
         } else {
            for (WindowInfo info : group.infoList) {
               if (matches(info.title, query)) {
                  windows.add(info);
               }
            }
         }
      }
      addSection(sections, R.string.appshift_running_apps, windows, query);
      addSection(sections, R.string.appshift_fav_apps, filter(favApps, query), query);
      addSection(sections, R.string.apps_header_text, filter(apps, query), query);
      // Favourite files are not filtered, so they appear only when there is no query.
      if (query == null) {
         addSection(sections, R.string.appshift_fav_files, favFiles, null);
      }
      return sections;
   }

   private void addSection(List sections, int titleId, List items, String query) {
      // Empty sections are dropped, so a query that matches nothing gives an empty list.
      if (!items.isEmpty()) {
         ExpandableGroupImpl section = new ExpandableGroupImpl(activity.getString(titleId), items,
               query == null ? 4 : -1);
         sections.add(section);
      }
   }

   private static List filter(List<AppShortcutInfo> apps, String query) {
      List matches = new ArrayList();
      for (AppShortcutInfo app : apps) {
         if (query == null || matches(app.name, query)) {
            matches.add(app);
         }
      }
      return matches;
   }

   private static boolean matches(String name, String query) {
      // Null names never match. The test is case-insensitive containment: the query "or" matches
      // "Word", and an empty query matches every non-null name.
      return name != null && name.toLowerCase(Locale.ROOT).contains(query);
   }

   public void activate(WindowInfo window) {
      // The window is recorded in the list manager before the engine is asked to act on it.
      manager.setPendingWindow(window);
      nativeActivateWindow(window.groupId, window.oid);
   }

   public void launchApp(AppShortcutInfo app) {
      nativeLaunchApp(app.path);
   }

   public void openFile(String path) {
      nativeOpenFile(path);
   }

   /** A window's or group's menu: restore (bring to front) and close; a group's close asks first. */
   public void showPopupMenu(Activity host, Rect bounds, View anchor, final Object item) {
      // Any open menu is dismissed first, so at most one menu exists.
      hide();
      popupMenu = new PopupMenu(host, anchor);
      popupMenu.getMenu().add(0, MENU_RESTORE, 0, R.string.menu_item_restore);
      popupMenu.getMenu().add(0, MENU_CLOSE, 1, R.string.action_close);
      popupMenu.setOnMenuItemClickListener(menuItem -> {
         onMenuItem(host, menuItem.getItemId(), item);
         // Returning true marks the click as consumed.
         return true;
      });
      popupMenu.setOnDismissListener(menu -> popupMenu = null);
      popupMenu.show();
   }

   private void onMenuItem(Activity host, int id, Object item) {
      // Items that are neither a window nor a group get no action.
      if (item instanceof WindowInfo) {
         WindowInfo window = (WindowInfo) item;
         if (id == MENU_RESTORE) {
            activate(window);
         } else {
            manager.setPendingWindow(window);
            nativeCloseWindow(window.groupId, window.oid);
         }
      } else if (item instanceof WindowInfoGroup) {
         WindowInfoGroup group = (WindowInfoGroup) item;
         if (id == MENU_RESTORE) {
            // Restoring a group activates its first window; an empty group does nothing.
            if (!group.infoList.isEmpty()) {
               activate(group.infoList.get(0));
            }
         } else {
            Bundle args = new Bundle();
            args.putInt(EXTRA_GROUP_ID, group.oid);
            // The host's showDialog passes these args on to createDialog, where the confirmed
            // close is sent.
            host.showDialog(DIALOG_CLOSE_GROUP, args);
         }
      }
   }

   public Dialog createDialog(int id, Bundle args) {
      if (id != DIALOG_CLOSE_GROUP) {
         return null;
      }
      final int groupId = args.getInt(EXTRA_GROUP_ID);
      // Built on the stored activity rather than on the host passed to showPopupMenu.
      return new AlertDialog.Builder(activity).setMessage(R.string.action_close)
            .setPositiveButton(R.string.action_close, (dialog, which) -> {
               // Only the group's id is known here, so the pending entry is a group made from that
               // id.
               manager.setPendingWindow(new WindowInfoGroup(groupId));
               nativeCloseWindow(groupId, ALL_WINDOWS);
            })
            .setNegativeButton(android.R.string.cancel, null).create();
   }

   private void onMessage(Message msg) {
      // msg.obj must be the array or list type each case casts to, or a ClassCastException
      // follows. Handled codes fall through to refresh; unknown codes return at default without a
      // refresh.
      switch (msg.what) {
         case 1001:
            // A new apps list also marks the sidebar as shown.
            replace(apps, (Object[]) msg.obj);
            setShown(true);
            break;
         case 1002:
            for (IconInfo icon : (IconInfo[]) msg.obj) {
               // Icons are stored by hash; rows later load them by a window's preferred hash.
               IconCache.saveIcon(icon.data, icon.hash);
            }
            break;
         case 1003:
            replace(favApps, (Object[]) msg.obj);
            break;
         case 1004:
         // Both codes replace the file list and take the folder from the bundle key.
         case 1012:
            replace(files, (Object[]) msg.obj);
            folder = msg.getData().getParcelable("extra_file_item_path");
            break;
         case 1006:
            replace(favFiles, (Object[]) msg.obj);
            break;
         case 1007: {
            // Copied into a mutable ArrayList before the manager takes it, with each group's
            // timestamp refreshed.
            ArrayList<WindowInfoGroup> groups = new ArrayList(Arrays.asList((WindowInfoGroup[]) msg.obj));
            for (WindowInfoGroup group : groups) {
               group.updateTimestamp();
            }
            manager.updateWindowGroups(groups);
            break;
         }
         case 1008:
            // The live list: the list manager's own refresh would list broker items instead.
            manager.getWindowGroups().removeAll(Arrays.asList((WindowInfoGroup[]) msg.obj));
            break;
         case 1009:
         case 1010:
         case 1011:
            for (WindowInfo info : (WindowInfo[]) msg.obj) {
               // updateWindow decides by msg.what whether each window is added, removed or
               // changed.
               updateWindow(info, msg.what);
            }
            break;
         case 1013:
            sessionId = msg.arg1;
            break;
         case 1016:
            manager.setAgentInfo((AgentInfo) msg.obj);
            setShown(true);
            break;
         case 1017:
            updateApps((AppShortcutInfo[]) msg.obj, msg.arg1);
            break;
         case 1019:
            // Attributes are keyed by attr, so a newer value replaces the older one. Windows that
            // cannot be found are skipped, but every change still goes to the manager.
            List<WindowAttributes> changes = (List<WindowAttributes>) msg.obj;
            for (WindowAttributes change : changes) {
               WindowInfo window = findWindow(change.groupId, change.wid);
               for (int i = 0; window != null && i < change.count; i++) {
                  WindowAttribute attr = (WindowAttribute) change.attributeDatas[i];
                  window.attributes.put(attr.attr, attr);
               }
            }
            manager.onWindowAttributesChanged(changes);
            break;
         default:
            return;
      }
      refresh(true);
   }

   private static void replace(List list, Object[] items) {
      // Cleared in place so the final list objects stay the same; a null array leaves the list
      // empty.
      list.clear();
      if (items != null) {
         list.addAll(Arrays.asList(items));
      }
   }

   /** Type 2 removes the apps (by path); any other type adds them or replaces those of the same path. */
   private void updateApps(AppShortcutInfo[] update, int type) {
      for (AppShortcutInfo app : update) {
         // Walks backwards so removals do not shift indexes still to be checked. Matching is by
         // path: with apps [X at path p], an update [Y at path p] of type 1 gives [Y], type 2
         // gives []. A replaced app moves to the end.
         for (int i = apps.size() - 1; i >= 0; i--) {
            if (apps.get(i).path.equals(app.path)) {
               apps.remove(i);
            }
         }
         if (type != APPS_REMOVED) {
            apps.add(app);
         }
      }
   }

   private WindowInfoGroup findGroup(int groupId) {
      // Linear scan by oid; the first match wins, and null means no such group.
      for (WindowInfoGroup group : manager.getWindowGroups()) {
         if (group.oid == groupId) {
            return group;
         }
      }
      return null;
   }

   private WindowInfo findWindow(int groupId, int windowId) {
      WindowInfoGroup group = findGroup(groupId);
      // Looks up a probe that holds only the two ids, so whether a stored window is found is
      // decided by WindowInfo.equals.
      int index = group == null ? -1 : group.infoList.indexOf(window(groupId, windowId));
      return index < 0 ? null : group.infoList.get(index);
   }

   private static WindowInfo window(int groupId, int windowId) {
      WindowInfo key = new WindowInfo();
      key.groupId = groupId;
      key.oid = windowId;
      return key;
   }

   private void updateWindow(WindowInfo info, int what) {
      WindowInfoGroup group = findGroup(info.groupId);
      // Updates for windows of unknown groups are dropped.
      if (group == null) {
         return;
      }
      int index = group.infoList.indexOf(info);
      // An add happens only when the window is absent, a remove or change only when it is present,
      // so a repeated add makes no duplicate.
      if (what == 1009 && index < 0) {
         if (info.icons != null) {
            info.preferedIconHash = IconCache.selectIconHash(activity,
                  Arrays.copyOf(info.icons, info.icons.length, IconMetaData[].class));
         }
         group.infoList.add(info);
         group.updateTimestamp();
      } else if (what == 1010 && index >= 0) {
         group.infoList.remove(index);
      } else if (what == 1011 && index >= 0) {
         WindowInfo window = group.infoList.get(index);
         // The stored window keeps its identity; only the fields named in changeFlag are copied
         // onto it.
         if ((info.changeFlag & WindowInfo.WICHANGE_TITLE) != 0) {
            window.title = info.title;
         }
         if ((info.changeFlag & WindowInfo.WICHANGE_ICON) != 0) {
            if (info.icons != null) {
               info.preferedIconHash = IconCache.selectIconHash(activity,
                     Arrays.copyOf(info.icons, info.icons.length, IconMetaData[].class));
            }
            // If the icon flag is set but no icons came, the window takes whatever hash the update
            // carried.
            window.preferedIconHash = info.preferedIconHash;
         }
      }
   }
}
