package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the PagedView: a grid of countX by countY equal cells. The item views sit in its
 * only child, a DragParent, each in the cell that its CellLayoutParams names.
 */
public class CellLayout extends ViewGroup {

   /** Where an item view goes: its cell on the page. */
   public static class CellLayoutParams extends ViewGroup.LayoutParams {
      public int cellX;
      public int cellY;

      public CellLayoutParams(int cellX, int cellY) {
         super(WRAP_CONTENT, WRAP_CONTENT);
         this.cellX = cellX;
         this.cellY = cellY;
      }
   }

   /** The item view a drag starts from, with its cell and span. */
   public static class CellInfo {
      public View cell;
      public int cellX;
      public int cellY;
      public int spanX;
      public int spanY;
   }

   int countX;
   int countY;

   public CellLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      countX = getResources().getInteger(R.integer.cell_countx);
      countY = getResources().getInteger(R.integer.cell_county);
      addView(new DragParent(context));
   }

   /**
    * Puts an item view in the cell of params. index is its place among the items and id its view
    * id, -1 for neither.
    */
   public void addViewToCell(View child, int index, int id, CellLayoutParams params) {
      if (id != -1) {
         child.setId(id);
      }
      ((DragParent) getChildAt(0)).addView(child, index, params);
   }

   /** Takes every item view off the page; the DragParent that holds them stays. */
   @Override
   public void removeAllViews() {
      ((DragParent) getChildAt(0)).removeAllViews();
   }

   boolean isOccupied(int cellX, int cellY) {
      ViewGroup items = (ViewGroup) getChildAt(0);
      for (int i = 0; i < items.getChildCount(); i++) {
         CellLayoutParams lp = (CellLayoutParams) items.getChildAt(i).getLayoutParams();
         if (lp.cellX == cellX && lp.cellY == cellY) {
            return true;
         }
      }
      return false;
   }

   /** Sets r to the cell's rect in this page's coordinates. */
   void cellToRect(int cellX, int cellY, Rect r) {
      int cellWidth = getWidth() / countX;
      int cellHeight = getHeight() / countY;
      r.set(cellX * cellWidth, cellY * cellHeight, (cellX + 1) * cellWidth, (cellY + 1) * cellHeight);
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int width = MeasureSpec.getSize(widthMeasureSpec);
      int height = MeasureSpec.getSize(heightMeasureSpec);
      getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
         MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
      setMeasuredDimension(width, height);
   }

   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      getChildAt(0).layout(0, 0, r - l, b - t);
   }
}
