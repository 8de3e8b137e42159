package com.solbevo.horizon.client.android.usb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.solbevo.horizon.client.android.AppLog;

import java.util.HashSet;
import java.util.Set;

/**
 * USB redirection of the current session: it binds a UsbServiceClient to ViewUsbService with the
 * session's connection info and redirects the listed devices as the auto-connect settings say.
 */
public class UsbRedirectionManager implements UsbServiceClient.UsbCallback {
   private static final String TAG = "UsbRedirectionManager";
   private static UsbRedirectionManager instance;
   private final Context context;
   private ViewUsbConnectionInfo connectionInfo;
   private Bundle startupArgs;
   private UsbServiceClient client;
   private boolean focused;
   // The service has taken the session: requests may be sent.
   private boolean connected;
   // Devices already listed once: only devices not seen before count as newly inserted.
   private final Set<Long> knownDevices = new HashSet<Long>();
   private boolean listed;

   private UsbRedirectionManager(Context context) {
      this.context = context;
   }

   public static synchronized UsbRedirectionManager getInstance(Context context) {
      if (instance == null) {
         instance = new UsbRedirectionManager(context.getApplicationContext());
      }
      return instance;
   }

   public static Bundle buildStartupArgs(boolean usbEnabled, boolean virtualChannelEnabled, String launchItemId) {
      Bundle args = new Bundle();
      args.putBoolean("EXTRA_USB_ENABLED", usbEnabled);
      args.putBoolean("EXTRA_USB_VIRTUAL_CHANNEL_ENABLED", virtualChannelEnabled);
      args.putString("EXTRA_USB_LAUNCH_ITEM_ID", launchItemId);
      return args;
   }

   public void setUsbRedirectionStartupArgs(Bundle args) {
      this.startupArgs = args;
   }

   public void setConnectionInfo(ViewUsbConnectionInfo info) {
      this.connectionInfo = info;
   }

   public boolean isEnabled() {
      return this.startupArgs != null && this.startupArgs.getBoolean("EXTRA_USB_ENABLED");
   }

   // Binds to the service once per session; the client is built here, on the main thread, so its
   // replies arrive on the main thread too.
   public void onActivityResumed() {
      if (this.isEnabled() && this.client == null && this.connectionInfo != null) {
         this.client = new UsbServiceClient(this.context, this.startupArgs.getString("EXTRA_USB_LAUNCH_ITEM_ID"), this.connectionInfo, this);
      }
   }

   // Only the focused session takes newly inserted devices; regaining focus (also when the
   // session has just been shown) lists them again.
   public void setFocused(boolean focused) {
      this.focused = focused;
      if (focused && this.connected) {
         this.client.sendRefreshDevices();
      } else if (focused) {
         this.onActivityResumed();
      }
   }

   public void onSessionDisconnected() {
      if (this.connected) {
         this.client.sendStopSession();
      }
      if (this.client != null) {
         this.client.unbind();
      }
      this.client = null;
      this.connected = false;
      this.startupArgs = null;
      this.knownDevices.clear();
      this.listed = false;
   }

   private boolean isAutoConnect(String key) {
      SharedPreferences prefs = this.context.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE);
      return prefs.getBoolean("com.solbevo.horizon.client.android.settings." + key, false);
   }

   @Override
   public void onDevicesEnumerated(ViewUsbEnumData[] devices) {
      // The first list of a session is the start-up list; later ones bring inserted devices.
      String key = this.listed ? "PREF_AUTO_CONNECT_USB_ON_INSERT" : "PREF_AUTO_CONNECT_USB_ON_STARTUP";
      boolean connect = this.connected && this.focused && this.isAutoConnect(key);
      this.listed = true;
      for (ViewUsbEnumData device : devices) {
         if (this.knownDevices.add(device.id) && connect) {
            AppLog.info(TAG, "Redirect USB device " + device.name);
            this.client.sendConnectDevice(device.id);
         }
      }
   }

   @Override
   public void onDeviceAttached(long deviceId) {
      AppLog.info(TAG, "USB device " + deviceId + " redirected");
   }

   @Override
   public void onDeviceDetached(long deviceId) {
      AppLog.info(TAG, "USB device " + deviceId + " released");
   }

   @Override
   public void onEnumerateRequested() {
      if (this.connected) {
         this.client.sendRefreshDevices();
      }
   }

   @Override
   public void onEnumerationStarted() {
      this.connected = this.client != null;
      AppLog.debug(TAG, "USB enumeration started");
   }

   @Override
   public void onUsbClosed() {
      AppLog.debug(TAG, "USB channel closed");
   }

   @Override
   public void onUsbDetached() {
      AppLog.debug(TAG, "USB channel detached");
   }

   @Override
   public void onUsbError(int errorCode, String message) {
      AppLog.error(TAG, "USB error " + errorCode + ": " + message);
   }

   @Override
   public void onUsbReady() {
      AppLog.debug(TAG, "USB channel ready");
   }
}
