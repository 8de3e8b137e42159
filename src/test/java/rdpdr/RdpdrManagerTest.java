package rdpdr;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.NativeCallbacks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RdpdrManagerTest {

   @Test
   public void storageIsSharedOnlyWhileTheSettingAndTheAgentAllowIt() {
      final List<String> commands = new ArrayList<String>();
      ReflectionHelpers.setStaticField(Native.class, "instance", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{NativeCallbacks.class}, (proxy, method, args) -> {
               if (method.getName().equals("nativeSendRdpdrCmd")) {
                  commands.add((String) args[0]);
               }
               return null;
            }));
      Application app = RuntimeEnvironment.getApplication();
      SharedPreferences prefs = app.getSharedPreferences("app_default_prefs", Context.MODE_PRIVATE);
      prefs.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", false).commit();
      RdpdrManager manager = RdpdrManager.getInstance(app);
      manager.setRdpdrEnabled(true);
      manager.setFolderRedirectionEnabled(true);
      assertEquals(0, commands.size());

      prefs.edit().putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_AUTO_STORAGE_REDIR", true).commit();
      manager.setFolderRedirectionEnabled(true);
      manager.setRdpdrEnabled(false);
      String folder = Environment.getExternalStorageDirectory().getPath();
      assertEquals("[share " + folder + ", unshare " + folder + "]", commands.toString());
   }
}
