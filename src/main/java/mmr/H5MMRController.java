package mmr;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.h5mmr.H5MMRManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.media.PermissionHelper;

/**
 * Java half of HTML5 multimedia redirection. While a redirected page is active and the
 * geolocation setting is on, the device's location is sent to the page through the manager.
 */
public class H5MMRController implements LocationListener {
   private final Context context;
   private H5MMRManager manager;
   private boolean active;
   private boolean enabled;
   private boolean listening;

   public H5MMRController(Context context) {
      this.context = context;
      this.enabled = context.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE)
            .getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_GEOLOCATION", false);
   }

   public void setManager(H5MMRManager manager) {
      this.manager = manager;
   }

   public void setActive(boolean active) {
      this.active = active;
      this.refresh();
   }

   public void enable() {
      this.enabled = true;
      this.refresh();
   }

   public void disable() {
      this.enabled = false;
      this.refresh();
   }

   // The location permission was granted after refresh asked for it.
   public void onPermissionGranted() {
      this.refresh();
   }

   private void refresh() {
      LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
      boolean wanted = this.active && this.enabled;
      if (wanted && !this.listening) {
         // true: the permission is missing and was asked for; onPermissionGranted comes back here.
         if (PermissionHelper.getInstance().requestLocationPermission(this.context)) {
            return;
         }
         this.listening = true;
         String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
         locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
         Location last = locationManager.getLastKnownLocation(provider);
         if (last != null) {
            this.onLocationChanged(last);
         }
      } else if (!wanted && this.listening) {
         this.listening = false;
         locationManager.removeUpdates(this);
      }
   }

   // The position goes to the page as the coordinates of an HTML5 Position.
   @Override
   public void onLocationChanged(Location location) {
      try {
         JSONObject info = new JSONObject();
         info.put("latitude", location.getLatitude());
         info.put("longitude", location.getLongitude());
         info.put("accuracy", location.getAccuracy());
         info.put("altitude", location.getAltitude());
         info.put("heading", location.getBearing());
         info.put("speed", location.getSpeed());
         info.put("timestamp", location.getTime());
         this.manager.sendGpsInfo(info.toString());
      } catch (JSONException e) {
         AppLog.error("H5MMRController", "Cannot encode the location: " + e);
      }
   }
}
