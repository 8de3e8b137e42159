package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Drag and drop on the item grid (not the session screen's screen.DragController). A snapshot of
 * the item, a DragView, follows the pointer in the DragLayer; the DropTargets under it hear of
 * enter, over, exit and location, and the one under the release point gets the drop, the
 * PagedView where there is none. Held at a side of the PagedView, the drag turns the page.
 */
public class DragController {

   private final Context context;
   private PagedView pagedView;
   private DragLayer dragLayer;
   private final ArrayList<DropTarget> dropTargets = new ArrayList<DropTarget>();
   private DragView.VisibilityListener listener;
   private BrokerSelectionListener callback;

   private DragView dragView;
   private DragInfo dragEvent;
   private DropTarget lastTarget;
   private int downX;
   private int downY;
   private int offsetX;
   private int offsetY;
   private boolean pageTurnArmed = true;

   public DragController(Context context, PagedView pagedView) {
      this.context = context;
      this.pagedView = pagedView;
   }

   public void setDragLayer(DragLayer dragLayer) {
      this.dragLayer = dragLayer;
   }

   public void setPagedView(PagedView pagedView) {
      this.pagedView = pagedView;
   }

   /** Targets are hit-tested in the order they were added. */
   public void addDropTarget(DropTarget target) {
      dropTargets.add(target);
   }

   /** Adds the drag view to the DragLayer and removes it. */
   public void setListener(DragView.VisibilityListener listener) {
      this.listener = listener;
   }

   /** Told through setDropAreasVisible(false) that a drag is over. */
   public void setCallback(BrokerSelectionListener callback) {
      this.callback = callback;
   }

   /** Takes source off its DragParent and lets a snapshot of it follow the pointer. */
   void startDrag(View source, Object item) {
      Rect rect = new Rect();
      dragLayer.getRectInLayer(source, rect);
      Bitmap bitmap = Bitmap.createBitmap(Math.max(1, source.getWidth()),
         Math.max(1, source.getHeight()), Bitmap.Config.ARGB_8888);
      source.draw(new Canvas(bitmap));
      ((DragParent) source.getParent()).removeView(source);

      dragView = new DragView(context, bitmap);
      DragLayer.PositionedLayoutParams lp =
         new DragLayer.PositionedLayoutParams(bitmap.getWidth(), bitmap.getHeight());
      lp.positioned = true;
      lp.left = rect.left;
      lp.top = rect.top;
      dragView.setLayoutParams(lp);
      offsetX = downX - rect.left;
      offsetY = downY - rect.top;
      listener.addToDragLayer(dragView);

      dragEvent = new DragInfo();
      dragEvent.dragView = dragView;
      dragEvent.dragItem = item;
      for (DropTarget target : dropTargets) {
         target.resetHover(dragEvent);
      }
      dragLayer.enableDropTargets(0);
   }

   /** DragLayer.drop ends every drag here. */
   public void onDragViewDropped(DragView view) {
      listener.removeView(view);
      int[] origin = { downX - offsetX, downY - offsetY };
      for (DropTarget target : dropTargets) {
         target.resetHover(dragEvent);
         target.onDragEnd(origin);
      }
      dragLayer.disableDropTargets();
      dragView = null;
      lastTarget = null;
      pageTurnArmed = true;
      if (callback != null) {
         callback.setDropAreasVisible(false);
      }
   }

   public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
         downX = (int) ev.getX();
         downY = (int) ev.getY();
      }
      return dragView != null;
   }

   public boolean onTouchEvent(MotionEvent ev) {
      if (dragView == null) {
         return false;
      }
      int[] position = { (int) ev.getX(), (int) ev.getY() };
      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_MOVE:
            moveDragView(position[0], position[1]);
            DropTarget target = findTarget(position[0], position[1]);
            if (target != lastTarget) {
               if (lastTarget != null) {
                  lastTarget.onDragExit(dragEvent);
                  lastTarget.onDragLeave(dragEvent);
                  lastTarget.resetHover(dragEvent);
               }
               if (target != null) {
                  target.onDragEnter(dragEvent);
               }
               lastTarget = target;
            }
            if (target != null) {
               target.onDragLocation(position);
               target.onDragOver(dragEvent);
            }
            turnPageAtSide(target, position[0]);
            break;
         case MotionEvent.ACTION_CANCEL:
            // Outside every target: the item goes back where the drag began.
            position[0] = -1;
            position[1] = -1;
            // fall through
         case MotionEvent.ACTION_UP:
            DropTarget dropTarget = findTarget(position[0], position[1]);
            if (dropTarget == null) {
               dropTarget = pagedView;
            }
            dropTarget.onDragLocation(position);
            dropTarget.onDragEnd(dragEvent);
            break;
         default:
      }
      return true;
   }

   private void moveDragView(int x, int y) {
      DragLayer.PositionedLayoutParams lp = (DragLayer.PositionedLayoutParams) dragView.getLayoutParams();
      lp.left = x - offsetX;
      lp.top = y - offsetY;
      dragView.layout(lp.left, lp.top, lp.left + lp.width, lp.top + lp.height);
   }

   private DropTarget findTarget(int x, int y) {
      Rect rect = new Rect();
      for (DropTarget target : dropTargets) {
         View view = (View) target;
         if (view.isShown()) {
            dragLayer.getRectInLayer(view, rect);
            if (rect.contains(x, y)) {
               return target;
            }
         }
      }
      return null;
   }

   /** Within a tenth of its width from a side of the PagedView, turns one page that way. */
   private void turnPageAtSide(DropTarget target, int x) {
      Rect rect = new Rect();
      dragLayer.getRectInLayer(pagedView, rect);
      int side = rect.width() / 10;
      boolean atSide = target == pagedView && (x < rect.left + side || x >= rect.right - side);
      if (atSide && pageTurnArmed) {
         pagedView.snapToPage(pagedView.getCurrentPage() + (x < rect.left + side ? -1 : 1));
      }
      pageTurnArmed = !atSide;
   }
}
