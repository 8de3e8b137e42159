package com.solbevo.horizon.client.android.rtav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.NativeCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RtavManagerTest {

   @Test
   public void theFrontCameraFeedsTheEncoderOncePermittedAndAcrossAPause() {
      final List<String> frames = new ArrayList<String>();
      ReflectionHelpers.setStaticField(Native.class, "instance", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{NativeCallbacks.class}, (proxy, method, args) -> {
               if (method.getName().equals("nativeSetPixelsFromImg")) {
                  frames.add(((byte[]) args[0]).length + " " + args[1] + "x" + args[2]);
               }
               return null;
            }));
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
      Camera camera = ReflectionHelpers.getField(rtav, "camera");
      shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
      assertEquals("[115200 320x240]", frames.toString());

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
