package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.solbevo.horizon.client.android.Native;

import java.nio.ByteBuffer;

/**
 * The remote desktop surface of one region. It draws the frames that the session engine renders into it
 * (Native.nativeDraw), or the decoded video frames that the engine posts, with the cursor, through the
 * region's zoom and pan.
 */
public class DesktopView extends View {
   /** View pixels per remote pixel, for regions that don't zoom. */
   public float density = 1;
   public ScreenState.DesktopRegion region;

   private final Matrix viewport = new Matrix();
   private Bitmap frame;
   private Bitmap cursorBitmap;
   private boolean videoFrames;

   public DesktopView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   /** A decoded frame in ARGB_8888 pixels, shown until the next one. */
   public synchronized void postVideoFrame(ByteBuffer buffer, int pixelFormat, int width, int height) {
      frame = frameOf(width, height);
      buffer.rewind();
      frame.copyPixelsFromBuffer(buffer);
      videoFrames = true;
      postInvalidate();
   }

   /** Drops the frame shown; the next one is drawn by the engine again. */
   public synchronized void resetVideo() {
      videoFrames = false;
      frame = null;
      postInvalidate();
   }

   public void refreshRenderer() {
      resetVideo();
   }

   public void setCursorBitmap(Bitmap bitmap) {
      cursorBitmap = bitmap;
      postInvalidate();
   }

   public void onZoomChanged() {
      updateViewport();
   }

   /** Maps remote pixels of the region to view pixels: zoom, display ratio and pan for the main region. */
   public void updateViewport() {
      ScreenState state = ScreenState.getInstance();
      synchronized (viewport) {
         if (region != null && region.type == 0) {
            viewport.setScale(state.scaleX * state.widthRatio, state.scaleY * state.heightRatio);
            viewport.postTranslate(state.panOffsetX, state.panOffsetY);
         } else {
            viewport.setScale(density, density);
         }
      }
      postInvalidate();
   }

   @Override
   protected synchronized void onDraw(Canvas canvas) {
      ScreenState.DesktopRegion drawn = region;
      if (drawn == null || drawn.width <= 0 || drawn.height <= 0) {
         return;
      }
      if (!videoFrames) {
         ScreenState state = ScreenState.getInstance();
         frame = frameOf(drawn.width, drawn.height);
         Native.getInstance().nativeDraw(frame, false, state.shouldDrawCursor() ? cursorBitmap : null,
                  state.cursorLeft - drawn.bounds.left, state.cursorTop - drawn.bounds.top);
      }
      synchronized (viewport) {
         canvas.drawBitmap(frame, viewport, null);
      }
      drawn.dirty = false;
   }

   private Bitmap frameOf(int width, int height) {
      if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
         frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      return frame;
   }
}
