package com.solbevo.horizon.client.android.appshift;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds the model state for the AppShift menu: app and desktop launch items,
 * running window groups, their states, and the expandable sections built from them.
 */
public class AppShiftListManager {

   // Caps app sections at four visible items.
   private int limitAppCount(int count) {
      // Counts of four or more all become four and smaller counts pass through, so 7 gives 4 and 2
      // gives 2.
      final int max = 4;
      return count >= max ? max : count;
   }

   // Caps desktop sections at four visible items.
   private int limitDesktopCount(int count) {
      final int max = 4;
      return count >= max ? max : count;
   }

   private AppShiftListAdapter adapter;
   private AgentInfo agentInfo;

   private Context context;
   private Configuration configuration;
   private AppShiftHelper.AppShiftCallback callback;

   // Section list passed to the adapter.
   private List sections = new ArrayList<>();
   // Internal model lists.
   private ArrayList<WindowInfoGroup> windowGroups = new ArrayList<>();
   /**
    * Keyed by window group id. putGroupStates fills it, removeGroupStates prunes it, and each of
    * them may trigger a refresh.
    */
   private Map<Integer, Integer> windowGroupStates = new HashMap<>();

   /**
    * Each item's connection id is also kept in appIds, and addConnections relies on that set to
    * skip duplicates. Code that adds an item here directly must add its id too.
    */
   public ArrayList<LaunchItem> appItems = new ArrayList<>();
   public ArrayList<LaunchItem> desktopItems = new ArrayList<>();

   public Set<String> appIds = new HashSet<>();
   public Set<String> desktopIds = new HashSet<>();

   /**
    * Holds a WindowInfo or WindowInfoGroup until the next attribute update consumes it, whether or
    * not that update matches.
    */
   private Object pendingWindow = null;

   // True when no search is active; window-group refreshes only rebuild the
   // list while this is set.
   private boolean notSearching = true;

   // Whether the "Current Connection" section is shown.
   public boolean showCurrentConnection = false;

   /**
    * The first caller's context is kept. Later calls ignore their argument and return this same
    * instance.
    */
   private static AppShiftListManager instance;

   /**
    * Gets the singleton instance of AppShiftListManager.
    *
    * @param context The Android context used to resolve resources and the
    *                current configuration.
    * @return The shared {@link AppShiftListManager} instance.
    */
   public static synchronized AppShiftListManager getInstance(Context context) {
      if (instance == null) {
         instance = new AppShiftListManager(context);
      }
      return instance;
   }

   private AppShiftListManager(Context context){
      this.context = context;
      this.configuration = context.getResources().getConfiguration();
   }

   /**
    * Resets the manager state by clearing the agent info, window groups and group states.
    */
   public void reset(){
      // Launch items, ids and sections are kept. clearAll drops those as well.
      this.agentInfo = null;
      windowGroups.clear();
      windowGroupStates.clear();
   }

   public void setAdapter(AppShiftListAdapter adapter){
      this.adapter = adapter;
   }

   /**
    * Sets the agent information.
    *
    * @param agentInfo The agent info.
    */
   public void setAgentInfo(AgentInfo agentInfo) {
      this.agentInfo = agentInfo;
   }

   /**
    * Sets the callback for AppShift events.
    *
    * @param callback The callback to notify when dismiss/show/hide events happen.
    */
   public void setCallback(AppShiftHelper.AppShiftCallback callback) {
      this.callback = callback;
   }

   /**
    * Sets a pending window that is checked against the next window attribute update.
    *
    * @param pendingWindow A {@link WindowInfo} or {@link WindowInfoGroup}.
    */
   public void setPendingWindow(Object pendingWindow) {
      this.pendingWindow = pendingWindow;
   }

   /**
    * Updates the timestamp of a matching app item based on the connection.
    *
    * @param connection The connection whose timestamp should be updated.
    */
   public void updateItemTimestamp(LaunchItemConnection connection) {
      if(connection == null) {
         return;
      }
      for(int i=0; i<appItems.size(); i++) {
         LaunchItem item = appItems.get(i);
         // Only the first app item with a matching id is touched. Desktop items are never
         // searched.
         if(item.connection.id.equals(connection.id)) {
            item.updateTimestamp();
            return;
         }
      }
   }

   /**
    * Merges the provided window groups into the stored set, adding new ones when needed.
    *
    * @param newGroups The latest window groups reported by the system.
    */
   public void updateWindowGroups(ArrayList<WindowInfoGroup> newGroups) {
      for (WindowInfoGroup info : newGroups) {
         // indexOf uses WindowInfoGroup.equals. A group already present keeps its existing object
         // and isExpand flag and only takes the new name. Groups absent from newGroups are not
         // removed here.
         int index = windowGroups.indexOf(info);
         if (index == -1) {
            windowGroups.add(info);
         } else {
            windowGroups.get(index).name = info.name;
         }
      }
   }

   /**
    * @return True when no window groups are currently visible.
    */
   public boolean hasNoWindows() {
      int count = countVisibleWindows();
      return count == 0;
   }

   /**
    * Builds the list of sections to be shown in the AppShift menu.
    * If keepExpandStates is true, it will remember the previously opened sections.
    *
    * @param keepExpandStates True to preserve expanded state, false to collapse all.
    * @return The section objects.
    */
   public List buildSections(boolean keepExpandStates) {
      boolean isExpandedRunning = false; // True if the running-windows section was expanded.
      boolean isExpandedDesktop = false; // True if the desktops section was expanded.
      // Apps start expanded whenever no earlier state is read, which includes every build with
      // keepExpandStates false.
      boolean isExpandedApp = true; // True if the apps section was expanded.

      if(keepExpandStates) {
         // Remember the expand state of each section so it survives list rebuilds.
         String runningWindowsSectionKey = context.getString(R.string.pascadia_current_connection);
         String desktopSectionKey = context.getString(R.string.desktops_header_text);
         String appSectionKey = context.getString(R.string.apps_header_text);
         // Sections are matched by their localized title, so a state carries over only when a
         // section's title equals one of these keys.
         if(sections.size() > 0) {
            for (int index = 0; index < sections.size(); index++) {
               // The cast relies on every entry in sections having been built by this method.
               ExpandableGroupImpl section = (ExpandableGroupImpl) sections.get(index);
               String id = ((GroupRefImpl) section.getRef()).key;

               if(runningWindowsSectionKey.equals(id)) {
                  isExpandedRunning = section.isExpanded();
               } else if(desktopSectionKey.equals(id)) {
                  isExpandedDesktop = section.isExpanded();
               } else if(appSectionKey.equals(id)) {
                  isExpandedApp = section.isExpanded();
               }
            }
         }
      } else {
         // Collapse sections fully — all sections start unexpanded.
         for (int i = 0; i < windowGroups.size(); i++) {
            windowGroups.get(i).isExpand = false;
         }
      }
      // Cleared only after the old expand states have been read above. Clearing earlier would lose
      // them.
      sections.clear();

      // Shallow copy of the sorted window groups.
      List windowGroup = new ArrayList<>();
      // Sorts the live list in place. The copy keeps this section from sharing the list that
      // updateWindowGroups and removeWindowGroups change.
      Collections.sort(windowGroups);
      windowGroup.addAll(windowGroups);
      // Check for current connection
      int visible = limitCurrentCount(windowGroup.size());
      // Added only while showCurrentConnection is set, which handleEvent turns on.
      if(visible >= 0 && showCurrentConnection) {
         String sectionTitle = context.getString(R.string.pascadia_current_connection);
         ExpandableGroupImpl windowSection = new ExpandableGroupImpl(sectionTitle, windowGroup, visible);
         if(isExpandedRunning) {
            windowSection.autoExpand();
         }
         sections.add(windowSection);
      }

      Collections.sort(appItems);

      // Unlike the window groups, the app and desktop sections wrap the live lists, so later
      // changes to appItems show through them.
      List appGroup = appItems;
      int appCount = limitAppCount(appGroup.size());
      // An empty list gives no section at all rather than an empty one.
      if(appCount > 0) {
         String appTitle = context.getString(R.string.apps_header_text);
         ExpandableGroupImpl appSection = new ExpandableGroupImpl(appTitle, appGroup, appCount);
         if(isExpandedApp) { // Maintain expanded states.
            appSection.autoExpand();
         }
         sections.add(appSection);
      }

      Collections.sort(desktopItems);

      List desktopGroup = desktopItems;
      int desktopCount = limitDesktopCount(desktopGroup.size());
      if(desktopCount > 0) {
         String desktopTitle = context.getString(R.string.desktops_header_text);
         ExpandableGroupImpl desktopSection = new ExpandableGroupImpl(desktopTitle, desktopGroup, desktopCount);
         if(isExpandedDesktop) { // Maintain expanded states.
            desktopSection.autoExpand();
         }
         sections.add(desktopSection);
      }

      return sections;
   }

   /**
    * Performs a search over the desktops and apps lists, and then groups them into expandable
    * sections with a max of 4 to be shown by default.
    *
    * @param query The search string to use when building the sections. If null or empty, returns all connections.
    * @return The computed list of sections.
    */
   public List searchSections(String query) {
      // Recorded so that refreshIfAllowed skips background rebuilds that would replace the search
      // results.
      notSearching = query == null || query.length() == 0;
      if(notSearching){
         // Without a query, return the unfiltered sections.
         return buildSections(false);
      }

      // filterByName returns null for an empty source list, which leaves that section out. A
      // non-empty list with no matches still gets a section titled with a count of 0.
      List matchingDesktops = filterByName(desktopItems, query);
      List matchingApps = filterByName(appItems, query);

      // These sections are not stored in sections, so a later buildSections(true) reads expand
      // states from the last non-search build.
      List searchSections = new ArrayList<>();
      if(matchingApps !=null && matchingApps.size()>=0){
         int matches = matchingApps.size();
         String sectionTitle = String.format(context.getString(R.string.pascadia_app_count), matches);
         int appCount = 4;
         ExpandableGroupImpl appSection = new ExpandableGroupImpl(sectionTitle, matchingApps, appCount);
         appSection.autoExpand();
         searchSections.add(appSection);
      }

      if(matchingDesktops !=null && matchingDesktops.size()>=0){
         int matches = matchingDesktops.size();
         String sectionTitle = String.format(context.getString(R.string.pascadia_desktop_count), matches);
         int desktopCount = 4;
         ExpandableGroupImpl desktopSection = new ExpandableGroupImpl(sectionTitle, matchingDesktops, desktopCount);
         desktopSection.autoExpand();
         searchSections.add(desktopSection);
      }

      return searchSections;
   }

   /**
    * Clears all cached window groups, group states, sections, items and ids.
    */
   public void clearAll() {
      reset();
      sections.clear();
      desktopItems.clear();
      appItems.clear();
      desktopIds.clear();
      appIds.clear();
   }

   /**
    * Refresh the sections/recycler view.
    *
    * @param expand   if true, rebuild the sections keeping their expand states,
    *                 else rebuild them collapsed.
    */
   public void sendRefresh(boolean expand) {
      if (expand) {
         handler.sendEmptyMessage(THREAD_EXPAND_AND_COMMIT);
      } else {
         handler.sendEmptyMessage(THREAD_COMMIT_DIFF);
      }
   }

   /**
    * Adds new connection items to the app/desktop lists if they do not already exist.
    *
    * @param connections Connections retrieved from the data source.
    */
   public void addConnections(LaunchItemConnection[] connections) {
      if(connections == null) {
         return;
      }
      // One timestamp for all items added in this call.
      long currentTime = System.currentTimeMillis();
      for(int i=0; i<connections.length; i++) {
         // Connections already seen by id are skipped, so repeated calls add only new ones.
         // isDesktop is checked first, so a connection reporting both is added only to desktops.
         if(connections[i].isDesktop() && !desktopIds.contains(connections[i].id)) {
            desktopItems.add(new LaunchItem(connections[i], currentTime));
            desktopIds.add(connections[i].id);
         } else if(connections[i].isApp() && !appIds.contains(connections[i].id)){
            appItems.add(new LaunchItem(connections[i], currentTime));
            appIds.add(connections[i].id);
         }
      }
   }

   /**
    * Removes the app item of that connection and its id, so that a later addConnections lists it anew.
    */
   public void removeItem(LaunchItemConnection connection) {
      if (connection == null || !appIds.remove(connection.id)) {
         return;
      }
      for (int i = 0; i < appItems.size(); i++) {
         if (appItems.get(i).connection.id.equals(connection.id)) {
            appItems.remove(i);
            return;
         }
      }
   }

   /**
    * Gets the list of window groups currently tracked.
    *
    * @return The window group list.
    */
   public ArrayList<WindowInfoGroup> getWindowGroups() {
      // Returns the live list, so changes made through it trigger no refresh.
      return windowGroups;
   }

   /**
    * Gets the map of window group states.
    *
    * @return The map of group states.
    */
   public Map getGroupStates() {
      return windowGroupStates;
   }

   /**
    * Messages run on the looper of the thread that constructed this manager, which keeps section
    * rebuilds and adapter updates on that one thread.
    */
   private Handler handler = new Handler() {

      @Override
      public void handleMessage(Message message) {
         switch (message.what) {
            case THREAD_EXPAND_AND_COMMIT:
               // adapter must be set before any refresh message is handled.
               adapter.setItems(buildSections(true));
               adapter.notifyDataSetChanged();
               break;

            case THREAD_COMMIT_DIFF:
               adapter.setItems(buildSections(false));
               adapter.notifyDataSetChanged();
               break;

            case THREAD_ONLY_COMMIT:
               adapter.notifyDataSetChanged();
               break;
         }
      }
   };

   private static final int THREAD_EXPAND_AND_COMMIT = 1002;
   private static final int THREAD_COMMIT_DIFF = 1003;
   private static final int THREAD_ONLY_COMMIT = 1001;

   /**
    * Counts non-minimized windows across all groups. An empty list gives 0.
    */
   private int countVisibleWindows() {
      int count = 0;
      int infoSize = windowGroups.size();
      for (int i = 0; i < infoSize; i++) {
         WindowInfoGroup runningWindowGroup = windowGroups.get(i);
         count += countVisibleInGroup(runningWindowGroup);
      }
      return count;
   }

   private int countVisibleInGroup(WindowInfoGroup window) {
      if (window == null) {
         return 0;
      }
      int count = 0;
      for (int i = 0; i < window.infoList.size(); i++) {
         if (!window.infoList.get(i).isMinimized()) {
            count++;
         }
      }
      return count;
   }

   /**
    * Caps the current connection section at four visible items.
    *
    * @param count
    * @return limited count
    */
   private int limitCurrentCount(int count) {
      return count >= 4 ? 4 : count;
   }

   private List filterByName(List items, String name) {
      if(items == null || items.size() == 0){
         return null;
      }
      // quote makes the query literal, so '.' or '*' match only themselves. find accepts a match
      // anywhere in the name, so "note" matches "Notepad".
      Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
      List matches = new ArrayList<>();
      for (int i = 0; i < items.size(); i++) {
         LaunchItem item = (LaunchItem)items.get(i);
         // Items with a null or empty name match every query.
         if(item.connection.name == null || item.connection.name.length() == 0 ||
            pattern.matcher(item.connection.name).find()) {
            matches.add(item);
         }
      }
      return matches;
   }

   private boolean hasMinimizedChange(List<WindowAttributes> attrList) {
      if (attrList == null) {
         return false;
      }
      for (int i = 0; i < attrList.size(); i++) {
         WindowAttributes attr = attrList.get(i);
         if (attr.hasMinimizedAttrChange()) {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns false as soon as an attribute names the pending window: by window id and group id for
    * a WindowInfo, or by group id alone for a group. Any other type, or an empty list, counts as
    * unmatched.
    */
   private boolean isUnmatched(Object pendingWindow, List<WindowAttributes> attrList) {
      if (pendingWindow instanceof WindowInfo) {
         WindowInfo pendingInfo = (WindowInfo) pendingWindow;
         int windowId = pendingInfo.oid;
         int groupId = pendingInfo.groupId;
         for (int i = 0; i < attrList.size(); i++) {
            WindowAttributes answer = attrList.get(i);
            if (answer.wid == windowId && answer.groupId == groupId) {
               return false;
            }
         }
      } else if(pendingWindow instanceof WindowInfoGroup) {
         WindowInfoGroup pendingGroup = (WindowInfoGroup) pendingWindow;
         int groupId = pendingGroup.oid;
         for (int i = 0; i < attrList.size(); i++) {
            WindowAttributes answer = attrList.get(i);
            if (answer.groupId == groupId) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Handles AppShift events triggered externally, forwarding the action to
    * the registered callback.
    *
    * @param eventAction The event action code.
    */
   public void handleEvent(int eventAction) {
      if (callback ==null){
         return;
      }
      // Nothing happens without a callback, and only codes 5, 7 and 8 act. Code 5 sets
      // showCurrentConnection before the refresh so the rebuilt list includes that section.
      switch (eventAction) {
         case 7:
            callback.onShow();
            break;
         case 8:
            callback.onHide();
            break;
         case 5:
            showCurrentConnection = true;
            callback.onDismiss();
            AppShiftHelper.get(context).close();
            //Remove all items
            reset();
            sendRefresh(false);
            break;
      }
   }

   /**
    * Handles window attribute changes by checking the pending window and
    * notifying the callback of minimized-state changes.
    *
    * @param attrList The updated window attributes.
    */
   public void onWindowAttributesChanged(List<WindowAttributes> attrList) {
      // A pending window consumes exactly one update. It is cleared whether or not it matched, and
      // the minimized check below is skipped for that update.
      if (pendingWindow != null) {
         if (callback != null && !isUnmatched(pendingWindow, attrList)) {
            callback.onWindowsChanged(false);
         }
         pendingWindow = null;
         return;
      }
      if (!hasMinimizedChange(attrList)) {
         return;
      }
      boolean noWindows;
      // True when every window is minimized or there are no windows.
      noWindows = (countVisibleWindows() == 0);
      if (callback != null) {
         callback.onWindowsChanged(noWindows);
      }
   }

   /**
    * Refreshes the sections unless a search is active.
    */
   public void requestRefresh() {
      refreshIfAllowed();
   }

   /**
    * Background changes rebuild the list only while no search is active. Search results stay until
    * searchSections is called with an empty query.
    */
   private synchronized void refreshIfAllowed() {
      if (notSearching) {
         sendRefresh(true);
      }
   }

   /**
    * Removes stored window group states.
    *
    * @param groupIds List of window group IDs to remove.
    */
   public void removeGroupStates(ArrayList groupIds) {
      // Ids are used as map keys, so they must be Integer values to match.
      for (int i = 0; i < groupIds.size(); i++) {
         windowGroupStates.remove(groupIds.get(i));
      }
      refreshIfAllowed();
   }

   /**
    * Adds or updates window group states.
    *
    * @param groupStates Map of window group IDs to states.
    */
   public void putGroupStates(Map groupStates) {
      windowGroupStates.putAll(groupStates);
      refreshIfAllowed();
   }

   /**
    * Removes window groups from the current tracking list.
    *
    * @param groupInfoList List of windows to remove.
    */
   public void removeWindowGroups(ArrayList groupInfoList) {
      // removeAll matches through WindowInfoGroup.equals, the same match that updateWindowGroups
      // uses.
      windowGroups.removeAll(groupInfoList);
      refreshIfAllowed();
   }
}
