package rdpdr;

import android.content.Context;

import com.solbevo.horizon.client.android.AppLog;

/**
 * Device redirection (drives and folders of this device in the remote session) as the session reports it.
 */
public final class RdpdrManager {
   private static RdpdrManager instance;

   private boolean rdpdrEnabled;
   private boolean folderRedirectionEnabled;

   private RdpdrManager() {
   }

   public static synchronized RdpdrManager getInstance(Context context) {
      if (instance == null) {
         instance = new RdpdrManager();
      }
      return instance;
   }

   public void setRdpdrEnabled(boolean enabled) {
      rdpdrEnabled = enabled;
      AppLog.debug("RdpdrManager", "device redirection " + enabled + ", folders " + folderRedirectionEnabled);
   }

   public void setFolderRedirectionEnabled(boolean enabled) {
      folderRedirectionEnabled = enabled;
      AppLog.debug("RdpdrManager", "device redirection " + rdpdrEnabled + ", folders " + enabled);
   }
}
