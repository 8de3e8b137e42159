package com.solbevo.horizon.client.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;

/**
 * The snapshot of a dragged item that follows the pointer in the DragLayer. It can be tinted while
 * it hovers over a drop target.
 */
public class DragView extends View {

   /** Puts the drag view into the DragLayer and takes it out again. */
   public interface VisibilityListener {
      void removeView(View view);

      void addToDragLayer(View view);
   }

   private Bitmap bitmap;
   private final Paint paint = new Paint();

   public DragView(Context context, Bitmap bitmap) {
      super(context);
      this.bitmap = bitmap;
   }

   /** Tints the snapshot with the given ARGB color; 0 clears the tint. */
   public void setTintColor(int color) {
      paint.setColorFilter(color == 0 ? null : new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
      invalidate();
   }

   /** Lets go of the snapshot once the view has been dropped. */
   public void release() {
      bitmap = null;
      invalidate();
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (bitmap != null) {
         canvas.drawBitmap(bitmap, 0, 0, paint);
      }
   }
}
