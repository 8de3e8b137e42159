/*
 * Checks that H5MMRManager sends device locations to MksEngine only while a page is running and
 * location permission has been granted. The geolocation preference is switched on and coarse
 * location is denied. A sendWebText callback with subcode 102 then starts the page, and simulated
 * positions are fed through the location shadow. Positions must reach the engine only after the
 * controller has been told the permission was granted, and none may arrive after the deinit
 * callback. The gps helper picks the location messages out of everything the engine received.
 */
package com.solbevo.horizon.client.android.h5mmr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.mks.MksEngine;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class H5MMRManagerTest {

   @Test
   public void aStartedPageGetsTheLocationOnceItIsPermitted() throws Exception {
      Application app = RuntimeEnvironment.getApplication();
      // commit() writes the preference synchronously, so it is already set when init runs.
      app.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", true).commit();
      shadowOf(app).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
      // As DesktopHelper starts it; the engine gets what sendGpsInfo sends.
      H5MMRManager.init(app, app);
      H5MMRManager manager = H5MMRManager.getInstance();
      List<String> sent = new ArrayList<String>();
      // received is a static list, so events from earlier tests are cleared first.
      MksEngine.received.clear();
      LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
      // The network provider must be enabled for simulated locations on it to be delivered.
      shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
      Location here = new Location(LocationManager.NETWORK_PROVIDER);
      here.setLatitude(48.5);
      here.setLongitude(9.25);

      // The page starts HTML5 multimedia redirection (web text subcode 102).
      manager.nativeCallback_sendWebText(1, 102, "");
      shadowOf(Looper.getMainLooper()).idle();
      // While permission is denied, a position is expected to produce no gps event.
      shadowOf(locations).simulateLocation(here);
      gps(sent);
      assertEquals(0, sent.size());

      shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
      // Permission is granted first and the controller is then told, so the position that follows
      // is sent.
      manager.h5mmrController.onPermissionGranted();
      shadowOf(locations).simulateLocation(here);
      shadowOf(Looper.getMainLooper()).idle();
      gps(sent);
      // The last message sent is JSON, holding the simulated latitude and longitude.
      JSONObject info = new JSONObject(sent.get(sent.size() - 1));
      assertEquals(48.5, info.getDouble("latitude"), 0);
      assertEquals(9.25, info.getDouble("longitude"), 0);

      // Deinit ends the page: no more positions are sent.
      int count = sent.size();
      manager.nativeCallback_h5mmrDeinit();
      shadowOf(Looper.getMainLooper()).idle();
      shadowOf(locations).simulateLocation(here);
      shadowOf(Looper.getMainLooper()).idle();
      gps(sent);
      assertEquals(count, sent.size());
   }

   /**
    * Keeps only events that begin with "gps " and strips those 4 characters, leaving the JSON
    * payload; the list passed in is cleared first.
    */
   private static void gps(List<String> sent) {
      sent.clear();
      for (String event : MksEngine.received) {
         if (event.startsWith("gps ")) {
            sent.add(event.substring(4));
         }
      }
   }
}
