/*
 * Drives LaunchItemSelectorPrompt as its host starts it after a real Client login to the broker
 * "localhost". login() installs a dynamic proxy as the client's launch-item listener; the proxy
 * fills in the password prompt, saves credentials through DatabaseAdapter, and keeps the desktops
 * and apps the broker offers in items. start() puts those items on the application and builds the
 * selector from an intent that carries the host's extras. Helpers then walk the selector's view
 * tree, its dialog fragments and its finishing result, so each test clicks items, menus and
 * buttons and reads what the selector returns.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.Client;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.LaunchItemInfo;
import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The launch-item selector as the host starts it after a login to the stand-in broker
 * (stubs/brokers/localhost.properties: alice has the desktop win11 and the apps notepad and calc).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class LaunchItemSelectorPromptTest {
    private final SolbevoHorizonApplication app = (SolbevoHorizonApplication) RuntimeEnvironment.getApplication();
    private Client client;
    /**
     * Desktops first, then apps, as the listener copies them on onLaunchItemPrompt; byId and start
     * read this array, so login must have received that prompt first.
     */
    private LaunchItemConnection[] items;
    /**
     * Passed as the list of running app sessions; it stays empty unless a test assigns it before
     * start.
     */
    private LaunchItemConnection[] satellites = new LaunchItemConnection[0];
    private LaunchItemSelectorPrompt selector;

    @Before
    public void setUp() {
        // Drops the DatabaseAdapter singleton, so this test's database is opened for its own
        // application rather than kept from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        // The host allows both protocols when it starts (PCoIP is not turned off).
        ReflectionHelpers.setStaticField(SolbevoHorizonPcoipActivity.class, "sDesktopProtocols", List.of("BLAST", "PCOIP"));
        SharedPreferencesUtil.setAppContext(app);
        login("localhost");
    }

    private static void idle() {
        // Runs the main looper's tasks that fall due within one second, so posted callbacks,
        // fragment transactions and dialog shows have happened before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Signs alice in; the listener answers like the host: password prompt, credentials saved, items kept. */
    private void login(String server) {
        AuthInfo.init();
        client = new Client(Client.Type.BrokerClient, null);
        client.addSupportedProtocol("BLAST");
        client.addSupportedProtocol("PCOIP");
        // A dynamic proxy answers every listener method through this one handler, matching on the
        // method's name; methods not named below do nothing.
        client.setOnLaunchItemListener((Client.OnLaunchItemListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Client.OnLaunchItemListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onAuthInfoPrompt")) {
                        AuthInfo prompt = (AuthInfo) args[2];
                        // Only a Windows password prompt gets the user name and secret; a prompt
                        // of any other type goes back to the client unchanged.
                        if (prompt.authInfoType == AuthInfo.TYPE_WINDOWS_PASSWORD) {
                            prompt.username = "alice";
                            prompt.secret = "alice-secret".getBytes();
                        }
                        // Every prompt is submitted, so the login never waits on an unanswered
                        // prompt.
                        client.submitAuthInfo(prompt);
                    } else if (method.getName().equals("onAuthInfoCacheSave")) {
                        DatabaseAdapter.updateAuthInfo(app, (AuthInfo) args[2], false);
                    } else if (method.getName().equals("onLaunchItemPrompt")) {
                        LaunchItemConnection[] desktops = (LaunchItemConnection[]) args[2];
                        LaunchItemConnection[] apps = (LaunchItemConnection[]) args[3];
                        // For example, one desktop and two apps make an array of length three,
                        // with the desktop at index 0 and the apps after it.
                        items = new LaunchItemConnection[desktops.length + apps.length];
                        System.arraycopy(desktops, 0, items, 0, desktops.length);
                        System.arraycopy(apps, 0, items, desktops.length, apps.length);
                    }
                    // A proxy method declared as returning boolean would throw on unboxing a null,
                    // so boolean methods get false and all others get null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // Registered as active before the items are requested, so code that looks the client up
        // through ClientRegistry finds this one.
        ClientRegistry.getInstance().setActiveClient(client);
        DatabaseAdapter.insertBroker(app, server, server, true);
        client.getLaunchItems(new LaunchItemInfo(server));
        // The broker's answers arrive as posted tasks; idling runs the prompts and the item list
        // through the proxy.
        idle();
        // Clears the favourites, so each test starts with none and sets its own before start.
        client.setFavoriteList(0, new String[0]);
    }

    /**
     * Fails with an AssertionError naming the id when the broker did not offer it.
     */
    private LaunchItemConnection byId(String id) {
        for (LaunchItemConnection item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        throw new AssertionError("no item " + id);
    }

    /** Starts the selector with the extras the host gives it after login. */
    private LaunchItemSelectorPrompt start(String... extraFlags) {
        // The items reach the selector through this application field; the intent carries only the
        // extras set below.
        app.launchItemConnections = items;
        Intent intent = new Intent(app, LaunchItemSelectorPrompt.class);
        intent.putExtra("EXTRA_BROKER_NICKNAME", "Office");
        intent.putExtra("EXTRA_PRIVATE_MODE", false);
        intent.putExtra("EXTRA_FAV_LAUNCH_ITEM_IDS", client.getFavoriteList());
        intent.putExtra("EXTRA_GLOBAL_PREFERRED_PROTOCOL", client.getGlobalPreferredProtocol());
        intent.putExtra("EXTRA_EXTRA_LAUNCH_ITEM_ICON_MAP", new HashMap<String, String>());
        intent.putExtra("EXTRA_APP_SESSION_CONNECTION_LIST", satellites);
        intent.putExtra("com.solbevo.horizon.client.android.FIRST_TIME_SHOW_SELECTOR", true);
        // Each name passed to start is put as a boolean true, as in start("EXTRA_APPS_CAN_RESET").
        for (String flag : extraFlags) {
            intent.putExtra(flag, true);
        }
        // setup() takes the activity through create, start, resume and visible; the idle after it
        // runs the work the selector posts.
        ActivityController<LaunchItemSelectorPrompt> controller =
                Robolectric.buildActivity(LaunchItemSelectorPrompt.class, intent).setup();
        idle();
        selector = controller.get();
        return selector;
    }

    /** Ids of the items shown on the current tab, in grid order. */
    private List<View> shown() {
        List<View> views = new ArrayList<>();
        collect(selector.findViewById(R.id.container), views);
        return views;
    }

    /**
     * Walks the tree depth first in child order and stops at each ItemLayout, so items come out in
     * grid order and an item's own children are never searched. LauncherFlowTest reuses this
     * static helper.
     */
    static void collect(View view, List<View> out) {
        if (view instanceof ItemLayout) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private View item(String id) {
        for (View view : shown()) {
            // Every shown ItemLayout carries its HomeScreenItem as its tag, and the id on that tag
            // is the launch item's id.
            if (((HomeScreenItem) view.getTag()).id.equals(id)) {
                return view;
            }
        }
        throw new AssertionError("not shown: " + id);
    }

    private List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        for (View view : shown()) {
            ids.add(((HomeScreenItem) view.getTag()).id);
        }
        return ids;
    }

    private AlertDialog dialog(String tag) {
        // The assertion's message is the tag, so a failure names the dialog that did not show.
        DialogFragment fragment = (DialogFragment) selector.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    /** Long-presses the item and picks the menu entry with the given title. */
    private void menu(String id, int title) {
        item(id).performLongClick();
        idle();
        ListView list = dialog("show_menu").getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter to read its title, then that row and its position
            // go to performItemClick, as a tap would. Titles are compared with the resource
            // string, so the match follows the current locale.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals(selector.getString(title))) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + selector.getString(title));
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private Intent result(int code) {
        // A result code is read only from a selector that has finished; a selector that is still
        // open fails here first.
        assertTrue(selector.isFinishing());
        assertEquals(code, shadowOf(selector).getResultCode());
        return shadowOf(selector).getResultIntent();
    }

    @Test
    public void showsItemsOnTabsAndReturnsThePickedOneWithTheChosenProtocol() {
        // Favourites set before start travel in EXTRA_FAV_LAUNCH_ITEM_IDS, so the favourites tab
        // starts with calc.
        client.setFavoriteList(1, new String[] {"calc"});
        start();
        assertEquals("Office", selector.getTitle().toString());
        List<String> all = new ArrayList<>();
        for (LaunchItemConnection item : items) {
            all.add(item.id);
        }
        assertTrue(all.containsAll(List.of("win11", "notepad", "calc")));
        // The all-items tab lists every broker item in the order the listener stored them.
        assertEquals(all, shownIds());
        PagedView pages = selector.findViewById(R.id.pageview);
        // All three items fit on one page at this screen size.
        assertEquals(1, pages.getChildCount());

        ((TextView) selector.findViewById(R.id.tab).findViewById(android.R.id.button2)).performClick();
        idle();
        // button2 is the favourites tab and shows only calc; button1 below brings back the full
        // list.
        assertEquals(List.of("calc"), shownIds());
        ((TextView) selector.findViewById(R.id.tab).findViewById(android.R.id.button1)).performClick();
        idle();
        assertEquals(all, shownIds());

        // Two protocols are allowed for win11 and calc, so the choice is offered.
        assertTrue(shadowOf(selector).getOptionsMenu().findItem(R.id.protocol).isVisible());
        // PCoIP is chosen from the protocol menu before the pick, and the result carries it back
        // as EXTRA_GLOBAL_PREFERRED_PROTOCOL.
        shadowOf(selector).clickMenuItem(R.id.PCoIP);
        item("win11").performClick();
        Intent picked = result(Activity.RESULT_OK);
        assertEquals("win11", ((LaunchItemConnection) picked.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION")).id);
        assertEquals("PCOIP", picked.getStringExtra("EXTRA_GLOBAL_PREFERRED_PROTOCOL"));
        // The favourites travel back with the pick as a string ArrayList.
        assertEquals(List.of("calc"), picked.getStringArrayListExtra("EXTRA_FAV_LAUNCH_ITEM_IDS"));
    }

    @Test
    public void marksAndUnmarksFavoritesOnTheBroker() {
        start();
        menu("win11", R.string.mark_as_favorite);
        menu("notepad", R.string.mark_as_favorite);
        // Each mark reaches the client at once, so two marks give two favourites.
        assertEquals(2, client.getFavoriteList().length);

        ((TextView) selector.findViewById(R.id.tab).findViewById(android.R.id.button2)).performClick();
        idle();
        assertEquals(2, shownIds().size());
        // Unmarked on the favourites tab, win11 leaves both the client's list and the grid that is
        // shown.
        menu("win11", R.string.unmark_favorite);
        assertArrayEquals(new String[] {"notepad"}, client.getFavoriteList());
        assertEquals(List.of("notepad"), shownIds());
    }

    @Test
    public void desktopAndAppActionsAreConfirmedThenReturned() {
        // Started with EXTRA_APPS_CAN_RESET, which the app reset at the end of this test uses.
        start("EXTRA_APPS_CAN_RESET");
        menu("win11", R.string.desktops_reset);
        AlertDialog confirm = dialog("launch_item_actions");
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        // Cancel only dismisses the confirmation, so no result is set and the selector stays open.
        assertFalse(selector.isFinishing());

        menu("win11", R.string.desktops_restart);
        press(dialog("launch_item_actions"), DialogInterface.BUTTON_POSITIVE);
        // A confirmed action finishes with RESULT_SELECTED; the action's name is the intent's
        // action, and the item rides in the connection extra.
        Intent data = result(LaunchItemSelectorPrompt.RESULT_SELECTED);
        assertEquals("DESKTOP_ACTION_RESTART", data.getAction());
        assertEquals("win11", ((LaunchItemConnection) data.getParcelableExtra("EXTRA_LAUNCH_ITEM_CONNECTION")).id);

        // start builds a fresh selector and replaces the field, so the helpers below act on the
        // new one.
        start("EXTRA_APPS_CAN_RESET");
        menu("calc", R.string.application_sessions_reset);
        press(dialog("launch_item_actions"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("APPLICATION_ACTION_RESET", result(LaunchItemSelectorPrompt.RESULT_SELECTED).getAction());
    }

    @Test
    public void shortcutNeedsANameAndOpensTheItemsLink() {
        start();
        menu("win11", R.string.recent_add_shortcut);
        AlertDialog named = dialog("create_shortcut");
        EditText name = named.findViewById(R.id.shortcut_name_edit);
        // The name field starts with the item's display name.
        assertEquals("Windows 11 Desktop", name.getText().toString());
        name.setText("");
        press(named, DialogInterface.BUTTON_POSITIVE);
        // With an empty name, OK keeps the dialog open and puts the error text in its prompt.
        assertTrue(named.isShowing());
        assertEquals(selector.getString(R.string.error_shortcut_name_should_not_be_empty),
                ((TextView) named.findViewById(R.id.prompt_text)).getText().toString());

        name.setText("My desk");
        press(named, DialogInterface.BUTTON_POSITIVE);
        assertFalse(named.isShowing());
        // The named shortcut is pinned through ShortcutManager; its intent's data is the item's
        // launch link with user, host, port, item id, domain and a from-shortcut flag.
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals("My desk", pinned.get(0).getShortLabel().toString());
        assertEquals("horizon-client://alice@localhost:443/win11?domainname=SOLBEVO&ISFROMSHORTCUT=true",
                pinned.get(0).getIntent().getDataString());
    }

    @Test
    public void logoutIsConfirmed() {
        start();
        // Back asks whether to log out and Cancel keeps the selector open; the logout menu entry
        // then asks the same question, and OK ends with RESULT_LOGOUT.
        selector.onBackPressed();
        idle();
        press(dialog("logout"), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(selector.isFinishing());
        shadowOf(selector).clickMenuItem(R.id.menu_logout);
        idle();
        press(dialog("logout"), DialogInterface.BUTTON_POSITIVE);
        result(LaunchItemSelectorPrompt.RESULT_LOGOUT);
    }

    @Test
    public void cloudAccountIsShownAndSignsOut() throws Exception {
        // A broker file for the cloud host is built from the sample file plus titan=true, in a
        // temporary directory that broker.dir names.
        File dir = Files.createTempDirectory("brokers").toFile();
        Files.write(new File(dir, "cloud.example.test.properties").toPath(),
                (new String(Files.readAllBytes(Paths.get("stubs/brokers/localhost.properties"))) + "\ntitan=true\n").getBytes());
        System.setProperty("broker.dir", dir.getPath());
        try {
            login("cloud.example.test");
        } finally {
            // Cleared in finally, so later logins read the sample directory again even when this
            // login throws.
            System.clearProperty("broker.dir");
        }
        start();
        assertTrue(shadowOf(selector).getOptionsMenu().findItem(R.id.menu_account).isVisible());
        shadowOf(selector).clickMenuItem(R.id.menu_account);
        idle();
        AlertDialog account = dialog("account");
        assertEquals("alice", ((TextView) account.findViewById(R.id.account_username)).getText().toString());
        // The principal shows the domain and the user name joined by a backslash.
        assertEquals("SOLBEVO\\alice", ((TextView) account.findViewById(R.id.account_user_principal)).getText().toString());
        press(account, DialogInterface.BUTTON_POSITIVE);
        result(LaunchItemSelectorPrompt.RESULT_ACCOUNT_SIGN_OUT);
    }

    @Test
    public void multiSessionChoicesOfTheBrokersAppsAreSaved() {
        // The modes are set on the broker's items before start: notepad may run several sessions
        // but starts off, and calc always does; both get a row in the dialog.
        byId("notepad").appMultiSessionMode = LaunchItemConnection.AppMultiSessionMode.EnabledDefaultOff.value();
        byId("calc").appMultiSessionMode = LaunchItemConnection.AppMultiSessionMode.EnabledEnforced.value();
        start();
        assertTrue(shadowOf(selector).getOptionsMenu().findItem(R.id.multi_launch).isVisible());
        shadowOf(selector).clickMenuItem(R.id.multi_launch);
        idle();
        AlertDialog dialog = dialog("multilaunch_settings");
        // The row list sits two levels inside the dialog's custom view, so this path follows the
        // dialog's layout.
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
        assertEquals(2, list.getChildCount());
        // Clicking the first row, notepad, switches it on; OK then saves the choice.
        list.getChildAt(0).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Saved under the broker's host and port, as the server list removes them.
        assertTrue(DatabaseAdapter.getMultiLaunchItem(app, "localhost:443", "notepad").isMultiLaunch);
    }

    @Test
    public void previousSessionsAreResumedOrTheOfferIsTurnedOff() {
        // A copy of notepad with remotable assets is passed as a running app session, and the
        // selector then offers to resume it.
        LaunchItemConnection running = new LaunchItemConnection(byId("notepad"));
        running.hasRemotableAssets = true;
        satellites = new LaunchItemConnection[] {running};
        start();
        View offer = selector.findViewById(R.id.session_resumption_prompt);
        assertEquals(View.VISIBLE, offer.getVisibility());
        // Ticking "do not show again" before "not now" both hides the offer and turns the
        // preference off.
        selector.findViewById(R.id.donot_show_again).performClick();
        selector.findViewById(R.id.not_now).performClick();
        assertEquals(View.GONE, offer.getVisibility());
        assertFalse(SharedPreferencesUtil.shouldPromptResumption(app));

        // The preference is turned back on, so the next selector offers resumption again.
        SharedPreferencesUtil.setShouldPromptResumption(app, true);
        start();
        selector.findViewById(R.id.resumption).performClick();
        result(LaunchItemSelectorPrompt.RESULT_SESSION_RESUMPTION);
    }

    @Test
    public void sessionTimeoutNoticeEndsOrLocksTheSelector() {
        // The broadcast is limited to the app's package, and sendBroadcast with a permission
        // reaches only receivers that hold it.
        Intent timeout = new Intent("com.solbevo.horizon.client.android.launchItemsPrompt.sessionTimeout")
                .setPackage(app.getPackageName());
        start();
        app.sendBroadcast(timeout, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        idle();
        AlertDialog notice = dialog("session_timeout");
        assertEquals(selector.getString(R.string.session_idle_msg),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // Cancel on the notice locks the selector: the next pick finishes with
        // RESULT_SESSION_LOCKED instead of launching.
        press(notice, DialogInterface.BUTTON_NEGATIVE);
        item("notepad").performClick();
        result(LaunchItemSelectorPrompt.RESULT_SESSION_LOCKED);

        start();
        app.sendBroadcast(timeout, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        idle();
        press(dialog("session_timeout"), DialogInterface.BUTTON_POSITIVE);
        // OK on the notice ends the selector with RESULT_SESSION_CANCELLED.
        result(LaunchItemSelectorPrompt.RESULT_SESSION_CANCELLED);
    }
}
