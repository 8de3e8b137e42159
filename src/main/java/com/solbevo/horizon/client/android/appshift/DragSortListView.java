package com.solbevo.horizon.client.android.appshift;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list whose rows are reordered by dragging: a touch on a row starts a drag (see
 * DragSortTouchListener), a snapshot of the row follows the finger, and the drop reports where it
 * landed. A finger that lifts without having left its row taps the row (the list's item click).
 */
public class DragSortListView extends ListView {

   public interface DragListener {
      void onDragStart(int from, int to);

      void onDrop(int from, int to);
   }

   /** Makes and drops the snapshot that follows the finger. */
   public interface FloatViewManager {
      View createFloatView(int position);

      void destroyFloatView(View floatView);
   }

   private final DragSortTouchListener touchListener;
   private DragListener dragListener;
   private View floatView;
   private int dragFrom = -1;
   private int touchOffsetY;
   private boolean leftRow;

   public DragSortListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      touchListener = new DragSortTouchListener(this, 0);
      setOnTouchListener(touchListener);
   }

   public void setDragListener(DragListener listener) {
      this.dragListener = listener;
   }

   public void startDrag(int position, int touchOffsetY) {
      floatView = touchListener.createFloatView(position);
      if (floatView == null) {
         return;
      }
      dragFrom = position;
      this.touchOffsetY = touchOffsetY;
      leftRow = false;
      floatView.layout(0, 0, floatView.getLayoutParams().width, floatView.getLayoutParams().height);
      getOverlay().add(floatView);
      if (dragListener != null) {
         dragListener.onDragStart(position, position);
      }
   }

   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      if (dragFrom < 0) {
         return super.onTouchEvent(ev);
      }
      int y = (int) ev.getY();
      switch (ev.getActionMasked()) {
         case MotionEvent.ACTION_MOVE:
            floatView.setTranslationY(y - touchOffsetY);
            leftRow |= pointToPosition((int) ev.getX(), y) != dragFrom;
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            int to = pointToPosition((int) ev.getX(), y);
            int from = dragFrom;
            dragFrom = -1;
            getOverlay().remove(floatView);
            touchListener.destroyFloatView(floatView);
            floatView = null;
            if (dragListener != null) {
               dragListener.onDrop(from, to == INVALID_POSITION ? from : to);
            }
            if (!leftRow && to == from && ev.getActionMasked() == MotionEvent.ACTION_UP) {
               performItemClick(getChildAt(from - getFirstVisiblePosition()), from, getItemIdAtPosition(from));
            }
            break;
         default:
            break;
      }
      return true;
   }
}
