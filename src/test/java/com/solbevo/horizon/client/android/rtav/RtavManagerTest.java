/*
 * Drives RtavManager's camera capture under Robolectric. With camera permission denied,
 * startCapture leaves it inactive and interrupted. Once permission is granted, restart opens the
 * front camera, and one preview frame reaches MksEngine as a 320x240 image. pause releases the
 * camera and marks capture interrupted until the next restart, and stopCapture clears both states.
 */
package com.solbevo.horizon.client.android.rtav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import com.solbevo.horizon.client.android.LauncherHost;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.mks.MainLoop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import standin.mks.MksEngine;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtavManagerTest {

   @Test
   public void theFrontCameraFeedsTheEncoderOncePermittedAndAcrossAPause() {
      // Loads the native library and clears MksEngine's record, so the frame check sees only this
      // test's image.
      LauncherHost.reportMachineAbi();
      assertTrue(MainLoop.loadLibrary());
      Native.create();
      MksEngine.received.clear();
      // facing takes the loop index, so camera 0 is back-facing and camera 1 front-facing, and the
      // opened id shows which one was chosen.
      for (int id = 0; id < 2; id++) {
         Camera.CameraInfo info = new Camera.CameraInfo();
         info.facing = id;
         ShadowCamera.addCameraInfo(id, info);
      }
      Application app = RuntimeEnvironment.getApplication();
      shadowOf(app).denyPermissions("android.permission.CAMERA");
      RtavManager rtav = RtavManager.getInstance(app);

      rtav.startCapture(320, 240, 15, "NV21");
      assertFalse(rtav.isActive());
      assertTrue(rtav.isInterrupted());

      shadowOf(app).grantPermissions("android.permission.CAMERA");
      rtav.restart();
      assertTrue(rtav.isActive());
      assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
      // The camera is private to the manager, so it is read by reflection to drive its preview
      // callback.
      Camera camera = ReflectionHelpers.getField(rtav, "camera");
      // NV21 holds 12 bits per pixel, so 320 * 240 * 3 / 2 = 115200 bytes is one full frame at the
      // requested size.
      shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
      assertEquals("[camera image 320x240]", MksEngine.received.toString());

      rtav.pause();
      assertTrue(shadowOf(camera).isReleased());
      assertTrue(rtav.isInterrupted());
      rtav.restart();
      assertTrue(rtav.isActive());

      rtav.stopCapture();
      assertFalse(rtav.isActive());
      assertFalse(rtav.isInterrupted());
   }
}
