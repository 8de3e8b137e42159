/*
 * A ViewGroup that measures and places only its first child, at full width, pinned to its top or
 * bottom edge. onMeasure lets the child take its natural height and fixes this view's own height.
 * onLayout then uses anchorGravity to place the child at the top (48) or, for any other value,
 * against the bottom.
 */
package com.solbevo.horizon.client.android.appshift;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

public class AnchorLayout extends ViewGroup {
   private int anchorGravity = 48;

   public AnchorLayout(Context context) {
      super(context);
      // Match-parent width and wrap-content height in list-item params, so the view can be used as
      // a row of an AbsListView.
      this.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
   }

   public void setAnchorGravity(int anchorGravity) {
      this.anchorGravity = anchorGravity;
   }

   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int top = 0;
      View child = this.getChildAt(0);
      if (child != null) {
         int bottom = child.getMeasuredHeight();
         if(this.anchorGravity != 48) {
            // Bottom anchoring, e.g. own height 200 and child height 80 places the child from 120
            // to 200.
            top = this.getMeasuredHeight()-child.getMeasuredHeight();
            bottom = this.getMeasuredHeight();
         }

         child.layout(0, top, this.getMeasuredWidth(), bottom);
      }
   }

   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
      int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
      int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
      View child = this.getChildAt(0);
      if (child == null) {
         this.setMeasuredDimension(widthSpecSize, 0);
      } else {
         if (child.isLayoutRequested()) {
            // An unspecified height spec lets the child report its natural height; the child is
            // re-measured only after it requests layout.
            this.measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, 0));
         }

         // In UNSPECIFIED mode a positive layout height wins, otherwise the child's height is
         // used; in other modes the spec size is taken as is.
         if (heightSpecMode == 0) {
            int layoutHeight = this.getLayoutParams().height;
            heightSpecSize = layoutHeight > 0?layoutHeight:child.getMeasuredHeight();
         }

         this.setMeasuredDimension(widthSpecSize, heightSpecSize);
      }
   }
}
