/*
 * Connects the app to ViewUsbService and passes USB requests and events between them as Android
 * Messenger messages. The constructor binds to the service. When the binding completes,
 * onServiceConnected sends a what=1 message that carries the launch item id, the connection info
 * and the reply messenger. After that, the send* methods post numbered commands through
 * serviceMessenger, each tagged with the same launch item id. Replies come in on
 * UsbMessageHandler, which picks a handle* method by msg.what; that method unpacks the Bundle and
 * calls the matching UsbCallback method.
 */
package com.solbevo.horizon.client.android.usb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

public class UsbServiceClient {
   /**
    * Field initializers run before the constructor body, so this connection already exists when
    * the constructor passes it to bindService.
    */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName name, IBinder service) {
         // serviceMessenger is assigned only here, so every send* method depends on this callback
         // having run first.
         UsbServiceClient.this.serviceMessenger = new Messenger(service);
         Bundle data = new Bundle();
         data.putString("EXTRA_USB_LAUNCH_ITEM_ID", UsbServiceClient.this.launchItemId);
         data.putParcelable("EXTRA_VIEW_USB_CONNECTION_INFO", UsbServiceClient.this.connectionInfo);
         Message msg = new Message();
         msg.what = 1;
         // The reply messenger travels with this first message, which gives the service a way to
         // send events back to UsbMessageHandler.
         msg.replyTo = UsbServiceClient.this.replyMessenger;
         msg.setData(data);

         try {
            UsbServiceClient.this.serviceMessenger.send(msg);
         } catch (RemoteException e) {
            // A failed send is only printed: there is no retry, and the callback is not told.
            e.printStackTrace();
         }

      }

      public void onServiceDisconnected(ComponentName name) {
      }
   };
   private final Context context;
   private String launchItemId;
   private ViewUsbConnectionInfo connectionInfo;
   /**
    * The no-argument Handler attaches to the Looper of the thread that constructs this client, so
    * every UsbCallback method runs on that thread. That thread must have a Looper, or construction
    * throws.
    */
   private Messenger replyMessenger = new Messenger(new UsbMessageHandler());
   private Messenger serviceMessenger;
   private UsbServiceClient.UsbCallback callback;

   private void handleError(Message msg) {
      Bundle bundle = msg.getData();
      // If the keys are missing, the Bundle gives 0 for the code and null for the message, and
      // those values go to onUsbError unchanged.
      int usbErrorCode = bundle.getInt("EXTRA_USB_MSG_ID");
      String errorMessage = bundle.getString("EXTRA_USB_MSG_STRING");
      this.callback.onUsbError(usbErrorCode, errorMessage);
   }

   private void handleReady(Message msg) {
      this.callback.onUsbReady();
   }

   private void handleClosed(Message msg) {
      this.callback.onUsbClosed();
   }

   private void handleEnumerationStart(Message msg) {
      this.callback.onEnumerationStarted();
   }

   private void handleDetached(Message msg) {
      this.callback.onUsbDetached();
   }

   private void handleDeviceAttached(Message msg) {
      Bundle data = msg.getData();
      long deviceId = data.getLong("EXTRA_DEVICE_ID");
      this.callback.onDeviceAttached(deviceId);
   }

   private void handleDeviceDetached(Message msg) {
      Bundle data = msg.getData();
      long deviceId = data.getLong("EXTRA_DEVICE_ID");
      this.callback.onDeviceDetached(deviceId);
   }

   private void handleDevicesEnumerated(Message msg) {
      Bundle data = msg.getData();
      // The Bundle was built in another process, so it needs this class loader to rebuild
      // ViewUsbEnumData objects.
      data.setClassLoader(ViewUsbEnumData.class.getClassLoader());
      Parcelable[] usbEnumData = data.getParcelableArray("EXTRA_USB_DEVICES");
      // The callback never gets null: a missing array becomes a zero-length ViewUsbEnumData[]. The
      // elements are copied one by one because a Parcelable[] cannot be cast to ViewUsbEnumData[].
      int usbEnumLength = usbEnumData != null ? usbEnumData.length : 0;
      ViewUsbEnumData[] enumDataArray = new ViewUsbEnumData[usbEnumLength];
      if (usbEnumData != null) {
         System.arraycopy(usbEnumData, 0, enumDataArray, 0, usbEnumLength);
      }
      this.callback.onDevicesEnumerated(enumDataArray);
   }

   private void handleEnumerateRequest(Message msg) {
      this.callback.onEnumerateRequested();
   }

   public UsbServiceClient(Context context, String launchItemId, ViewUsbConnectionInfo connectionInfo, UsbCallback callback) {
      this.launchItemId = launchItemId;
      this.connectionInfo = connectionInfo;
      this.callback = callback;
      this.context = context;
      Intent intent = new Intent(context, ViewUsbService.class);
      // BIND_AUTO_CREATE starts the service if it is not running. The connection arrives later and
      // asynchronously, so serviceMessenger is still null when the constructor returns.
      context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
   }

   /** Lets go of the service when the session ends. */
   public void unbind() {
      // Unbinding must use the same ServiceConnection instance that was passed to bindService.
      this.context.unbindService(this.serviceConnection);
   }

   /**
    * Only codes 10, 11, 14 and 15 are sent, with the code itself as msg.what. For example,
    * sendCommand(14) posts what=14 and returns true if the messenger accepted it. Any other code
    * returns false and sends nothing.
    */
   public boolean sendCommand(int command) {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", this.launchItemId);
      Message msg = new Message();
      switch (command) {
         case 10:
         case 11:
         case 14:
         case 15:
            msg.what = command;
            msg.setData(data);

            try {
               this.serviceMessenger.send(msg);
               return true;
            } catch (RemoteException e) {
               return false;
            }
         // The reply handler also uses 12 and 13, for enumeration-start and detached events, and
         // this method refuses to send them.
         case 12:
         case 13:
         default:
            return false;
      }
   }

   /**
    * Sends what=2 with the device id. A true result only means the messenger accepted the message,
    * not that the service connected the device.
    */
   public boolean sendConnectDevice(long deviceId) {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", this.launchItemId);
      data.putLong("EXTRA_DEVICE_ID", deviceId);
      Message msg = new Message();
      msg.what = 2;
      msg.setData(data);

      try {
         this.serviceMessenger.send(msg);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   /**
    * Same as sendConnectDevice, but with what=3.
    */
   public boolean sendDisconnectDevice(long deviceId) {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", this.launchItemId);
      data.putLong("EXTRA_DEVICE_ID", deviceId);
      Message msg = new Message();
      msg.what = 3;
      msg.setData(data);

      try {
         this.serviceMessenger.send(msg);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   /**
    * Sends what=9 with only the launch item id.
    */
   public boolean sendRefreshDevices() {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", this.launchItemId);
      Message msg = new Message();
      msg.what = 9;
      msg.setData(data);

      try {
         this.serviceMessenger.send(msg);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   /**
    * Sends what=4. This does not unbind, so unbind() still has to be called on its own.
    */
   public boolean sendStopSession() {
      Bundle data = new Bundle();
      data.putString("EXTRA_USB_LAUNCH_ITEM_ID", this.launchItemId);
      Message msg = new Message();
      msg.what = 4;
      msg.setData(data);

      try {
         this.serviceMessenger.send(msg);
         return true;
      } catch (RemoteException e) {
         return false;
      }
   }

   /**
    * Every method here is called from UsbMessageHandler on the Looper thread that constructed the
    * client.
    */
   interface UsbCallback {
      void onDeviceAttached(long deviceId);

      void onDeviceDetached(long deviceId);

      void onDevicesEnumerated(ViewUsbEnumData[] devices);

      void onEnumerateRequested();

      void onEnumerationStarted();

      void onUsbClosed();

      void onUsbDetached();

      void onUsbError(int errorCode, String message);

      void onUsbReady();
   }

   class UsbMessageHandler extends Handler {
      /**
       * Codes with no case, including the ones this client sends out, fall through the switch and
       * are ignored.
       */
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case 5:
               UsbServiceClient.this.handleEnumerateRequest(msg);
               break;
            case 6:
               UsbServiceClient.this.handleDeviceAttached(msg);
               break;
            case 7:
               UsbServiceClient.this.handleDeviceDetached(msg);
               break;
            case 8:
               UsbServiceClient.this.handleDevicesEnumerated(msg);
               break;
            case 12:
               UsbServiceClient.this.handleEnumerationStart(msg);
               break;
            case 13:
               UsbServiceClient.this.handleDetached(msg);
               break;
            case 16:
               UsbServiceClient.this.handleReady(msg);
               break;
            case 17:
               UsbServiceClient.this.handleClosed(msg);
               break;
            case 18:
               UsbServiceClient.this.handleError(msg);
         }

      }
   }
}
