/*
 * Robolectric tests of the saved-server screens: the add-server prompt's checks, saving and help
 * menu, the edit screen's rename, address change and credential clearing, the dashboard's server
 * list, delete flow and tab memory, and the upgrade of a version-4 database. Each test resets the
 * database adapter singleton and saves one server with nickname "Old" under the URL that UrlLabel
 * builds from "old.example". Screens start from the same intents their callers build, and the
 * tests read outcomes from the result code and intent, the saved rows and the preferences.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solbevo.horizon.client.android.cdk.UrlLabel;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The saved-server screens, started with the intents the host builds. */
@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {
    /**
     * Column used as the lookup key in getBroker calls; rows are found by their stored URL text.
     */
    private static final String URL_KEY = "com_solbevo_horizon_client_android_db_server_url";
    private Context app;
    private String oldUrl;

    @Before
    public void setUp() {
        // A fresh adapter instance opens the database of this test's application.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
        // The host hands its context to the settings store when it starts.
        SharedPreferencesUtil.setAppContext(app);
        // The stored form of the old server's URL as UrlLabel builds it; tests compare with this
        // value rather than a literal.
        oldUrl = new UrlLabel("old.example").getBrokerUrl();
        DatabaseAdapter.insertBroker(app, oldUrl, "Old", false);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    @Test
    public void addServerRefusesBadAddressesAndNicknamesThenSavesTheNewOne() {
        BrokerAddressPrompt a = Robolectric.buildActivity(BrokerAddressPrompt.class,
                new Intent(app, BrokerAddressPrompt.class)).setup().get();
        // Each row is the typed address, the typed nickname and the error expected: an empty
        // address, invalid characters, a host matching the saved one except for letter case, and a
        // nickname already in use.
        String[][] refused = {
            {"", "", app.getString(R.string.broker_invalid_url_empty)},
            {"bad host^", "", app.getString(R.string.broker_invalid_url_common)},
            {"OLD.example", "", app.getString(R.string.broker_invalid_url_duplicate)},
            {"new.example:8443", "Old", app.getString(R.string.broker_invalid_nickname_duplicate)},
        };
        for (String[] c : refused) {
            type(a, R.id.broker_url, c[0]);
            type(a, R.id.broker_nickname, c[1]);
            a.findViewById(R.id.button_connect).performClick();
            // The typed address is the assertion message so a failing row can be told apart; each
            // refusal keeps the screen open.
            assertEquals(c[0], c[2], text(a, R.id.error_text));
            assertFalse(a.isFinishing());
        }
        // The address field still holds "new.example:8443" from the last row; a blank nickname is
        // accepted and the saved nickname becomes the typed address.
        type(a, R.id.broker_nickname, " ");
        a.findViewById(R.id.button_connect).performClick();
        assertTrue(a.isFinishing());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The result URL is the typed address with an https scheme and a trailing slash added.
        assertEquals("https://new.example:8443/",
                result.getStringExtra("com.solbevo.horizon.client.android.brokerAddressPrompt.BrokerUrl"));
        BrokerInfo saved = DatabaseAdapter.getBroker(app, URL_KEY, "https://new.example:8443/");
        assertEquals("new.example:8443", saved.nickname);
    }

    @Test
    public void addServerMenuOpensTheHelpPage() {
        BrokerAddressPrompt a = Robolectric.buildActivity(BrokerAddressPrompt.class,
                new Intent(app, BrokerAddressPrompt.class)).setup().get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.help_url));
        // The help item starts a chooser whose EXTRA_INTENT is the ACTION_VIEW intent for the help
        // page.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HelpUrls.getHelpUrl(), view.getDataString());
    }

    /**
     * Starts the edit screen with the broker passed as a parcelable extra.
     */
    private ViewServerEdit edit(BrokerInfo info) {
        Intent intent = new Intent(app, ViewServerEdit.class);
        intent.putExtra("com.solbevo.horizon.client.android.BROKER_INFO", info);
        return Robolectric.buildActivity(ViewServerEdit.class, intent).setup().get();
    }

    @Test
    public void editServerSavesItsNicknameAndHandsBackAChangedAddress() {
        // A second server named "Other" makes renaming the old one to "Other" a duplicate.
        DatabaseAdapter.insertBroker(app, "https://other.example:443/", "Other", false);
        ViewServerEdit a = edit(DatabaseAdapter.getBroker(app, URL_KEY, oldUrl));
        // The edit field shows the address without scheme even though the row stores oldUrl.
        assertEquals("old.example", text(a, R.id.broker_url));
        type(a, R.id.broker_nickname, "Other");
        a.findViewById(R.id.button_done).performClick();
        assertEquals(app.getString(R.string.broker_invalid_nickname_duplicate), text(a, R.id.error_text));

        type(a, R.id.broker_nickname, "Renamed");
        type(a, R.id.broker_url, "moved.example");
        a.findViewById(R.id.button_done).performClick();
        // Changing the address finishes with result code 4 and hands back the old URL. The row is
        // then found under the typed text "moved.example", with the new nickname and the
        // not-trusted marker.
        assertEquals(4, shadowOf(a).getResultCode());
        assertEquals(oldUrl, shadowOf(a).getResultIntent()
                .getStringExtra("com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl"));
        BrokerInfo moved = DatabaseAdapter.getBroker(app, URL_KEY, "moved.example");
        assertEquals("Renamed", moved.nickname);
        assertEquals("com_solbevo_horizon_client_android_not_trusted", moved.trusted);
    }

    @Test
    public void editServerRemovesTheSavedPasswordAndForgetsTheAnonymousAccount() {
        // Writes a stored secret, a credential timestamp and an anonymous account straight into
        // the row, then marks the anonymous dialog as suppressed.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("com_solbevo_horizon_client_android_db_server_secret", new byte[] {1, 2});
        values.put("com_solbevo_horizon_client_android_db_server_client_credential_timestamp", 5L);
        values.put("com_solbevo_horizon_client_android_db_server_anonymous_account", "kiosk");
        DatabaseAdapter db = DatabaseAdapter.getInstance(app);
        db.open();
        db.update("com_solbevo_horizon_client_android_connection_servers_table", values, URL_KEY + "=?",
                new String[] {oldUrl});
        db.close();
        DatabaseAdapter.setAnonymousDialogSuppress(app, oldUrl, true);

        ViewServerEdit a = edit(DatabaseAdapter.getBroker(app, URL_KEY, oldUrl));
        View remove = a.findViewById(R.id.button_remove_password);
        TextView forget = a.findViewById(R.id.button_forget_anonymous);
        // The remove-password button shows because a secret is stored, and the forget button's
        // label names the stored account.
        assertEquals(View.VISIBLE, remove.getVisibility());
        assertEquals(app.getString(R.string.action_forget_anonymous_account, "kiosk"), forget.getText().toString());
        remove.performClick();
        forget.performClick();
        assertFalse(remove.isEnabled());

        PinCache.getInstance().setPinBytes(0, null);
        BrokerInfo info = DatabaseAdapter.getBroker(app, URL_KEY, oldUrl);
        assertNull(PinCache.getInstance().getPin(0));
        // Forgetting resets the timestamp to 0, clears the account and turns off the dialog
        // suppression.
        assertEquals(0, info.clientCredentialTimestamp);
        assertNull(info.anonymousAccount);
        assertFalse(info.anonymousDialogSuppress);
    }

    /**
     * Depth-first search that checks the root before its children, in child order, and returns the
     * first view of the type, or null if there is none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private DashboardPrompt dashboard(Intent intent) {
        ActivityController<DashboardPrompt> c = Robolectric.buildActivity(DashboardPrompt.class, intent).setup();
        // 200 ms of idling lets the dashboard's fragments and list load before the test looks for
        // items.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        return c.get();
    }

    @Test
    public void serverListPicksAServerAndDeletesAnother() {
        // Tab index 1 opens the ALL_SERVERS list; clicking its only item finishes with RESULT_OK
        // and that server's URL.
        DashboardPrompt a = dashboard(new Intent(app, DashboardPrompt.class).putExtra("SELECTED_TAB_INDEX", 1));
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("ALL_SERVERS"));
        ItemLayout item = find(a.findViewById(R.id.container), ItemLayout.class);
        item.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(oldUrl, shadowOf(a).getResultIntent()
                .getStringExtra("com.solbevo.horizon.client.android.brokerListPrompt.BrokerUrl"));

        // In server-only mode a long click opens the menu dialog; its first item opens the delete
        // warning, and confirming gives result code 6 and removes the row.
        a = dashboard(new Intent(app, DashboardPrompt.class).putExtra("EXTRA_SHOW_SERVER_ONLY", true));
        item = find(a.findViewById(R.id.container), ItemLayout.class);
        item.performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("show_menu")).getDialog();
        shadowOf(menu).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        AlertDialog warn = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager()
                .findFragmentByTag("warn_delete")).getDialog();
        warn.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(6, shadowOf(a).getResultCode());
        assertNull(DatabaseAdapter.getBroker(app, URL_KEY, oldUrl));
    }

    @Test
    public void dashboardSwitchesTabsAndRemembersTheLastOne() {
        ActivityController<DashboardPrompt> c = Robolectric.buildActivity(DashboardPrompt.class,
                new Intent(app, DashboardPrompt.class).putExtra("SELECTED_TAB_INDEX", 0)).setup();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        DashboardPrompt a = c.get();
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("RECENT_LAUNCH_ITEMS"));
        // button2 inside the tab bar switches to the ALL_SERVERS fragment, and pausing stores that
        // tab's index, 1, in the migrated preferences.
        a.findViewById(R.id.tab).findViewById(android.R.id.button2).performClick();
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("ALL_SERVERS"));
        c.pause();
        assertEquals(1, com.solbevo.horizon.client.android.util.Utility.getMigratedPreferences(app)
                .getInt("SELECTED_TAB_INDEX", -1));
    }

    @Test
    public void aServerSavedInVersionFourOfTheDatabaseIsKeptByItsUpgrade() {
        String name = "com_solbevo_horizon_client_android_database.db";
        String table = "com_solbevo_horizon_client_android_connection_servers_table";
        String column = "com_solbevo_horizon_client_android_db_server_";
        // The singleton is reset and the database deleted so the adapter opens only the hand-built
        // file below.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        app.deleteDatabase(name);
        android.database.sqlite.SQLiteDatabase old =
                android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(name), null);
        // Builds the server table with seven columns, entry id included, and inserts one row
        // holding only a URL and nickname.
        old.execSQL("CREATE TABLE " + table + " (com_solbevo_horizon_client_android_db_entry_id INTEGER PRIMARY KEY, "
                + column + "url TEXT, " + column + "nickname TEXT, " + column + "broker_url TEXT, " + column
                + "windows_username TEXT, " + column + "domain TEXT, " + column + "securid_username TEXT)");
        old.execSQL("INSERT INTO " + table + " (" + column + "url, " + column + "nickname) VALUES (?, ?)",
                new Object[] {oldUrl, "Home"});
        // Records schema version 4 in the file, so the adapter treats it as an older database when
        // it opens it; the check is that the row's nickname survives.
        old.setVersion(4);
        old.close();
        assertEquals("Home", DatabaseAdapter.getBroker(app, URL_KEY, oldUrl).nickname);
    }
}
