/*
 * Robolectric tests of two settings sources: the locale pushed from I18n to the library, recorded
 * in CdkShadows.settings, and a tuning file in external storage read through Utility. The file is
 * written before any getter runs, so each reads the values written.
 */
package com.solbevo.horizon.client.android.cdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.solbevo.horizon.client.android.BlastConnectionParams;
import com.solbevo.horizon.client.android.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocaleAndTuningTest {

    @Test
    public void aShippedLanguageReachesTheLibraryAndAMissingOneLeavesItReset() {
        I18n i18n = I18n.getInstance();
        i18n.setAssetManager(RuntimeEnvironment.getApplication().getAssets());

        // No en_US file ships: the language file is used and the full locale recorded.
        i18n.setLocale(Locale.US);
        assertEquals("en_US", CdkShadows.settings.get("locale"));

        i18n.setLocale(Locale.JAPAN);
        // No Japanese file ships, so the locale entry is removed rather than set.
        assertFalse(CdkShadows.settings.containsKey("locale"));
    }

    @Test
    public void theTuningFileSetsTheBlastParametersAndConnectionCounts() throws Exception {
        File config = new File(Environment.getExternalStorageDirectory(), "hcconfig.txt");
        config.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(config)) {
            // Out of these lines, DSCP 64 is not taken and the parameter stays -1, and a TCP count
            // of 50 comes back as 20.
            w.write("enableBlastNetworkTcpBwe=false\nqosPolicyDscpCOutTCPv4=46\nqosPolicyDscpCOutUDPv6=64\n"
                    + "BENITTCPConnectionCount=50\nBENITUDPConnectionCount=3\nBENITServerConnectionMode=TCP\n"
                    + "enableLogMethodTracing=true\n");
        }
        assertTrue(Utility.isMethodTracingEnabled());

        BlastConnectionParams params = Utility.getBlastConnectionParams();
        assertFalse(params.enableBlastNetworkTcpBwe);
        // Absent from the file, yet read as true.
        assertTrue(params.enableBlastNetworkVVCQoSPolicy);
        assertEquals(46, params.qosPolicyDscpCOutTCPv4);
        assertEquals(-1, params.qosPolicyDscpCOutUDPv6);
        assertEquals(20, Utility.getTcpConnectionCount());
        assertEquals(3, Utility.getUdpConnectionCount());
        assertEquals("TCP", Utility.getServerConnectionMode());
    }
}
