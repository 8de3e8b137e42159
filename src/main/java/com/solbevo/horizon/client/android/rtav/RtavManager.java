/*
 * Captures camera frames for real-time video between startCapture and stopCapture, passing each
 * NV21 preview frame with its size to the native layer. getInstance(Context) creates the one
 * shared instance; the no-argument getInstance returns it, or null before that call or after
 * release. startCapture records the size and rate and opens the camera. stopCapture, pause and
 * release close the camera, and restart reopens it only when capture is wanted but no camera is
 * held. The chosen facing is kept in shared preferences and read each time a camera is opened.
 */
package com.solbevo.horizon.client.android.rtav;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.Native;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.media.PermissionHelper;

/**
 * Camera side of real-time audio and video: while the remote desktop asks for video it captures
 * the chosen camera at the asked size and hands each NV21 frame to the native encoder.
 */
public class RtavManager implements Camera.PreviewCallback {
   private static final String TAG = "RtavManager";
   private static RtavManager instance;
   private final Context context;
   private Camera camera;
   private SurfaceTexture texture;
   /**
    * True from startCapture until stopCapture, even while the camera is closed by pause or a
    * pending permission; isInterrupted depends on this.
    */
   private boolean capturing;
   private int width;
   private int height;
   private int fps;
   private int rotation;

   private RtavManager(Context context) {
      this.context = context;
   }

   public static RtavManager getInstance() {
      return instance;
   }

   public static synchronized RtavManager getInstance(Context context) {
      if (instance == null) {
         instance = new RtavManager(context);
      }
      return instance;
   }

   public void startCapture(int width, int height, int fps, String pixelFormat) {
      AppLog.debug(TAG, "Start capture " + width + "x" + height + "@" + fps + " " + pixelFormat);
      // openCamera returns early while a camera is held, so the old one is closed first for the
      // new size and rate to be applied.
      this.closeCamera();
      this.width = width;
      this.height = height;
      this.fps = fps;
      this.capturing = true;
      this.openCamera();
   }

   public void stopCapture() {
      this.capturing = false;
      this.closeCamera();
   }

   // Gives the camera up while the session is in the background; restart takes it again.
   public void pause() {
      this.closeCamera();
   }

   public void restart() {
      if (this.isInterrupted()) {
         this.openCamera();
      }
   }

   public boolean isInterrupted() {
      return this.capturing && this.camera == null;
   }

   public boolean isActive() {
      return this.camera != null;
   }

   public boolean isAvailable() {
      return Camera.getNumberOfCameras() > 0;
   }

   public void release() {
      this.stopCapture();
      instance = null;
   }

   public void setRotation(int rotation) {
      this.rotation = rotation;
      if (this.camera != null) {
         // Rotation counts quarter turns: 1 gives (360 - 90) % 360 = 270, and 0 gives 360 % 360 =
         // 0, so the modulo keeps the angle below 360.
         this.camera.setDisplayOrientation((360 - rotation * 90) % 360);
      }
   }

   public void setCameraFacing(String facing) {
      // Saved before reopening because findCamera reads this preference to pick the camera.
      this.context.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE).edit().putString("camera_facing", facing).apply();
      if (this.camera != null) {
         this.closeCamera();
         this.openCamera();
      }
   }

   public String[] getCameraEntries() {
      String[] values = this.getCameraEntryValues();
      String[] entries = new String[values.length];
      for (int i = 0; i < values.length; i++) {
         entries[i] = "front".equals(values[i]) ? "Front" : "Back";
      }
      return entries;
   }

   public String[] getCameraEntryValues() {
      List<String> values = new ArrayList<String>();
      Camera.CameraInfo info = new Camera.CameraInfo();
      // Duplicates are skipped, so a device with two back cameras yields one "back" entry, and the
      // list holds at most "front" and "back".
      for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
         Camera.getCameraInfo(id, info);
         String value = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back";
         if (!values.contains(value)) {
            values.add(value);
         }
      }
      return values.toArray(new String[0]);
   }

   public String getCurrentCamera() {
      return this.context.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE).getString("camera_facing", "front");
   }

   private int findCamera() {
      Camera.CameraInfo info = new Camera.CameraInfo();
      int facing = "front".equals(this.getCurrentCamera()) ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
      for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
         Camera.getCameraInfo(id, info);
         if (info.facing == facing) {
            return id;
         }
      }
      // With no camera of the wanted facing, camera 0 is used; -1 only when the device has no
      // camera.
      return Camera.getNumberOfCameras() > 0 ? 0 : -1;
   }

   private void openCamera() {
      // true: the permission is missing and was asked for; restart opens the camera once granted.
      if (this.camera != null || PermissionHelper.getInstance().requestCameraPermission(this.context)) {
         return;
      }
      int id = this.findCamera();
      if (id < 0) {
         return;
      }
      try {
         this.camera = Camera.open(id);
         Camera.Parameters parameters = this.camera.getParameters();
         parameters.setPreviewSize(this.width, this.height);
         parameters.setPreviewFormat(ImageFormat.NV21);
         parameters.setPreviewFrameRate(this.fps);
         this.camera.setParameters(parameters);
         // The preview needs a target surface to run; this texture is never shown.
         this.texture = new SurfaceTexture(0);
         this.camera.setPreviewTexture(this.texture);
         this.camera.setPreviewCallback(this);
         // Reapplies the stored rotation; setRotation only reaches a camera that is already open,
         // so this must follow Camera.open.
         this.setRotation(this.rotation);
         this.camera.startPreview();
      } catch (IOException | RuntimeException e) {
         AppLog.error(TAG, "Cannot open camera " + id + ": " + e);
         // Releases a partly set-up camera so that camera is null again; while capturing,
         // isInterrupted then reports true and restart retries.
         this.closeCamera();
      }
   }

   private void closeCamera() {
      if (this.camera != null) {
         // The callback is cleared before stopping so no frame is handed on from a camera being
         // released.
         this.camera.setPreviewCallback(null);
         this.camera.stopPreview();
         this.camera.release();
         this.camera = null;
      }
      if (this.texture != null) {
         this.texture.release();
         this.texture = null;
      }
   }

   @Override
   public void onPreviewFrame(byte[] data, Camera camera) {
      // width and height are the preview size set in openCamera, which the native side needs to
      // read the NV21 bytes.
      Native.getInstance().nativeSetPixelsFromImg(data, this.width, this.height);
   }
}
