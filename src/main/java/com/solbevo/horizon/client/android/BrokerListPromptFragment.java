/*
 * Shows the saved brokers as a grid of icon items spread over the pages of a PagedView, with a
 * PageControl that follows scrolling and the current page. onAttach loads the broker list and
 * keeps the host activity. onCreateView sizes the grid from integer resources (on Chrome OS, also
 * from the container's size), then places each broker into a page cell by its list position. A tap
 * returns the chosen broker URL to the host activity and finishes it. A long press or
 * secondary-button release opens a menu dialog whose remove and settings actions also finish the
 * activity, each with its own result code. The grid is rebuilt after a configuration change, or on
 * Chrome OS after a container layout pass that changes the cell counts.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import java.net.URI;
import java.util.ArrayList;

/**
 * Broker List Prompt implemented as a Fragment. It displays the saved brokers
 * as individual ItemLayout views. These items are grouped by CellLayouts that
 * contain multiple items. Each CellLayout has a fixed X x Y layout. The
 * CellLayouts are themselves grouped as the pages of a PagedView.
 *
 */

public class BrokerListPromptFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
   View.OnGenericMotionListener, ViewTreeObserver.OnGlobalLayoutListener {
   /**
    * Bundle key for putting a BrokerInfo parcelable into a dialog's arguments.
    */
   private final static String ARG_BROKER_INFO = "com.solbevo.horizon.client.android.BROKER_INFO";
   private final static String TAG = "BrokerListPrompt";
   /**
    * Parent activity that created us and which we perform certain actions on.
    */
   private FragmentActivity hostActivity;
   private PagedView pagedView;
   private PageControl pageControl;
   /**
    * Loaded in onAttach. An item's index field is its position in this list, and showBrokerMenu
    * uses it to look the broker back up.
    */
   private ArrayList<BrokerInfo> brokers;
   /**
    * Columns and rows per page, set by computeCellCounts. Both page counting and cell placement
    * divide by their product, so they must be set before buildContentView runs.
    */
   private int cellCountx;
   private int cellCounty;
   private int pageCount;
   /**
    * Decoded on each content build and shared as the icon of every broker item on that build.
    */
   private Bitmap serverIcon = null;
   /**
    * Container that holds the global layout listener on Chrome OS.
    */
   private ViewGroup layoutContainer = null;

   /**
    * Keeps the page indicator in step with the PagedView. It reads the pagedView and pageControl
    * fields, which always point at the most recently built views.
    */
   private PagedView.PageChangeListener pageListener = new PagedView.PageChangeListener() {
      /**
       * Watches page change events and updates the pageControl indicator.
       */
      @Override
      public void onScrolled(int offsetx) {
         // Ratio of the full scrollable width to the indicator's width. For example, 3 pages of
         // 400px over a 300px control give 1200/300 = 4, so a scroll offset of 800 moves the
         // indicator 200px.
         float scale = (float) (pagedView.getPageWidth() * pagedView.getChildCount())
               / pageControl.getWidth();
         pageControl.setIndicatorOffset((int) (offsetx / scale));
      }

      @Override
      public void onPageChanged(View oldPage, int currentPage) {
         /* Let the page control know the page number changed. */
         pageControl.setCurrentPage(currentPage);
      }
   };

   private void addItemView(HomeScreenItem item) {
      // An item whose screen equals the child count passes this test, but getChildAt returns null
      // for an out-of-range index, and the next check catches that.
      if (item == null || item.screen > pagedView.getChildCount())
         return;

      CellLayout cl = (CellLayout) pagedView.getChildAt(item.screen);
      if (cl == null)
         return;

      LayoutInflater inflater = hostActivity.getLayoutInflater();
      // The view is inflated against cl for its layout params but not attached, because
      // addViewToCell adds it below with the cell position.
      ItemLayout itemLayout = (ItemLayout) inflater.inflate(R.layout.broker_list_item_view, cl,
         false);
      View serverIconView = itemLayout.findViewById(R.id.image);
      itemLayout.setOnClickListener(this);
      itemLayout.setOnLongClickListener(this);
      // Secondary-button events that open the broker menu are listened for only when
      // Utility.isAlwaysSupported returns true.
      if (Utility.isAlwaysSupported()) {
         itemLayout.setOnGenericMotionListener(this);
      }
      itemLayout.bind(serverIconView, item);

      /* Now add the view item to the cell layout view. */
      CellLayout.CellLayoutParams lp = new CellLayout.CellLayoutParams(item.cellX, item.cellY);
      lp.cellX = item.cellX;
      lp.cellY = item.cellY;
      cl.addViewToCell(itemLayout, -1, -1, lp);
   }

   /**
    * Inflates the prompt layout, sets the page count on both the PagedView and the PageControl,
    * and adds one item per broker. It replaces the pagedView and pageControl fields, so callers
    * that touch pagedView afterwards reach the new view.
    */
   private View buildContentView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      serverIcon = BitmapFactory.decodeResource(getResources(), R.drawable.server);
      View rootView = inflater.inflate(R.layout.broker_list_prompt, container, false);

      pagedView = (PagedView) rootView.findViewById(R.id.pageview);
      pageControl = (PageControl) rootView.findViewById(R.id.control);

      // An empty list gives zero pages and no items.
      int brokerCount = brokers.size();
      pageCount = computePageCount(brokerCount);
      pagedView.setPageCount(pageCount);
      for (int i = 0; i < brokerCount; i++) {
         HomeScreenItem item = buildBrokerCell(i);
         addItemView(item);
      }

      pageControl.setPageCount(pageCount);
      pagedView.setPageChangeListener(pageListener);
      return rootView;
   }
   /**
    *Remove a broker.
    *
    * @param db context
    * @param serverName broker URL
    */
   public static void removeBroker(Context db, String serverName) {
      URI uri = URI.create(serverName);
      String hostPort = uri.getHost();
      if (uri.getPort() > 0) {
         hostPort = hostPort + ":" + uri.getPort();
      }
      DatabaseAdapter.deleteMultiLaunchItems(db, hostPort);
      SharedPreferencesUtil.setMultiLaunchTableStatus(hostPort, false);
   }

   /**
    * Maps list position i to page, column and row, filling rows left to right and pages in order.
    * With a 4x3 grid and i = 17: 12 per page, page 1, remainder 5, row 5/4 = 1, column 5 - 4 = 1.
    */
   private HomeScreenItem buildBrokerCell(int i) {
      HomeScreenItem m = new HomeScreenItem();
      BrokerInfo brokerInfo = brokers.get(i);
      m.id = brokerInfo.serverUrl;
      int countPerPage = cellCountx * cellCounty;
      int pageIndex = i / countPerPage;
      // At this point cellX holds the position within the page, not yet the column.
      int cellX = i - countPerPage * pageIndex;
      int posY = cellX / cellCountx;
      cellX -= cellCountx * posY;
      m.cellX = cellX;
      m.cellY = posY;
      m.maxX = cellCountx;
      m.maxY = cellCounty;
      m.screen = pageIndex;
      m.icon = serverIcon;
      // The nickname serves as both the server name and the desktop name.
      m.serverName = m.desktopName = brokerInfo.nickname;
      // Position in brokers, used by showBrokerMenu to find the matching BrokerInfo.
      m.index = i;
      return m;
   }

   /**
    * Ceiling division of brokers by cells per page. For example, 13 brokers at 12 per page give 1,
    * plus 1 for the remainder, making 2; 0 brokers give 0 pages.
    */
   private int computePageCount(int brokerCount) {
      int countPerPage = cellCountx * cellCounty;
      int pageCount = brokerCount / countPerPage;

      if (brokerCount % countPerPage != 0)
         pageCount++;

      return pageCount;
   }

   /**
    * Starts again from the resource values on every call, so the Chrome OS shrinking is never
    * cumulative and counts can grow back when the window widens, though never beyond the resource
    * values.
    */
   private void computeCellCounts(ViewGroup parent) {
      Resources res = hostActivity.getResources();

      cellCountx = res.getInteger(R.integer.cell_countx);
      cellCounty = res.getInteger(R.integer.cell_county);

      if (Utility.isChromeOs()) {
         // With no parent, the resource values are kept.
         if (parent == null)
            return;

         int width = parent.getWidth();
         int height = parent.getHeight();
         // Before the first layout the parent reports 0x0, and then the resource values stand
         // until onGlobalLayout recomputes them.
         if (width != 0 && height != 0) {
            // Item sizes are padded by 10% in width and 50% in height for spacing. For example, a
            // 100px item gives 110px, so 4 columns need 440px; in a 300px parent the count becomes
            // floor(300/110) = 2.
            float btnWidth = res.getDimensionPixelSize(R.dimen.item_bg_width) * 1.1f;
            float btnHeight = res.getDimensionPixelSize(R.dimen.item_bg_height) * 1.5f;

            /*
             * On Chrome OS, we resize the cell count based on the parent
             * width and height.
             */
            if (cellCountx * btnWidth > width)
               cellCountx = (int) Math.floor(width / btnWidth);

            if (cellCounty * btnHeight > height) {
               cellCounty = (int) Math.floor(height / btnHeight);
            }
            // A floor of 1 keeps cells per page nonzero for the divisions in computePageCount and
            // buildBrokerCell.
            if (cellCountx == 0) cellCountx = 1;
            if (cellCounty == 0) cellCounty = 1;
         }
      }
   }

   /**
    * Reads the item's HomeScreenItem tag and passes the matching BrokerInfo as a parcelable
    * argument, so the dialog can rebuild its content from its arguments.
    */
   private void showBrokerMenu(View view) {
      HomeScreenItem m = (HomeScreenItem) view.getTag();
      BrokerInfo info = brokers.get(m.index);
      BrokerMenuDialogFragment menuFragment = new BrokerMenuDialogFragment();
      Bundle args = new Bundle();
      args.putParcelable(ARG_BROKER_INFO, info);
      menuFragment.setArguments(args);
      menuFragment.show(hostActivity.getSupportFragmentManager(), "show_menu");
   }

   /**
    * Discards every child of parent and builds a fresh content view from the current cell counts
    * and broker list.
    */
   private void rebuildLayout(ViewGroup parent) {
      parent.removeAllViews();
      LayoutInflater inflater = LayoutInflater.from(hostActivity);
      View contentView = buildContentView(inflater, parent, null);
      parent.addView(contentView);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // On Chrome OS, the container's layout passes drive grid resizing. The container is kept so
      // onDestroyView can remove the listener.
      if (Utility.isChromeOs()) {
         container.getViewTreeObserver().addOnGlobalLayoutListener(this);
         layoutContainer = container;
      }
      // Counts must be computed before building. On Chrome OS the container is often still 0x0
      // here, so the resource values apply until the first layout pass.
      computeCellCounts(container);
      return buildContentView(inflater, container, savedInstanceState);
   }

   @Override
   public void onDestroyView() {
      if (layoutContainer != null) {
         ViewTreeObserver observer = layoutContainer.getViewTreeObserver();
         // Removing a listener from an observer that is no longer alive throws
         // IllegalStateException.
         if (observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(this);
         }
         layoutContainer = null;
      }
      super.onDestroyView();
   }

   @Override
   public void onClick(View v) {
      // Returns the broker URL stored in the item's id, with RETURN_FROM 1, as an OK result.
      if (v instanceof ItemLayout) {
         HomeScreenItem m = (HomeScreenItem) v.getTag();
         Intent broker = new Intent();
         broker.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl", m.id);
         broker.putExtra("com.solbevo.horizon.client.android.RETURN_FROM", 1);
         hostActivity.setResult(Activity.RESULT_OK, broker);
         hostActivity.finish();
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Chrome OS resizing is handled in onGlobalLayout instead.
      if (Utility.isChromeOs()) {
         return;
      }
      // getView is the root returned by onCreateView, and rebuildLayout replaces its children with
      // a new content view.
      ViewGroup parent = (ViewGroup) getView();
      computeCellCounts(parent);
      rebuildLayout(parent);
      pagedView.updateCellCounts(cellCountx, cellCounty);
   };

   @Override
   public boolean onGenericMotion(View v, MotionEvent event) {
      // Only a secondary-button release opens the menu and is consumed. Other motion events go on
      // to normal handling.
      if (event.getAction() == MotionEvent.ACTION_BUTTON_RELEASE && 
            event.getActionButton() == MotionEvent.BUTTON_SECONDARY) {
         showBrokerMenu(v);
         return true;
      }
      return false;
   }

   @Override
   public void onGlobalLayout() {
      // Layout callbacks can arrive after the fragment has been removed, when getView and
      // resources are no longer usable.
      if (!isAdded()) {
         return;
      }
      ViewGroup parent = (ViewGroup) getView();
      if (parent == null)
         return;

      int oldCellx = cellCountx;
      int oldCelly = cellCounty;
      computeCellCounts(parent);
      // Rebuilding causes another layout pass. Rebuilding only on a change in counts stops that
      // pass from looping.
      if (oldCellx != cellCountx || oldCelly != cellCounty) {
         rebuildLayout(parent);
         pagedView.updateCellCounts(cellCountx, cellCounty);
      }
   }

   @Override
   public boolean onLongClick(View v) {
      // Returning true consumes the long press, so no click (and no broker selection) follows it.
      showBrokerMenu(v);
      return true;
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The host must be a FragmentActivity, since the dialogs use its support fragment manager.
      hostActivity = (FragmentActivity) activity;
      brokers = DatabaseAdapter.getAllBrokers(activity);
      if (brokers.size() < 0) {
         AppLog.error(TAG, "Failed to get server list");
         Intent broker = new Intent();
         broker.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl", "");
         broker.putExtra("com.solbevo.horizon.client.android.RETURN_FROM", 1);
         activity.setResult(Activity.RESULT_CANCELED, broker);
         activity.finish();
      }
   }

   /**
    * Pop-up menu dialog shown when right-clicking broker icon.
    */
   public static class BrokerMenuDialogFragment extends DialogFragment {
      /**
       * Builds a list dialog from broker_menu_items. Only positions 0 (remove) and 1 (settings)
       * act; any other position does nothing.
       */
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         final Bundle args = getArguments();
         final BrokerInfo info = (BrokerInfo) args.getParcelable(ARG_BROKER_INFO);
         final FragmentActivity activity = getActivity();
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);

         builder.setItems(R.array.broker_menu_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
               switch (which) {
               // Remove
               case 0: {
                  // Removal goes through a confirmation dialog that carries the same BrokerInfo.
                  DeleteBrokerDialogFragment warnFragment = new DeleteBrokerDialogFragment();
                  Bundle args = new Bundle();
                  args.putParcelable(ARG_BROKER_INFO, info);
                  warnFragment.setArguments(args);
                  warnFragment.show(activity.getSupportFragmentManager(), "warn_delete");
                  break;
               }
               // Setting
               case 1: {
                  Intent broker = new Intent();
                  broker.putExtra("com.solbevo.horizon.client.android.BROKER_INFO", info);
                  broker.putExtra("com.solbevo.horizon.client.android.RETURN_FROM", 1);
                  // Settings finishes the activity with result code 7 and the BrokerInfo under the
                  // same key as ARG_BROKER_INFO.
                  activity.setResult(7, broker);
                  activity.finish();
                  break;
               }
               default:
                  break;
               }
            }
         });
         Dialog dialog = builder.create();
         // Touching outside the dialog dismisses it with no action.
         dialog.setCanceledOnTouchOutside(true);
         return dialog;
      }
      
   }

   /**
    * A view for showing the delete server confirmation dialog.
    */
   public static class DeleteBrokerDialogFragment extends DialogFragment {



      /**
       * Confirmation dialog; Cancel only dismisses it.
       */
      @Override
      public Dialog onCreateDialog(Bundle savedInstanceState) {
         final Bundle args = getArguments();
         final BrokerInfo info = (BrokerInfo) args.getParcelable(ARG_BROKER_INFO);

         final FragmentActivity activity = getActivity();
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         builder.setMessage(R.string.warn_remove_broker).setCancelable(true)
               .setPositiveButton(R.string.broker_list_delete, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                     // The multi-launch cleanup in removeBroker runs whether or not the broker row
                     // was deleted.
                     boolean deleted = DatabaseAdapter.deleteBroker(activity, info.serverUrl);
                     removeBroker(activity, info.serverUrl);
                     Intent broker = new Intent();
                     broker.putExtra(
                        "com.solbevo.horizon.client.android.RETURN_FROM", 1);
                     // On failure the activity gets RESULT_CANCELED with an empty URL; on success
                     // it gets code 6 with the removed URL.
                     if (!deleted) {
                        AppLog.error(TAG, "Failed to delete broker");
                        broker.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl", "");
                        activity.setResult(Activity.RESULT_CANCELED, broker);
                     } else {
                        broker.putExtra("com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl", info.serverUrl);
                        activity.setResult(6, broker);
                     }
                     // The activity finishes in both outcomes.
                     activity.finish();
                  }
               }).setNegativeButton(R.string.action_cancel, null);

         return builder.create();
      }
   }
}
