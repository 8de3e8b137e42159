/*
 * Robolectric tests of the app-shift sidebar, fed through AppShiftHelper's handler with message
 * codes and the payloads the engine's callbacks pass. Each setUp clears the helper and
 * list-manager singletons by reflection, then wires a fresh helper, adapter and recording listener
 * to a new activity. Rows are read back as the text of the adapter's views and tapped by index,
 * while commands to the engine accumulate in the shared remote list and listener calls in events.
 * Later tests build the drag list, sidebar scroll view and tab handler directly and check
 * ordering, visibility and drag positions.
 */
package com.solbevo.horizon.client.android.appshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.SidebarDelegate;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.mks.MksEngine;

/** The sidebar of remote windows and apps, fed with what the engine's app-shift callbacks pass. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppShiftSidebarTest {
    private final List<String> remote = MksEngine.received;
    /**
     * Call names from every recorder proxy, in call order, so listeners of different interfaces
     * interleave here.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private AppShiftHelper helper;
    private AppShiftListAdapter adapter;

    @Before
    public void setUp() {
        // Both singletons are nulled so getInstance builds new ones bound to this test's activity
        // instead of reusing an earlier test's.
        ReflectionHelpers.setStaticField(AppShiftHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(AppShiftListManager.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = AppShiftHelper.getInstance(activity);
        helper.init();
        adapter = new AppShiftListAdapter(activity);
        adapter.setItemListener(recorder(AppShiftListAdapter.AppShiftItemListener.class));
        helper.setAdapter(adapter);
        // Cleared after init, so only commands from the test's own steps are compared.
        remote.clear();
    }

    /** Records each call by name (and a boolean argument), running default methods. */
    private <T> T recorder(Class<T> type) {
        InvocationHandler h = (proxy, m, args) -> {
            // Default methods run their own body through invokeDefault instead of being recorded.
            if (m.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, m, args);
            }
            // One boolean argument is appended, so onSidebarRequested(true) is "onSidebarRequested
            // true"; two arguments with an Integer first are joined, so onDrag(40, 955) is "onDrag
            // 40,955".
            events.add(m.getName() + (args != null && args.length == 1 && args[0] instanceof Boolean ? " " + args[0]
                    : args != null && args.length == 2 && args[0] instanceof Integer ? " " + args[0] + "," + args[1] : ""));
            // Boolean methods answer false and all others null, so an interface method returning
            // another primitive type would throw when null is unboxed.
            return m.getReturnType() == boolean.class ? false : null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, h));
    }

    private void deliver(int what, Object data) {
        // The payload travels as the message's obj; idling runs the handler before the caller
        // reads rows.
        helper.handler.obtainMessage(what, data).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is cast to TextView, so its text is the row's label.
            rows.add(((TextView) adapter.getView(i, null, null)).getText().toString());
        }
        return rows;
    }

    private void tap(String row) {
        // A label not shown gives index -1, which reaches onItemSelected unchanged.
        adapter.onItemSelected(rows().indexOf(row));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WindowInfoGroup group(int id, String name) {
        WindowInfoGroup group = new WindowInfoGroup(id);
        group.name = name;
        return group;
    }

    private static WindowInfo window(int id, int groupId, String title) {
        WindowInfo window = new WindowInfo();
        window.oid = id;
        window.groupId = groupId;
        window.title = title;
        return window;
    }

    private static AppShortcutInfo[] apps(String... paths) {
        AppShortcutInfo[] apps = new AppShortcutInfo[paths.length];
        for (int i = 0; i < paths.length; i++) {
            // The shown name is the last path segment: "Office/Writer" gives "Writer", and
            // "Notepad", with no slash, gives index 0 and stays whole.
            apps[i] = new AppShortcutInfo(paths[i].substring(paths[i].lastIndexOf('/') + 1), paths[i]);
        }
        return apps;
    }

    private void openWindows() {
        // Groups come before the windows that name them by groupId, then the apps.
        deliver(1007, new WindowInfoGroup[] {group(1, "Editor"), group(2, "Mail")});
        deliver(1009, new WindowInfo[] {window(11, 1, "a.txt"), window(12, 1, "b.txt"), window(21, 2, "Inbox")});
        deliver(1001, apps("Notepad", "Office/Writer"));
    }

    private static WindowAttributes minimized(int wid, int groupId) {
        return new WindowAttributes(wid, groupId, new Object[] {new WindowAttribute(27, 1)});
    }

    @Test
    public void runningWindowsAreGroupedAndATapSwitchesToAWindow() {
        // The recorder here catches onWindowSelected and onSidebarRequested from the list manager.
        AppShiftListManager.getInstance(activity).setCallback(recorder(AppShiftHelper.AppShiftCallback.class));
        openWindows();
        String running = activity.getString(R.string.appshift_running_apps);
        String appsTitle = activity.getString(R.string.apps_header_text);
        assertEquals(Arrays.asList(running, "Editor", "Mail", appsTitle, "Notepad", "Writer"), rows());

        // Mail holds one window, so its tap activates it at once ("activate window 2/21", group
        // then window id); Editor holds two, so its tap opens it and lists a.txt and b.txt under
        // it.
        tap("Mail");
        tap("Editor");
        assertEquals(Arrays.asList(running, "Editor", "a.txt", "b.txt", "Mail"), rows().subList(0, 5));
        tap("b.txt");
        assertEquals(Arrays.asList("activate window 2/21", "activate window 1/12"), remote);
        assertEquals(Arrays.asList("onWindowSelected", "onWindowSelected"), events);

        // The answer to the switch is taken; once every window is minimized the sidebar is asked for.
        deliver(1019, new ArrayList<>(List.of(minimized(12, 1))));
        deliver(1019, new ArrayList<>(List.of(minimized(11, 1), minimized(21, 2))));
        // The first report leaves window 11 and 21 visible; the second covers all three windows,
        // and only then is the sidebar requested.
        assertEquals("onSidebarRequested true", events.get(events.size() - 1));

        // Removing Mail's last window and then the group itself takes the row out of the list.
        deliver(1010, new WindowInfo[] {window(21, 2, "Inbox")});
        deliver(1008, new WindowInfoGroup[] {group(2, "Mail")});
        assertFalse(rows().contains("Mail"));
    }

    @Test
    public void searchFindsAppsWindowsAndDesktops() {
        openWindows();
        // The match ignores case: "WRI" finds Writer, shown under the apps header alone.
        adapter.setItems(helper.search("WRI"));
        assertEquals(Arrays.asList(activity.getString(R.string.apps_header_text), "Writer"), rows());
        adapter.setItems(helper.search("inbox"));
        assertEquals(Arrays.asList(activity.getString(R.string.appshift_running_apps), "Inbox"), rows());
        helper.clearSearch();
        helper.refresh(true);
        // After clearing and refreshing, the six rows of the first list are back.
        assertEquals(6, rows().size());

        // An app session searches the broker's desktops and apps.
        AppShiftListManager manager = AppShiftListManager.getInstance(activity);
        manager.addConnections(new LaunchItemConnection[] {connection("d1", "Win Desktop", LaunchItemConnection.TYPE_DESKTOP),
                connection("a1", "Notepad++", LaunchItemConnection.TYPE_APPLICATION)});
        // "note" matches the app Notepad++ but not "Win Desktop", so the desktop section header
        // counts 0.
        adapter.setItems(manager.searchSections("note"));
        assertEquals(Arrays.asList(String.format(activity.getString(R.string.pascadia_app_count), 1), "Notepad++",
                String.format(activity.getString(R.string.pascadia_desktop_count), 0)), rows());
    }

    private static LaunchItemConnection connection(String id, String name, String type) {
        LaunchItemConnection c = new LaunchItemConnection();
        c.id = id;
        c.name = name;
        c.type = type;
        return c;
    }

    @Test
    public void anotherAppOrDesktopIsLaunchedFromTheSidebar() {
        openWindows();
        tap("Writer");
        // The launch command carries the full path, not the shown name.
        assertEquals(List.of("launch app Office/Writer"), remote);

        AppShiftListManager manager = AppShiftListManager.getInstance(activity);
        LaunchItemConnection desktop = connection("d1", "Win Desktop", LaunchItemConnection.TYPE_DESKTOP);
        manager.addConnections(new LaunchItemConnection[] {desktop});
        adapter.setItems(manager.buildSections(false));
        tap("Win Desktop");
        // A desktop tap does not reach the engine; the connection is kept as the adapter's pending
        // item, and both taps reported onAppLaunched.
        assertEquals(desktop, adapter.pending);
        assertEquals(Arrays.asList("onAppLaunched", "onAppLaunched"), events);
    }

    @Test
    public void windowAndGroupMenusReachTheEngine() {
        openWindows();
        View anchor = new View(activity);
        helper.showPopupMenu(activity, new Rect(), anchor, window(11, 1, "a.txt"));
        // For a window, menu item 1 activates it and item 2 closes it, giving the first two
        // commands below.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        helper.showPopupMenu(activity, new Rect(), anchor, window(11, 1, "a.txt"));
        assertTrue(adapter.isPopupVisible());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        // The same item 1 on the Editor group activates window 11, its first window.
        helper.showPopupMenu(activity, new Rect(), anchor, adapter.getItem(rows().indexOf("Editor")));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        // A group's close asks first, in the dialog that the launcher's onCreateDialog takes from the helper.
        Bundle args = new Bundle();
        args.putInt(AppShiftHelper.EXTRA_GROUP_ID, 2);
        AlertDialog dialog = (AlertDialog) helper.createDialog(AppShiftHelper.DIALOG_CLOSE_GROUP, args);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the group close sends the group id with window id -1.
        assertEquals(Arrays.asList("activate window 1/11", "close window 1/11", "activate window 1/11",
                "close window 2/-1"), remote);
    }

    @Test
    public void favouriteAppsAndFilesAreListedAndOpened() throws Exception {
        deliver(1003, apps("A", "B", "C", "D", "E"));
        deliver(1006, new FileItemId[] {new FileItemId("/docs/a.txt")});
        String favApps = activity.getString(R.string.appshift_fav_apps);
        // Of five favourite apps the first four are listed; tapping the header shows the rest, E
        // among them.
        assertEquals(Arrays.asList(favApps, "A", "B", "C", "D", activity.getString(R.string.appshift_fav_files),
                "/docs/a.txt"), rows());
        tap(favApps);
        assertTrue(rows().contains("E"));
        tap("/docs/a.txt");
        // Opening a file sends its path as given.
        assertEquals(List.of("open file /docs/a.txt"), remote);
        assertEquals(Arrays.asList("onFavoriteAppsShown", "onFileOpened"), events);

        IconInfo icon = new IconInfo();
        icon.hash = "icon-1";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        icon.data = png.toByteArray();
        // The icon arrives by hash before any window names it; a window whose IconMetaData carries
        // the same hash then gets it as its row's left drawable.
        deliver(1002, new IconInfo[] {icon});
        IconMetaData meta = new IconMetaData();
        meta.hash = "icon-1";
        meta.width = 48;
        WindowInfo withIcon = window(51, 5, "Report");
        withIcon.icons = new Object[] {meta};
        deliver(1007, new WindowInfoGroup[] {group(5, "Viewer")});
        deliver(1009, new WindowInfo[] {withIcon, window(52, 5, "Notes")});
        // Viewer holds two windows, so it must be opened before Report has a row.
        tap("Viewer");
        TextView row = (TextView) adapter.getView(rows().indexOf("Report"), null, null);
        assertNotNull(row.getCompoundDrawables()[0]);
    }

    @Test
    public void draggedItemsKeepTheirNewOrder() {
        deliver(1001, apps("A", "B", "C"));
        DragSortListView list = new DragSortListView(activity, null);
        list.setAdapter(adapter);
        list.setDragListener(new DragSortListView.DragListener() {
            @Override
            public void onDragStart(int from, int to) {
                adapter.setDragEnabled(true);
            }

            @Override
            public void onDrop(int from, int to) {
                adapter.setDragEnabled(false);
                adapter.moveItem(from, to);
                adapter.notifyDataSetChanged();
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 1000);
        // Position 3 is "C", after the header at 0 and A and B at 1 and 2.
        list.startDrag(3, 0);
        int y = list.getChildAt(1).getTop() + 1;
        // Releasing just below child 1's top drops onto A's position, and the listener's moveItem
        // gives C, A, B.
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(Arrays.asList("C", "A", "B"), rows().subList(1, 4));

        deliver(1016, new AgentInfo("host", "os"));
        // A later agent-info message leaves the dragged order in place.
        assertEquals(Arrays.asList("C", "A", "B"), rows().subList(1, 4));
    }

    @Test
    public void sidebarOpensClosesAndItsTabMovesIt() {
        // Set before the scroll view is built, which reads the sidebar width from these settings.
        ResolutionSettings.getInstance().setSidebarWidth(300);
        SideBarScrollView sidebar = new SideBarScrollView(activity, null);
        sidebar.addView(new LinearLayout(activity));
        View panel = LayoutInflater.from(activity).inflate(R.layout.side_bar, null);
        View desktop = new View(activity);
        sidebar.setPanels(new View[] {panel, desktop}, 1);
        sidebar.setScrollListener(recorder(SideBarScrollView.ScrollListener.class));
        sidebar.showLeft();
        assertTrue(sidebar.isLeftVisible());
        sidebar.setSidebarShown(false);
        // Hiding the sidebar both closes the left panel and disables it.
        assertFalse(sidebar.isLeftVisible() || sidebar.isSidebarEnabled());
        sidebar.setShowAll(true);
        assertEquals(View.VISIBLE, panel.findViewById(android.R.id.list).getVisibility());

        AppShiftSearchText search = panel.findViewById(android.R.id.edit);
        SidebarDelegate.Callback host = recorder(SidebarDelegate.Callback.class);
        search.setSearchListener(host);
        // Setting text on the search field reports onSearchTextChanged to the host.
        search.setText("no");

        // Measured to 500 by 1000, so the tab's drag limit comes from a 1000 px height.
        desktop.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        SidebarHandler tab = new SidebarHandler(activity, sidebar, desktop);
        tab.setListener(host);
        // The y of 5000 lies past the desktop and is reported as 1000 minus the tab height.
        tab.onDragMove(40, 5000);
        tab.onDragStart();
        tab.onDragEnd();
        int bottom = 1000 - tab.getTabHeight();
        assertEquals(Arrays.asList("onShownLeft", "onShownRight", "onSearchTextChanged", "onDrag 40," + bottom,
                "onDragEnd"), events);
        // A new handler on the same sidebar starts at a scroll ratio of 1.
        assertEquals(1f, new SidebarHandler(activity, sidebar, desktop).getScrollRatio(), 0.001f);
    }
}
