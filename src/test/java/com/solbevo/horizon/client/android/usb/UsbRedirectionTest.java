/*
 * Runs UsbRedirectionManager against a simulated USB host. A device is added to the shadow
 * UsbManager, and binding to ViewUsbService returns a real service instance. The manager's debug
 * log under the "UsbRedirectionManager" tag serves as the record of what it did. startRedirection
 * takes a session up to the point where the manager asks for permission to use the device. Each
 * test then sends the permission result, granted or denied, and checks the log or the number of
 * requests.
 */
package com.solbevo.horizon.client.android.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;


import com.solbevo.horizon.client.android.AppLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbRedirectionTest {

   /**
    * Vendor 0x1234 and product 0x5678 identify the device, and product name "Key" appears in the
    * log line "Redirect USB device Key". The final false in addOrUpdateUsbDevice registers it
    * without permission, which is why the manager must ask.
    */
   public static UsbDevice plugIn(Context context) {
      // A device as the USB host service describes one (the builder is hidden from apps).
      UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "Key", "1.0",
            new UsbConfiguration[0], "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
               public String getSerial(String packageName) {
                  return "serial";
               }
            });
      shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, false);
      return device;
   }

   /**
    * Only the message text is kept, in logging order, so whole sequences can be compared with one
    * assertEquals.
    */
   private static List<String> log() {
      List<String> lines = new ArrayList<String>();
      for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UsbRedirectionManager")) {
         lines.add(item.msg);
      }
      return lines;
   }

   /** Starts redirection in a session, with the device plugged in and auto-connect on, up to the permission request. */
   private static UsbRedirectionManager startRedirection(Application app) {
      // Debug logging must be on for the manager's messages to reach ShadowLog. The singleton is
      // reset so getInstance builds a manager for this test. Auto-connect is stored before the
      // manager exists.
      AppLog.setDebugEnabled(true);
      org.robolectric.util.ReflectionHelpers.setStaticField(UsbRedirectionManager.class, "instance", null);
      app.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("com.solbevo.horizon.client.android.settings.PREF_AUTO_CONNECT_USB_ON_STARTUP", true).commit();
      // setComponentNameAndServiceForBindService makes a bindService call for ViewUsbService hand
      // back this service's binder. That gives the manager a working channel without a real bind.
      ViewUsbService service = Robolectric.buildService(ViewUsbService.class).create().get();
      shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ViewUsbService.class),
            service.onBind(new Intent(app, ViewUsbService.class)));

      UsbRedirectionManager manager = UsbRedirectionManager.getInstance(app);
      manager.setConnectionInfo(new ViewUsbConnectionInfo("agent.local", 443, "ticket", "ab:cd", "sha-256"));
      manager.setUsbRedirectionStartupArgs(UsbRedirectionManager.buildStartupArgs(true, true, "item1"));
      // The manager is resumed and focused, then the looper is idled. Queued work runs until the
      // permission request, producing the three log lines checked below.
      manager.onActivityResumed();
      manager.setFocused(true);
      shadowOf(Looper.getMainLooper()).idle();
      return manager;
   }

   @Test
   public void attachedDeviceIsListedRedirectedOnceAllowedAndReleasedOnDisconnect() {
      Application app = RuntimeEnvironment.getApplication();
      UsbDevice device = plugIn(app);
      UsbRedirectionManager manager = startRedirection(app);
      List<String> expected = new ArrayList<String>();
      expected.add("USB enumeration started");
      expected.add("USB channel ready");
      expected.add("Redirect USB device Key");
      assertEquals(expected, log());

      // The user allows access to the device.
      ((UsbManager) app.getSystemService(Context.USB_SERVICE)).grantPermission(device);
      app.sendBroadcast(new Intent(UsbHelper.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
      shadowOf(Looper.getMainLooper()).idle();
      expected.add("USB device " + device.getDeviceId() + " redirected");
      assertEquals(expected, log());

      // Disconnecting releases the device before closing the channel. The last assert checks that
      // no service connection stays bound.
      manager.onSessionDisconnected();
      shadowOf(Looper.getMainLooper()).idle();
      expected.add("USB device " + device.getDeviceId() + " released");
      expected.add("USB channel closed");
      assertEquals(expected, log());
      assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
   }

   @Test
   public void aDeviceWhoseAccessIsDeniedIsNotAskedForAgain() {
      Application app = RuntimeEnvironment.getApplication();
      UsbDevice device = plugIn(app);
      startRedirection(app);
      // UsbHelper log lines are counted as a measure of permission requests. After the denial the
      // count must not grow, so the device is not asked for again.
      int requests = ShadowLog.getLogsForTag("UsbHelper").size();
      app.sendBroadcast(new Intent(UsbHelper.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(requests, ShadowLog.getLogsForTag("UsbHelper").size());
   }
}
