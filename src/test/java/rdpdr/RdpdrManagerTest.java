/*
 * Checks that RdpdrManager shares the external storage folder with the engine only while both the
 * auto storage preference and rdpdr are enabled. With the preference off, enabling rdpdr and
 * folder redirection sends no command. With the preference on, a second folder call sends "rdpdr
 * share" and turning rdpdr off sends "rdpdr unshare".
 */
package rdpdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.solbevo.horizon.client.android.LauncherHost;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.mks.MainLoop;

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
public class RdpdrManagerTest {

   @Test
   public void storageIsSharedOnlyWhileTheSettingAndTheAgentAllowIt() {
      // The machine ABI is reported and the library loaded before Native.create. The engine's
      // command list is cleared afterwards so only this test's commands remain.
      LauncherHost.reportMachineAbi();
      assertTrue(MainLoop.loadLibrary());
      Native.create();
      MksEngine.received.clear();
      Application app = RuntimeEnvironment.getApplication();
      SharedPreferences prefs = app.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE);
      prefs.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", false).commit();
      RdpdrManager manager = RdpdrManager.getInstance(app);
      manager.setRdpdrEnabled(true);
      manager.setFolderRedirectionEnabled(true);

      prefs.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true).commit();
      manager.setFolderRedirectionEnabled(true);
      manager.setRdpdrEnabled(false);
      String folder = Environment.getExternalStorageDirectory().getPath();
      List<String> commands = new ArrayList<String>();
      // Only commands starting with "rdpdr " are kept, so other engine traffic does not affect the
      // comparison.
      for (String event : MksEngine.received) {
         if (event.startsWith("rdpdr ")) {
            commands.add(event);
         }
      }
      assertEquals("[rdpdr share " + folder + ", rdpdr unshare " + folder + "]", commands.toString());
   }
}
