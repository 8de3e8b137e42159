package status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.solbevo.horizon.client.android.R;

/**
 * Watches the device's network while a session runs and tells the user when it is lost, since the
 * session then stalls until it comes back.
 */
public class StatusManager {
   private final Context context;
   private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onLost(Network network) {
         new Handler(Looper.getMainLooper()).post(() ->
                  Toast.makeText(StatusManager.this.context, R.string.network_unstable, Toast.LENGTH_LONG).show());
      }
   };

   public StatusManager(Context context) {
      this.context = context;
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      if (manager != null) {
         manager.registerDefaultNetworkCallback(callback);
      }
   }

   /** Stops watching when the session's screen goes. */
   public void release() {
      ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
      if (manager != null) {
         manager.unregisterNetworkCallback(callback);
      }
   }
}
