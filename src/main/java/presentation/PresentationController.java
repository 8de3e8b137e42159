package presentation;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.dex.DexManager;
import com.solbevo.horizon.client.android.screen.DesktopHelper;
import com.solbevo.horizon.client.android.screen.DesktopView;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.screen.TouchPadController;

/**
 * Drives an external (presentation) display during a session: a desktop view of its own there, and on
 * the device either the desktop too, a bar that says where the session went, or the full touchpad.
 */
public class PresentationController implements DisplayManager.DisplayListener {
   /** The external display's window; null while none is connected. */
   public SessionPresentation presentation;
   /** What the device shows while the desktop is on the external display. */
   public View secondaryView;

   private final Activity activity;
   private final DesktopHelper helper;
   private final TouchPadController touchPad;
   private final DexManager dexManager;
   private final DisplayManager displays;
   private PresentationListener listener;
   private View touchpadView;
   private boolean primaryOnly;

   public PresentationController(Activity activity, DesktopHelper helper, TouchPadController touchPad,
            DexManager dexManager) {
      this.activity = activity;
      this.helper = helper;
      this.touchPad = touchPad;
      this.dexManager = dexManager;
      displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
   }

   public void setListener(PresentationListener listener) {
      this.listener = listener;
   }

   public void init() {
      displays.registerDisplayListener(this, new Handler(Looper.getMainLooper()));
      secondaryView = activity.getLayoutInflater().inflate(R.layout.presentation_bar, null);
      touchpadView = activity.getLayoutInflater().inflate(R.layout.view_full_touchpad, null);
      showPresentation();
   }

   public void release() {
      displays.unregisterDisplayListener(this);
      reset();
   }

   /** Closes the external display's window. */
   public void reset() {
      if (presentation != null) {
         presentation.dismiss();
         presentation = null;
      }
   }

   private Display externalDisplay() {
      Display[] found = displays.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
      return found.length > 0 ? found[0] : null;
   }

   private void showPresentation() {
      Display display = externalDisplay();
      if (display != null && presentation == null) {
         presentation = new SessionPresentation(activity, display);
         presentation.show();
      }
   }

   public boolean isActive() {
      return presentation != null && presentation.isShowing();
   }

   public boolean isDisplayConnected() {
      return externalDisplay() != null;
   }

   /** The view that draws the main desktop while the session runs on the external display. */
   public DesktopView getPrimaryView() {
      return presentation == null ? null : presentation.view;
   }

   public DesktopView[] getDesktopViews() {
      return presentation == null ? new DesktopView[0] : new DesktopView[] {presentation.view};
   }

   /** The external display's size in pixels, or null when none is connected. */
   public Point[] getDisplaySizes() {
      Display display = externalDisplay();
      if (display == null) {
         return null;
      }
      Point size = new Point();
      display.getRealSize(size);
      return new Point[] {size};
   }

   /** How much of the device's window the soft keyboard covers. */
   public int getImeHeight() {
      Rect visible = new Rect();
      View root = activity.getWindow().getDecorView();
      root.getWindowVisibleDisplayFrame(visible);
      return Math.max(0, root.getHeight() - visible.bottom);
   }

   public View getTouchpadView() {
      return touchpadView;
   }

   public void showSecondaryView() {
      show(secondaryView);
   }

   public void showTouchpad() {
      show(touchpadView);
   }

   public void hideTouchpad() {
      hide(touchpadView);
   }

   public void showBar() {
      show(secondaryView);
   }

   public void hideBar() {
      hide(secondaryView);
   }

   private void show(View view) {
      if (view.getParent() == null) {
         activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  view == touchpadView ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      view.setVisibility(View.VISIBLE);
   }

   private void hide(View view) {
      if (view != null) {
         view.setVisibility(View.GONE);
      }
   }

   /** With primaryOnly, the external display alone shows the desktop. */
   public void setPrimaryOnly(boolean primaryOnly) {
      this.primaryOnly = primaryOnly;
      updateExtendedLayout();
   }

   public void updateExtendedLayout() {
      if (presentation != null) {
         presentation.view.setVisibility(View.VISIBLE);
         presentation.refresh();
      }
      if (primaryOnly) {
         hideBar();
      }
   }

   /** Back on the device takes the desktop back from the external display. */
   public void onBack() {
      reset();
      helper.onDisplayChanged();
   }

   /**
    * A key of the keyboard bar used as a mouse button on the external display, at the pointer: 0
    * releases the buttons, the second gamepad button is the right one, any other key the left one.
    */
   public void sendMouseButton(int keyCode) {
      DesktopView view = getPrimaryView();
      if (view == null) {
         return;
      }
      ScreenState state = ScreenState.getInstance();
      float x = state.cursorX * state.scaleX * state.widthRatio + state.panOffsetX;
      float y = state.cursorY * state.scaleY * state.heightRatio + state.panOffsetY;
      int buttons = keyCode == 0 ? 0 : keyCode == KeyEvent.KEYCODE_BUTTON_2
               ? MotionEvent.BUTTON_SECONDARY : MotionEvent.BUTTON_PRIMARY;
      MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
      properties[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
      MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
      coords[0].x = x;
      coords[0].y = y;
      long now = SystemClock.uptimeMillis();
      MotionEvent event = MotionEvent.obtain(now, now, buttons == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN,
               1, properties, coords, 0, buttons, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
      view.handleMouseEvent(event);
      event.recycle();
   }

   @Override
   public void onDisplayAdded(int displayId) {
      showPresentation();
      if (listener != null) {
         listener.onDisplayChanged();
      }
   }

   @Override
   public void onDisplayRemoved(int displayId) {
      if (presentation != null && presentation.getDisplay().getDisplayId() == displayId) {
         reset();
      }
      if (listener != null) {
         listener.onDisplayChanged();
      }
   }

   @Override
   public void onDisplayChanged(int displayId) {
   }

   /** The external display's window: one desktop view, or the device's own when attached. */
   public static class SessionPresentation extends Presentation {
      DesktopView view;
      private FrameLayout frame;

      SessionPresentation(Context context, Display display) {
         super(context, display);
      }

      @Override
      protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         frame = new FrameLayout(getContext());
         if (view == null) {
            view = new DesktopView(getContext(), null);
         }
         frame.addView(view);
         setContentView(frame);
      }

      /** Moves the device's desktop view onto this display. */
      public void attachDesktopView(DesktopView desktopView) {
         if (desktopView.getParent() instanceof ViewGroup) {
            ((ViewGroup) desktopView.getParent()).removeView(desktopView);
         }
         frame.removeAllViews();
         frame.addView(desktopView);
         view = desktopView;
      }

      public void refresh() {
         view.updateViewport();
      }

      public void pause() {
         frame.setVisibility(View.INVISIBLE);
      }

      public void resume() {
         frame.setVisibility(View.VISIBLE);
         refresh();
      }

      public boolean postDelayed(Runnable action, long delayMillis) {
         return frame.postDelayed(action, delayMillis);
      }
   }
}
