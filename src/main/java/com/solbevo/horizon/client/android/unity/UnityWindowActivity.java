package com.solbevo.horizon.client.android.unity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.KeyEvent;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.keyboard.KeyboardManager;
import com.solbevo.horizon.client.android.screen.DesktopView;
import com.solbevo.horizon.client.android.watermark.WatermarkManager;

/**
 * The local window of one remote application window: it shows the window's pixels as the engine draws
 * them, tells the engine when it comes to the front, and closing it closes the remote window. Its touches
 * and keys go to the engine as the desktop screen's do.
 */
public class UnityWindowActivity extends Activity {
   private UnityManagerImpl.Window window;
   private KeyboardManager keyboard;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      AppView view = new AppView(this);
      window = UnityManagerImpl.getInstance().attach(getIntent().getIntExtra(UnityManagerImpl.EXTRA_WINDOW_ID, -1),
            this, view);
      if (window == null) {
         finish();
         return;
      }
      setTitle(window.info.title);
      view.window = window;
      setContentView(view);
      keyboard = new KeyboardManager(this, view, findViewById(android.R.id.content));
      keyboard.restartSender();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      return keyCode != KeyEvent.KEYCODE_BACK && keyboard.handleKeyEvent(keyCode, event)
            || super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      return keyCode != KeyEvent.KEYCODE_BACK && keyboard.handleKeyEvent(keyCode, event)
            || super.onKeyUp(keyCode, event);
   }

   @Override
   public void onWindowFocusChanged(boolean hasFocus) {
      super.onWindowFocusChanged(hasFocus);
      if (window != null) {
         UnityManagerImpl.getInstance().onFocusChanged(window, hasFocus);
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (keyboard != null) {
         keyboard.unregisterReceiver(this);
      }
      if (window != null && isFinishing()) {
         UnityManagerImpl.getInstance().onLocalWindowClosed(window);
      }
   }

   /** Draws the remote window's pixels, the cursor and the watermark over them, at the view's size; input is the desktop view's. */
   static class AppView extends DesktopView {
      UnityManagerImpl.Window window;
      private Bitmap frame;

      AppView(Context context) {
         super(context, null);
      }

      @Override
      protected void onDraw(Canvas canvas) {
         if (getWidth() == 0 || getHeight() == 0 || window == null) {
            return;
         }
         if (frame == null || frame.getWidth() != getWidth() || frame.getHeight() != getHeight()) {
            frame = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
         }
         Native.getInstance().nativeDrawApp(window.info.oid, 0, window.info.oid, window.info.groupId, frame, true,
               UnityManagerImpl.getInstance().cursor, 0, 0);
         canvas.drawBitmap(frame, 0, 0, null);
         if (WatermarkManager.getInstance().isEnabled()) {
            drawWatermark(canvas);
         }
      }
   }
}
