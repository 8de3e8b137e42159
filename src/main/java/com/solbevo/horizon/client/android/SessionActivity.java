/*
 * Runs one remote desktop in its own activity. onCreate lets the subclass set its slot's names,
 * builds the desktop view and keyboard, registers the control receiver, starts a 5 s activity
 * report and then calls startSession. startSession points the shared NativeCallback and
 * ScreenState at this screen, hands the launcher's extras to the native engine and connects on a
 * worker thread. Native notifications come back through the main-thread handler, whose message
 * codes switch the connected state, viewport, keyboard layout, camera and microphone. onDestroy
 * stops capture, cancels the report, unregisters the receivers and broadcasts the close, with any
 * error text.
 */
package com.solbevo.horizon.client.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.media.AudioRecorder;
import app.media.PermissionHelper;
import common.ErrorCodes;
import session.NetworkStats;

import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.keyboard.KeyboardManager;
import com.solbevo.horizon.client.android.mks.MainLoop;
import com.solbevo.horizon.client.android.rtav.RtavManager;
import com.solbevo.horizon.client.android.screen.DesktopView;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

/**
 * One session slot of its own task: it runs the remote desktop that the launcher's extras name in a
 * desktop view, answers SessionManager's alive requests under its slot's action, reports the user's activity to
 * the launcher, ends on the disconnect actions, and tells SessionManager when it closes. SessionActivity1-4 name the
 * slot in onSessionSetup.
 */
public abstract class SessionActivity extends AppCompatActivity {
   /**
    * Every broadcast sent here requires receivers to hold this permission, and controlReceiver
    * only accepts senders that hold it.
    */
   private static final String PERMISSION = "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST";

   /**
    * onSessionSetup runs before the receiver is registered, so a subclass sets sessionAliveAction
    * there; alive replies are sent under that action.
    */
   protected String logTag = "SessionActivity";
   protected String activityClassName;
   protected String sessionAliveAction;

   /**
    * Read from the LAUNCH_ITEM_ID extra in startSession; it filters ACTION_DISCONNECT_SESSION and
    * goes into the close broadcast.
    */
   private String launchItemId;
   /**
    * True when AGENT_PROTOCOL is BLAST in any letter case; it picks the native disconnect call and
    * whether a UDP proxy port is passed.
    */
   private boolean blast;
   /**
    * Set by the first disconnect action, so later disconnect broadcasts call nothing further.
    */
   private boolean disconnecting;
   /**
    * Filled when message 1001 with arg1 0 carries a reason other than 0, 11 or 23; onDestroy adds
    * it to the close broadcast.
    */
   private String errorMessage;
   private DesktopView desktopView;
   private KeyboardManager keyboard;
   /**
    * The current microphone capture: replaced on each 1025 message, stopped on 1026 and in
    * onDestroy.
    */
   private AudioRecorder recorder;
   /**
    * Rescheduled from its own listener, so it keeps firing every 5 s until onDestroy cancels it.
    */
   private DelayedAlarm activityReport;
   /** The user touched or typed in this screen since the last report. */
   private boolean userActive;

   /**
    * Called first in onCreate, before any view, receiver or session exists.
    */
   protected abstract void onSessionSetup();

   /** Starts activity's own kind of screen on another display, within bounds unless they are empty. */
   public static void launchSecondaryDisplay(Activity activity, int displayId, String launchItemId, Rect bounds) {
      ActivityOptions options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId);
      if (bounds != null && !bounds.isEmpty()) {
         options.setLaunchBounds(bounds);
      }
      // NEW_TASK with MULTIPLE_TASK starts a separate task even when this class already runs, so
      // the other display gets its own instance, which reads LAUNCH_ITEM_ID in startSession.
      Intent intent = new Intent(activity, activity.getClass()).putExtra("LAUNCH_ITEM_ID", launchItemId)
               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
      activity.startActivity(intent, options.toBundle());
   }

   /**
    * Bound to the main looper, so the native notifications passed here through
    * setNotificationHandler reach the views on the UI thread.
    */
   private final Handler handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message m) {
         AppLog.debug(logTag, "handleMessage " + m.what);
         // Message 1001 with arg1 0 ends the session: ScreenState is marked disconnected and
         // finish leads to onDestroy and the close broadcast; any other arg1 marks it connected.
         if (m.what == 1001 && m.arg1 == 0) {
            // As in the service slots, reasons 0, 11 and 23 end the session without a message.
            if (m.arg2 != 0 && m.arg2 != 11 && m.arg2 != 23) {
               errorMessage = getString(ErrorCodes.getMessageResId(m.arg2));
            }
            ScreenState.getInstance().connected = false;
            finish();
         } else if (m.what == 1001) {
            ScreenState.getInstance().connected = true;
            // The native call runs on its own thread so the main thread is not held by it.
            new Thread(() -> Native.getInstance().nativeUnityConnected(true)).start();
         } else if (m.what == 1008) {
            desktopView.updateViewport();
         } else if (m.what == 1037) {
            Utility.getInstance().handleNetworkStats(SessionActivity.this, (NetworkStats) m.obj);
         } else if (m.what == 1009) {
            // As on the launcher's desktop screen: layout 92 turns flex mode on.
            ResolutionSettings.getInstance().setFlexMode(92 == m.arg1);
            // Both flags follow the same test, so code 92 sets flex and Japanese layout together
            // and any other code, say 91, clears both; the keyboard gets the raw code either way.
            ResolutionSettings.getInstance().setJapaneseLayout(92 == m.arg1);
            keyboard.setLayout(m.arg1);
         } else if (m.what == 1023) {
            // arg1, arg2 and the bundle's frame rate and pixel format go to startCapture as they
            // are.
            RtavManager.getInstance(SessionActivity.this).startCapture(m.arg1, m.arg2,
                     m.getData().getInt("RtavFrameRate"), m.getData().getString("RtavPixelFormat"));
         } else if (m.what == 1024) {
            RtavManager.getInstance(SessionActivity.this).stopCapture();
         } else if (m.what == 1025) {
            // The previous recorder is stopped before it is replaced, so its capture does not keep
            // running without a reference.
            if (recorder != null) {
               recorder.stop();
            }
            recorder = AudioRecorder.create(SessionActivity.this, m.arg1, m.arg2);
            recorder.start();
         } else if (m.what == 1026 && recorder != null) {
            recorder.stop();
         }
      }
   };

   private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("ACTION_SESSION_ALIVE_REQUEST".equals(action)) {
            Intent alive = new Intent(sessionAliveAction).setPackage(getPackageName());
            // The request's timestamp is sent back unchanged, or -1 when the request has none.
            alive.putExtra("EXTRA_TIMESTAMP", intent.getLongExtra("EXTRA_TIMESTAMP", -1));
            sendBroadcast(alive, PERMISSION);
         } else if (!disconnecting && ("ACTION_DISCONNECT_ALL_SESSION".equals(action)
                  || "ACTION_DISCONNECT_SESSION".equals(action) && launchItemId.equals(intent.getStringExtra("LAUNCH_ITEM_ID")))) {
            // Set before the native call, so a second disconnect broadcast meanwhile is ignored.
            disconnecting = true;
            // The native call only starts the disconnect; the activity itself finishes when the
            // handler receives message 1001 with arg1 0.
            if (blast) {
               Native.getInstance().nativeUserInitDisconnect();
            } else {
               Native.getInstance().nativeVdpPluginHostDisconnect();
            }
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      onSessionSetup();
      setContentView(R.layout.desktop_screen);
      desktopView = findViewById(R.id.desktop_view);
      keyboard = new KeyboardManager(this, desktopView, findViewById(R.id.auximkb_frame));
      keyboard.restartSender();
      IntentFilter filter = new IntentFilter("ACTION_SESSION_ALIVE_REQUEST");
      filter.addAction("ACTION_DISCONNECT_ALL_SESSION");
      filter.addAction("ACTION_DISCONNECT_SESSION");
      // Not exported and tied to the permission; it stays registered until onDestroy.
      registerReceiver(controlReceiver, filter, PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
      // As SessionService does: every 5 s the launcher learns of the user's newer activity in this screen.
      activityReport = new DelayedAlarm();
      activityReport.setListener(new DelayedAlarm.AlarmListener() {
         @Override
         public void onAlarm(DelayedAlarm alarm) {
            // A report goes out only if onUserInteraction set the flag since the last alarm, and
            // the flag is cleared after sending, so a quiet 5 s sends nothing.
            if (userActive) {
               Intent intent = new Intent("com.solbevo.horizon.client.android.ACTION_UPDATE_LAST_USER_ACTIVITY")
                        .setPackage(getPackageName())
                        .putExtra("EXTRA_LAST_USER_ACTIVITY_TS", Util.getLastUserActivityTimestamp());
               sendBroadcast(intent, PERMISSION);
               userActive = false;
            }
            alarm.schedule(5000L);
         }
      });
      // Given the 5 s delay, a touch about 2 s after creation is reported at about 5 s, and one at
      // 6 s at about 10 s.
      activityReport.schedule(5000L);
      // Called last because startSession hands desktopView to NativeCallback and needs the
      // handler's targets, such as the keyboard, to exist.
      startSession(getIntent());
   }

   /** Connects to the agent that the launcher's extras name, at the size of this screen. */
   private void startSession(Intent intent) {
      launchItemId = intent.getStringExtra("LAUNCH_ITEM_ID");
      String protocol = intent.getStringExtra("AGENT_PROTOCOL");
      blast = "BLAST".equalsIgnoreCase(protocol);
      // The shared helpers point at this activity before the native library is loaded and the
      // engine is created.
      Utility.initContext(this);
      SharedPreferencesUtil.setAppContext(this);
      NativeCallback.setContext(this);
      // A load failure is only logged; the steps after it still run.
      if (!MainLoop.loadLibrary()) {
         AppLog.error(logTag, "Failed to load native libraries.");
      }
      Native.create();
      try {
         MainLoop.getSharedMainLoop().start();
      } catch (IllegalThreadStateException e) {
         // the loop of this process already runs
      }
      NativeCallback.setScreenView(desktopView);
      NativeCallback.setNotificationHandler(handler);
      // This screen has no sidebar: its desktop's app and window lists go nowhere, not to the launcher's sidebar.
      NativeCallback.setAppShiftHandler(new Handler(Looper.getMainLooper()));
      NativeCallback.isAppMode = false;

      DisplayMetrics metrics = getResources().getDisplayMetrics();
      ScreenState state = ScreenState.getInstance();
      // ScreenState is shared, so reset clears what an earlier session left before this screen's
      // size is written.
      state.reset();
      state.viewWidth = metrics.widthPixels;
      state.viewHeight = metrics.heightPixels;
      state.setDesktopRegion(desktopView, metrics.widthPixels, metrics.heightPixels, 0);
      // The size applied by setDesktopRegion becomes the expected size and, below, the size asked
      // of the agent.
      state.expectedWidth = state.appliedWidth;
      state.expectedHeight = state.appliedHeight;

      NativeCallbacks nativeEngine = Native.getInstance();
      String channelArgs = intent.getStringExtra("EXTRA_CHANNEL_ARGS");
      // Channel arguments are only passed when the extra is present.
      if (channelArgs != null) {
         nativeEngine.nativeSetChannelArgs(channelArgs);
      }
      nativeEngine.nativeSetProtocol(protocol);
      nativeEngine.nativeSetBlastExtraParameter(intent.getBooleanExtra("EXTRA_BROKER_UDP_ENABLED", false),
               intent.getIntExtra("EXTRA_BROKER_USER_MODE", 0), intent.getStringExtra("EXTRA_BROKER_USER_MODE_STRING"),
               intent.getIntExtra("EXTRA_BROKER_WEBSOCKET_MODE", 0));
      // Only BLAST passes the remote UDP port; other protocols pass 0.
      nativeEngine.nativeSetUdpProxyRemotePort(blast ? intent.getIntExtra("EXTRA_BROKER_REMOTE_PORT", 0) : 0);
      // nonNull turns a missing algorithm or group list into an empty string; the other extras go
      // as they come, with null or 0 when absent.
      nativeEngine.nativeSetVdpArgs(intent.getStringExtra("EXTRA_SERVER_THUMBPRINT"),
               intent.getStringExtra("EXTRA_BROKER_ADDRESS"), intent.getIntExtra("EXTRA_BROKER_PORT", 0),
               intent.getStringExtra("EXTRA_BROKER_FQDN"), intent.getIntExtra("EXTRA_SECURITY_LEVEL", 0),
               intent.getLongExtra("EXTRA_SSL_DISABLED_PROTOCOLS", 0), intent.getStringExtra("EXTRA_SSL_CIPHER_STRING"),
               intent.getStringExtra("EXTRA_SSL_CIPHER_SUITES"), nonNull(intent.getStringExtra("EXTRA_SSL_SIGNATURE_ALGORITHMS")),
               nonNull(intent.getStringExtra("EXTRA_SSL_SUPPORTED_GROUPS")));
      final String address = intent.getStringExtra("AGENT_ADDRESS");
      final String token = intent.getStringExtra("AGENT_TOKEN");
      final int port = intent.getIntExtra("AGENT_PORT", 0);
      final int udpPort = intent.getIntExtra("AGENT_UDP_PORT", 0);
      final int width = state.appliedWidth;
      final int height = state.appliedHeight;
      // The connect runs off the main thread; the values are copied into finals first so the
      // lambda can use them.
      new Thread(() -> nativeEngine.nativeVdpPluginHostConnect(address, token, port, udpPort, width, height)).start();
   }

   private static String nonNull(String value) {
      return value == null ? "" : value;
   }

   /** Hardware keys go to the remote side as on the launcher's desktop screen; Back stays the system's. */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back never reaches the keyboard; other keys fall through to super only when handleKeyEvent
      // returns false.
      return keyCode != KeyEvent.KEYCODE_BACK && keyboard.handleKeyEvent(keyCode, event)
            || super.onKeyDown(keyCode, event);
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      return keyCode != KeyEvent.KEYCODE_BACK && keyboard.handleKeyEvent(keyCode, event)
            || super.onKeyUp(keyCode, event);
   }

   @Override
   public void onUserInteraction() {
      // The system calls this for each key, touch or trackball event on this activity; the flag is
      // consumed by the next 5 s report.
      userActive = true;
   }

   /** The user's answer to the camera (1) or microphone (2) request of this screen, taken as the launcher takes it. */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // The pending request is cleared whatever the answer.
      PermissionHelper.getInstance().setPending(false);
      for (int i = 0; i < permissions.length; i++) {
         // A granted microphone restarts capture only when a recorder exists and already reports
         // streaming.
         if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.RECORD_AUDIO.equals(permissions[i])
                  && recorder != null && recorder.isStreaming()) {
            recorder.start();
         }
         if (grantResults[i] == PackageManager.PERMISSION_GRANTED && Manifest.permission.CAMERA.equals(permissions[i])) {
            RtavManager.getInstance(SessionActivity.this).restart();
         }
      }
   }

   @Override
   protected void onDestroy() {
      // The microphone and the camera end with the desktop, as in the service slots.
      if (recorder != null) {
         recorder.stop();
      }
      // The no-argument getInstance can return null, so release is only called on an existing
      // manager.
      if (RtavManager.getInstance() != null) {
         RtavManager.getInstance().release();
      }
      activityReport.cancel();
      unregisterReceiver(controlReceiver);
      // The keyboard's own receiver is unregistered along with controlReceiver.
      keyboard.unregisterReceiver(this);
      // Sent on each destroy, whether the session ended itself or was disconnected; the error text
      // is added only when one was kept.
      Intent closed = new Intent("com.solbevo.horizon.client.android.SessionManager.ACTION_CLOSE_SESSION")
               .setPackage(getPackageName()).putExtra("EXTRA_LAUNCH_ITEM_ID", launchItemId);
      if (errorMessage != null) {
         closed.putExtra("EXTRA_ERROR_MSG", errorMessage);
      }
      sendBroadcast(closed, PERMISSION);
      // super.onDestroy runs after all of this activity's cleanup.
      super.onDestroy();
   }
}
