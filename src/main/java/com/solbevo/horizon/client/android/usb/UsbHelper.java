/*
 * Requests USB permission for plugged-in devices. start registers a receiver for attach broadcasts
 * and then walks the devices already present. Both paths go through requestPermission, which skips
 * devices that are already permitted. The user's answer comes back as an ACTION_USB_PERMISSION
 * broadcast limited to this package.
 */
package com.solbevo.horizon.client.android.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.solbevo.horizon.client.android.AppLog;

/**
 * Watches devices plugged into this device and asks the user for USB access to each, so the
 * session can open it when it is redirected.
 */
public class UsbHelper {
   /**
    * Package-private, so classes in this package can filter for the permission answer.
    */
   static final String ACTION_USB_PERMISSION = "com.solbevo.horizon.client.android.USB_PERMISSION";
   private static UsbHelper instance;
   private final Context context;
   private final UsbManager usbManager;
   /**
    * Stops start from registering the attach receiver twice; nothing in this class resets it, so
    * start runs its body at most once per instance.
    */
   private boolean started;
   private BroadcastReceiver attachReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Broadcasts without a device extra are ignored.
         UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
         if (device != null) {
            UsbHelper.this.requestPermission(device);
         }
      }
   };

   private UsbHelper(Context context) {
      this.context = context;
      this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
   }

   public static synchronized UsbHelper getInstance(Context context) {
      if (instance == null) {
         // The application context is kept, so the singleton does not hold whichever activity
         // first asked for it.
         instance = new UsbHelper(context.getApplicationContext());
      }
      return instance;
   }

   // Asks for access to the devices already plugged in and to each one plugged in later.
   public void start() {
      // When host mode is missing, start returns without setting started, so a later call checks
      // again.
      if (this.started || !this.isRedirectionEnabled()) {
         return;
      }
      this.started = true;
      // RECEIVER_EXPORTED lets the system's attach broadcast reach this receiver, which is
      // registered at run time.
      this.context.registerReceiver(this.attachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED), Context.RECEIVER_EXPORTED);
      for (UsbDevice device : this.usbManager.getDeviceList().values()) {
         this.requestPermission(device);
      }
   }

   // Redirection needs USB host mode.
   public boolean isRedirectionEnabled() {
      // usbManager is null when the system offers no USB service, and start only goes on past this
      // check, so the null case never reaches requestPermission.
      return this.usbManager != null && this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
   }

   void requestPermission(UsbDevice device) {
      // A device already granted is skipped, so plugging it in again shows no prompt.
      if (this.usbManager.hasPermission(device)) {
         return;
      }
      AppLog.debug("UsbHelper", "Request permission for USB device " + device.getDeviceName());
      Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(this.context.getPackageName());
      // Request code 0 and an equal intent for every device mean each request reuses one
      // PendingIntent. FLAG_MUTABLE lets the system add the device and the grant result to it.
      this.usbManager.requestPermission(device, PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_MUTABLE));
   }
}
