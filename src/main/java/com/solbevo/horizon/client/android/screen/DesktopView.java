package com.solbevo.horizon.client.android.screen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.presentation.PresentationMouseHandleView;
import com.solbevo.horizon.client.android.watermark.WatermarkManager;

import java.nio.ByteBuffer;

/**
 * The remote desktop surface of one region. It draws the frames that the session engine renders into it
 * (Native.nativeDraw), or the decoded video frames that the engine posts, with the cursor, through the
 * region's zoom and pan. It turns touch, pen and mouse input into the remote side's input: a tap is a left
 * click, a long press a right click, one finger drags with the left button held, two fingers scroll the
 * wheel and a pinch zooms the viewport. With touch redirection on, fingers go to the remote side as touch
 * contacts instead.
 */
public class DesktopView extends View {
   /** View pixels per remote pixel, for regions that don't zoom. */
   public float density = 1;
   public ScreenState.DesktopRegion region;
   /** For a secondary display's view: the display pixels of one remote pixel (0: fit the view). */
   public float densityScale;

   private final Matrix viewport = new Matrix();
   private Bitmap frame;
   private Bitmap cursorBitmap;
   private boolean videoFrames;
   /** Wheel units of one notch, as the remote side counts them. */
   private static final int WHEEL_DELTA = 120;
   private static final float MAX_ZOOM = 4;
   private final TouchInputHandler touchInput;
   private boolean dragging;
   private boolean touchpadOpen;
   private boolean cursorShown = true;
   private float wheel;
   private final float[] lastTouch = new float[2];
   private Handler notificationHandler;
   /** In touchpad mode touches move the remote pointer by their deltas and click where it is. */
   private boolean touchpadMode;
   private final Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
   /** The session helper's message: the pointer moved, so a text field under it may want the keyboard. */
   private static final int MSG_CURSOR_MOVED = 1013;

   public DesktopView(Context context, AttributeSet attrs) {
      super(context, attrs);
      touchInput = new TouchInputHandler(context, new TouchInputHandler.TouchListenerAdapter() {
         @Override
         public boolean onDown(MotionEvent e) {
            lastTouch[0] = e.getX();
            lastTouch[1] = e.getY();
            return true;
         }

         @Override
         public boolean onSingleTapUp(MotionEvent e) {
            click(e.getX(), e.getY(), true);
            return true;
         }

         @Override
         public void onLongPress(MotionEvent e) {
            click(e.getX(), e.getY(), false);
         }

         @Override
         public void onDragStart() {
            // In touchpad mode one finger moves the pointer (onScroll) rather than dragging with the left button.
            if (touchpadMode) {
               return;
            }
            dragging = true;
            sendMouse(lastTouch[0], lastTouch[1], 1, 0, 0);
         }

         @Override
         public void onScroll(float dx, float dy, MotionEvent e) {
            if (touchpadMode && !dragging) {
               ScreenState state = ScreenState.getInstance();
               float[] at = toView(state.cursorX, state.cursorY);
               float[] to = toRemote(at[0] - dx, at[1] - dy);
               state.cursorX = Math.max(0, Math.min(state.maxX, to[0]));
               state.cursorY = Math.max(0, Math.min(state.maxY, to[1]));
               at = toView(state.cursorX, state.cursorY);
               sendMouse(at[0], at[1], 0, 0, 0);
               state.setCursorDirty(false);
               state.commitCursor();
               return;
            }
            if (dragging) {
               lastTouch[0] = e.getX();
               lastTouch[1] = e.getY();
               sendMouse(lastTouch[0], lastTouch[1], 1, 0, 0);
               return;
            }
            // Fingers moving up scroll the content down, as on the device.
            wheel += -dy / (getResources().getDisplayMetrics().density * 16);
            int notches = (int) wheel;
            if (notches != 0) {
               wheel -= notches;
               sendMouse(e.getX(), e.getY(), 0, 0, notches * WHEEL_DELTA);
            }
         }

         @Override
         public void onDragEnd() {
            if (!dragging) {
               return;
            }
            dragging = false;
            sendMouse(lastTouch[0], lastTouch[1], 0, 0, 0);
         }

         @Override
         public void onScale(ScaleGestureDetector detector) {
            zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
         }
      });
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
         handleMouseEvent(event);
      } else if (isPen(event)) {
         sendPen(event);
      } else if (ScreenState.getInstance().touchRedirection && ScreenState.getInstance().serverInputEnabled) {
         sendTouch(event);
      } else {
         touchInput.dispatchTouchEvent(event);
      }
      return true;
   }

   /** Every finger of the event as a touch contact: the one that came or went, and those that moved. */
   private void sendTouch(MotionEvent event) {
      int action = event.getActionMasked();
      MKSTouchPacket[] packets = new MKSTouchPacket[event.getPointerCount()];
      for (int i = 0; i < packets.length; i++) {
         int flags = Native.touchFlagMove;
         if (action == MotionEvent.ACTION_CANCEL) {
            flags = Native.touchFlagUp;
         } else if (i == event.getActionIndex()) {
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
               flags = Native.touchFlagDown;
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
               flags = Native.touchFlagUp;
            }
         }
         float[] point = toRemote(event.getX(i), event.getY(i));
         packets[i] = new MKSTouchPacket(event.getPointerId(i), (int) point[0], (int) point[1], flags);
      }
      Native.getInstance().onTouchPackets(packets);
   }

   @Override
   public boolean onGenericMotionEvent(MotionEvent event) {
      if (event.isFromSource(InputDevice.SOURCE_MOUSE)) {
         handleMouseEvent(event);
         return true;
      }
      if (isPen(event)) {
         sendPen(event);
         return true;
      }
      return super.onGenericMotionEvent(event);
   }

   /** A hardware mouse: its position, buttons and wheel go to the remote side as they are. */
   public void handleMouseEvent(MotionEvent event) {
      int buttons = event.getButtonState();
      int dz = event.getActionMasked() == MotionEvent.ACTION_SCROLL
               ? (int) (event.getAxisValue(MotionEvent.AXIS_VSCROLL) * WHEEL_DELTA) : 0;
      MouseState mouse = mouseAt(event.getX(), event.getY());
      mouse.dz = dz;
      mouse.button0 = (buttons & MotionEvent.BUTTON_PRIMARY) != 0 ? 1 : 0;
      mouse.button1 = (buttons & MotionEvent.BUTTON_TERTIARY) != 0 ? 1 : 0;
      mouse.button2 = (buttons & MotionEvent.BUTTON_SECONDARY) != 0 ? 1 : 0;
      Native.getInstance().sendMouseEvent(mouse);
   }

   private boolean isPen(MotionEvent event) {
      int tool = event.getToolType(0);
      return ScreenState.getInstance().serverPenEnabled
               && (tool == MotionEvent.TOOL_TYPE_STYLUS || tool == MotionEvent.TOOL_TYPE_ERASER);
   }

   /** A pen sample with its pressure, scaled to the remote side's range. */
   private void sendPen(MotionEvent event) {
      int flags;
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN:
            flags = Native.penFlagDown;
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            flags = Native.penFlagUp;
            break;
         case MotionEvent.ACTION_HOVER_ENTER:
            flags = Native.penFlagHoverEnter;
            break;
         case MotionEvent.ACTION_HOVER_MOVE:
            flags = Native.penFlagHoverMove;
            break;
         case MotionEvent.ACTION_HOVER_EXIT:
            flags = Native.penFlagHoverExit;
            break;
         default:
            flags = Native.penFlagMove;
            break;
      }
      if (event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER) {
         flags |= Native.penFlagEraser;
      }
      float[] point = toRemote(event.getX(), event.getY());
      MKSPenPacket packet = new MKSPenPacket((int) point[0], (int) point[1], flags,
               (int) (event.getPressure() * Native.penPressureMax));
      Native.getInstance().onPenPackets(event.getPointerId(0), new MKSPenPacket[] {packet});
   }

   private void click(float x, float y, boolean left) {
      if (touchpadMode) {
         float[] at = toView(ScreenState.getInstance().cursorX, ScreenState.getInstance().cursorY);
         x = at[0];
         y = at[1];
      }
      sendMouse(x, y, left ? 1 : 0, left ? 0 : 1, 0);
      sendMouse(x, y, 0, 0, 0);
      float[] point = toRemote(x, y);
      ScreenState state = ScreenState.getInstance();
      state.cursorX = point[0];
      state.cursorY = point[1];
      if (notificationHandler != null) {
         notificationHandler.sendEmptyMessage(MSG_CURSOR_MOVED);
      }
   }

   /** The view point over a remote desktop point. */
   private float[] toView(float x, float y) {
      float[] point = {x - (region != null ? region.bounds.left : 0), y - (region != null ? region.bounds.top : 0)};
      synchronized (viewport) {
         viewport.mapPoints(point);
      }
      return point;
   }

   private void sendMouse(float x, float y, int left, int right, int dz) {
      MouseState mouse = mouseAt(x, y);
      mouse.button0 = left;
      mouse.button2 = right;
      mouse.dz = dz;
      Native.getInstance().sendMouseEvent(mouse);
   }

   private MouseState mouseAt(float x, float y) {
      float[] point = toRemote(x, y);
      MouseState mouse = new MouseState();
      mouse.x = (int) point[0];
      mouse.y = (int) point[1];
      mouse.isAbsolute = true;
      return mouse;
   }

   /** The remote desktop point under a point of this view. */
   float[] toRemote(float x, float y) {
      float[] point = {x, y};
      Matrix inverse = new Matrix();
      synchronized (viewport) {
         viewport.invert(inverse);
      }
      inverse.mapPoints(point);
      if (region != null) {
         point[0] += region.bounds.left;
         point[1] += region.bounds.top;
      }
      return point;
   }

   /** Zooms the main region by factor around a view point, between fitting and MAX_ZOOM. */
   private void zoom(float factor, float focusX, float focusY) {
      ScreenState state = ScreenState.getInstance();
      float scale = Math.max(1, Math.min(MAX_ZOOM, state.scaleX * factor));
      float applied = scale / state.scaleX;
      state.lastScaleX = state.scaleX;
      state.lastScaleY = state.scaleY;
      state.scaleX = state.scaleY = scale;
      state.panOffsetX = focusX - (focusX - state.panOffsetX) * applied;
      state.panOffsetY = focusY - (focusY - state.panOffsetY) * applied;
      state.scaleChanged = true;
      updateViewport();
   }

   /** Moves the main region's view by dx, dy view pixels. */
   public void panBy(float dx, float dy) {
      ScreenState state = ScreenState.getInstance();
      state.panOffsetX += dx;
      state.panOffsetY += dy;
      updateViewport();
   }

   /** While the floating touchpad is open, the cursor it moves is drawn here. */
   public void setTouchpadOpen(boolean open) {
      touchpadOpen = open;
      postInvalidate();
   }

   public void setCursorVisible(boolean visible) {
      cursorShown = visible;
      postInvalidate();
   }

   public void setNotificationHandler(Handler handler) {
      notificationHandler = handler;
   }

   public void setTouchpadMode(boolean on) {
      touchpadMode = on;
      postInvalidate();
   }

   /** Moves the main region's view by dx, dy view pixels at the zoom scaleX, scaleY. */
   public void moveViewport(float dx, float dy, float scaleX, float scaleY) {
      ScreenState state = ScreenState.getInstance();
      state.scaleX = scaleX;
      state.scaleY = scaleY;
      panBy(dx, dy);
   }

   /** Back to the whole desktop fitting the view: no zoom, no pan. */
   public void resetViewport() {
      ScreenState state = ScreenState.getInstance();
      state.scaleX = state.scaleY = state.lastScaleX = state.lastScaleY = 1;
      state.panOffsetX = state.panOffsetY = 0;
      updateViewport();
   }

   public void updateScale() {
      if (region != null) {
         region.calculateDensity();
      }
      updateViewport();
   }

   public void onTopologyUpdated() {
      updateScale();
   }

   /** Called from layout passes: it recomputes the scale and repaints, and asks for no new layout. */
   public void refreshLayout() {
      updateScale();
      invalidate();
   }

   public void redraw() {
      postInvalidate();
   }

   /** Drops what is shown, frames and still image alike. */
   public void clearSurface() {
      resetVideo();
   }

   /** Shows a still image of the desktop until the engine draws again. */
   public synchronized void setBackgroundBitmap(Bitmap bitmap) {
      if (bitmap != null) {
         frame = bitmap.copy(Bitmap.Config.ARGB_8888, true);
         postInvalidate();
      }
   }

   /** A copy of what the view shows, or null before the first frame. */
   public synchronized Bitmap toBitmap() {
      return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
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
         Native.getInstance().nativeDraw(frame, false, cursorShown && (touchpadOpen || state.shouldDrawCursor()) ? cursorBitmap : null,
                  state.cursorLeft - drawn.bounds.left, state.cursorTop - drawn.bounds.top);
      }
      synchronized (viewport) {
         canvas.drawBitmap(frame, viewport, null);
      }
      if (WatermarkManager.getInstance().isEnabled()) {
         drawWatermark(canvas);
      }
      drawn.dirty = false;
   }

   /** The application's name, faint and slanted, tiled over the view. */
   protected void drawWatermark(Canvas canvas) {
      String text = getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();
      float size = 24 * getResources().getDisplayMetrics().density;
      watermarkPaint.setTextSize(size);
      watermarkPaint.setColor(0x40FFFFFF);
      float step = watermarkPaint.measureText(text) + size * 2;
      canvas.save();
      canvas.rotate(-30, getWidth() / 2f, getHeight() / 2f);
      for (float y = -getHeight(); y < getHeight() * 2; y += size * 4) {
         for (float x = -getWidth(); x < getWidth() * 2; x += step) {
            canvas.drawText(text, x, y, watermarkPaint);
         }
      }
      canvas.restore();
   }

   private Bitmap frameOf(int width, int height) {
      if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
         frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      }
      return frame;
   }

   /** The view that captures the pointer on a presentation display and hands its mouse events to this view. */
   private PresentationMouseHandleView mouseHandle;

   public void setMouseHandle(PresentationMouseHandleView handle) {
      mouseHandle = handle;
   }
}
