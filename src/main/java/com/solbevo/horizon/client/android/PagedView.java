package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * A horizontally paged grid: each child is a CellLayout page as wide as this view. A finger
 * scrolls the pages and on release they snap to the nearest page, or to the next one on a fling.
 * As a DropTarget it puts a dragged item into the free cell under the drop point of the current
 * page, or else back where the drag began. A layout with no pages gets one.
 */
public class PagedView extends ViewGroup implements DropTarget {

   /** Told of every scroll, as the absolute scrollX, and of every page change. */
   public interface PageChangeListener {
      void onScrolled(int scrollX);

      void onPageChanged(View page, int index);
   }

   private final Scroller scroller;
   private final int touchSlop;
   private final int minFlingVelocity;
   private VelocityTracker velocityTracker;
   private float lastX;
   private boolean scrolling;
   private int currentPage;
   private int cellCountX;
   private int cellCountY;
   private PageChangeListener pageChangeListener;

   private DragController dragController;
   private BrokerSelectionListener listener;
   private ItemStateCallback callback;
   private CellLayout.CellInfo dragInfo;
   private int dragPage;
   private final int[] dropPoint = new int[2];

   public PagedView(Context context, AttributeSet attrs) {
      super(context, attrs);
      scroller = new Scroller(context);
      ViewConfiguration configuration = ViewConfiguration.get(context);
      touchSlop = configuration.getScaledTouchSlop();
      minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
   }

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      if (getChildCount() == 0) {
         addPages(1);
      }
   }

   /**
    * listener hears of added shortcuts, callback of items moved to another cell.
    */
   public void setup(DragController dragController, BrokerSelectionListener listener,
      ItemStateCallback callback) {
      this.dragController = dragController;
      this.listener = listener;
      this.callback = callback;
   }

   public void setPageChangeListener(PageChangeListener pageChangeListener) {
      this.pageChangeListener = pageChangeListener;
   }

   public void addPages(int count) {
      for (int i = 0; i < count; i++) {
         CellLayout page = new CellLayout(getContext(), null);
         if (cellCountX > 0) {
            page.countX = cellCountX;
            page.countY = cellCountY;
         }
         addView(page);
      }
   }

   public void setPageCount(int count) {
      addPages(count - getChildCount());
      while (getChildCount() > count) {
         removeViewAt(getChildCount() - 1);
      }
   }

   /** Gives every page, and the pages added later, a grid of countX by countY cells. */
   public void updateCellCounts(int countX, int countY) {
      cellCountX = countX;
      cellCountY = countY;
      for (int i = 0; i < getChildCount(); i++) {
         CellLayout page = (CellLayout) getChildAt(i);
         page.countX = countX;
         page.countY = countY;
         page.getChildAt(0).requestLayout();
      }
   }

   public int getCurrentPage() {
      return currentPage;
   }

   public int getPageWidth() {
      return getWidth();
   }

   /** Scrolls to the page, clamped to the pages there are, and reports a change of page. */
   public void snapToPage(int page) {
      page = Math.max(0, Math.min(page, getChildCount() - 1));
      boolean changed = page != currentPage;
      currentPage = page;
      // Before the first layout, onLayout scrolls to the page.
      if (getWidth() > 0) {
         scroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0);
         invalidate();
      }
      if (changed && pageChangeListener != null) {
         pageChangeListener.onPageChanged(getChildAt(page), page);
      }
   }

   @Override
   public void computeScroll() {
      if (scroller.computeScrollOffset()) {
         scrollTo(scroller.getCurrX(), 0);
         postInvalidateOnAnimation();
      }
   }

   @Override
   protected void onScrollChanged(int l, int t, int oldl, int oldt) {
      super.onScrollChanged(l, t, oldl, oldt);
      if (pageChangeListener != null) {
         pageChangeListener.onScrolled(l);
      }
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      int pageWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
      int pageHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
      for (int i = 0; i < getChildCount(); i++) {
         getChildAt(i).measure(pageWidth, pageHeight);
      }
      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int width = r - l;
      for (int i = 0; i < getChildCount(); i++) {
         getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
      }
      // A page chosen before the first layout, or a new width, takes effect here.
      if (!scrolling && scroller.isFinished()) {
         scrollTo(currentPage * width, 0);
      }
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            lastX = ev.getX();
            scrolling = !scroller.isFinished();
            break;
         case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - lastX) > touchSlop) {
               scrolling = true;
               lastX = ev.getX();
            }
            break;
         default:
            scrolling = false;
      }
      return scrolling;
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      if (velocityTracker == null) {
         velocityTracker = VelocityTracker.obtain();
      }
      velocityTracker.addMovement(ev);
      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            scroller.abortAnimation();
            lastX = ev.getX();
            scrolling = true;
            break;
         case MotionEvent.ACTION_MOVE:
            int maxScroll = Math.max(0, (getChildCount() - 1) * getWidth());
            int x = getScrollX() + (int) (lastX - ev.getX());
            scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
            lastX = ev.getX();
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            velocityTracker.computeCurrentVelocity(1000);
            float velocity = velocityTracker.getXVelocity();
            int page = (getScrollX() + getWidth() / 2) / Math.max(1, getWidth());
            if (velocity > minFlingVelocity && page >= currentPage) {
               page = currentPage - 1;
            } else if (velocity < -minFlingVelocity && page <= currentPage) {
               page = currentPage + 1;
            }
            velocityTracker.recycle();
            velocityTracker = null;
            scrolling = false;
            snapToPage(page);
            break;
         default:
      }
      return true;
   }

   /** Long press on an item: its view leaves the page and follows the pointer. */
   public void startDrag(CellLayout.CellInfo info) {
      dragInfo = info;
      dragPage = indexOfChild((View) info.cell.getParent().getParent());
      dragController.startDrag(info.cell, info.cell.getTag());
   }

   /** An item dropped on the add-shortcut area. */
   public void addShortcut(HomeScreenItem item) {
      if (listener != null) {
         listener.onAddShortcut(item);
      }
   }

   @Override
   public void resetHover(DragInfo evt) {
   }

   @Override
   public void onDragEnter(DragInfo evt) {
   }

   @Override
   public void onDragExit(DragInfo evt) {
   }

   @Override
   public void onDragLocation(int[] position) {
      dropPoint[0] = position[0];
      dropPoint[1] = position[1];
   }

   /**
    * Puts the dragged item into the cell under the drop point of the current page. Outside the
    * grid or on a taken cell, it goes back where the drag began. A new place is saved through the
    * callback.
    */
   @Override
   public void onDragEnd(DragInfo evt) {
      DragLayer dragLayer = (DragLayer) getParent();
      Rect bounds = new Rect();
      dragLayer.getRectInLayer(this, bounds);
      CellLayout page = (CellLayout) getChildAt(currentPage);
      int cellX = (dropPoint[0] - bounds.left) * page.countX / Math.max(1, bounds.width());
      int cellY = (dropPoint[1] - bounds.top) * page.countY / Math.max(1, bounds.height());
      if (!bounds.contains(dropPoint[0], dropPoint[1]) || page.isOccupied(cellX, cellY)) {
         page = (CellLayout) getChildAt(dragPage);
         cellX = dragInfo.cellX;
         cellY = dragInfo.cellY;
      }
      View cell = dragInfo.cell;
      page.addViewToCell(cell, -1, -1, new CellLayout.CellLayoutParams(cellX, cellY));

      HomeScreenItem item = (HomeScreenItem) evt.dragItem;
      int screen = indexOfChild(page);
      if (item.screen != screen || item.cellX != cellX || item.cellY != cellY) {
         item.screen = screen;
         item.cellX = cellX;
         item.cellY = cellY;
         item.maxX = page.countX;
         item.maxY = page.countY;
         if (callback != null) {
            callback.saveItem(item);
         }
      }
      Rect target = new Rect();
      page.cellToRect(cellX, cellY, target);
      target.offset(bounds.left + page.getLeft() - getScrollX(), bounds.top);
      dragLayer.drop(evt.dragView, target, null, null);
   }
}
