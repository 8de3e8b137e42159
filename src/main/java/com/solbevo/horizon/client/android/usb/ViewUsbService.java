/*
 * Handles a bound client's requests over a Messenger and keeps two pieces of state keyed by device
 * id: open connections in redirected and ids waiting for permission in pending. Request 1 must
 * come first, because it stores the reply Messenger and the launch item id that every later
 * channel call and reply uses; until then, replies are dropped. A redirect runs findDevice, the
 * permission check, openDevice and then viewUsb.connectDevice, and the channel later confirms
 * through onUsbDeviceConnected. A client detach and a channel disconnect both end in release,
 * which closes the connection and tells the client.
 */
package com.solbevo.horizon.client.android.usb;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.cdk.ViewUsb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Service end of the Messenger link that UsbServiceClient binds to. It lists the devices that
 * UsbManager reports, opens the ones the client redirects and hands them to the USB channel of
 * the session (cdk.ViewUsb).
 */
public class ViewUsbService extends Service implements ViewUsb.OnUsbEventListener {
   private static final String TAG = "ViewUsbService";
   /**
    * Requests are handled on the main thread, the same thread that runs the broadcast receiver,
    * which is registered without a handler.
    */
   private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message msg) {
         ViewUsbService.this.handleRequest(msg);
      }
   });
   /**
    * An entry exists only after connectDevice returned 0, and its connection stays open until
    * release removes it.
    */
   private final Map<Long, UsbDeviceConnection> redirected = new HashMap<Long, UsbDeviceConnection>();
   // Devices to redirect as soon as the user allows access to them.
   private final Set<Long> pending = new HashSet<Long>();
   /**
    * Null before request 1 and again after a failed send; reply drops every message while it is
    * null.
    */
   private Messenger client;
   private String launchItemId;
   private UsbManager usbManager;
   private ViewUsb viewUsb;
   // A plugged or unplugged device makes the client ask for the list again.
   private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
         if (UsbHelper.ACTION_USB_PERMISSION.equals(intent.getAction())) {
            // remove is true only for an id this service asked permission for, so an answer for
            // another device or a repeated answer is ignored. A denial still clears the id from
            // pending.
            if (device != null && ViewUsbService.this.pending.remove((long) device.getDeviceId())
                  && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
               ViewUsbService.this.redirect(device.getDeviceId());
            }
            return;
         }
         if (device != null && UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
            ViewUsbService.this.detach(device.getDeviceId());
         }
         // Attach and detach broadcasts both send message 5 without data; the device list itself
         // goes out on request 9.
         ViewUsbService.this.reply(5, null);
      }
   };

   @Override
   public void onCreate() {
      super.onCreate();
      this.usbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
      this.viewUsb = new ViewUsb();
      this.viewUsb.initFields();
      this.viewUsb.setOnUsbEventListener(this);
      IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
      filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
      filter.addAction(UsbHelper.ACTION_USB_PERMISSION);
      this.registerReceiver(this.usbReceiver, filter, Context.RECEIVER_EXPORTED);
   }

   @Override
   public IBinder onBind(Intent intent) {
      return this.messenger.getBinder();
   }

   @Override
   public void onDestroy() {
      this.unregisterReceiver(this.usbReceiver);
      this.stopSession();
      super.onDestroy();
   }

   private void handleRequest(Message msg) {
      Bundle data = msg.getData();
      // Has to be set before getParcelable reads ViewUsbConnectionInfo, because otherwise the
      // bundle may be unparcelled with a loader that cannot find the class.
      data.setClassLoader(ViewUsbConnectionInfo.class.getClassLoader());
      switch (msg.what) {
         case 1: {
            // Stored first, so the reply on the next line already reaches this client. Without
            // connection info, no channel is opened and onUsbChannelOpened never follows.
            this.client = msg.replyTo;
            this.launchItemId = data.getString("EXTRA_USB_LAUNCH_ITEM_ID");
            ViewUsbConnectionInfo info = data.getParcelable("EXTRA_VIEW_USB_CONNECTION_INFO");
            // The devices are listed once the session's USB channel is open (onUsbChannelOpened).
            this.reply(12, null);
            if (info != null) {
               this.viewUsb.connectUSB(this.launchItemId, info.address, info.port, info.channelTicket, null, null);
            }
            break;
         }
         case 2:
            this.redirect(data.getLong("EXTRA_DEVICE_ID"));
            break;
         case 3:
            this.detach(data.getLong("EXTRA_DEVICE_ID"));
            break;
         case 4:
            this.stopSession();
            // Message 17 is sent even when nothing was redirected.
            this.reply(17, null);
            break;
         case 9:
            this.sendDevices();
            break;
      }
   }

   /**
    * A linear scan of the attached devices; it returns null once the device has been unplugged.
    */
   private UsbDevice findDevice(long id) {
      for (UsbDevice device : this.usbManager.getDeviceList().values()) {
         if (device.getDeviceId() == id) {
            return device;
         }
      }
      return null;
   }

   /**
    * Lists every attached device, redirected or not; when there is none, the client gets an empty
    * array.
    */
   private void sendDevices() {
      List<ViewUsbEnumData> devices = new ArrayList<ViewUsbEnumData>();
      for (UsbDevice device : this.usbManager.getDeviceList().values()) {
         devices.add(new ViewUsbEnumData(device));
      }
      Bundle data = new Bundle();
      data.putParcelableArray("EXTRA_USB_DEVICES", devices.toArray(new ViewUsbEnumData[0]));
      this.reply(8, data);
   }

   // The device is opened here and then handed to the session's USB channel, which reports it
   // connected. Without the user's USB permission it waits for the permission broadcast.
   private void redirect(long id) {
      UsbDevice device = this.findDevice(id);
      // A repeated redirect for the same id does nothing.
      if (device == null || this.redirected.containsKey(id)) {
         return;
      }
      // After the user answers, the permission broadcast calls redirect again for the same id, and
      // this time hasPermission passes.
      if (!this.usbManager.hasPermission(device)) {
         this.pending.add(id);
         UsbHelper.getInstance(this).requestPermission(device);
         return;
      }
      UsbDeviceConnection connection = this.usbManager.openDevice(device);
      // -1 marks an openDevice failure, and connectDevice returns 0 on success. For example, a
      // null connection gives result -1, which reaches the client as message 18 with
      // EXTRA_USB_MSG_ID -1.
      int result = connection == null ? -1 : this.viewUsb.connectDevice(this.launchItemId, id);
      if (result != 0) {
         if (connection != null) {
            connection.close();
         }
         this.onUsbError(this.launchItemId, result, "Cannot redirect USB device " + device.getDeviceName());
         return;
      }
      // Stored only on success, so detach and release act only on devices the channel accepted.
      this.redirected.put(id, connection);
   }

   // Takes the device back from the session's USB channel, then releases it.
   private void detach(long id) {
      // Also cancels a pending permission request, so a later grant for this id is ignored.
      this.pending.remove(id);
      if (this.redirected.containsKey(id)) {
         this.viewUsb.disconnectDevice(this.launchItemId, id);
         this.release(id);
      }
   }

   private void release(long id) {
      // remove returns null after the first release, so a client detach followed by the channel's
      // onUsbDeviceDisconnected closes the connection and sends 7 only once.
      UsbDeviceConnection connection = this.redirected.remove(id);
      if (connection != null) {
         connection.close();
         this.reply(7, this.deviceData(id));
      }
   }

   private void stopSession() {
      this.pending.clear();
      // The keys are copied because detach removes entries from redirected; iterating the live
      // keySet would throw ConcurrentModificationException.
      for (Long id : new ArrayList<Long>(this.redirected.keySet())) {
         this.detach(id);
      }
      // Null when request 1 never arrived, and then there is no channel to close.
      if (this.launchItemId != null) {
         this.viewUsb.disconnectUSB(this.launchItemId);
      }
   }

   private void reply(int what, Bundle data) {
      if (this.client == null) {
         return;
      }
      Message msg = Message.obtain(null, what);
      if (data != null) {
         msg.setData(data);
      }
      try {
         this.client.send(msg);
      } catch (RemoteException e) {
         AppLog.error(TAG, "USB client is gone: " + e);
         this.client = null;
      }
   }

   private Bundle deviceData(long id) {
      Bundle data = new Bundle();
      data.putLong("EXTRA_DEVICE_ID", id);
      return data;
   }

   @Override
   public void onUsbDeviceConnected(String sessionId, long id) {
      // A confirmation for a device already released or never redirected here is not passed on.
      if (this.redirected.containsKey(id)) {
         this.reply(6, this.deviceData(id));
      }
   }

   @Override
   public void onUsbDeviceDisconnected(String sessionId, long id) {
      this.release(id);
   }

   @Override
   public void onUsbError(String sessionId, int errorCode, String message) {
      Bundle data = new Bundle();
      data.putInt("EXTRA_USB_MSG_ID", errorCode);
      data.putString("EXTRA_USB_MSG_STRING", message);
      this.reply(18, data);
   }

   @Override
   public void onUsbChannelOpened(String sessionId) {
      // Sends 16 first and then the device list, so the client hears the channel is open before it
      // gets the devices.
      this.reply(16, null);
      this.sendDevices();
   }
}
