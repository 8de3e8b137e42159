package rdpdr;

import android.content.Context;
import android.os.Environment;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.Native;

/**
 * Drive (device) redirection of a session. When the agent's redirection channel is up, the agent
 * allows folder redirection and the storage redirection setting is on, the device's storage is
 * shared with the remote desktop through the command "share <folder>", and "unshare <folder>"
 * takes it back.
 */
public class RdpdrManager {
   private static RdpdrManager instance;
   private final Context context;
   private boolean rdpdrEnabled;
   private boolean folderRedirectionEnabled;
   private boolean shared;

   private RdpdrManager(Context context) {
      this.context = context;
   }

   public static synchronized RdpdrManager getInstance(Context context) {
      if (instance == null) {
         instance = new RdpdrManager(context.getApplicationContext());
      }
      return instance;
   }

   public void setRdpdrEnabled(boolean enabled) {
      this.rdpdrEnabled = enabled;
      this.refresh();
   }

   public void setFolderRedirectionEnabled(boolean enabled) {
      this.folderRedirectionEnabled = enabled;
      this.refresh();
   }

   private void refresh() {
      boolean wanted = this.rdpdrEnabled && this.folderRedirectionEnabled && this.context.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE)
            .getBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true);
      if (wanted != this.shared) {
         this.shared = wanted;
         String folder = Environment.getExternalStorageDirectory().getPath();
         AppLog.debug("RdpdrManager", (wanted ? "Share " : "Unshare ") + folder);
         Native.getInstance().nativeSendRdpdrCmd((wanted ? "share " : "unshare ") + folder);
      }
   }
}
