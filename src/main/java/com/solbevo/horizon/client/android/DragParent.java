package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * The first child of each CellLayout page: it holds the item views and places each one centred in
 * the cell of its CellLayout.CellLayoutParams. A dragged item is taken out of it and put back on
 * the drop.
 */
public class DragParent extends ViewGroup {

   private final Rect cell = new Rect();

   public DragParent(Context context) {
      super(context);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      CellLayout page = (CellLayout) getParent();
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      int cellWidth = MeasureSpec.makeMeasureSpec(width / page.countX, MeasureSpec.AT_MOST);
      int cellHeight = MeasureSpec.makeMeasureSpec(height / page.countY, MeasureSpec.AT_MOST);
      for (int i = 0; i < getChildCount(); i++) {
         getChildAt(i).measure(cellWidth, cellHeight);
      }
      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      CellLayout page = (CellLayout) getParent();
      for (int i = 0; i < getChildCount(); i++) {
         View child = getChildAt(i);
         CellLayout.CellLayoutParams lp = (CellLayout.CellLayoutParams) child.getLayoutParams();
         page.cellToRect(lp.cellX, lp.cellY, cell);
         int left = cell.centerX() - child.getMeasuredWidth() / 2;
         int top = cell.centerY() - child.getMeasuredHeight() / 2;
         child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
      }
   }
}
