/*
 * Runs the launcher's posture-app check and identity-portal redirect against a launcher activity
 * that is built but never set up, then checks which activities they start and what they store in
 * the migrated preferences. The first test calls the launch path with no posture app installed and
 * again with a package of that name carrying an unexpected signature. It expects no activity start
 * and a warning that is skipped but not hidden. The second test saves a broker's portal host and
 * checks that the redirect URI is built on the first call and refused on the second.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.solbevo.horizon.client.android.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Device posture through the posture app, and the identity-portal redirect, as the launcher runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LauncherPolicyTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own launcher and reads the
     * same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SolbevoHorizonPcoipActivity launcher = Robolectric.buildActivity(SolbevoHorizonPcoipActivity.class).get();

    @Test
    public void withThePostureAppAbsentOrWronglySignedNothingIsSent() {
        // The controller is tied to the launcher, so any activity it starts is recorded on the
        // launcher's shadow.
        OpswatController posture = OpswatController.createInstance(launcher);
        SharedPreferences prefs = Utility.getMigratedPreferences(app);

        // The first launch attempt runs with no package of that name installed, and the second
        // runs after an impostor is installed. The single assertion below covers both attempts.
        posture.launchOpswat();
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = "com.opswat.gears";
        impostor.signatures = new Signature[]{new Signature("30820102")};
        shadowOf(app.getPackageManager()).installPackage(impostor);
        posture.launchOpswat();
        assertNull(shadowOf(launcher).getNextStartedActivity());

        // Coming back without a launch hides nothing; the warning is skipped while no genuine app is there.
        assertFalse(posture.onReturnFromOpswat());
        assertFalse(prefs.getBoolean("opswat_shared_device_id_key", false));
        assertTrue(posture.shouldSkipWarning());
        // With a default of true, this passes only if the key was actually written as false, so
        // skipping the warning stores the hide flag off rather than leaving it unset.
        assertFalse(prefs.getBoolean("opswat_warning_hide_key", true));
    }

    @Test
    public void theIdentityPortalRedirectOpensThePortalOfTheSavedHostOnce() {
        String broker = "https://broker.example.com";
        // Clearing the cached adapter makes the insert below go to an adapter built for this
        // test's application.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        DatabaseAdapter.insertBroker(app, broker, "Office", true);
        // Resetting the controller makes getInstance build one bound to this launcher.
        AccessPolicyController.resetInstance();
        AccessPolicyController policy = AccessPolicyController.getInstance(launcher);
        policy.saveBrokerInfo(broker, "portal.example.com", "sp1");
        assertTrue(policy.hasWs1Hostname(broker));
        // The launcher was never driven through its lifecycle, so it is marked resumed by hand
        // before the redirect.
        launcher.resumed = true;
        ConnectionParams params = new ConnectionParams();
        params.farmName = "Calc";
        params.args = "a b";

        assertTrue(policy.startWs1Redirect(broker, params));

        Intent view = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // spUrl is the broker without its scheme. relayInfo is "args=" plus the args with the
        // space encoded as %20, and that whole value is encoded again as a query value. So "a b"
        // becomes args%3Da%2520b.
        assertEquals("https://portal.example.com/?spId=sp1&spUrl=broker.example.com&resourceName=Calc"
                + "&relayInfo=args%3Da%2520b", view.getDataString());
        // A second redirect for the same broker and parameters is refused, so the portal opens
        // only once.
        assertFalse(policy.startWs1Redirect(broker, params));
    }
}
