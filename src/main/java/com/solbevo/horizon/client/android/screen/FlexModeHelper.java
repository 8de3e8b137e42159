/*
 * Watches the hinge angle sensor between start and stop and tells the listener when the fold
 * enters or leaves 45 to 135 degrees. On entry it passes the lower half of the window's decor
 * view. The flex flag holds the last posture reported, so each change is reported once.
 */
package com.solbevo.horizon.client.android.screen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.View;

/**
 * Tells when a foldable stands half open (its hinge between 45 and 135 degrees), with the lower half
 * of the window where the keyboard goes, and when it leaves that posture.
 */
public class FlexModeHelper implements SensorEventListener {
   public interface FlexModeListener {
      void onEnterFlexMode(Rect bounds);

      void onExitFlexMode();
   }

   private final Activity activity;
   private final FlexModeListener listener;
   private final SensorManager sensors;
   private boolean flex;

   public FlexModeHelper(Activity activity, FlexModeListener listener) {
      this.activity = activity;
      this.listener = listener;
      sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
   }

   public void start() {
      // Without a sensor service or a hinge sensor nothing is registered, and the listener is
      // never called.
      Sensor hinge = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE);
      if (hinge != null) {
         sensors.registerListener(this, hinge, SensorManager.SENSOR_DELAY_NORMAL);
      }
   }

   public void stop() {
      if (sensors != null) {
         sensors.unregisterListener(this);
      }
      // Clearing the flag makes the next start report a half-open fold again.
      flex = false;
   }

   @Override
   public void onSensorChanged(SensorEvent event) {
      boolean halfOpen = event.values[0] >= 45 && event.values[0] <= 135;
      // A reading of 60 and then 90 degrees gives one enter call, not two.
      if (halfOpen == flex) {
         return;
      }
      flex = halfOpen;
      if (halfOpen) {
         View content = activity.getWindow().getDecorView();
         // A 1080 x 2200 decor view gives Rect(0, 1100, 1080, 2200).
         listener.onEnterFlexMode(new Rect(0, content.getHeight() / 2, content.getWidth(), content.getHeight()));
      } else {
         listener.onExitFlexMode();
      }
   }

   @Override
   public void onAccuracyChanged(Sensor sensor, int accuracy) {
   }
}
