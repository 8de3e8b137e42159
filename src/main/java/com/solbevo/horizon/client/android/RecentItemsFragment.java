/*
 * Shows recently launched desktops and apps as icons on a paged grid, and stores each item's page
 * and cell position through DatabaseAdapter. onAttach takes the connections from the application,
 * onCreate indexes them by brokerUrl/id and sizes the grid, and onCreateView builds the paged
 * view, drag controller and drop areas. reloadItems then merges stored positions with the current
 * connections: pages emptied of items are closed up, and new items take the first cells while
 * existing items move only as far as gaps before them allow. A click returns the chosen connection
 * to the activity, a long click starts a drag onto the remove or add-shortcut areas, and a
 * secondary-button release opens the shortcut dialog. On ChromeOS, layout changes recompute the
 * cell counts and trigger a delayed rebuild through the handler.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RecentItemsFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener, View.OnGenericMotionListener, BrokerSelectionListener,
        ItemStateCallback, DragView.VisibilityListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        RecentItemsDialogFragment.RecentItemsListener {

    private static final String TAG = "RecentItemsFragment";

    /**
     * SET_PAGE carries the page to show in arg1. REBUILD_LAYOUT has no payload and rebuilds the
     * grid with the current cell counts.
     */
    private static final int MESSAGE_ID_SET_PAGE = 1000;
    private static final int MESSAGE_ID_REBUILD_LAYOUT = 1001;

    /**
     * Id of the item last long-clicked. It is saved in onSaveInstanceState so that
     * onActivityCreated can find contextConnection again in connectionsById.
     */
    private String targetItemId;
    private int orientation;

    /**
     * Connection that the shortcut and remove actions work on. A long click, a secondary-button
     * release or restored state sets it.
     */
    private LaunchItemConnection contextConnection;
    /**
     * Connections taken from the application in onAttach, keyed later as brokerUrl/id to match
     * HomeScreenItem ids.
     */
    private LaunchItemConnection[] launchItemConnections;
    private int pageCount;
    private int cellCountX;
    private int cellCountY;

    private PagedView pagedView;
    private PageControl pageControl;
    private DragLayer dragLayer;
    private DragController dragController;
    private View operationTarget;
    private RemoveArea removeArea;
    private AddShortcutArea addShortcutArea;
    private FragmentActivity activity;
    private long pendingId = -1;

    // All valid home screen items.
    private Map<String, HomeScreenItem> itemInfos = new HashMap<String, HomeScreenItem>();

    // Icons
    private Bitmap desktopIcon = null;
    /**
     * Fallback icons that createItemInfo uses when an item has no icon file or the file fails to
     * decode. dragIcon holds the icon of the item picked last and takes precedence in
     * scaledShortcutIcon.
     */
    private Bitmap standInIcon = null;
    private Bitmap w365Icon = null;
    private Bitmap dragIcon = null;
    // For retrieve connection info easily.
    private Map<String, LaunchItemConnection> connectionsById = new HashMap<String, LaunchItemConnection>();

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. The delayed page snap and grid rebuild both go through here.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_ID_SET_PAGE:
                    pagedView.snapToPage(msg.arg1);
                    break;
                case MESSAGE_ID_REBUILD_LAYOUT:
                    rebuildPagedView();
                    // Cell counts are pushed after the rebuild so that the new grid takes the
                    // counts onGlobalLayout just computed.
                    pagedView.updateCellCounts(cellCountX, cellCountY);
                    break;
                default:
                    break;
            }
        }
    };

    private PagedView.PageChangeListener pageListener = new PagedView.PageChangeListener() {

        @Override
        public void onPageChanged(View page, int index) {
            pageControl.setCurrentPage(index);
        }

        // The scale is the total width of all pages over the indicator width. For example, 3 pages
        // of 1000 px with a 300 px control give a scale of 10, so scrollX 1500 moves the indicator
        // 150 px.
        @Override
        public void onScrolled(int absoluteScrollX) {
            // Scroll is processed based on the definition of the absolute width of the page.
            float scale = (float) (pagedView.getPageWidth() * pagedView.getChildCount())
                    / pageControl.getWidth();
            pageControl.setIndicatorOffset((int) (absoluteScrollX / scale));
        }

    };

    /**
     * Inflates one item view into the CellLayout of the item's screen at its cellX and cellY. The
     * view reports clicks, long clicks and, where supported, generic motion back to this fragment.
     */
    private void placeItemView(HomeScreenItem homeScreenItem) {
        // A screen equal to the child count passes this check, but getChildAt then returns null,
        // so the null check below catches it.
        if (homeScreenItem == null || homeScreenItem.screen > pagedView.getChildCount()) {
            return;
        }
        CellLayout layout = (CellLayout) pagedView.getChildAt(homeScreenItem.screen);
        if (layout == null) {
            return;
        }

        ItemLayout itemView = (ItemLayout) activity.getLayoutInflater().inflate(
                R.layout.recent_launch_item_view, layout, false);
        View itemIcon = itemView.findViewById(R.id.image);

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        if (Utility.isAlwaysSupported()) {
            itemView.setOnGenericMotionListener(this);
        }
        itemView.bind(itemIcon, homeScreenItem);

        CellLayout.CellLayoutParams lp = new CellLayout.CellLayoutParams(homeScreenItem.cellX,
                homeScreenItem.cellY);
        lp.cellX = homeScreenItem.cellX;
        lp.cellY = homeScreenItem.cellY;
        layout.addViewToCell(itemView, -1, -1, lp);
    }

    /**
     * Pairs an item key with its linear grid position. After rebaseLeftNumbers, leftNumber holds
     * the number of empty cells before the item. Ordering uses leftNumber alone.
     */
    class SortableItem implements Comparable<SortableItem> {

        public String itemId;
        /**
         * Number of items that are considered to be on the left side.
         */
        public int leftNumber;

        public SortableItem(String itemId, int leftNumber) {
            this.itemId = itemId;
            this.leftNumber = leftNumber;
        }

        @Override
        public int compareTo(SortableItem another) {
            if (this.leftNumber > another.leftNumber) {
                return 1;
            } else if (this.leftNumber < another.leftNumber) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            result.append(this.getClass().getName());
            result.append("[");
            result.append("id=").append(itemId);
            result.append(", leftNumber=").append(leftNumber);
            result.append("]");

            return result.toString();
        }
    }

    private ArrayList<SortableItem> sortableItems = new ArrayList<SortableItem>();

    /**
     * Item ids grouped by page.
     */
    private ArrayList<ArrayList<String>> pageLists = new ArrayList<ArrayList<String>>();

    /**
     * Sorting and then subtracting each entry's rank turns positions into gap counts. For example,
     * items at positions 0, 1 and 5 become 0, 0 and 3, since only cells 2 to 4 are empty before
     * the last one.
     */
    private void rebaseLeftNumbers() {
        Collections.sort(sortableItems);
        for (int i = 0; i < sortableItems.size(); ++i) {
            sortableItems.get(i).leftNumber -= i;
        }
    }

    /**
     * Places the items that already had stored positions, shifting them right only as far as
     * needed to make room for insertFirstCount new items in the first cells.
     */
    private void placeExistingItems(LaunchItemConnection[] existedItems, int totalCount,
            int insertFirstCount) {
        if (existedItems == null) {
            return;
        }
        if (insertFirstCount > 0) {
            int leftNumber = 0;
            int insertSecondCount = 0;
            if (sortableItems.size() - 1 >= 0) {
                leftNumber = sortableItems.get(sortableItems.size() - 1).leftNumber;
            }
            // New items beyond the gaps before the last item push the grid longer. For example,
            // with rebased values 0, 0, 3 and 5 new items, 2 extra cells are needed, so 6 + 2 = 8
            // positions are laid out.
            if (insertFirstCount > leftNumber) {
                insertSecondCount = insertFirstCount - leftNumber;
            }
            pageCount = pageCountFor(totalCount + insertSecondCount);
            pagedView.addPages(pageCount - 1);
        } else {
            pageCount = pageCountFor(totalCount);
            pagedView.addPages(pageCount - 1);
        }
        for (int i = 0; i < existedItems.length; ++i) {
            String brokerUrl = existedItems[i].authInfo.brokerUrl + "/" + existedItems[i].id;
            HomeScreenItem existedItem = itemInfos.get(brokerUrl);
            // Linear position from the stored grid: screen, then row, then column. shiftItemBack
            // may already have lowered the screen.
            int positionNumber = existedItem.screen * existedItem.maxX * existedItem.maxY
                    + existedItem.cellY * existedItem.maxX + existedItem.cellX;
            for (SortableItem sitem : sortableItems) {
                if (!sitem.itemId.equalsIgnoreCase(brokerUrl)) {
                    continue;
                }
                // Only items with fewer gaps than new items move. Continuing the example with 2
                // new items, positions 0 and 1 go to 2 and 3, while position 5 with 3 gaps stays
                // at 5.
                if (sitem.leftNumber < insertFirstCount) {
                    positionNumber += insertFirstCount - sitem.leftNumber;
                }
                break;
            }
            HomeScreenItem homeScreenItem = createItemInfo(existedItems[i], existedItem,
                    positionNumber);
            // Positions are written back to the database only when new items were inserted.
            if (insertFirstCount > 0) {
                saveItem(homeScreenItem);
            }
            placeItemView(homeScreenItem);
        }
    }

    /**
     * The drag controller and drop targets are wired before reloadItems places the item views.
     * pageControl receives pageCount only after reloadItems has set it.
     */
    private View createPagedView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        View result = li.inflate(R.layout.recent_launch_item_paged_view, container, false);
        dragLayer = (DragLayer) result.findViewById(R.id.draglayer);
        // Only on ChromeOS does the fragment listen for layout changes, so that the grid follows
        // the window size.
        if (Utility.isChromeOs()) {
            dragLayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }
        pagedView = (PagedView) dragLayer.findViewById(R.id.pageview);

        dragController = new DragController(activity, pagedView);
        dragController.setListener(this);
        dragController.setCallback(this);
        operationTarget = result.findViewById(R.id.operation_target);
        removeArea = (RemoveArea) result.findViewById(R.id.remove_area);
        addShortcutArea = (AddShortcutArea) result.findViewById(R.id.add_shortcut_area);
        removeArea.attach(pagedView, this);
        addShortcutArea.setPagedView(pagedView);
        pagedView.setup(dragController, this, this);
        dragLayer.attachController(pagedView, dragController);
        dragController.setDragLayer(dragLayer);
        dragController.addDropTarget(removeArea);
        dragController.addDropTarget(addShortcutArea);
        dragController.addDropTarget(pagedView);
        dragController.setPagedView(pagedView);
        reloadItems(launchItemConnections);

        pageControl = (PageControl) result.findViewById(R.id.control);
        pageControl.setPageCount(pageCount);
        pagedView.setPageChangeListener(pageListener);

        return result;
    }

    /**
     * Returns the number of pages to layout all items of cellCountX * cellCountY.
     */
    public int pageCountFor(int itemCount) {
        // Ceiling division. For example, 17 items on a 4x4 grid give 16 per page plus one more
        // page for the remainder, so 2 pages; 0 items give 0.
        int result = itemCount / (cellCountX * cellCountY);
        if (itemCount % (cellCountX * cellCountY) != 0) {
            result += 1;
        }

        return result;
    }

    /**
     * Builds a HomeScreenItem at a linear position. It copies a stored item when one is given, or
     * else starts a new one whose id is brokerUrl/id. It then fills the icon, desktop name and the
     * broker's nickname.
     */
    private HomeScreenItem createItemInfo(LaunchItemConnection item, HomeScreenItem result,
            int position) {
        if (result == null) {
            result = new HomeScreenItem();
            result.id = item.authInfo.brokerUrl + '/' + item.id;
        } else {
            result = new HomeScreenItem(result);
        }

        // For example, position 21 on a 4x4 grid gives screen 1 and remainder 5, so cellX 1 and
        // cellY 1.
        result.cellX = (position % (cellCountX * cellCountY)) % cellCountX;
        result.cellY = (position % (cellCountX * cellCountY)) / cellCountX;
        result.maxX = cellCountX;
        result.maxY = cellCountY;
        result.screen = position / (cellCountX * cellCountY);

        Bitmap icon = null;
        if (item.iconPath != null) {
            icon = BitmapFactory.decodeFile(item.iconPath);
        }
        // When the icon file is absent or unreadable, desktops get the W365 or desktop icon by
        // source, and other items get standInIcon.
        if (icon == null) {
            if (item.isDesktop()) {
                icon = item.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365
                        .value() ? w365Icon : desktopIcon;
            } else {
                icon = standInIcon;
            }
        }
        result.icon = icon;
        result.desktopName = item.name;
        // serverName stays unset when no broker is stored for the item's broker URL.
        BrokerInfo broker = DatabaseAdapter.getBroker(activity,
                "com_solbevo_horizon_client_android_db_server_url", item.authInfo.brokerUrl);
        if (broker != null) {
            result.serverName = broker.nickname;
        }
        return result;
    }

    /**
     * Rebuilds itemInfos from the stored recent items, keyed by their ids. A later item with the
     * same id replaces an earlier one.
     */
    private void loadItemInfos() {
        itemInfos.clear();
        ArrayList<HomeScreenItem> items = DatabaseAdapter.getRecentLaunchItems(activity);
        for (int i = 0; i < items.size(); ++i) {
            HomeScreenItem item = items.get(i);
            itemInfos.put(item.id, item);
        }
    }

    /**
     * Starts from the resource cell counts. On ChromeOS, once dragLayer has a size, it shrinks
     * them to fit.
     */
    private void computeCellCounts() {
        Resources resources = activity.getResources();
        cellCountX = resources.getInteger(R.integer.cell_countx);
        cellCountY = resources.getInteger(R.integer.cell_county);
        if (Utility.isChromeOs()) {
            if (dragLayer == null) {
                return;
            }
            int width = dragLayer.getWidth();
            int height = dragLayer.getHeight();
            // Before the first layout the size is 0, so the resource counts stay.
            if (width == 0 || height == 0) {
                return;
            }
            // Each cell reserves 10% extra width and 50% extra height. For example, a 100 px item
            // needs 110 px, so a 500 px width with 6 columns (660 px) drops to floor(500/110) = 4.
            float itemWidth = resources.getDimensionPixelSize(R.dimen.item_bg_width) * 1.1f;
            float itemHeight = resources.getDimensionPixelSize(R.dimen.item_bg_height) * 1.5f;
            if (cellCountX * itemWidth > width) {
                cellCountX = (int) Math.floor(width / itemWidth);
            }
            if (cellCountY * itemHeight > height) {
                cellCountY = (int) Math.floor(height / itemHeight);
            }
            // At least one cell each way keeps pageCountFor and the position arithmetic from
            // dividing by zero.
            if (cellCountX == 0) {
                cellCountX = 1;
            }
            if (cellCountY == 0) {
                cellCountY = 1;
            }
        }
    }

    /**
     * The dialog's listener is this fragment, so its choices arrive in onShortcutNamed,
     * onRemoveChosen or onAddShortcutChosen.
     */
    private void showCreateShortcutDialog() {
        RecentItemsDialogFragment createDlg = new RecentItemsDialogFragment();
        Bundle args = new Bundle();
        args.putInt("EXTRA_DIALOG_ID", 3);
        args.putParcelable("EXTRA_LAUNCH_ITEM_CONNECTION", contextConnection);
        createDlg.setArguments(args);
        createDlg.setListener(RecentItemsFragment.this);
        createDlg.show(activity.getSupportFragmentManager(), "create_shortcut");
    }

    /**
     * Builds the connection uri of an item and creates a home screen shortcut for it.
     */
    public void addShortcut(String clientServer, String desktopOrAppId,
            String userName, String domain, String shortcutName, Bitmap icon, Context context) {
        // The VIEW intent opens the connection URI in a new task and clears any activities above
        // its target.
        Uri uri = ConnectionUriParser.buildConnectionUri(clientServer, desktopOrAppId, userName,
                domain, true);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The URI is also stored as the auto-launch item before the shortcut is created.
        SharedPreferencesUtil.setDexAutoLaunchItem(context, uri.toString());
        AppLog.debug(TAG, "create short cut of " + uri);
        ShortcutCreator.getInstance().createShortcut(context, shortcutName, icon, i);
    }

    /**
     * Moves a stored item one page back, never below page 0. Its leftNumber drops by one page of
     * cells only while it is at least one page.
     */
    private void shiftItemBack(String key) {
        // The HomeScreenItem inside itemInfos is changed in place, so the itemCount loop and
        // placeExistingItems later read the lowered screen.
        HomeScreenItem item = itemInfos.get(key);

        // Move the item one page back.
        int screen = item.screen;
        if (screen > 0) {
            screen = screen - 1;
            item.screen = screen;
        }

        int leftNumberDeta = cellCountX * cellCountY;
        for (SortableItem sitem : sortableItems) {
            if (!sitem.itemId.equalsIgnoreCase(key)) {
                continue;
            }
            if (sitem.leftNumber >= leftNumberDeta) {
                sitem.leftNumber -= leftNumberDeta;
            }
            break;
        }
    }

    /**
     * Each empty page shifts every item on later pages back once. For example, with pages [A], [],
     * [], [B], B is collected for both empty pages and moves from screen 3 to 1.
     */
    private void collectLaterItems() {
        ArrayList<String> laterItems = new ArrayList<String>();
        for (int i = 0; i < pageLists.size(); ++i) {
            if (pageLists.get(i).size() == 0) {
                for (int j = i + 1; j < pageLists.size(); ++j) {
                    laterItems.addAll(pageLists.get(j));
                }
            }
        }
        for (String itemId : laterItems) {
            shiftItemBack(itemId);
        }
    }

    /**
     * Order matters: stored items are split from new ones, new items fill the first cells, empty
     * pages are closed up, the grid length is measured, gaps are rebased, and then existing items
     * are placed.
     */
    private void reloadItems(LaunchItemConnection[] launchItemConnectionsParam) {
        loadItemInfos();
        sortableItems.clear();
        pageLists.clear();
        LaunchItemConnection[] newItems = null;
        {
            ArrayList<LaunchItemConnection> newItemsList = new ArrayList<LaunchItemConnection>();
            ArrayList<LaunchItemConnection> oldItemsList = new ArrayList<LaunchItemConnection>();
            // With nothing stored, or no connections at all, every connection is treated as new.
            // addNewItems returns at once on null.
            if (itemInfos.isEmpty() || launchItemConnectionsParam == null) {
                addNewItems(launchItemConnectionsParam);
            } else {
                // Store all existing items to an ArrayList and all new items to another LIst.
                for (int i = 0; i < launchItemConnectionsParam.length; ++i) {
                    String key = launchItemConnectionsParam[i].authInfo.brokerUrl + "/"
                            + launchItemConnectionsParam[i].id;
                    if (!itemInfos.containsKey(key)) {
                        newItemsList.add(launchItemConnectionsParam[i]);
                    } else {
                        oldItemsList.add(launchItemConnectionsParam[i]);
                        // Have to collect current positions of existing
                        // items.
                        HomeScreenItem info = itemInfos.get(key);
                        // Linear position from the stored grid size. pageLists gets empty lists
                        // padded up to this item's screen so that empty pages are visible to
                        // collectLaterItems.
                        int itemLeftNumber = (info.screen * info.maxX * info.maxY)
                                + (info.cellY * info.maxX) + info.cellX;
                        SortableItem item = new SortableItem(key, itemLeftNumber);
                        sortableItems.add(item);
                        if (pageLists.size() <= info.screen) {
                            for (int j = pageLists.size(); j <= info.screen; ++j) {
                                pageLists.add(new ArrayList<String>());
                            }
                        }
                        pageLists.get(info.screen).add(key);
                    }
                }
                newItems = newItemsList.toArray(new LaunchItemConnection[newItemsList.size()]);
                addNewItems(newItems);
                LaunchItemConnection[] oldItems = oldItemsList
                        .toArray(new LaunchItemConnection[oldItemsList.size()]);
                // Compaction comes first so that itemCount and the gap counts reflect the
                // closed-up pages.
                collectLaterItems();
                // Now, get the number of existing items and correct the positions.
                // If the new positions are on right side, correct them with new position numbers.
                int itemCount = 0;
                // itemCount is one past the highest stored position. For example, screen 1, row 0,
                // column 2 on a 4x4 grid gives 16 + 0 + 2 + 1 = 19. Stored items missing from the
                // current connections count too.
                for (Map.Entry<String, HomeScreenItem> entry : itemInfos.entrySet()) {
                    HomeScreenItem item = entry.getValue();
                    int leftNumber = item.screen * item.maxX * item.maxY + item.cellY * item.maxX
                            + item.cellX + 1;
                    if (itemCount < leftNumber) {
                        itemCount = leftNumber;
                    }
                }
                AppLog.debug(TAG, "itemCount: " + itemCount);
                // Rebasing runs after shiftItemBack has lowered leftNumbers, so the gap counts
                // match the compacted grid.
                rebaseLeftNumbers();
                placeExistingItems(oldItems, itemCount, newItems.length);
            }
        }
    }

    /**
     * Lays out the given connections at positions 0 to n-1, saving and placing each one.
     */
    public void addNewItems(LaunchItemConnection[] homeScreenItemsParam) {
        if (homeScreenItemsParam == null || homeScreenItemsParam.length == 0) {
            return;
        }

        pageCount = pageCountFor(homeScreenItemsParam.length);
        pagedView.addPages(pageCount - 1);

        for (int i = 0; i < homeScreenItemsParam.length; ++i) {
            HomeScreenItem homeScreenItem = createItemInfo(homeScreenItemsParam[i], null, i);
            saveItem(homeScreenItem);
            placeItemView(homeScreenItem);
        }
    }

    /**
     * Fades the page indicator out when the item list is refreshed.
     */
    @Override
    public void onRefresh() {
        if (pageControl != null) {
            pageControl.startFade();
        }
    }

    /**
     * A fresh item at position 0 is built only to carry the id into removeItem.
     */
    @Override
    public void onRemoveChosen(LaunchItemConnection c) {
        HomeScreenItem homeScreenItem = createItemInfo(c, null, 0);
        removeItem(homeScreenItem);
    }

    @Override
    public void onAddShortcutChosen(LaunchItemConnection c) {
        HomeScreenItem homeScreenItem = createItemInfo(c, null, 0);
        onAddShortcut(homeScreenItem);
    }

    /**
     * Returns the tapped item's connection with RESULT_OK and finishes. If no connection matches
     * the id, the result carries only the RETURN_FROM extra.
     */
    @Override
    public void onClick(View v) {

        if (!(v instanceof ItemLayout)) {
            return;
        }

        final Intent i = new Intent();

        HomeScreenItem homeScreenItem = (HomeScreenItem) v.getTag();
        LaunchItemConnection conn = connectionsById.get(homeScreenItem.id);

        if (conn != null) {
            i.putExtra("EXTRA_LAUNCH_ITEM_CONNECTION", conn);
        }
        i.putExtra("com.solbevo.horizon.client.android.RETURN_FROM", 0);
        activity.setResult(Activity.RESULT_OK, i);
        activity.finish();
    }

    /**
     * Off ChromeOS the grid is recomputed and rebuilt at once. On ChromeOS, onGlobalLayout handles
     * size changes instead.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Do not need this in arc version.
        if (!Utility.isChromeOs()) {
            computeCellCounts();
            // Recreate the pagedView so we can recompute itemCountX and
            // itemCountY.
            rebuildPagedView();
            if (newConfig.orientation != orientation) {
                pagedView.updateCellCounts(cellCountX, cellCountY);
            }
        }
        // The new orientation is recorded only after the comparison above.
        orientation = newConfig.orientation;
        HelpUrls.update(newConfig.locale, getActivity());
    }

    /**
     * Returns the value from DatabaseAdapter, or -1 for a null item.
     */
    @Override
    public long saveItem(HomeScreenItem homeScreenItem) {
        if (homeScreenItem == null) {
            return -1;
        }

        return DatabaseAdapter.saveRecentLaunchItem(activity, homeScreenItem);
    }

    /**
     * Deletes the stored item, then finishes the activity with the remove action, carrying
     * contextConnection rather than a connection looked up from the item.
     */
    @Override
    public void removeItem(HomeScreenItem homeScreenItem) {
        DatabaseAdapter.deleteRecentLaunchItem(activity, homeScreenItem);

        Intent data = new Intent("DESKTOP_ACTION_REMOVE");
        data.putExtra("EXTRA_LAUNCH_ITEM_CONNECTION", contextConnection);
        data.putExtra("com.solbevo.horizon.client.android.RETURN_FROM", 0);
        activity.setResult(2, data);
        activity.finish();
    }

    @Override
    public void setDropAreasVisible(boolean visible) {
        if (operationTarget == null) {
            return;
        }
        if (visible) {
            operationTarget.setVisibility(View.VISIBLE);
            // Cancel the shortcut on Kindle Fire and other Amazon devices.
            if ("Kindle Fire".equals(Build.MODEL) || "Amazon".equals(Build.MANUFACTURER)) {
                addShortcutArea.setVisibility(View.GONE);
            }
        } else {
            operationTarget.setVisibility(View.GONE);
        }
    }

    @Override
    public void removeView(View view) {
        dragLayer.removeView(view);
    }

    @Override
    public void addToDragLayer(View view) {
        dragLayer.addView(view);
    }

    /**
     * Places the dropped item's view again, then asks for a shortcut name when a context
     * connection is set.
     */
    @Override
    public void onAddShortcut(HomeScreenItem item) {
        placeItemView(item);
        if (contextConnection != null) {
            RecentItemsDialogFragment dialog = new RecentItemsDialogFragment();
            Bundle args = new Bundle();
            args.putInt("EXTRA_DIALOG_ID", 2);
            args.putParcelable("EXTRA_LAUNCH_ITEM_CONNECTION", contextConnection);
            dialog.setArguments(args);
            dialog.setListener(this);
            dialog.show(activity.getSupportFragmentManager(), "create_shortcut");
        }
    }

    /**
     * The icon comes from conn, but the broker, host and item id come from contextConnection. The
     * stored broker's user name and domain go into the URI when present.
     */
    @Override
    public void onShortcutNamed(final LaunchItemConnection conn, final String shortcutName) {
        Bitmap icon = scaledShortcutIcon(conn);
        BrokerInfo broker = DatabaseAdapter.getBroker(activity,
                "com_solbevo_horizon_client_android_db_server_url",
                contextConnection.authInfo.brokerUrl);
        // A broker URL with host h and port 8443 gives h:8443. Without an explicit port, getPort
        // returns -1 and only the host is used.
        URI uri = URI.create(contextConnection.authInfo.brokerUrl);
        String clientServer = uri.getHost();
        if (uri.getPort() > 0) {
            clientServer += ":" + uri.getPort();
        }
        addShortcut(clientServer, contextConnection.id,
                broker != null ? broker.windowsUsername : null, broker != null ? broker.domain : null,
                shortcutName, icon, activity);
    }

    /**
     * W365 items use the W365 icon. Other items use the last picked icon, falling back to the
     * desktop icon. The result is scaled to the shortcut size, which maps to the arc dimensions on
     * ChromeOS.
     */
    public Bitmap scaledShortcutIcon(final LaunchItemConnection conn) {
        Bitmap icon = conn.source == LaunchItemConnection.LaunchItemSource.LaunchItemSourceW365
                .value() ? w365Icon
                : (dragIcon != null ? dragIcon : desktopIcon);
        icon = Bitmap.createScaledBitmap(icon,
                (int) getResources()
                        .getDimension(ArcResources.mapToArc(R.dimen.shortcut_width)),
                (int) getResources()
                        .getDimension(ArcResources.mapToArc(R.dimen.shortcut_height)),
                true);
        return icon;
    }

    /**
     * Releasing the secondary mouse button over an item opens the create-shortcut dialog directly,
     * without dragging. The event is consumed only in that case.
     */
    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE
                && event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
            HomeScreenItem homeScreenItem = (HomeScreenItem) v.getTag();
            if (homeScreenItem == null) {
                return false;
            }
            contextConnection = connectionsById.get(homeScreenItem.id);
            dragIcon = homeScreenItem.icon;

            showCreateShortcutDialog();
            return true;
        }
        return false;
    }

    /**
     * Records the item's connection, icon and id for the drop targets, then starts a drag from the
     * item's cell and shows the remove and add-shortcut areas.
     */
    @Override
    public boolean onLongClick(View v) {

        if (!(v instanceof ItemLayout)) {
            return false;
        }

        HomeScreenItem item = (HomeScreenItem) v.getTag();
        if (item != null) {
            contextConnection = connectionsById.get(item.id);
            dragIcon = item.icon;
            targetItemId = item.id;
        } else {
            contextConnection = null;
        }

        pageControl.clearAnimation();

        CellLayout.CellInfo dragInfo = new CellLayout.CellInfo();
        dragInfo.cell = v;
        dragInfo.cellX = item.cellX;
        dragInfo.cellY = item.cellY;
        dragInfo.spanX = item.spanX;
        dragInfo.spanY = item.spanY;
        pagedView.startDrag(dragInfo);
        setDropAreasVisible(true);

        return true;
    }

    /**
     * The connections must be taken here, because onCreate reads them and builds connectionsById
     * from them.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = (FragmentActivity) activity;
        launchItemConnections = ((SolbevoHorizonApplication) activity.getApplication())
                .launchItemConnections;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View paged = createPagedView(inflater, container, savedInstanceState);
        return paged;
    }

    /**
     * Stops layout callbacks before the views go away.
     */
    @Override
    public void onDestroyView() {
        dragLayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDestroyView();
    }

    /**
     * Rebuilds the paged view and restores its current page.
     */
    private void rebuildPagedView() {
        // The page is read before the old view is removed, so that it can be restored on the new
        // one.
        int currentPage = pagedView.getCurrentPage();

        ViewGroup container = (ViewGroup) getView();
        if (container == null) {
            return;
        }

        // The old dragLayer's listener is removed, because createPagedView registers the listener
        // on the new dragLayer.
        dragLayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        container.removeAllViews();
        View paged = createPagedView(LayoutInflater.from(activity), container, null);
        container.addView(paged);

        // Only one page restore is queued at a time. It runs 200 ms later, after the new view has
        // laid out its pages.
        if (!handler.hasMessages(MESSAGE_ID_SET_PAGE)) {
            Message msg = handler.obtainMessage(MESSAGE_ID_SET_PAGE);
            msg.arg1 = currentPage;
            handler.sendMessageDelayed(msg, 200);
        }
    }

    /**
     * Recomputes cell counts after each layout pass and rebuilds only when they changed.
     */
    @Override
    public void onGlobalLayout() {
        if (!isAdded()) {
            return;
        }
        int originCountX = cellCountX;
        int originCountY = cellCountY;
        computeCellCounts();

        if (originCountX != cellCountX || originCountY != cellCountY) {
            // Any rebuild still pending is replaced, so a burst of layout passes leads to a single
            // rebuild 100 ms after the last change.
            handler.removeMessages(MESSAGE_ID_REBUILD_LAYOUT);
            handler.sendEmptyMessageDelayed(MESSAGE_ID_REBUILD_LAYOUT, 100);
        }
    }

    /**
     * connectionsById is filled in onCreate, so the restored id can be resolved to its connection
     * here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            targetItemId = savedInstanceState.getString("EXTRA_TARGET_LAUNCH_ITEM_ID");
            if (targetItemId != null) {
                contextConnection = connectionsById.get(targetItemId);
            }
        }
    }

    /**
     * Saves the current page in the migrated preferences so that onResume can return to it.
     */
    @Override
    public void onPause() {
        int currentPage = pagedView.getCurrentPage();
        SharedPreferences.Editor editor = Utility.getMigratedPreferences(activity).edit();
        if (editor != null) {
            editor.putInt("EXTRA_CURRENT_PAGE_INDEX", currentPage).apply();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        int currentPage = Utility.getMigratedPreferences(activity)
                .getInt("EXTRA_CURRENT_PAGE_INDEX", 0);
        // Page 0 is the default, so no snap is needed for it.
        if (currentPage > 0) {
            pagedView.snapToPage(currentPage);
        }
    }

    /**
     * Only the target item id is kept. contextConnection is rebuilt from it in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_TARGET_LAUNCH_ITEM_ID", targetItemId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        // Baseline for the orientation check in onConfigurationChanged.
        orientation = res.getConfiguration().orientation;
        int launchItemCount = 0;
        if (launchItemConnections != null) {
            launchItemCount = launchItemConnections.length;
        }

        // The cell counts computed next use only resource values, because dragLayer does not exist
        // before onCreateView. On ChromeOS, onGlobalLayout refines them later.
        connectionsById.clear();

        // Compute default cell counts.
        computeCellCounts();

        // Keys use the same brokerUrl/id form as HomeScreenItem ids, so views can find their
        // connections.
        for (int i = 0; i < launchItemCount; ++i) {
            String key = launchItemConnections[i].authInfo.brokerUrl + "/"
                    + launchItemConnections[i].id;
            connectionsById.put(key, launchItemConnections[i]);
        }

        getActivity();

        // Fallback bitmaps are decoded once here for createItemInfo and scaledShortcutIcon.
        desktopIcon = BitmapFactory.decodeResource(res, R.drawable.recent_desktop);

        standInIcon = BitmapFactory.decodeResource(res, R.drawable.standin_application);

        w365Icon = Utility.getBitmapFromResource(activity, R.drawable.w365_desktop_icon);
    }
}
