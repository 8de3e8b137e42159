/*
 * Hosts drag and drop of views: touches go to an attached DragController, and startDrag moves a
 * source view into a DragView that is dropped straight away. startDrag detaches the source from
 * its DragParent and hides it, then works out where the drag view should sit. drop lays the
 * DragView out at that spot, runs a completion block that re-adds and shows the source, and passes
 * the DragView to the controller. The dragging flag set by enableDropTargets and cleared by
 * disableDropTargets gates extra work in dispatchDraw. Children whose PositionedLayoutParams are
 * marked positioned are laid out at explicit coordinates.
 */
package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class DragLayer extends FrameLayout {
   /**
    * Layout params with an explicit (left, top) position.
    */
   public static class PositionedLayoutParams extends FrameLayout.LayoutParams {

      /**
       * left and top are in this layer's coordinates and are used only while positioned is true;
       * the size comes from the inherited width and height.
       */
      public int     left;
      public int     top;
      public boolean positioned = false;

      public PositionedLayoutParams(int width, int height) {
         super(width, height);
      }
   }

   private boolean       dragging;
   private DragView      dragView        = null;
   private DragController dragController;

   private PagedView     pagedView       = null;

   public DragLayer(Context context, AttributeSet attrs) {
      super(context, attrs);
      setChildrenDrawingOrderEnabled(true);
   }

   public void attachController(PagedView pagedView, DragController dragController) {
      this.pagedView = pagedView;
      this.dragController = dragController;
   }


   /**
    * Places the DragView at the target rect and completes the drop.
    */
   public void drop(DragView v, final Rect targetRect, final Runnable onCompleteBlock, View d) {
      int[] r1 = { targetRect.left, targetRect.top };
      // Subtracting the view's scroll offsets puts its visible content at the target corner, for
      // example a target left of 100 with scrollX 10 gives a layout left of 90.
      int[] r2 = { r1[0] - v.getScrollX(), r1[1] - v.getScrollY() };
      v.layout(r2[0], r2[1], r2[0] + v.getWidth(), r2[1] + v.getHeight());

      v.release();
      // The field holds the dropped view only during this call, so onDragViewDropped runs after
      // the completion block has restored the source.
      dragView = v;

      if (onCompleteBlock != null) {
         onCompleteBlock.run();
      }
      // Hand the dropped view back to the controller.
      if (dragView != null) {
         dragController.onDragViewDropped(dragView);
      }
      dragView = null; // No drag operation is in progress any more
      invalidate();
   }

   public void getRectInLayer(View view, Rect rect) {
      // Both locations are window coordinates, so their difference is the view's position inside
      // this layer; with the layer at (0, 80) and the view at (40, 200), the rect starts at (40,
      // 120). Measured sizes are used, so the view must already be measured.
      int[] screenLoc = new int[]{ 0, 0 };
      getLocationInWindow(screenLoc);
      int dragLayerX = screenLoc[0];
      int dragLayerY = screenLoc[1];
      // Find the rect relative to the DragLayer
      view.getLocationInWindow(screenLoc);
      int x = screenLoc[0] - dragLayerX;
      int y = screenLoc[1] - dragLayerY;
      rect.set(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
   }

   public void startDrag(final DragView dragView, final View source, View dest) {
      // The source's parent must be a DragParent or this cast fails.
      final DragParent parent = (DragParent) source.getParent();

      final int[] screenLoc = new int[2];
      // The offset is taken before removeView, while the source still sits at its on-screen place.
      computeOffset(source, this, screenLoc);
      parent.removeView(source);

      // Text views are shifted down by their top padding and centred horizontally: a 120-wide drag
      // view over an 80-wide source moves left by 20. Other views are centred on both axes.
      if (source instanceof TextView) {
         TextView v = (TextView) source;
         screenLoc[1] += v.getPaddingTop();
         screenLoc[0] -= (dragView.getMeasuredWidth() - source.getMeasuredWidth()) / 2;
      } else {
         screenLoc[1] -= (dragView.getHeight() - source.getMeasuredHeight()) / 2;
         screenLoc[0] -= (dragView.getMeasuredWidth() - source.getMeasuredWidth()) / 2;
      }

      // The source stays hidden until the completion block passed to drop puts it back and makes
      // it visible again.
      source.setVisibility(INVISIBLE);

      Runnable onCompleteBlock = new Runnable() {

         public void run() {
            parent.addView(source);
            source.setVisibility(VISIBLE);
         }
      };
      Rect r1 = new Rect(screenLoc[0], screenLoc[1], screenLoc[0] + dragView.getMeasuredWidth(),
         screenLoc[1] + dragView.getMeasuredHeight());

      // drop runs at once, so the completion block restores the source within this same call.
      drop(dragView, r1, onCompleteBlock, dest);
   }

   public void computeOffset(View view, View ancestor, int[] ret) {
      // Walks up from the view's parent until it reaches ancestor. The result is the view's screen
      // position minus that ancestor's screen position.
      View currentView = (View) view.getParent();
      while (currentView instanceof View && currentView != ancestor) {
         currentView = (View) currentView.getParent();
      }
      int[] viewLoc = new int[2];
      int[] ancestorLoc = new int[2];
      view.getLocationOnScreen(viewLoc);
      currentView.getLocationOnScreen(ancestorLoc);
      ret[0] = viewLoc[0] - ancestorLoc[0];
      ret[1] = viewLoc[1] - ancestorLoc[1];
   }

   @Override
   protected void dispatchDraw(Canvas canvas) {

      super.dispatchDraw(canvas);
      // Children are always drawn first. Only during a drag are the current page's bounds within
      // this layer and its neighbouring pages looked up. getChildAt gives null for an index past
      // either end.
      if (dragging) {
         PagedView page = pagedView;
         int pageWidth = page.getWidth();
         Rect hitRect = new Rect();

         View currentPage = page.getChildAt(0);
         int viewLocationArray[] = new int[2];
         this.computeOffset(currentPage, this, viewLocationArray);
         int currentPageLeft = viewLocationArray[0];
         int currentPageTop = viewLocationArray[1];
         hitRect.set(currentPageLeft, currentPageTop, currentPageLeft + currentPage.getWidth(),
            currentPageTop + currentPage.getHeight());
         int currentPageIndex = page.getCurrentPage();
         CellLayout leftPage = (CellLayout) page.getChildAt(currentPageIndex - 1);
         CellLayout rightPage = (CellLayout) page.getChildAt(currentPageIndex + 1);

      }
   }

   public void enableDropTargets(int handler) {
      // Setting the flag and invalidating makes the next dispatchDraw run with the drag branch.
      dragging = true;
      this.invalidate();
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
      // With no controller attached, touches are neither intercepted nor consumed.
      if (dragController != null) {
         return dragController.onInterceptTouchEvent(event);
      }
      return false;
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      // FrameLayout places every child first; positioned children are then moved. Their lp.width
      // and lp.height are used as pixel sizes, so these must be exact values.
      super.onLayout(changed, l, t, r, b);

      // Children with positioned layout params are placed at their given coordinates
      final int count = getChildCount();
      for (int i = 0; i < count; i++) {
         final View child = getChildAt(i);
         final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();

         if (params instanceof PositionedLayoutParams) {
            final PositionedLayoutParams lp = (PositionedLayoutParams) params;
            if (lp.positioned) {
               final int childLeft = lp.left;
               final int childTop = lp.top;
               child.layout(childLeft, childTop, childLeft + lp.width, childTop + lp.height);
            }
         }
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      if (dragController != null) {
         return dragController.onTouchEvent(ev);
      }
      return false;
   }

   public void disableDropTargets() {
      dragging = false;
      this.invalidate();

   }

}
