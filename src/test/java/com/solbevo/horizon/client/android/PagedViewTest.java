/*
 * Robolectric tests that build a two-page grid of 2 by 2 cells inside a drag layer, with a remove
 * area and an add-shortcut area across the top, and drive them with synthetic touch events sent to
 * the drag layer. The callbacks put saved, removed and shortcut items into lists and store
 * drop-area visibility in a flag, so each test checks what the grid reported. In setUp the views
 * are added and set as content first. The drag controller is wired to the grid, drop areas and
 * layer next, and the looper is idled last so layout runs and the measured size can be read.
 * Helpers place item views in cells, start a drag by pressing then calling startDrag, and idle the
 * looper after each event.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The item grid wired as RecentItemsFragment wires it, on a 2 x 2 grid of two pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PagedViewTest {

   private Activity activity;
   private DragLayer dragLayer;
   private PagedView pagedView;
   private RemoveArea removeArea;
   private AddShortcutArea addShortcutArea;
   private int width;
   private int height;
   /**
    * Items handed to saveItem, in call order; a cross-page drop must add exactly one and a refused
    * drop none.
    */
   private final List<HomeScreenItem> saved = new ArrayList<>();
   private final List<HomeScreenItem> removed = new ArrayList<>();
   private final List<HomeScreenItem> shortcuts = new ArrayList<>();
   /**
    * Last value passed to setDropAreasVisible; startDrag sets it true itself, so a test can check
    * that finishing a drop turns it back off.
    */
   private boolean loading;

   private final ItemStateCallback stateCallback = new ItemStateCallback() {
      public long saveItem(HomeScreenItem item) {
         saved.add(item);
         // Every saved item gets the same row id, 1.
         return 1;
      }

      public void removeItem(HomeScreenItem item) {
         removed.add(item);
      }
   };

   private final BrokerSelectionListener selectionListener = new BrokerSelectionListener() {
      public void onAddShortcut(HomeScreenItem item) {
         shortcuts.add(item);
      }

      public void setDropAreasVisible(boolean visible) {
         loading = visible;
      }

      public void onRefresh() {
      }
   };

   /**
    * The drag controller shows the dragged image by adding it to the drag layer and hides it by
    * removing it, both through this listener.
    */
   private final DragView.VisibilityListener visibilityListener = new DragView.VisibilityListener() {
      public void removeView(View view) {
         dragLayer.removeView(view);
      }

      public void addToDragLayer(View view) {
         dragLayer.addView(view);
      }
   };

   @Before
   public void setUp() {
      // setup() takes the activity through create, start and resume, so it has a window before
      // setContentView.
      activity = Robolectric.buildActivity(Activity.class).setup().get();
      dragLayer = new DragLayer(activity, null);
      pagedView = new PagedView(activity, null);
      // Two pages of 2 by 2 cells; the geometry checks below expect each cell to cover one quarter
      // of a page.
      pagedView.setPageCount(2);
      pagedView.updateCellCounts(2, 2);
      dragLayer.addView(pagedView);
      removeArea = new RemoveArea(activity, null);
      addShortcutArea = new AddShortcutArea(activity, null);
      // Both areas are 100 by 40 at the top corners, so the remove area spans x 0 to 100 and y 0
      // to 40 and contains the point (50, 20) used in the remove test.
      dragLayer.addView(area(removeArea), new FrameLayout.LayoutParams(100, 40, Gravity.TOP | Gravity.LEFT));
      dragLayer.addView(area(addShortcutArea), new FrameLayout.LayoutParams(100, 40, Gravity.TOP | Gravity.RIGHT));
      activity.setContentView(dragLayer);

      DragController dragController = new DragController(activity, pagedView);
      dragController.setListener(visibilityListener);
      dragController.setCallback(selectionListener);
      removeArea.attach(pagedView, stateCallback);
      addShortcutArea.setPagedView(pagedView);
      pagedView.setup(dragController, selectionListener, stateCallback);
      dragLayer.attachController(pagedView, dragController);
      dragController.setDragLayer(dragLayer);
      dragController.addDropTarget(removeArea);
      dragController.addDropTarget(addShortcutArea);
      dragController.addDropTarget(pagedView);
      dragController.setPagedView(pagedView);
      // One idle second lets layout run; width and height read afterwards are the grid's size,
      // which the tests use as the size of one page.
      idle();
      width = pagedView.getWidth();
      height = pagedView.getHeight();
   }

   /**
    * Sets a two-color TransitionDrawable as the area's left drawable and returns the same view, so
    * setUp can add it inline.
    */
   private static TextView area(TextView area) {
      Drawable[] layers = { new ColorDrawable(Color.DKGRAY), new ColorDrawable(Color.LTGRAY) };
      area.setCompoundDrawablesWithIntrinsicBounds(new TransitionDrawable(layers), null, null, null);
      return area;
   }

   private void idle() {
      // idleFor moves the looper clock forward one second and runs every message due by then,
      // delayed ones included.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
   }

   /** An item view placed as RecentItemsFragment.placeItemView places it. */
   private ItemLayout place(int screen, int cellX, int cellY) {
      // Builds an item view with a 10 by 10 icon and binds it to a new item that records its
      // screen and cell.
      ItemLayout view = new ItemLayout(activity, null);
      ImageView icon = new ImageView(activity);
      view.addView(icon, new LinearLayout.LayoutParams(10, 10));
      HomeScreenItem item = new HomeScreenItem();
      item.screen = screen;
      item.cellX = cellX;
      item.cellY = cellY;
      item.icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
      view.bind(icon, item);
      // The page for a screen is the grid's child at that index, so screen must be 0 or 1 here.
      CellLayout page = (CellLayout) pagedView.getChildAt(screen);
      page.addViewToCell(view, -1, -1, new CellLayout.CellLayoutParams(cellX, cellY));
      idle();
      return view;
   }

   private Rect rect(View view) {
      Rect rect = new Rect();
      // Bounds in drag-layer coordinates, the same space touch events use; with no scroll a page-1
      // view shows up at x beyond width.
      dragLayer.getRectInLayer(view, rect);
      return rect;
   }

   /**
    * Down time and event time are both now. The 100 ms idle runs each event's posted work, and
    * delays shorter than that, before the next event.
    */
   private void touch(int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      dragLayer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
   }

   /** Presses the item and long-clicks it, as RecentItemsFragment.onLongClick does. */
   private HomeScreenItem startDrag(ItemLayout view) {
      Rect r = rect(view);
      touch(MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
      // The item is read back from the view's tag, so it is the same object the callbacks receive
      // later, which the assertSame checks depend on.
      HomeScreenItem item = (HomeScreenItem) view.getTag();
      CellLayout.CellInfo info = new CellLayout.CellInfo();
      info.cell = view;
      info.cellX = item.cellX;
      info.cellY = item.cellY;
      pagedView.startDrag(info);
      loading = true;
      // A move at the press point right after startDrag gives the controller a first drag position
      // at the item's center.
      touch(MotionEvent.ACTION_MOVE, r.centerX(), r.centerY());
      return item;
   }

   @Test
   public void itemsLayOutInTheirCellsAcrossPages() {
      // Page 0 cell (1,1) should be the bottom-right quarter and page 1 cell (0,0) the top-left of
      // the next page; with width 400, the first center lies between 200 and 400 and the second
      // between 400 and 600.
      Rect first = rect(place(0, 1, 1));
      Rect second = rect(place(1, 0, 0));
      assertTrue(first.centerX() > width / 2 && first.centerX() < width);
      assertTrue(first.centerY() > height / 2 && first.centerY() < height);
      assertTrue(second.centerX() > width && second.centerX() < width * 3 / 2);
      assertTrue(second.centerY() < height / 2);
   }

   @Test
   public void swipeSnapsToNextPageAndPageControlFollows() {
      // The indicator is 200 px wide, which is where the expected offsets 100 and
      // scrollX*200/(2*width) come from.
      final PageControl pageControl = new PageControl(activity, null);
      dragLayer.addView(pageControl, new FrameLayout.LayoutParams(200, 10, Gravity.BOTTOM));
      idle();
      pageControl.setPageCount(pagedView.getChildCount());
      pagedView.setPageChangeListener(new PagedView.PageChangeListener() {
         public void onScrolled(int offsetx) {
            // Scroll pixels per indicator pixel: two pages of width W over a 200 px control give
            // 2W/200; for W 480 the scale is 4.8, and a scroll of 240 maps to offset 50.
            float scale = (float) (pagedView.getPageWidth() * pagedView.getChildCount()) / pageControl.getWidth();
            pageControl.setIndicatorOffset((int) (offsetx / scale));
         }

         public void onPageChanged(View oldPage, int currentPage) {
            pageControl.setCurrentPage(currentPage);
         }
      });
      // A leftward swipe from 80% to 20% of the width in 10% steps, more than half a page.
      touch(MotionEvent.ACTION_DOWN, width * 0.8f, height / 2);
      for (int i = 7; i >= 2; i--) {
         touch(MotionEvent.ACTION_MOVE, width * i / 10f, height / 2);
      }
      int offset = ReflectionHelpers.getField(pageControl, "indicatorOffset");
      // The tolerance of 1 allows for the int truncation in onScrolled.
      assertEquals(pagedView.getScrollX() * 200 / (2 * width), offset, 1);
      touch(MotionEvent.ACTION_UP, width * 0.2f, height / 2);
      idle();
      // A frame drawn after the snap time: drawing runs computeScroll.
      dragLayer.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
      assertEquals(1, pagedView.getCurrentPage());
      // After the snap, scrollX is one page width, so the offset is W*200/(2W) = 100.
      assertEquals(width, pagedView.getScrollX());
      assertEquals(100, (int) ReflectionHelpers.getField(pageControl, "indicatorOffset"));
   }

   @Test
   public void dragToAnotherPageLandsInTheCellReleasedOver() {
      ItemLayout view = place(0, 0, 0);
      HomeScreenItem item = startDrag(view);
      // The drag view is the last child, added to the layer by the visibility listener when the
      // drag started.
      View dragView = dragLayer.getChildAt(dragLayer.getChildCount() - 1);
      assertTrue(dragView instanceof DragView);
      touch(MotionEvent.ACTION_MOVE, width / 2, height / 2);
      assertTrue(rect(dragView).contains(width / 2, height / 2));
      // Holding the pointer near the right edge during a drag moves the grid to page 1.
      touch(MotionEvent.ACTION_MOVE, width - 2, height / 2);
      assertEquals(1, pagedView.getCurrentPage());
      // Releasing at three quarters of the width and height on page 1 falls in its cell (1,1),
      // which the item then records.
      touch(MotionEvent.ACTION_MOVE, width * 3 / 4, height * 3 / 4);
      touch(MotionEvent.ACTION_UP, width * 3 / 4, height * 3 / 4);

      assertEquals(1, item.screen);
      assertEquals(1, item.cellX);
      assertEquals(1, item.cellY);
      assertEquals(1, saved.size());
      assertSame(item, saved.get(0));
      // The item view sits one level below its page, so its grandparent shows which page now holds
      // it.
      assertSame(pagedView.getChildAt(1), view.getParent().getParent());
      assertFalse(dragView.isAttachedToWindow());
      assertFalse(loading);
   }

   @Test
   public void dropOnTakenCellOrOutsideGoesBack() {
      // Page 0 holds items at (0,0) and (1,1); releasing at three quarters of width and height
      // lands on the taken cell (1,1).
      ItemLayout view = place(0, 0, 0);
      place(0, 1, 1);
      HomeScreenItem item = startDrag(view);
      touch(MotionEvent.ACTION_UP, width * 3 / 4, height * 3 / 4);
      startDrag(view);
      // The second drag is cancelled over the free cell (1,0); a cancel also returns the item to
      // where it was.
      touch(MotionEvent.ACTION_CANCEL, width * 3 / 4, height / 4);

      assertEquals(0, item.screen);
      assertEquals(0, item.cellX);
      assertEquals(0, item.cellY);
      assertTrue(saved.isEmpty());
      assertSame(pagedView.getChildAt(0), view.getParent().getParent());
   }

   @Test
   public void removeAreaTintsOnHoverAndGetsTheDrop() {
      // The dragged item sits on page 0 at cell (0,1), away from the drop areas.
      HomeScreenItem item = startDrag(place(0, 0, 1));
      int hover = activity.getResources().getColor(R.color.remove_area_hover_tint);
      // (50, 20) lies inside the remove area, so its text takes the hover tint; moving down to
      // half the height leaves it and the text returns to white.
      touch(MotionEvent.ACTION_MOVE, 50, 20);
      assertEquals(hover, removeArea.getCurrentTextColor());
      touch(MotionEvent.ACTION_MOVE, 50, height / 2);
      assertEquals(Color.WHITE, removeArea.getCurrentTextColor());
      touch(MotionEvent.ACTION_MOVE, 50, 20);
      touch(MotionEvent.ACTION_UP, 50, 20);

      // The drop on the remove area reaches only the remove callback, once, and hides the drop
      // areas.
      assertEquals(1, removed.size());
      assertSame(item, removed.get(0));
      assertTrue(shortcuts.isEmpty());
      assertFalse(loading);
   }
}
