/*
 * Receives calls from the native session engine across JNI and turns them into ScreenState changes
 * or numbered Android Handler messages for the UI layer. Most callbacks either write into the
 * ScreenState singleton or post a message to one of three handlers (notification, copy/paste,
 * app-shift). Those handlers, the context and the screen view are injected through the static
 * setters, so the setters must run before the native side starts calling in. Drawing callbacks map
 * remote-desktop rectangles into view coordinates and invalidate either the desktop regions or,
 * when isAppMode is set, UnityManagerImpl. nativeCallback_SetMode compares the reported mode with
 * the expected one, re-sends the display topology on a mismatch at most twice in a row, and
 * otherwise rebuilds regions, scale ratios and cursor position before posting message 1008.
 * Keyboard-layout callbacks cache a system layout and an application layout, and apply one
 * depending on logon and lock state.
 */
package com.solbevo.horizon.client.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.media.AudioRecorder;
import clipboard.ClipboardUtil;
import display.DisplayRectProvider;
import rdpdr.RdpdrManager;
import scaling.ScaleCalculator;
import session.CursorShape;
import session.NetworkStats;

import com.solbevo.horizon.client.android.appshift.AgentInfo;
import com.solbevo.horizon.client.android.appshift.AppShortcutInfo;
import com.solbevo.horizon.client.android.appshift.FileItem;
import com.solbevo.horizon.client.android.appshift.FileItemId;
import com.solbevo.horizon.client.android.appshift.FileItemPath;
import com.solbevo.horizon.client.android.appshift.IconInfo;
import com.solbevo.horizon.client.android.appshift.TrayIconNotification;
import com.solbevo.horizon.client.android.appshift.WindowAttributes;
import com.solbevo.horizon.client.android.appshift.WindowInfo;
import com.solbevo.horizon.client.android.appshift.WindowInfoGroup;
import com.solbevo.horizon.client.android.keyboard.KeyboardManager.KeyEventParams;
import com.solbevo.horizon.client.android.mks.MobileMks;
import com.solbevo.horizon.client.android.screen.DesktopHelper;
import com.solbevo.horizon.client.android.screen.DesktopView;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.screen.ScreenState.DesktopRegion;
import com.solbevo.horizon.client.android.screen.ScreenState.DisplayInfo;
import com.solbevo.horizon.client.android.settings.RemoteSettings;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;
import com.solbevo.horizon.client.android.settings.ResolutionSettings.Resolution;
import com.solbevo.horizon.client.android.unity.UnityManagerImpl;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;
import com.solbevo.horizon.client.android.watermark.WatermarkManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Callback functions invoked from native code across JNI.
 */
public final class NativeCallback {
   private static final String TAG = "NativeCallback";
   /**
    * Debounce window for standby status: nativeCallback_UpdateStandbyStatus delays each message by
    * this much and drops any still pending, so a burst of updates within 300 ms reaches the
    * handler as one message.
    */
   private static final int STANDBY_STATUS_UPDATE_DELAY_MS = 300;

   private static int sInDisableList = -1;

   /**
    * View whose resetVideo, refreshRenderer and postVideoFrame are called directly; setScreenView
    * must have set it before the video callbacks arrive.
    */
   private static DesktopView sScreenView;
   /**
    * Used for preferences, capability checks and clipboard access; the UI-thread callbacks cast it
    * to Activity, so it must be an Activity when those run.
    */
   private static Context sContext;
   /**
    * Receives session, video, input, keyboard and mode messages; ConnectionState and SetCaretPos
    * exit the process when it is null, and the other callbacks that use it need it set.
    */
   private static Handler sNotificationHandler;
   /**
    * Target of clipboard messages coming from the host.
    */
   private static Handler sCopyPasteHandler;
   /**
    * Target of app-shift messages carrying app, file, icon and window arrays from the native side.
    */
   private static Handler sAppShiftHandler;

   /**
    * Layout type IDs passed as the first argument of nativeCallback_SetKeyboardLayout; USR_KBL
    * also serves as the starting and reset value of both layout IDs below.
    */
   private static final int USR_KBL = 1;
   private static final int APP_KBL = 2;

   /**
    * Last layout reported for each type; the system one is applied on lock and the application one
    * on unlock.
    */
   private static int sysKeyboardLayoutID = USR_KBL;
   private static int appKeyboardLayoutID = USR_KBL;

   /**
    * When true, drawing and cursor updates go to UnityManagerImpl instead of the desktop regions,
    * and SetMode leaves the region views alone.
    */
   public static boolean isAppMode = false;
   /**
    * Together with isSessionLocked, decides whether a system layout from the native side is
    * applied at once or only cached.
    */
   private static boolean isSessionLoggedon = false;

   /**
    * Number of consecutive mode mismatches already answered by re-sending the topology; SetMode
    * stops retrying once this reaches 2.
    */
   private static int setModeRetries = 0;
   /**
    * Time of the latest SetMode call, read by setModeCheck to see whether another call arrived in
    * the meantime.
    */
   private static long lastSetModeTS = 0;
   private static final int SETMODE_CHECK_DELAY_MS = 5000;
   /**
    * Posted 5 s after a non-split mismatch retry; if no SetMode has arrived since, the retry count
    * is cleared so a later mismatch can be retried again. Example: retry at t=0, no further
    * SetMode, the check at t=5000 sees a gap of 5000 ms and sets the count to 0.
    */
   private static Runnable setModeCheck = new Runnable() {
      @Override
      public void run() {
         if (System.currentTimeMillis() - lastSetModeTS >=
                  SETMODE_CHECK_DELAY_MS) {
            setModeRetries = 0;
         }
      }
   };

   /**
    * Set by setKeyboardLayoutForLock and cleared on unlock or reset; while set, every incoming
    * layout is applied right away.
    */
   private static boolean isSessionLocked = false;

   static {
      // initFields is native, so it is only called when the library load reports success.
      if (MobileMks.loadLibrary()) {
         initFields();
      }
   }

   public static void setScreenView(DesktopView desktopView) {
      sScreenView = desktopView;
   }

   public static void setContext(Context context) {
      sContext = context;
   }

   /**
    * Each handler is held in a static field and replaced on every call; callbacks use whichever
    * handler is current when they run.
    */
   public static void setNotificationHandler(Handler notificationHandler) {
      sNotificationHandler = notificationHandler;
   }

   public static void setCopyPasteHandler(Handler copyPasteHandler) {

      sCopyPasteHandler = copyPasteHandler;
   }

   public static void setAppShiftHandler(Handler appShiftHandler) {
      sAppShiftHandler = appShiftHandler;
   }

   private static void invalidateCursor() {
      // Nothing to redraw when the cursor isn't drawn locally, or in app mode where the cursor
      // goes through UnityManagerImpl.
      if (!ScreenState.getInstance().shouldDrawCursor() || isAppMode) {
         return;
      }

      ScreenState state = ScreenState.getInstance();

      // Cursor rectangle in remote-desktop coordinates from the hotspot-adjusted top-left; e.g.
      // left 96, top 46 and a 32x32 cursor give (96,46)-(128,78).
      Rect cursorRect =
               new Rect((state.cursorLeft), (state.cursorTop),
                        (state.cursorLeft + state.cursorWidth),
                        (state.cursorTop + state.cursorHeight));

      // Each region whose desktop bounds overlap the cursor has its whole view invalidated, not a
      // sub-rectangle.
      for (DesktopRegion currRegion : state.regions) {
         if (Rect.intersects(currRegion.bounds, cursorRect)) {
            currRegion.view.postInvalidate();
         }
      }
   }

   /** ========================== JNI Callbacks ========================== */

   /**
    * Initializes the native caches of this class's fields and callbacks.
    */
   protected static native void initFields();

   /**
    * Callback from the native code in the event of a connection state change.
    * 
    * @param connectionState
    *           Connection state value.
    * @param errorCode
    *           The corresponding error code.
    */
   public static void nativeCallback_ConnectionState(final int connectionState, final int errorCode) {

      // A missing handler is treated as the user having closed the activity: the process exits
      // instead of delivering the state.
      if (sNotificationHandler != null) {
         // Message 1001 carries the state in arg1 and the error code in arg2.
         Message msg = sNotificationHandler.obtainMessage(
                  1001, connectionState, errorCode);
         sNotificationHandler.sendMessage(msg);
      } else {
         AppLog.debug(TAG, "Disconnect by user close activity.");
         System.exit(0);
      }
   }

   /**
    * Callback from the native code reporting network statistics.
    */
   public static void nativeCallback_NotifyNetworkStats(int status, double packetLatency, double packetJitter, double packetLossRate, int rxKbps) {
      // Statistics travel as one NetworkStats object in msg.obj under message 1037;
      // sNotificationHandler must already be set.
      NetworkStats stats = new NetworkStats(status, packetLatency, packetJitter, packetLossRate, rxKbps);

      Message msg = sNotificationHandler.obtainMessage(1037);
      msg.obj = stats;
      sNotificationHandler.sendMessage(msg);
   }

   public static void nativeCallback_DelayReconnectSocket() {
      // Runs on a new thread so this callback returns at once instead of blocking for the 20 s
      // wait; if the sleep is interrupted it logs and reconnects immediately.
      new Thread(
               new Runnable() {
                  @Override
                  public void run() {
                     try {
                        Thread.sleep(20000);
                     } catch (InterruptedException e1) {
                        AppLog.warnWithThrowable(TAG,
                                 "Interrupted when waiting for reconnection", e1);
                     }
                     Native.getInstance().nativeBlastReconnectSocket();
                  }
      }
      ).start();
   }

   public static void nativeCallback_NotifyDisplayTopology(Rect[] displays) {
      // Only logs the topology; nothing is stored.
      for (int i = 0; i < displays.length; i++) {
         AppLog.debug(TAG, "display " + i + " " + displays[i]);
      }
   }

   public static void nativeCallback_NotifyServerInputCaps(boolean supported) {
      // The server capability is saved first; local input is then enabled only if the server
      // supports it, the user has not disabled it in preferences and ResolutionSettings allows it,
      // and any one false turns it off.
      ResolutionSettings.getInstance().setServerInputCaps(supported);
      ScreenState.getInstance().serverInputEnabled = supported
               && !SharedPreferencesUtil.isInputCapsDisabled(sContext)
               && ResolutionSettings.getInstance().isInputCapsEnabled();
   }

   public static void nativeCallback_NotifyServerPenCaps(boolean supported) {
      ScreenState.getInstance().serverPenEnabled = supported;
   }

   public static void nativeCallback_NotifyStandby(int status) {
      // The status argument is ignored; any call makes the engine ready for the next standby request.
      ScreenState.getInstance().standbyReady = true;
   }

   public static void nativeCallback_UpdateStandbyStatus(int status) {
      // Cancelling the pending 1014 message before posting a new one keeps only the latest status,
      // carried in arg1; e.g. calls at 0 ms and 100 ms deliver only the second, at about 400 ms.
      if (sNotificationHandler.hasMessages(1014)) {
         sNotificationHandler.removeMessages(1014);
      }
      Message msg = sNotificationHandler.obtainMessage(1014);
      msg.arg1 = status;
      sNotificationHandler.sendMessageDelayed(msg, STANDBY_STATUS_UPDATE_DELAY_MS);
   }

   public static synchronized void nativeCallback_ResetVideo(int blankScreen) {
      sScreenView.resetVideo();
   }

   /**
    * Callback from the native code to INVALIDATE a portion of the view.
    * 
    * @param left
    *           Left coordinate.
    * @param top
    *           Top coordinate.
    * @param right
    *           Right coordinate.
    * @param bottom
    *           Bottom coordinate.
    */
   public static void nativeCallback_Invalidate(int left, int top, int right, int bottom) {

      ScreenState state = ScreenState.getInstance();
      Rect dirtyRect = new Rect(left, top, right, bottom);

      // In app mode the dirty rectangle is passed unchanged, in remote coordinates, to
      // UnityManagerImpl.
      if (isAppMode) {
         UnityManagerImpl.getInstance().invalidate(dirtyRect);
      } else {
         // Each region overlapping the dirty rectangle gets a translated and scaled sub-rectangle
         // and is marked dirty; regions that don't overlap are left alone.
         for (DesktopRegion currRegion : state.regions) {
            if (Rect.intersects(currRegion.bounds, dirtyRect)) {
               int invalidateLeft;
               int invalidateTop;
               int invalidateRight;
               int invalidateBottom;
               // Type 0 regions use the zoomable transform: offset from the region origin, times
               // the zoom scale and the view-to-remote ratio, plus the pan offset. Example:
               // bounds.left 0, scaleX 2, widthRatio 0.5, panOffsetX -100 and left 300 give
               // 300*1.0-100 = 200.
               if (currRegion.type == 0) {
                  float scaleWidth = state.scaleX * state.widthRatio;
                  float scaleHeight = state.scaleY * state.heightRatio;
                  invalidateLeft = (int) ((left - currRegion.bounds.left)
                           * scaleWidth
                           + state.panOffsetX);
                  invalidateTop = (int) ((top - currRegion.bounds.top)
                           * scaleHeight
                           + state.panOffsetY);
                  invalidateRight = (int) ((right - currRegion.bounds.left)
                           * scaleWidth
                           + state.panOffsetX);
                  invalidateBottom = (int) ((bottom - currRegion.bounds.top)
                           * scaleHeight
                           + state.panOffsetY);
               } else {
                  // Other region types ignore zoom and pan and scale only by the view's density.
                  // Example: bounds.left 1920, density 2 and left 2000 give (2000-1920)*2 = 160.
                  float density = currRegion.view.density;
                  invalidateLeft = (int) ((left - currRegion.bounds.left)
                           * density);
                  invalidateTop = (int) ((top - currRegion.bounds.top)
                           * density);
                  invalidateRight = (int) ((right - currRegion.bounds.left)
                           * density);
                  invalidateBottom = (int) ((bottom - currRegion.bounds.top)
                           * density);
               }
               // postInvalidate may be called from any thread and schedules the redraw on the UI
               // thread.
               currRegion.view.postInvalidate(invalidateLeft, invalidateTop,
                        invalidateRight, invalidateBottom);
               currRegion.dirty = true;
            }
         }
      }

      // firstFrameArrived is shared with nativeCallback_PostVideoFrame, so message 1004 goes out
      // only once while the flag stays set, from whichever path delivers content first.
      if (!state.firstFrameArrived) {
         state.firstFrameArrived = true;
         Message msg = sNotificationHandler
                  .obtainMessage(1004);
         sNotificationHandler.sendMessage(msg);
      }
   }

   /**
    * Callback from the native code to update the cursor image.
    * 
    * @param cursorWidth
    *           Cursor width.
    * @param cursorHeight
    *           Cursor height.
    * @param hotspotX
    *           X location of the cursor hotspot.
    * @param hotspotY
    *           Y location of the cursor hotspot.
    * @param isColor
    *           If the cursor should be colored.
    * @param cursorBitmap
    *           Pixels of the cursor image.
    */
   public static void nativeCallback_DefineCursor(int cursorWidth, int cursorHeight, int hotspotX,
            int hotspotY, boolean isColor, int[] cursorBitmap) {

      ScreenState state = ScreenState.getInstance();

      // Save width, height and hot spot position.
      state.cursorWidth = cursorWidth;
      state.cursorHeight = cursorHeight;
      state.hotspotX = hotspotX;
      state.hotspotY = hotspotY;
      state.isColorCursor = isColor;
      // The raw pixel array is kept so SetCursorVisibility can rebuild the same CursorShape key
      // later.
      state.cursorPixels = cursorBitmap;

      // CursorShape is the key of the bitmap cache, so a shape already seen is not converted
      // again.
      CursorShape cursorShape = new CursorShape(cursorWidth, cursorHeight, isColor,
               cursorBitmap);
      if (!state.hasCursorBitmap(cursorShape)) {
         Bitmap bitmap;
         // Colour cursors are built from the supplied ARGB pixels; for monochrome ones only an
         // empty bitmap of the same size is created and the pixels are not drawn into it.
         if (isColor) {
            bitmap = Bitmap.createBitmap(
                     cursorBitmap, cursorWidth,
                     cursorHeight, Bitmap.Config.ARGB_8888);
         } else {
            bitmap = Bitmap.createBitmap(cursorWidth,
                     cursorHeight, Bitmap.Config.ARGB_8888);
         }
         state.cursorBitmaps.put(cursorShape, bitmap);
      }

      // set only for color cursor
      if (Utility.supportsMultiWindow() && isColor) {
         // App mode keeps the bitmap in ScreenState and hands it to UnityManagerImpl; desktop mode
         // pushes the same cached bitmap to every region view, and does nothing when there are no
         // regions.
         if (isAppMode) {
            state.cursorBitmap = state.getCursorBitmap(cursorShape);
            UnityManagerImpl.getInstance().defineCursor(state.cursorBitmap);
         } else {
            if (!state.regions.isEmpty()) {
               Bitmap bitmap = state.getCursorBitmap(cursorShape);
               for (DesktopRegion currRegion : state.regions) {
                  currRegion.view.setCursorBitmap(bitmap);
               }
            }
         }
      }

      // Hotspot is based off the viewport hence we have to deduct the offset
      state.cursorLeft = (int)state.cursorX - hotspotX;
      state.cursorTop = (int)state.cursorY - hotspotY;

      // The position is recomputed from the last known cursorX/Y with the new hotspot before
      // redrawing; e.g. cursorX 100 and hotspotX 4 give cursorLeft 96.
      invalidateCursor();
   }

   /**
    * Callback from the native code to update the position of the mouse.
    * 
    * @param x
    *           X location of the mouse position.
    * @param y
    *           Y location of the mouse position.
    */
   public static void nativeCallback_UpdateCursorPosition(int x, int y) {

      ScreenState state = ScreenState.getInstance();

      // These hold the hotspot location as reported; the top-left drawing position is derived from
      // them below.
      state.cursorX = x;
      state.cursorY = y;

      // Hotspot is based off the viewport hence we have to deduct the offset
      state.cursorLeft = (int)state.cursorX - state.hotspotX;
      state.cursorTop = (int)state.cursorY - state.hotspotY;

      invalidateCursor();
   }

   /**
    * Callback from the native code to set the visibility of the cursor.
    * 
    * @param cursorState
    *           Value representing the visibility state of the cursor.
    */
   public static void nativeCallback_SetCursorVisibility(boolean cursorState) {

      ScreenState state = ScreenState.getInstance();
      // The flag is written before invalidating so the redraw sees the new visibility.
      state.cursorVisible = cursorState;
      invalidateCursor();

      // In app mode colour cursors are shown or hidden by redefining the cursor in
      // UnityManagerImpl: showing looks up the bitmap for the saved size and pixels, hiding looks
      // up a 0x0 shape with no pixels.
      if (state.isColorCursor && isAppMode) {
         Bitmap bitmap;
         if (cursorState) {
            CursorShape shape = new CursorShape(state.cursorWidth, state.cursorHeight, true,
                     state.cursorPixels);
            bitmap = state.getCursorBitmap(shape);
         } else {
            bitmap = state
                     .getCursorBitmap(new CursorShape(0, 0, true, null));
         }

         UnityManagerImpl.getInstance().defineCursor(bitmap);
      }
   }

   /**
    * used to get user preference for mode.
    */
   public static boolean nativeCallback_IsUseH264() {
      // getBoolean returns true when the key was never stored, so H.264 is on by default.
      return Utility.getMigratedPreferences(sContext)
               .getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_H264", true);
   }

   /**
    * Callback from the native code to update the state of the on screen keyboard.
    * 
    * @param flags
    *           Flags for the state of the on screen keyboard.
    */
   public static void nativeCallback_SetKeyboardStateCb(int flags, int isForce,
            int cString, int cLength, int cStart, int showState) {
      // The native arguments are carried in KeyEventParams by position, not by meaning: isForce in
      // source, cString in timeoutMillis, cLength in action and cStart in eventTime, with
      // showState in arg1; the handler for 1005 must read them back the same way.
      KeyEventParams params = new KeyEventParams();
      params.modifierFlags = flags;
      params.source = isForce;
      params.timeoutMillis = cString;
      params.action = cLength;
      params.eventTime = cStart;

      Message msg = sNotificationHandler.obtainMessage();
      msg.what = 1005;
      msg.obj = params;
      msg.arg1 = showState;
      sNotificationHandler.sendMessage(msg);
   }

   /**
    * Fixed answers: the client never reports itself as this target, and
    * nativeCallback_IsUdpEnabled always reports UDP as enabled.
    */
   public static boolean nativeCallback_IsARCTarget() {
      return false;
   }

   public static boolean nativeCallback_IsUdpEnabled() {
      return true;
   }

   public static boolean nativeCallback_isVideoInputSupported() {
      return Utility.hasCamera(sContext);
   }

   public static boolean nativeCallback_isAudioInputSupported() {
      return AudioRecorder.isMicSupported();
   }

   public static boolean nativeCallback_isH264EncoderSupported() {
      return Utility.hasH264Encoder(sContext);
   }

   /**
    * Callback from the native code to inform that H.264 has been set to be disabled
    */
   public static void nativeCallback_H264IsSetDisabled() {
      ((Activity) sContext).runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // refreshRenderer touches the view, so it is run on the UI thread through the Activity
            // held in sContext.
            sScreenView.refreshRenderer();
         }
      });
   }

   public static void nativeCallback_PostVideoFrame(ByteBuffer buffer,
             int pixelFormat, int flags, int width, int height) {

      ScreenState state = ScreenState.getInstance();

      // Same one-time first-frame notification as in nativeCallback_Invalidate, for frames
      // delivered as buffers.
      if (!state.firstFrameArrived) {
         state.firstFrameArrived = true;
         Message msg = sNotificationHandler
                  .obtainMessage(1004);
         sNotificationHandler.sendMessage(msg);
      }

      sScreenView.postVideoFrame(buffer, pixelFormat, width, height);
   }

   /**
    * Callback from native code to get the native library directory.
    */
   public static String nativeCallback_GetNativeLibraryDir() {
      // Returns the directory where the platform unpacked the app's native libraries.
      return sContext.getApplicationInfo().nativeLibraryDir;
   }

   /**
    * Callback from native code to retrieve the trusted certificate issuers.
    * 
    * @return The acceptable certificate issuers
    */
   public static String[] nativeCallback_GetTrustedIssuers() {
      return Utility.getTrustedIssuerPems();
   }

  /**
   * Callback from native code to get the connection parameters for a Blast session
   */
   public static BlastConnectionParams nativeCallback_GetBlastConnectionParams()
   {
      return Utility.getBlastConnectionParams();
   }

   /**
    * Callback from native code to indicate what the certificate revocation status checking mode is
    */
   public static int nativeCallback_GetCertRevocationStatusMode() {
      return SharedPreferencesUtil.getCertificateRevocationCheck();
   }

   /**
    * Callback from native code to get the full path to the CRL cache directory
    * 
    * @return Full path to the CRL cache directory
    */
   public static String nativeCallback_GetSslCrlCacheAbsolutePath() {
      return Utility.getCrlCacheDir(sContext);
   }

   /**
    * Callback from native code to check whether drag-N-drop is on
    * 
    * @return true if drag-N-drop is on, otherwise false
    */
   public static boolean nativeCallback_IsDragAndDrop() {
      return ClipboardUtil.isDragAndDrop();
   }

   public static int nativeCallback_GetProtocolCertCheckingMode() {
      return SharedPreferencesUtil.getProtocolCertCheckingMode();
   }

   /**
    * ========================== AppShift JNI Callbacks ==========================
    */

   /**
    * Callback to retrieve the list of all apps
    * 
    * @param appItems
    *           The list of apps.
    * @param appCount
    *           Number of apps in appItems.
    */
   public static void nativeCallback_GetAllApps(AppShortcutInfo[] appItems, int appCount) {
      // The array goes whole into msg.obj under app-shift code 1001; only the array is forwarded,
      // not appCount.
      Message msg = sAppShiftHandler.obtainMessage(
               1001, appItems);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback to retrieve the list of favorite apps.
    * 
    * @param appItems
    *           A list of favorite apps.
    * @param appCount
    *           Number of favorite apps.
    */
   public static void nativeCallback_GetServerFavApps(AppShortcutInfo[] appItems, int appCount) {
      Message msg = sAppShiftHandler.obtainMessage(
               1003, appItems);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering the items for a file type.
    * 
    * @param appItems
    *           Items for the file type.
    * @param appCount
    *           Number of items in appItems.
    * @param fileType
    *           The requested file type.
    */
   public static void nativeCallback_GetServerFileTypes(FileItem[] appItems, int appCount,
            int fileType) {
      // fileType rides in arg1 next to the items in obj.
      Message msg = sAppShiftHandler.obtainMessage(
               1005, fileType, 0, appItems);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering the folders and files of a directory.
    * 
    * @param fileItems
    *           The folders and files in the given directory.
    * @param fileCount
    *           Number of items in fileItems.
    * @param path
    *           The path of the current folder.
    */
   public static void nativeCallback_GetServerFiles(FileItem[] fileItems, int fileCount,
            FileItemPath path) {
      // The items go in obj and the folder path is attached to the message's data Bundle under
      // extra_file_item_path.
      Message msg = sAppShiftHandler.obtainMessage(
               1004, fileItems);
      // getData returns a new empty Bundle when the message has none, so the path can be added
      // directly.
      msg.getData().putParcelable("extra_file_item_path", path);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering the favorite files.
    * 
    * @param fileIds
    *           List of files
    * @param fileCount
    *           Number of items in fileIds.
    */
   public static void nativeCallback_GetServerFavFiles(FileItemId[] fileIds, int fileCount) {
      Message msg = sAppShiftHandler.obtainMessage(
               1006, fileIds);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering requested icons.
    * 
    * @param iconItems
    *           The requested icons.
    * @param iconCount
    *           Number of items in iconItems.
    */
   public static void nativeCallback_GetServerIcons(IconInfo[] iconItems, int iconCount) {
      Message msg = sAppShiftHandler.obtainMessage(
               1002, iconItems);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering server information.
    * 
    * @param info
    *           Information about the server.
    */
   public static void nativeCallback_GetServerInfo(AgentInfo info) {
      Message msg = sAppShiftHandler.obtainMessage(
               1016, info);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering the server session.
    * 
    * @param session
    *           Agent session ID.
    */
   public static void nativeCallback_GetServerSession(int session) {
      // The session ID is sent in arg1 with no object.
      Message msg = sAppShiftHandler.obtainMessage(
               1013,
               session, 0);
      sAppShiftHandler.sendMessage(msg);
   }

   public static void nativeCallback_ServerAppsUpdate(AppShortcutInfo[] appItems, int appCount,
            int updateType) {
      // updateType goes in arg1 and the apps in obj under code 1017.
      Message msg = sAppShiftHandler.obtainMessage(
               1017, updateType, 0, appItems);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback used to report opened windows.
    * 
    * @param win
    *           Opened windows.
    * @param winCount
    *           Number of windows in win array.
    */
   public static void nativeCallback_WindowInfoOpen(WindowInfo[] win, int winCount) {
      // Opened, changed and closed windows use codes 1009, 1011 and 1010 with the array in obj;
      // window groups use 1007 and 1008 the same way.
      Message msg = sAppShiftHandler.obtainMessage(
               1009, win);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback used to report changed windows.
    * 
    * @param changedWindow
    *           Changed windows.
    * @param windowCount
    *           number of windows in changedWindow array.
    */
   public static void nativeCallback_WindowInfoChange(WindowInfo[] changedWindow, int windowCount) {
      Message msg = sAppShiftHandler.obtainMessage(
               1011, changedWindow);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback used to report closed windows.
    * 
    * @param win
    *           Closed windows.
    * @param winCount
    *           Number of windows in win array.
    */
   public static void nativeCallback_WindowInfoClose(WindowInfo[] win, int winCount) {
      Message msg = sAppShiftHandler.obtainMessage(
               1010, win);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering file updates of a folder.
    * 
    * @param filesUpdate
    *           List of deltas.
    * @param deltaCount
    *           Number of items in deltas.
    * @param folder
    *           Folder for delta.
    */
   public static void nativeCallback_ServerFilesUpdate(FileItem[] filesUpdate, int deltaCount,
            FileItemPath folder) {
      // Same layout as nativeCallback_GetServerFiles but under code 1012: deltas in obj, folder in
      // the data Bundle.
      Message msg = sAppShiftHandler.obtainMessage(
               1012, filesUpdate);
      msg.getData().putParcelable("extra_file_item_path", folder);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback delivering tray icon notifications.
    * 
    * @param trayIconNotifItems
    *           Requested notification icon data.
    */
   public static void nativeCallback_GetTrayIconNotifications(
            TrayIconNotification[] trayIconNotifItems) {
      Message msg = sAppShiftHandler.obtainMessage(
               1020,
               trayIconNotifItems);
      sAppShiftHandler.sendMessage(msg);
   }

   /*
   * WindowGroupOpen / WindowGroupClose handler
   */
   public static void nativeCallback_WindowGroupOpen(WindowInfoGroup[] wingroup, int groupCount) {
      Message msg = sAppShiftHandler.obtainMessage(
               1007, wingroup);
      sAppShiftHandler.sendMessage(msg);
   }

   public static void nativeCallback_WindowGroupClose(WindowInfoGroup[] wingroup, int groupCount) {
      Message msg = sAppShiftHandler.obtainMessage(
               1008, wingroup);
      sAppShiftHandler.sendMessage(msg);
   }

   /**
    * Callback reporting the folder redirection status.
    * 
    * @param isEnabled
    *           If folder redirection is enabled.
    */
   public static void nativeCallback_folderRedirStatus(boolean isEnabled) {
      // Forwarded straight to RdpdrManager; no message is posted.
      RdpdrManager.getInstance(sContext).setFolderRedirectionEnabled(isEnabled);
   }

   /*
    * WindowAttribute Change handler
    */
   public static void nativeCallback_WndAttributesChange(WindowAttributes[] changeAttr, int changeAttrCnt) {
      // Builds a new WindowAttributes from each of the first changeAttrCnt entries and posts the
      // list, so the count must not exceed the array length or the loop throws
      // ArrayIndexOutOfBoundsException.
      List<WindowAttributes> tmp = new ArrayList<WindowAttributes>();
      for (int i = 0; i < changeAttrCnt; i++)
      {
         tmp.add(new WindowAttributes(changeAttr[i]));
      }
      Message msg = sAppShiftHandler.obtainMessage(1019, tmp);
      sAppShiftHandler.sendMessage(msg);
   }

   public static String nativeCallback_GetClipboardText() {
      return ClipboardUtil.getText(sContext);
   }

   public static void nativeCallback_FinishSendingClipboardData() {
      // The message is obtained before removeMessages runs and is not yet queued, so only older
      // pending 1004 messages are dropped and exactly one remains.
      Message msg = sCopyPasteHandler.obtainMessage(1004);
      sCopyPasteHandler.removeMessages(1004);
      sCopyPasteHandler.sendMessage(msg);
   }

   public static void nativeCallback_SetHostTextItem(String setString) {
      // Plain text from the host goes in obj under 1007; nativeCallback_SetHostImageItem below
      // sends the raw image bytes under 1006.
      Message msg = sCopyPasteHandler.obtainMessage(
               1007, setString);
      sCopyPasteHandler.sendMessage(msg);
   }

   public static void nativeCallback_SetHostImageItem(byte[] setData) {
      Message msg = sCopyPasteHandler.obtainMessage(
               1006, setData);
      sCopyPasteHandler.sendMessage(msg);
   }

   public static void nativeCallback_SetHostRTFItem(String rtfStr, String textStr) {
      // The RTF string and the plain text travel side by side in a Bundle under code 1008; the
      // HTML variant below uses 1009 with the same text key.
      Bundle bundle = new Bundle();
      bundle.putString("keySetHostRtfString", rtfStr);
      bundle.putString("keySetHostTextString", textStr);
      Message msg = sCopyPasteHandler.obtainMessage(
               1008);
      msg.setData(bundle);
      sCopyPasteHandler.sendMessage(msg);
   }

   public static void nativeCallback_SetHostHtmlItem(String htmlStr, String textStr) {
      Bundle bundle = new Bundle();
      bundle.putString("keySetHostHtmlString", htmlStr);
      bundle.putString("keySetHostTextString", textStr);
      Message msg = sCopyPasteHandler.obtainMessage(
               1009);
      msg.setData(bundle);
      sCopyPasteHandler.sendMessage(msg);
   }

   public static String nativeCallback_GetClipboardRTFText() {
      return ClipboardUtil.getRtfText(sContext);
   }

   public static String nativeCallback_GetClipboardHtmlText() {
      return ClipboardUtil.getHtmlText(sContext);
   }

   public static byte[] nativeCallback_GetClipboardPNGImage() {
      return ClipboardUtil.getPngImage(sContext);
   }

   // this is called by JNI
   public static void nativeCallback_SetHostSelectionCb(String string) {
      // Host selection text goes in obj under code 1002.
      Message msg = sCopyPasteHandler.obtainMessage(
               1002, string);
      sCopyPasteHandler.sendMessage(msg);
   }

   public static void nativeCallback_SetKeyboardLayout(int id, int langid, int layoutID) {
      // Every layout report turns gestures back on, whatever its type.
      ResolutionSettings.getInstance().setGesturesEnabled(true);
      AppLog.debug(TAG, "SetKeyboardLayout type " + id + " lang " + langid + " layout " + layoutID);
      // The layout is cached per type; an unknown type is only logged and stores nothing, but can
      // still be applied below if the session isn't logged on or is locked.
      switch (id) {
      case USR_KBL:
         sysKeyboardLayoutID = layoutID;
         break;
      case APP_KBL:
         appKeyboardLayoutID = layoutID;
         break;
      default:
         AppLog.error(TAG, "unexpected keyboard type " + id);
      }

      // Applied now before logon, while locked, or for any application layout; a system layout
      // arriving in an unlocked, logged-on session is only cached for setKeyboardLayoutForLock.
      if (!isSessionLoggedon || isSessionLocked || id == APP_KBL) {
         setKeyboardLayout(layoutID);
      }
   }

   public static void nativeCallback_SetCaretPos(int x, int y, int right,
            int bottom, int kbx, int kby, int kbright, int kbbot, int visible) {
      // Same missing-handler rule as nativeCallback_ConnectionState: the process exits.
      if (sNotificationHandler != null) {
         Message msg = sNotificationHandler.obtainMessage();
         // The caret box, the keyboard box and the visibility flag are packed into one AuxImRegion
         // in obj under code 1010.
         DesktopHelper.AuxImRegion region = new DesktopHelper
                  .AuxImRegion(x, y, right, bottom, kbx, kby, kbright, kbbot, visible);

         msg.what = 1010;
         msg.obj = region;
         sNotificationHandler.sendMessage(msg);
      } else {
         AppLog.debug(TAG, "Disconnect by user close activity.");
         System.exit(0);
      }
   }

   public static void nativeCallback_SetMode(int width, int height) {

      ScreenState state = ScreenState.getInstance();
      // The current protocol is read once; a case-insensitive match decides whether the
      // multi-region path below returns right after re-sending the topology.
      boolean isPCoIP = "PCOIP".equalsIgnoreCase(Native.getInstance().nativeGetCurrentProtocol());
      AppLog.debug(TAG, "SetMode, width: " +
               width + " height: " + height +
               " mExpectedW " + state.expectedWidth +
               " mExpectedH " + state.expectedHeight);

      // Stamped on every call so setModeCheck can tell whether SetMode arrived again within its 5
      // s window.
      lastSetModeTS = System.currentTimeMillis();
      // A difference in either dimension from the expected size counts as a change.
      boolean isResolutionChanged = (width != state.expectedWidth || height != state.expectedHeight);
      // A mode that does not match the expected resolution is retried up to twice.
      if (isResolutionChanged && !Utility.isChromeOs()
               && !state.fixedResolution
               && setModeRetries < 2) {
         // Retry branch, taken at most twice in a row: split mode recomputes a two-display layout,
         // otherwise the reported size is adopted for region 0 and the expected topology is
         // re-sent. Example: the first mismatch raises the count to 1, the second to 2, and a
         // third falls through and is accepted.
         if (state.splitMode) {
            // split the first display into two side-by-side displays
            Rect masterRect = state.displayTopology[0];
            // The first display's right and bottom edges give the full width and height to divide.
            int totalWidth = masterRect.right;
            int totalHeight = masterRect.bottom;
            Rect[] deviceRects = DisplayRectProvider.getDisplayRects();
            int firstWidth = 0;
            // Device rectangles are used only when there are exactly two side by side: same bottom
            // edge, and the first's right edge meeting the second's left.
            if (deviceRects != null && deviceRects.length == 2
                     && deviceRects[0].bottom == deviceRects[1].bottom
                     && deviceRects[0].right == deviceRects[1].left) {
               int firstRight = deviceRects[0].right;
               int secondRight = deviceRects[1].right;
               Resolution currentResolution = ResolutionSettings.getInstance().getFavoriteResolution();
               if (currentResolution != null) {
                  int scaleFactor = currentResolution.scaleIndex;
                  // A positive scaleIndex shrinks both edges by scaleIndex/(scaleIndex+1); e.g.
                  // index 1 halves them, so edges 1000 and 2000 become 500 and 1000.
                  if (scaleFactor > 0) {
                     secondRight = secondRight * scaleFactor / (scaleFactor + 1);
                     firstRight = firstRight * scaleFactor / (scaleFactor + 1);
                  }
               }
               // The device split is used only if its scaled right edge is within 3 pixels of the
               // topology width; e.g. totalWidth 1000 with secondRight 1000 keeps firstRight 500
               // as the first width.
               if (Math.abs(totalWidth - secondRight) < 4) {
                  firstWidth = Utility.alignToEven(firstRight);
               }
            }
            // Fallback when no device split applied: a ratio from ScaleCalculator for the total
            // size, rounded and passed through alignToEven; e.g. width 2000 with ratio 0.5 gives
            // 1000.
            if (firstWidth == 0) {
               firstWidth = Utility.alignToEven(
                        Math.round(totalWidth * ScaleCalculator.getSplitRatio(totalWidth, totalHeight)));
            }
            // The two rectangles share the full height and meet at firstWidth; e.g. 1000 of 2000
            // gives (0,0,1000,h) and (1000,0,2000,h).
            Rect[] splitRects = new Rect[2];
            splitRects[0] = new Rect(0, 0, firstWidth, totalHeight);
            splitRects[1] = new Rect(firstWidth, 0, totalWidth, totalHeight);
            Native.getInstance().nativeSetDisplayTopology(splitRects);
         } else {
              // Schedules the retry reset, which only clears the count if no further SetMode
              // arrives within 5 s.
              sNotificationHandler.postDelayed(setModeCheck, SETMODE_CHECK_DELAY_MS);
             //skip the callback and reset the display topology back to desired resolution and display
              state.currentWidth = width;
              state.currentHeight = height;
             // Region 0 takes the reported size now, then its density, zoom and view-to-remote
             // ratios are rebuilt for it; app mode and an empty region list skip this.
             if (state.regions.size() > 0 && !isAppMode){
                  state.regions.get(0).width = width;
                  state.regions.get(0).height = height;
                  state.regions.get(0).calculateDensity();
                  state.regions.get(0).view.onZoomChanged();
                  // Ratio example: viewWidth 1080 over width 1920 gives widthRatio 0.5625.
                  if (state.useAltDisplaySize || ResolutionSettings.getInstance().useAltDisplaySize()) {
                      state.widthRatio = ((float) state.altDisplayWidth) / state.currentWidth;
                      state.heightRatio = ((float) state.altDisplayHeight) / state.currentHeight;
                  } else {
                      state.widthRatio = ((float) state.viewWidth) / state.currentWidth;
                      state.heightRatio = ((float) state.viewHeight) / state.currentHeight;
                  }
                  state.scaleX = 1;
                  state.lastScaleX = 1;
                  state.scaleY = 1;
                  state.lastScaleY = 1;
                  // The cursor is centred by halving the size with a shift; width 1920 gives
                  // cursorX 960.
                  state.cursorX = (state.currentWidth) >> 1;
                  state.cursorY = (state.currentHeight) >> 1;
                  state.cursorLeft = (int)state.cursorX - state.hotspotX;
                  state.cursorTop = (int)state.cursorY - state.hotspotY;

                  // The view is re-pointed at region 0 before its viewport update and redraw.
                  state.regions.get(0).view.region = state.regions.get(0);
                  state.regions.get(0).view.updateViewport();
                  state.regions.get(0).view.postInvalidate();
                  state.panOffsetX = 0;
                  state.panOffsetY = 0;
              }
              // The expected topology is sent again so the server can switch back to it.
              Native.getInstance().nativeSetDisplayTopology(state.displayTopology);
         }
         // Each retry counts, and the remaining mode handling and message 1008 are skipped.
         setModeRetries++;
         return;
      }
      // Reached on a match or after the retries are used up; clearing the count lets the next
      // mismatch be retried again.
      setModeRetries = 0;

      if (isResolutionChanged && !Utility.isChromeOs() && !state.fixedResolution) {
         // More than two regions for a changed mode: only the first two are kept, the others are
         // hidden on the UI thread, and the two kept ones are re-added with their session IDs.
         if (state.regions.size() > 2) {
            DesktopView[] views = new DesktopView[2];
            int[] widths = new int[2];
            int[] heights = new int[2];
            int[] sessionIDs = new int[2];
            for (int i = 0; i < 2; i++) {
               views[i] = state.regions.get(i).view;
               widths[i] = state.regions.get(i).width;
               heights[i] = state.regions.get(i).height;
               // The session ID is the displayMap key whose DisplayInfo points at this exact
               // region object; with no match it stays 0, and with several the last one in
               // iteration order wins.
               for (Map.Entry<Integer, DisplayInfo> entry : state.displayMap.entrySet()) {
                  if (entry.getValue().region == state.regions.get(i)) {
                     sessionIDs[i] = entry.getKey();
                  }
               }
            }
            for (int i = 2; i < state.regions.size(); i++) {
               // Captured as final for the UI-thread runnable, because setVisibility must run on
               // the UI thread.
               final View view = state.regions.get(i).view;
               ((Activity) sContext).runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                     view.setVisibility(View.GONE);
                  }
               });
            }
            // Clearing and re-adding through addRegion rebuilds the region list with just the two
            // kept views.
            state.regions.clear();
            state.addRegion(views[0], widths[0], heights[0], sessionIDs[0]);
            state.addRegion(views[1], widths[1], heights[1], sessionIDs[1]);

            // On the protocol match the topology is re-sent and the method returns before updating
            // sizes, ratios or sending 1008.
            if (isPCoIP) {
               Native.getInstance().nativeSetDisplayTopology(state.displayTopology);
               return;
            }
         } else if (state.splitMode) {
            //set display topology back to desired display number and resolution
            state.splitMode = false;
            Native.getInstance().nativeSetDisplayTopology(state.displayTopology);
         }
      }

      // Region setup runs on the UI thread: densities are recomputed and each view is re-bound to
      // its region; renderers are refreshed only with several regions or in split mode.
      if (!isAppMode) {
         // A single region over a single-display topology takes the reported size directly.
         if (state.regions.size() == 1 && state.displayTopology.length == 1) {
            state.regions.get(0).width = width;
            state.regions.get(0).height = height;
         }

         ((Activity) sContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
               for (DesktopRegion currRegion : state.regions) {
                  currRegion.calculateDensity();
                  currRegion.view.region = currRegion;

                  if (state.regions.size() > 1 || state.splitMode) {
                     currRegion.view.refreshRenderer();
                  }
               }
            }
         });
      }

      // For the first screen width, set current width, height
      if (state.regions.size() == 1) {
           // With one region the current size is the reported mode; otherwise it comes from the
           // first display in the topology.
           state.currentWidth = width;
           state.currentHeight = height;
      } else {
          state.currentWidth = state.displayTopology[0].right;
          state.currentHeight = state.displayTopology[0].bottom;
      }
      // The cursor is centred on the current size and panning is cleared; e.g. 2560x1440 puts the
      // cursor at 1280,720.
      state.cursorX = (state.currentWidth) >> 1;
      state.cursorY = (state.currentHeight) >> 1;
      state.cursorLeft = (int)state.cursorX - state.hotspotX;
      state.cursorTop = (int)state.cursorY - state.hotspotY;
      // Reset zoom states.
      state.panOffsetX = 0;
      state.panOffsetY = 0;

      float derivativeBetweenScale = state.lastScaleX - state.scaleX;

      if (state.scaleChanged || Math.abs(derivativeBetweenScale) <= Float.MIN_VALUE) {
         state.scaleChanged = false;
      }

      // View-to-remote ratios use the alternate display size when either the state or
      // ResolutionSettings asks for it; e.g. altDisplayWidth 2000 over currentWidth 2560 gives
      // 0.78125.
      if (!state.useAltDisplaySize
               && !ResolutionSettings.getInstance().useAltDisplaySize()) {
         state.widthRatio = ((float)state.viewWidth)
                  / state.currentWidth;
         state.heightRatio = ((float)state.viewHeight)
                  / state.currentHeight;
      } else {
         state.widthRatio = ((float)state.altDisplayWidth)
                  / state.currentWidth;
         state.heightRatio = ((float)state.altDisplayHeight)
                  / state.currentHeight;
      }
      // Zoom is reset to 1 so the ratios alone map the remote desktop onto the view.
      state.scaleX = 1;
      state.lastScaleX = 1;
      state.scaleY = 1;
      state.lastScaleY = 1;

      // Need to notify view changed for zooming
      if (!isAppMode) {
         for (DesktopRegion currRegion : state.regions) {
            currRegion.view.onZoomChanged();
         }
      }

      // Update Watermark
      WatermarkManager.getInstance().update();

      // Message 1008 is posted last, after the size, ratio, cursor and watermark updates.
      Message msg = sNotificationHandler
               .obtainMessage(1008);
      sNotificationHandler.sendMessage(msg);
   }

   public static void nativeCallback_SetDpi(int newDPI) {
      // Only forwarded in high-quality mode and for a positive DPI; zero or negative values are
      // dropped.
      if (!SharedPreferencesUtil.isHighQualityMode() || newDPI <= 0)
         return;
      AppLog.debug(TAG, "callback set agent dpi = " + newDPI);
      Message msg = sNotificationHandler.obtainMessage();
      msg.what = 1033;
      msg.arg1 = newDPI;
      sNotificationHandler.sendMessage(msg);
   }

   public static void nativeCallback_startVideoCapturing(String outPixFormat, int outWidth, int outHeight, int outFps) {
      // Frame rate and pixel format go in the data Bundle; width and height go in arg1 and arg2.
      Message msg = sNotificationHandler.obtainMessage(1023);
      Bundle data = new Bundle();
      data.putInt("RtavFrameRate", outFps);
      data.putString("RtavPixelFormat", outPixFormat);
      msg.setData(data);
      msg.arg1 = outWidth;
      msg.arg2 = outHeight;
      sNotificationHandler.sendMessage(msg);
   }

   public static void nativeCallback_stopVideoCapturing() {
      Message msg = sNotificationHandler.obtainMessage(1024);
      sNotificationHandler.sendMessage(msg);
   }

   public static void nativeCallback_startAudioCapturing(int num_channels, int sampleRate) {
      Message msg = sNotificationHandler.obtainMessage(1025);
      // The recorder takes the sample rate and a frame's bytes: 20 ms of its 16-bit mono samples.
      msg.arg1 = sampleRate;
      // The integer division runs first: 48000 gives 960 samples and 1920 bytes, and 44100 gives
      // 882 and 1764.
      msg.arg2 = sampleRate / 50 * 2;
      sNotificationHandler.sendMessage(msg);
   }

   public static void nativeCallback_stopAudioCapturing() {
      Message msg = sNotificationHandler.obtainMessage(1026);
      sNotificationHandler.sendMessage(msg);
   }

    public static void nativeCallback_setRdpdrEnabled(boolean isEnabled) {
      // In app mode the remote settings are refreshed after the change.
      RdpdrManager.getInstance(sContext).setRdpdrEnabled(isEnabled);
      if (isAppMode) {
         RemoteSettings.getInstance(sContext).refresh();
      }
   }

   public static void notifySessionLogon() {
      // Once set, system layouts from the native side are cached rather than applied, until the
      // session is locked.
      isSessionLoggedon = true;
   }

   public static void resetKeyboardLayout()
   {
      // Returns both layouts and both flags to their starting values, so layouts are again applied
      // immediately until the next logon.
      sysKeyboardLayoutID = USR_KBL;
      appKeyboardLayoutID = USR_KBL;
      isSessionLocked = false;
      isSessionLoggedon = false;
   }

   public static void setKeyboardLayoutForLock() {
      // The lock flag is set first so layouts arriving while locked are applied, and the cached
      // system layout is applied now.
      isSessionLocked = true;
      setKeyboardLayout(sysKeyboardLayoutID);
   }

   public static void setKeyboardLayoutForUnlock() {
      // Unlock clears the flag and restores the cached application layout.
      isSessionLocked = false;
      setKeyboardLayout(appKeyboardLayoutID);
   }

   private static void setKeyboardLayout(int layoutID) {
      // Every layout change goes through message 1009 with the layout ID in arg1;
      // sNotificationHandler must be set.
      Message msg = sNotificationHandler.obtainMessage();
      msg.what = 1009;
      msg.arg1 = layoutID;
      sNotificationHandler.sendMessage(msg);
   }

}
