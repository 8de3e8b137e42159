/*
 * Flattens the sections that AppShiftHelper builds into one row list. buildRows lays out each
 * section's title reference, then its items up to the section's limit, then after each expanded
 * window group its windows, and every notifyDataSetChanged rebuilds the rows. Each row is a plain
 * TextView labelled by item type. Taps arrive through onItemSelected, which toggles a section or
 * group or calls the helper's activate, launchApp or openFile before telling the listener. Long
 * presses on windows and groups ask the listener for a menu, and drags reorder through moveItem.
 */
package com.solbevo.horizon.client.android.appshift;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The sidebar's rows: each section's title, then its items up to the section's limit (all once it is
 * expanded), with the windows of an expanded window group below it. A tap acts on the row's item.
 */
public class AppShiftListAdapter extends BaseAdapter {

   /** What the sidebar host does when an item is acted on. */
   public interface AppShiftItemListener {
      void onSearchExit();

      void onWindowMenu(int index, View view, WindowInfo item);

      void onGroupMenu(int index, View view, WindowInfoGroup group);

      void onFileOpened(FileItem item);

      void onItemExpanded(Layer item, int size, int flag);

      void onFavoriteFilesShown();

      void onFavoriteAppsShown();

      void onWindowSelected(WindowInfo info);

      void onCloseRequested();

      void onAppLaunched();

      void onDismiss();
   }

   private final Activity activity;
   private AppShiftItemListener listener;
   /**
    * Replaced wholly by setItems; rows are derived from it and never edited on their own.
    */
   private List sections = new ArrayList();
   /**
    * Every position given to getView, onItemSelected and moveItem indexes this list.
    */
   private final List rows = new ArrayList();
   private float textSize;
   private boolean searchMode;
   private boolean dragEnabled;
   /**
    * -1 means no row is selected; a tap sets it, and getView marks that row.
    */
   private int selected = -1;
   /**
    * The connection whose launch items getView marks as activated; null marks none.
    */
   public LaunchItemConnection currentConnection;
   /**
    * The connection of the last tapped launch item, kept until clearPending.
    */
   public LaunchItemConnection pending;

   public AppShiftListAdapter(Activity activity) {
      this.activity = activity;
      reloadResources(activity);
   }

   public void setItemListener(AppShiftItemListener listener) {
      this.listener = listener;
   }

   public void setItems(List sections) {
      this.sections = sections;
      buildRows();
   }

   /** An app session's lists, with the connection the session runs. */
   public void setConnectionItems(boolean show, LaunchItemConnection current, List sections) {
      // With show false no launch item is marked.
      currentConnection = show ? current : null;
      setItems(sections);
   }

   public void setSearchMode(boolean searchMode) {
      this.searchMode = searchMode;
   }

   public void setDragEnabled(boolean dragEnabled) {
      this.dragEnabled = dragEnabled;
   }

   public void reloadResources(Activity activity) {
      // Read once here; call again after a configuration change so new rows use the new size.
      textSize = activity.getResources().getDimension(R.dimen.appshift_list_textsize);
   }

   private void buildRows() {
      rows.clear();
      for (Object s : sections) {
         ExpandableGroup section = (ExpandableGroup) s;
         rows.add(section.getRef());
         List data = section.getData();
         // A title always takes a row. With limit 4 and six items, a collapsed section shows four
         // rows under its title; expanded, or with limit -1, all six. An expanded group's windows
         // are added after it and do not count toward the limit.
         int count = section.isExpanded() || section.getLimit() < 0 ? data.size()
               : Math.min(section.getLimit(), data.size());
         for (int i = 0; i < count; i++) {
            Object item = data.get(i);
            rows.add(item);
            if (item instanceof WindowInfoGroup && ((WindowInfoGroup) item).isExpand) {
               rows.addAll(((WindowInfoGroup) item).infoList);
            }
         }
      }
   }

   @Override
   public void notifyDataSetChanged() {
      // Rows are rebuilt before the base notification, so getCount already matches when the list
      // redraws.
      buildRows();
      super.notifyDataSetChanged();
   }

   @Override
   public int getCount() {
      return rows.size();
   }

   @Override
   public Object getItem(int position) {
      return rows.get(position);
   }

   @Override
   public long getItemId(int position) {
      // The id is the position, so it changes whenever rows are rebuilt.
      return position;
   }

   @Override
   public View getView(final int position, View convertView, ViewGroup parent) {
      // Any TextView is reused, so every property below is set each time to undo what a recycled
      // row last showed.
      TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
      int padding = (int) activity.getResources().getDimension(R.dimen.appshift_padding);
      final Object item = rows.get(position);
      view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
      // Window rows are indented four times the padding to sit under their group.
      view.setPadding(item instanceof WindowInfo ? padding * 4 : padding, padding, padding, padding);
      view.setText(labelOf(item));
      // Only window rows get an icon, loaded by hash; a missing icon leaves no drawable.
      String iconHash = item instanceof WindowInfo ? ((WindowInfo) item).preferedIconHash : null;
      Bitmap icon = iconHash == null ? null : IconCache.loadBitmap(iconHash);
      view.setCompoundDrawablesWithIntrinsicBounds(icon == null ? null : new BitmapDrawable(activity.getResources(), icon),
            null, null, null);
      view.setSelected(position == selected);
      // The connection that the session runs is marked.
      view.setActivated(item instanceof LaunchItem && currentConnection != null
            && currentConnection.id.equals(((LaunchItem) item).connection.id));
      // Rows other than windows and groups get a null listener, so a recycled row loses its old
      // menu.
      view.setOnLongClickListener(item instanceof WindowInfo || item instanceof WindowInfoGroup ? v -> {
         if (item instanceof WindowInfo) {
            listener.onWindowMenu(position, v, (WindowInfo) item);
         } else {
            listener.onGroupMenu(position, v, (WindowInfoGroup) item);
         }
         return true;
      } : null);
      // While a row is dragged, rows open no menu.
      view.setLongClickable(!dragEnabled && (item instanceof WindowInfo || item instanceof WindowInfoGroup));
      // A window or group row takes its own touches (for its menu): its tap clicks the list's item, as other rows do.
      view.setOnClickListener(item instanceof WindowInfo || item instanceof WindowInfoGroup
            ? v -> ((AdapterView<?>) parent).performItemClick(v, position, position) : null);
      view.setClickable(item instanceof WindowInfo || item instanceof WindowInfoGroup);
      return view;
   }

   private static CharSequence labelOf(Object item) {
      if (item instanceof GroupRef) {
         return ((GroupRef) item).getKey();
      } else if (item instanceof WindowInfoGroup) {
         WindowInfoGroup group = (WindowInfoGroup) item;
         return group.name != null ? group.name : group.path;
      } else if (item instanceof WindowInfo) {
         return ((WindowInfo) item).title;
      } else if (item instanceof AppShortcutInfo) {
         return ((AppShortcutInfo) item).name;
      } else if (item instanceof FileItem) {
         return ((FileItem) item).name;
      } else if (item instanceof FileItemId) {
         return ((FileItemId) item).path;
      } else if (item instanceof LaunchItem) {
         return ((LaunchItem) item).connection.name;
      }
      // Any other item shows its string value.
      return String.valueOf(item);
   }

   /** A tap: a title opens or closes its section, a group shows its windows, other items act. */
   public void onItemSelected(int position) {
      selected = position;
      Object item = rows.get(position);
      AppShiftHelper helper = AppShiftHelper.getInstance(activity);
      if (item instanceof GroupRef) {
         // Titles do nothing in search mode.
         if (!searchMode) {
            toggle((GroupRef) item);
         }
      } else if (item instanceof WindowInfoGroup) {
         WindowInfoGroup group = (WindowInfoGroup) item;
         // A group of exactly one window activates it directly instead of expanding.
         if (group.infoList.size() == 1) {
            select(helper, group.infoList.get(0));
         } else {
            group.isExpand = !group.isExpand;
            notifyDataSetChanged();
         }
      } else if (item instanceof WindowInfo) {
         select(helper, (WindowInfo) item);
      } else if (item instanceof AppShortcutInfo) {
         helper.launchApp((AppShortcutInfo) item);
         listener.onAppLaunched();
      } else if (item instanceof FileItem || item instanceof FileItemId) {
         // A favourite file is wrapped in a FileItem built from its path, so the helper and the
         // listener always get a FileItem.
         FileItem file = item instanceof FileItem ? (FileItem) item
               : new FileItem(((FileItemId) item).path, ((FileItemId) item).path, false);
         helper.openFile(file.path);
         listener.onFileOpened(file);
      } else if (item instanceof LaunchItem) {
         // Nothing is launched here: the connection is stored as pending for the listener's host
         // to act on.
         pending = ((LaunchItem) item).connection;
         listener.onAppLaunched();
      }
   }

   private void select(AppShiftHelper helper, WindowInfo window) {
      helper.activate(window);
      listener.onWindowSelected(window);
   }

   private void toggle(GroupRef ref) {
      ExpandableGroup section = ref.getGroup();
      // Only an expandable section opens. The listener learns which favourite section opened by
      // comparing the title with the resource strings.
      if (section.isExpanded()) {
         section.collapse();
      } else if (section.isExpandable()) {
         section.expand();
         String key = ref.getKey();
         if (key.equals(activity.getString(R.string.appshift_fav_apps))) {
            listener.onFavoriteAppsShown();
         } else if (key.equals(activity.getString(R.string.appshift_fav_files))) {
            listener.onFavoriteFilesShown();
         }
      }
      notifyDataSetChanged();
   }

   /** Back from an opened section: every section closes and the search starts over. */
   public void toggleSection() {
      for (Object section : sections) {
         ((ExpandableGroup) section).collapse();
      }
      notifyDataSetChanged();
      listener.onSearchExit();
   }

   public void resetSelection() {
      selected = -1;
   }

   public void clearPending() {
      pending = null;
   }

   public boolean isPopupVisible() {
      return AppShiftHelper.getInstance(activity).isMenuShown();
   }

   /** A dragged row takes the place of the row it was dropped on, within its own section. */
   public void moveItem(int from, int to) {
      // Out-of-range positions or a drop onto itself change nothing.
      if (from == to || from < 0 || to < 0 || from >= rows.size() || to >= rows.size()) {
         return;
      }
      Object item = rows.get(from);
      Object target = rows.get(to);
      // The first section whose data holds the target and from which the item can be removed is
      // changed. With data [A,B,C] and rows [title,A,B,C], moveItem(3,1) moves C before A, giving
      // [C,A,B]. The helper's lists are changed too, because filter gives app sections new lists
      // and the next rebuild reads the helper's.
      for (Object s : sections) {
         List data = ((ExpandableGroup) s).getData();
         int index = data.indexOf(target);
         if (index >= 0 && data.remove(item)) {
            data.add(index, item);
            AppShiftHelper.getInstance(activity).move(item, target);
            buildRows();
            return;
         }
      }
   }
}
