/*
 * Tests how DataBackupMigrator copies settings and brokers from an older app's backup content
 * provider into the migrated preferences and DatabaseAdapter. It also tests the migrator's request
 * for the older app's grant-permission activity. BackupProvider answers the "AppSettingsData"
 * selection with key/value rows and any other selection with broker rows. The older app counts as
 * installed only when a package named by the migrator's own oldAppPackage field is in the package
 * manager. The constructor callback sets permissionActivityMissing, so the test can see when no
 * activity handles the grant action.
 */
package migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.solbevo.horizon.client.android.BrokerInfo;
import com.solbevo.horizon.client.android.DatabaseAdapter;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;
import com.solbevo.horizon.client.android.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataBackupMigratorTest {
    /** The old app's backup provider: app settings and brokers, chosen by the selection. */
    public static class BackupProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The selection decides which table is returned. Values arrive as strings: "75" and
            // "2" are later read back as ints, and "true" as a boolean.
            if ("AppSettingsData".equals(selection)) {
                MatrixCursor c = new MatrixCursor(new String[]{"Key", "Value"});
                c.addRow(new Object[]{"old.settings.PREF_KEY_TOUCHPAD_SENSITIVITY", "75"});
                c.addRow(new Object[]{"old.ssl.SecurityMode", "2"});
                c.addRow(new Object[]{"ENABLE_SECONDARY_DISPLAY", "true"});
                c.addRow(new Object[]{"old.settings.PREF_KEY_UNMAPPED", "x"});
                return c;
            }
            // Broker rows carry URL, nickname and a trusted value given as text or null.
            MatrixCursor c = new MatrixCursor(new String[]{"DbBrokerUrl", "DbBrokerNickname", "DbBrokerTrusted"});
            c.addRow(new Object[]{"broker.example.com", "Office", "true"});
            // A row with no trusted value is copied as not trusted, and the others still come.
            c.addRow(new Object[]{"home.example.com", "Home", null});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application app;
    private Activity activity;
    private boolean permissionActivityMissing;
    /**
     * The callback runs only when the migrator finds no activity for its grant request. It leaves
     * a flag the test can check.
     */
    private final DataBackupMigrator migrator = new DataBackupMigrator(() -> permissionActivityMissing = true);
    private String oldPackage;

    @Before
    public void setUp() {
        // Clearing the adapter's singleton makes it open its database against this test's
        // application rather than one held from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // The preference helper needs the application context before the migrator writes any
        // settings.
        SharedPreferencesUtil.setAppContext(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The package name is read from the migrator itself. The installed package and provider
        // then match exactly what it looks for.
        oldPackage = ReflectionHelpers.getField(migrator, "oldAppPackage");
    }

    @Test
    public void theOldAppsSettingsAndBrokersAreCopied() {
        PackageInfo old = new PackageInfo();
        old.packageName = oldPackage;
        old.versionCode = 1241220002;
        shadowOf(app.getPackageManager()).installPackage(old);
        ProviderInfo info = new ProviderInfo();
        // Adding the provider to the package manager and creating it with the same info makes
        // resolver queries on this authority reach BackupProvider.
        info.authority = "com.horizon.view.client.android.provider.DataBackupContentProvider";
        info.packageName = oldPackage;
        info.name = BackupProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        Robolectric.buildContentProvider(BackupProvider.class).create(info);
        assertTrue(migrator.isOldAppInstalled(app));

        migrator.migrate(activity);

        SharedPreferences prefs = Utility.getMigratedPreferences(app);
        // Example: the row "old.settings.PREF_KEY_TOUCHPAD_SENSITIVITY" with value "75" is stored
        // under the new settings prefix as the int 75. "old.ssl.SecurityMode" becomes
        // "Ssl.SecurityMode" with value 2.
        assertEquals(75, prefs.getInt("com.solbevo.horizon.client.android.settings.PREF_KEY_TOUCHPAD_SENSITIVITY", 0));
        assertEquals(2, prefs.getInt("Ssl.SecurityMode", 0));
        assertTrue(prefs.getBoolean("ENABLE_SECONDARY_DISPLAY", false));
        // This flag marks that data was taken over from the older app.
        assertTrue(prefs.getBoolean("BackUpDataFromOldApp", false));
        BrokerInfo broker = DatabaseAdapter.getBroker(app, "com_solbevo_horizon_client_android_db_server_url",
                "broker.example.com");
        assertEquals("Office", broker.nickname);
        // "true" maps to the trusted constant. The row with a null trusted value maps to the
        // not-trusted constant.
        assertEquals("com_solbevo_horizon_client_android_trusted", broker.trusted);
        assertEquals("com_solbevo_horizon_client_android_not_trusted", DatabaseAdapter.getBroker(app,
                "com_solbevo_horizon_client_android_db_server_url", "home.example.com").trusted);
    }

    @Test
    public void withoutTheOldAppOrItsPermissionActivityNothingIsCopied() {
        assertFalse(migrator.isOldAppInstalled(app));

        // The backup provider alone, with no old app owning it, is not read.
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.horizon.view.client.android.provider.DataBackupContentProvider";
        info.packageName = "org.example.other";
        Robolectric.buildContentProvider(BackupProvider.class).create(info);
        migrator.migrate(activity);
        assertFalse(Utility.getMigratedPreferences(app).contains("Ssl.SecurityMode"));
        assertEquals(null, DatabaseAdapter.getBroker(app, "com_solbevo_horizon_client_android_db_server_url",
                "broker.example.com"));

        // checkActivities(true) makes starting an activity with no matching component fail.
        // requestPermissionActivity then takes its missing path and calls the callback.
        shadowOf(app).checkActivities(true);
        migrator.requestPermissionActivity(activity);
        assertTrue(permissionActivityMissing);

        permissionActivityMissing = false;
        // The default category is added because startActivity resolves implicit intents only
        // against filters that include it.
        IntentFilter grant = new IntentFilter("com.horizon.client.GRANT_CONTENT_PERMISSION");
        grant.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(oldPackage, "Grant"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(oldPackage, "Grant"), grant);
        migrator.requestPermissionActivity(activity);
        assertFalse(permissionActivityMissing);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.horizon.client.GRANT_CONTENT_PERMISSION", started.intent.getAction());
        // The grant activity is started for result with request code 1001.
        assertEquals(1001, started.requestCode);
    }
}
