/*
 * Starts list drags from a touch on a row's handle view and supplies the floating image that
 * follows the finger. On ACTION_DOWN, onTouch asks getDragPosition for the row under the finger.
 * getDragPosition checks that the touch is inside the handle and records the row top in itemTop.
 * onTouch then passes startDrag the row position and the finger's offset within the row.
 * createFloatView and destroyFloatView build and clear an ImageView snapshot of that row, and the
 * ImageView is reused across drags.
 */
package com.solbevo.horizon.client.android.appshift;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class DragSortTouchListener implements DragSortListView.FloatViewManager, View.OnTouchListener {
  private DragSortListView listView;
  /**
   * Zero means the whole row serves as the handle; otherwise the id is looked up inside the row.
   */
  private int handleId;
  private int backgroundColor = -16777216;
  private Bitmap dragBitmap;
  /**
   * Set by getDragPosition and read by onTouch right after; it holds the row's top in list
   * coordinates.
   */
  private int itemTop;
  private ImageView floatView;

  public DragSortTouchListener(DragSortListView listView, int handleId) {
    this.listView = listView;
    this.handleId = handleId;
  }

  @Override
  public void destroyFloatView(View itemView) {
    ImageView img = (ImageView)itemView;
    img.setImageDrawable(null);
    this.dragBitmap = null;
  }

  @Override
  public View createFloatView(int position) {
    // Converts an adapter position to a child index, e.g. position 5 with 1 header and first
    // visible 3 gives child 3; off-screen rows give null.
    View item = this.listView.getChildAt(position + this.listView.getHeaderViewsCount() - this.listView.getFirstVisiblePosition());
    if(item == null) {
      return null;
    } else {
      item.setPressed(false);
      item.setDrawingCacheEnabled(true);
      // The drawing cache is copied before the cache is disabled, so the float view keeps its own
      // bitmap.
      this.dragBitmap = Bitmap.createBitmap(item.getDrawingCache());
      item.setDrawingCacheEnabled(false);
      if(this.floatView == null) {
        this.floatView = new ImageView(this.listView.getContext());
      }

      this.floatView.setBackgroundColor(this.backgroundColor);
      this.floatView.setPadding(0, 0, 0, 0);
      this.floatView.setImageBitmap(this.dragBitmap);
      this.floatView.setLayoutParams(new ViewGroup.LayoutParams(item.getWidth(), item.getHeight()));
      return this.floatView;
   }
 }

  public int getDragPosition(MotionEvent ev) {
    int tmpHandleId = this.handleId;
    int x = (int)ev.getX();
    int y = (int)ev.getY();
    int position = this.listView.pointToPosition(x, y);
    int count = this.listView.getCount();
    if(position != -1 && position >= 0 && position < count) {
      int firstPosition = this.listView.getFirstVisiblePosition();
      int index = position - firstPosition;
      View itemView = this.listView.getChildAt(index);
      int rawX = (int)ev.getRawX();
      int rawY = (int)ev.getRawY();
      // Visibility 0 is View.VISIBLE, so a hidden or missing handle never starts a drag.
      View handleView = tmpHandleId == 0?itemView:itemView.findViewById(tmpHandleId);
      if(handleView != null && handleView.getVisibility() == 0) {
        int[] location = new int[2];
        handleView.getLocationOnScreen(location);
        int left = location[0];
        int top = location[1];
        // Compares screen coordinates with strict bounds, so a touch exactly on the handle's edge
        // is rejected.
        if(rawX > left && rawY > top && rawX < left + handleView.getWidth() && rawY < top + handleView.getHeight()) {
          this.itemTop = itemView.getTop();
          return position;
        }
      }

      return -1;
   } else {
      return -1;
   }
  }

  @Override
  public boolean onTouch(View v, MotionEvent ev) {
    // Masking with 255 drops the pointer index bits; action 0 is ACTION_DOWN.
    int action = ev.getAction() & 255;
    if(action == 0) {
      int position = this.getDragPosition(ev);
      if(position != -1) {
        // Offset of the finger inside the row, e.g. touch y 130 and row top 100 give 30.
        int y = (int)ev.getY() - this.itemTop;
        this.listView.startDrag(position, y);
      }
    }

    // Returning false leaves the event for the list's own touch handling.
    return false;
  }
}
