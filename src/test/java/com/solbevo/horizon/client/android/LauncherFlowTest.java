/*
 * Runs the app end to end in Robolectric. LauncherHost.launch starts SolbevoHorizonPcoipActivity;
 * each screen the launcher starts for a result is taken from the shadow's queue by opened(), built
 * from a copy of its intent, driven with clicks and typed text, and handed back by answer(), so
 * every opened is followed by that screen's answer. Broker behaviour comes from properties files
 * that serveLocalhost writes into a temporary directory named by broker.dir, and the remote side's
 * entries in MksEngine.received are polled in real time by remoteGot and until. setUp and tearDown
 * reset static and process-wide state so no test inherits another's.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.media.AudioRecorder;

import com.solbevo.horizon.client.android.cdk.AuthInfo;
import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.cdk.Ssl;
import com.solbevo.horizon.client.android.derivedcredentials.SmartcardManager;
import com.solbevo.horizon.client.android.settings.SettingsActivity;
import com.solbevo.horizon.client.android.util.Utility;

import java.util.ArrayList;
import java.util.List;

import smartcard.CertificateType;
import smartcard.CredentialEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.mks.MksEngine;

/**
 * The app's jobs run from its start, as LauncherHost starts it: the launcher opens each screen for its answer and
 * the test hands the answer back, as Android does; the sample broker (stubs/brokers/localhost.properties) and the
 * engine stand-in are the far side.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {LauncherHost.DialogArgs.class, LauncherHost.DeviceClipboard.class})
public class LauncherFlowTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    // Kept for newIntent, pause, resume and configurationChange, which the tests deliver to the
    // launcher as Android would.
    private org.robolectric.android.controller.ActivityController<SolbevoHorizonPcoipActivity> controller;
    private SolbevoHorizonPcoipActivity launcher;
    // The request that opened() last took; answer() returns the screen's result against this
    // intent, so the launcher receives it under the request it started the screen with.
    private ShadowActivity.IntentForResult asked;
    /** The launch items that trayModeScreens took from the queue ahead of the screens it waits for. */
    private ShadowActivity.IntentForResult selectorAhead;

    @Before
    public void setUp() {
        // Drops the database singleton, so this test's application opens its own database instead
        // of one held from an earlier test.
        ReflectionHelpers.setStaticField(DatabaseAdapter.class, "instance", null);
        // Granted up front, so the app runs as one whose user has allowed notifications.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // Emptied so that remoteGot and until see only what this test's sessions send.
        MksEngine.received.clear();
        LauncherHost.DialogArgs.args = null;
        // A session that an earlier test left connected would report its end into this test's session.
        ReflectionHelpers.setStaticField(MksEngine.class, "connected", false);
        com.solbevo.horizon.client.android.screen.ScreenState.getInstance().connected = false;
        // The broker stand-in keeps its sessions for the run: an app that an earlier test opened would be running.
        com.solbevo.horizon.client.android.cdk.ShadowClient.reset();
        // Nor does the app keep an earlier test's broker clients (a backend's), whose peers the stand-in forgot.
        ReflectionHelpers.setStaticField(ClientRegistry.class, "instance", null);
        // Nor is the app started anew in a process that kept an earlier test's session protocol.
        com.solbevo.horizon.client.android.screen.ScreenState.getInstance().blastSession = false;
        // Nor has its touch redirection that an earlier test switched on.
        com.solbevo.horizon.client.android.screen.ScreenState.getInstance().touchRedirection = false;
        // Nor the sidebar that an earlier test's launcher held (shown or not).
        ReflectionHelpers.setStaticField(com.solbevo.horizon.client.android.appshift.AppShiftHelper.class, "instance", null);
        // Nor a tray window that an earlier test's app asked for and never showed.
        ReflectionHelpers.setStaticField(TrayIconActivity.class, "launching", false);
    }

    @After
    public void tearDown() {
        // Cleared so that a later test reads the sample broker again rather than this test's
        // temporary files.
        System.clearProperty("broker.dir");
        // The library's certificate-checking mode is process-wide; a test that changed it leaves the default.
        Ssl.setVerificationMode(Ssl.VERIFICATION_MODE_ALLOW_CONFIRMATION);
        // The keystore properties of the virtual smart card test are dropped after every test,
        // whether or not that test ran.
        System.clearProperty("keychain.pkcs12");
        System.clearProperty("keychain.password");
    }

    /** Starts the launcher as a user does on a first start: the licence's Accept first. */
    private void start(String link) {
        // A null link starts the launcher plainly; a link starts it as a tapped link would.
        controller = LauncherHost.launch(link);
        launcher = controller.get();
        // Accepts the licence at once; the licence tests call LauncherHost.launch themselves so
        // they can answer it differently.
        LauncherHost.answerLicence(launcher, DialogInterface.BUTTON_POSITIVE);
    }

    /** The screen that the launcher opened for its answer, started. */
    private <T extends Activity> T opened(Class<T> type) {
        // A selector that trayModeScreens set aside comes first, then the next queued start. Each
        // call consumes one start, so screens are taken in the order the launcher started them,
        // and a screen started twice must be opened twice.
        asked = selectorAhead != null ? selectorAhead : shadowOf(launcher).getNextStartedActivityForResult();
        selectorAhead = null;
        assertNotNull("nothing opened for " + type.getSimpleName(), asked);
        // The queued start must be of the expected class, so a test that skips a screen fails here
        // with both names shown.
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        // Android hands the screen a copy of the intent.
        T screen = Robolectric.buildActivity(type, new Intent(asked.intent)).setup().get();
        // Gives the new screen 300 ms of app time for the work it posts while starting.
        LauncherHost.run(300);
        return screen;
    }

    /** Hands the finished screen's answer back to the launcher. */
    private void answer(Activity screen) {
        // A screen that is still open has no result yet, so this catches a click that did not
        // finish it.
        assertTrue(screen.isFinishing());
        // Passing the stored request intent matches the result to the launcher's request; the
        // launcher then gets a second of app time to act on it, which often means opening the next
        // screen.
        shadowOf(launcher).receiveResult(asked.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        LauncherHost.run(1000);
    }

    /** Serves the server "localhost" from a broker file of these lines instead of the sample one. */
    private static void serveLocalhost(String... lines) throws java.io.IOException {
        // Each call makes a fresh directory, so files from an earlier call are not served. Later
        // files, such as a backend broker or a document, are added to it through broker.dir.
        java.io.File dir = java.nio.file.Files.createTempDirectory("brokers").toFile();
        // The lines are joined with newlines into localhost.properties, the file for the server
        // name that addLocalhost types.
        java.nio.file.Files.write(new java.io.File(dir, "localhost.properties").toPath(),
                String.join("\n", lines).getBytes());
        System.setProperty("broker.dir", dir.getPath());
    }

    /** The alert of the dialog fragment that the screen shows under tag. */
    private static AlertDialog fragmentDialog(androidx.fragment.app.FragmentActivity screen, String tag) {
        // Looks the fragment up by tag in the screen's support fragment manager and returns its
        // dialog; a tag that is not shown makes the call fail.
        return (AlertDialog) ((DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static void press(AlertDialog dialog, int button) {
        // Clicks as a user would, then lets half a second of app time pass so the click's effect
        // has run.
        dialog.getButton(button).performClick();
        LauncherHost.run(500);
    }

    private void logIn(String user, String password) {
        // Takes the password prompt that must be next in the queue. After a wrong password the
        // launcher opens it again, so calling this twice is how a retry is made.
        WindowsPasswordPrompt login = opened(WindowsPasswordPrompt.class);
        type(login, R.id.user_account, user);
        type(login, R.id.password, password);
        login.findViewById(R.id.button_connect).performClick();
        answer(login);
    }

    /** Starts the app, then adds the server `localhost` and connects to it. */
    private void startAndAddLocalhost() {
        start(null);
        addLocalhost();
    }

    /** From the welcome screen, adds the server `localhost` and connects to it. */
    private void addLocalhost() {
        // The welcome screen's add button opens the address prompt; typing "localhost" selects
        // localhost.properties in broker.dir, or the sample when no directory is set.
        launcher.findViewById(R.id.button_add_server).performClick();
        BrokerAddressPrompt add = opened(BrokerAddressPrompt.class);
        type(add, R.id.broker_url, "localhost");
        add.findViewById(R.id.button_connect).performClick();
        answer(add);
    }

    private void acceptDisclaimer() {
        // The text must match the disclaimer line of the broker file in use, so this helper only
        // fits brokers that serve that line.
        DisclaimerPrompt disclaimer = opened(DisclaimerPrompt.class);
        assertEquals("This server is for authorized users only.",
                ((TextView) disclaimer.findViewById(R.id.text_disclaimer)).getText().toString());
        disclaimer.findViewById(R.id.button_done).performClick();
        answer(disclaimer);
    }

    /** Waits until the desktop shows and the engine has reported its session connected (its notice is handled). */
    private void connected() {
        // Both the launcher's desktop flag and the shared screen state must report connected
        // before the engine's connect entry is awaited.
        until(() -> launcher.desktopShowing && com.solbevo.horizon.client.android.screen.ScreenState.getInstance().connected);
        remoteGot("connect 127.0.0.1:22443");
    }

    /** From the start, adds localhost, logs carol in and opens the item with that id; returns its desktop view. */
    private View runItem(String id) {
        // Covers the whole path from a fresh start: add the server, accept the disclaimer, log the
        // test user in, pick in the selector and wait for a connected session.
        startAndAddLocalhost();
        acceptDisclaimer();
        logIn("carol", "carol-secret");
        LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
        item(selector, id, new ArrayList<>()).performClick();
        answer(selector);
        connected();
        return launcher.findViewById(R.id.desktop_view);
    }

    // Collects every ItemLayout under the container and writes each item's id into shown in grid
    // order. It returns the view whose id matches, or null when none does; with duplicate ids the
    // last match wins.
    private static View item(Activity screen, String id, List<String> shown) {
        List<View> views = new ArrayList<>();
        LaunchItemSelectorPromptTest.collect(screen.findViewById(R.id.container), views);
        View found = null;
        for (View view : views) {
            String itemId = ((HomeScreenItem) view.getTag()).id;
            // shown gets every id, not just those before the match, so the caller can assert the
            // whole grid.
            shown.add(itemId);
            if (itemId.equals(id)) {
                found = view;
            }
        }
        return found;
    }

    /** The first view of that type in the tree under view. */
    private static <T extends View> T find(View view, Class<T> type) {
        // A depth-first search that checks a view before its children and returns the first match,
        // or null when the tree holds none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What the engine stand-in got, once it holds an entry that starts with prefix (within ten seconds). */
    private static List<String> remoteGot(String prefix) {
        // Polls for up to ten seconds of real time, since the engine answers from its own thread.
        // For example, once any entry starts with "connect ", the whole record so far comes back
        // as a copy, so later entries do not change the returned list.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            for (String event : MksEngine.received) {
                if (event.startsWith(prefix)) {
                    return new ArrayList<>(MksEngine.received);
                }
            }
            // Each pass runs 50 ms of app time and sleeps 10 ms of real time, so both the main
            // looper and the engine's thread move on.
            LauncherHost.run(50);
            sleepQuietly();
        }
        // On timeout, the message lists everything the engine did receive.
        throw new AssertionError("the remote side got no " + prefix + ": " + MksEngine.received);
    }

    /** Gives the engine stand-in's own thread real time to answer. */
    private static void sleepQuietly() {
        try {
            // On interruption the interrupt flag is set again, so the caller can still see it.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the app until condition holds, for up to ten seconds of real time (the machine may be busy). */
    private static void until(java.util.function.BooleanSupplier condition) {
        until(10, condition);
    }

    /** Runs the app until condition holds, for up to that many seconds of real time. */
    private static void until(int seconds, java.util.function.BooleanSupplier condition) {
        // The deadline is computed in long arithmetic, so a large count of seconds cannot overflow
        // an int. The loop ends early once the condition holds, and the assertion checks it once
        // more, so a condition that turns true right at the deadline still passes.
        for (long end = System.currentTimeMillis() + seconds * 1000L;
                System.currentTimeMillis() < end && !condition.getAsBoolean(); ) {
            LauncherHost.run(50);
            sleepQuietly();
        }
        // The failure message carries the engine's record and the latest toast, to show what the
        // session and the app last reported.
        assertTrue("remote side: " + MksEngine.received + ", toast: " + ShadowToast.getTextOfLatestToast(),
                condition.getAsBoolean());
    }

    private AlertDialog askedDialog(int id) {
        // Returns the launcher's dialog of that id; the id must be one the launcher has shown.
        return LauncherHost.shownDialog(launcher, id);
    }

    /** The servers that the dashboard's Servers tab lists. */
    private static List<View> servers(DashboardPrompt dashboard) {
        // button2 of the dashboard's tab bar is its Servers tab, and the grid is read only after
        // 300 ms of app time.
        dashboard.findViewById(R.id.tab).findViewById(android.R.id.button2).performClick();
        LauncherHost.run(300);
        List<View> servers = new ArrayList<>();
        LaunchItemSelectorPromptTest.collect(dashboard.findViewById(R.id.container), servers);
        return servers;
    }

    /** Opens the first server of the dashboard's Servers tab. */
    private void openServer(DashboardPrompt dashboard) {
        // The first listed server is clicked, and the dashboard finishes with it as its result.
        servers(dashboard).get(0).performClick();
        answer(dashboard);
    }

    /** Disconnects the session from its menu: the quit question, then OK; the session ends. */
    private void disconnect() {
        // The menu entry goes straight to onOptionsItemSelected as a RoboMenuItem, as a tap in the
        // action bar would deliver it.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_disconnect));
        LauncherHost.run(300);
        // The quit question is the last dialog the launcher showed; its message is checked before
        // OK, so a different dialog fails here.
        AlertDialog quit = askedDialog(shadowOf(launcher).getLastShownDialogId());
        assertEquals(launcher.getString(R.string.dialog_quit_title),
                ((TextView) quit.findViewById(android.R.id.message)).getText().toString());
        press(quit, DialogInterface.BUTTON_POSITIVE);
        // Returns only once the desktop is gone, so the next screen the test opens is the one that
        // the session's end led to.
        until(() -> !launcher.desktopShowing);
    }

    @Test
    public void firstStartAsksForTheLicenceAndALinkWaitsForAccept() throws Exception {
        // The broker serves a disclaimer and the test user's password, so after Accept the link's
        // server can run as far as its disclaimer.
        serveLocalhost("disclaimer=This server is for authorized users only.", "user.carol.password=carol-secret");
        controller = LauncherHost.launch(null);
        launcher = controller.get();
        // The licence shows as the launcher's dialog 17, and the add button stays hidden while it
        // is up.
        AlertDialog eula = askedDialog(17);
        View add = launcher.findViewById(R.id.button_add_server);
        assertTrue(add == null || !add.isShown());
        // A link sent while the licence is pending opens nothing until Accept, then opens its server.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horizon-client://localhost/")));
        // A second of app time with the licence still pending starts no screen, so the link waits.
        LauncherHost.run(1000);
        assertEquals(null, shadowOf(launcher).getNextStartedActivityForResult());
        press(eula, DialogInterface.BUTTON_POSITIVE);
        // Accept clears the pending flag and lets the waiting link open its server, which starts
        // with the disclaimer.
        assertFalse(com.solbevo.horizon.client.android.util.SharedPreferencesUtil.isEulaPending(app));
        acceptDisclaimer();
    }

    @Test
    public void declineQuitsAndTheLicenceStaysPending() {
        controller = LauncherHost.launch(null);
        launcher = controller.get();
        // Decline finishes the launcher, and the pending flag stays so the next start asks again.
        LauncherHost.answerLicence(launcher, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.isFinishing());
        assertTrue(com.solbevo.horizon.client.android.util.SharedPreferencesUtil.isEulaPending(app));
    }

    @Test
    public void addTheSampleServerLogInAndLaunchADesktop() {
        startAndAddLocalhost();
        acceptDisclaimer();
        // The wrong password shows the broker's error as a toast, and the launcher opens the
        // password prompt again for the retry.
        logIn("carol", "wrong");
        assertEquals("Unknown user name or bad password.", ShadowToast.getTextOfLatestToast());
        logIn("carol", "carol-secret");

        LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
        List<String> shown = new ArrayList<>();
        View win11 = item(selector, "win11", shown);
        // The sample broker's items, in grid order; item() also returns win11's view for the click
        // below.
        assertEquals(List.of("win11", "dev", "notepad"), shown);
        win11.performClick();
        answer(selector);
        until(() -> launcher.desktopShowing);

        // The session runs in the launcher: the engine connects at the desktop view's size.
        View desktop = launcher.findViewById(R.id.desktop_view);
        // The view has been laid out before the engine is asked to connect, so its size is known.
        assertTrue(desktop.getWidth() > 0);
        List<String> got = remoteGot("connect 127.0.0.1:22443");
        remoteGot("unity connected touch true");
        // The engine's mode entry carries the view's size; a 470 by 264 view, for example, gives
        // an entry ending in "mode 470x264".
        assertTrue(desktop.getWidth() + "x" + desktop.getHeight() + " " + got, got.stream().anyMatch(
                e -> e.endsWith("mode " + desktop.getWidth() + "x" + desktop.getHeight())));
    }

    @Test
    public void aKeyReachesTheRemoteDesktop() {
        runItem("win11");
        // A down and an up of A are sent to the launcher, as a keyboard would send them.
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        launcher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // remoteGot waits for the up entry, and the down entry must already be in the same
        // snapshot.
        assertTrue(remoteGot("key scan 30 up").contains("key scan 30 down"));
    }

    @Test
    public void theMouseReachesTheRemoteDesktop() {
        View desktop = runItem("win11");
        // A pointer marked as a mouse at (40, 30), sent as a hover move from a mouse source; hover
        // moves travel as generic motion events, not touch events.
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        pointer[0].toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords()};
        at[0].x = 40;
        at[0].y = 30;
        long now = SystemClock.uptimeMillis();
        desktop.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 1, pointer,
                at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        remoteGot("mouse ");
    }

    @Test
    public void withTheRemotesJapaneseLayoutTheSessionsSettingsSwitchTouchRedirection() throws Exception {
        // The broker line gives win11 the remote keyboard layout that the test name calls
        // Japanese, and the touch switch is then checked in the session's settings.
        startWin11("item.win11.keyboard=0x411,92");
        logInToWin11();
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_option));
        SettingsActivity settings = opened(SettingsActivity.class);
        // Opens the settings page of the touch header and finds the switch by its key.
        Preference touch = settingsPage(settings, R.string.menu_option_touch_title).findPreference("touch_redirection_key");
        assertTrue(touch.isEnabled());
        // After the first tap redirection is off and after the second it is on, as read from the
        // shared ScreenState.
        tap(touch);
        assertFalse(com.solbevo.horizon.client.android.screen.ScreenState.getInstance().touchRedirection);
        tap(touch);
        assertTrue(com.solbevo.horizon.client.android.screen.ScreenState.getInstance().touchRedirection);
        // Closing the settings returns to the desktop.
        settings.finish();
        // settings.finish() gives the screen its result, and answering it returns the launcher to
        // the desktop.
        answer(settings);
        assertTrue(launcher.desktopShowing);
    }

    @Test
    public void fullScreenHidesTheActionBarAndHelpShowsTheGestures() {
        runItem("win11");
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fullscreen));
        // 600 ms of app time lets the action bar's hide run before it is checked; the second
        // toggle shows the bar again.
        LauncherHost.run(600);
        assertFalse(launcher.getSupportActionBar().isShowing());
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_fullscreen));
        LauncherHost.run(600);
        assertTrue(launcher.getSupportActionBar().isShowing());
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        // Help shows the gesture map as the launcher's dialog with DesktopHelper's id.
        assertTrue(askedDialog(com.solbevo.horizon.client.android.screen.DesktopHelper.DIALOG_GESTURE_MAP).isShowing());
    }

    @Test
    public void aRecentDesktopDraggedOverTheShortcutAreaIsPinnedToTheHomeScreen() {
        // After the disconnect the launcher opens the dashboard, whose recent items include the
        // desktop just used.
        runItem("win11");
        disconnect();
        // The dashboard's recent items hold the desktop; dragged over the add-shortcut area, it asks at once for
        // the shortcut's name.
        pinRecentWin11(opened(DashboardPrompt.class));
        assertTrue(app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0)
                .getIntent().getDataString().contains("@localhost:443/win11?"));
    }

    /** Drags the recent win11 desktop over the dashboard's add-shortcut area and takes the name it offers. */
    private static void pinRecentWin11(DashboardPrompt dashboard) {
        List<String> recent = new ArrayList<>();
        // The first call fills recent with every id on the dashboard. win11's recent entry is the
        // one whose id ends in "/win11", and the second call returns its view for the long press
        // that starts the drag.
        item(dashboard, "win11", recent);
        item(dashboard, recent.stream().filter(id -> id.endsWith("/win11")).findFirst().get(), recent)
                .performLongClick();
        LauncherHost.run(300);
        // The add-shortcut area's rectangle is taken in the drag layer's coordinates, so a move to
        // its centre lands inside it.
        DragLayer layer = dashboard.findViewById(R.id.draglayer);
        android.graphics.Rect area = new android.graphics.Rect();
        layer.getRectInLayer(dashboard.findViewById(R.id.add_shortcut_area), area);
        long now = SystemClock.uptimeMillis();
        // One move over the area is enough for the dashboard to ask for the shortcut's name.
        layer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, area.centerX(), area.centerY(), 0));
        LauncherHost.run(300);
        // OK takes the name the dialog offers, which pins the shortcut.
        press(fragmentDialog(dashboard, "create_shortcut"), DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void aRecentDesktopOfADeletedServerIsStillPinnedWithoutItsUser() {
        runItem("win11");
        disconnect();
        // On the dashboard's Servers tab the user deletes the server, the first of two; its recent desktop stays.
        DatabaseAdapter.insertBroker(app, "https://other.example.com:443/broker/xml", "Other", true);
        DashboardPrompt dashboard = opened(DashboardPrompt.class);
        dashboard.findViewById(R.id.tab).findViewById(android.R.id.button2).performClick();
        LauncherHost.run(300);
        // The first ItemLayout on the Servers tab is the server that win11 ran on; its menu's
        // first row deletes it, and warn_delete asks for confirmation.
        find(dashboard.findViewById(R.id.container), ItemLayout.class).performLongClick();
        LauncherHost.run(300);
        shadowOf(fragmentDialog(dashboard, "show_menu")).clickOnItem(0);
        LauncherHost.run(300);
        press(fragmentDialog(dashboard, "warn_delete"), DialogInterface.BUTTON_POSITIVE);
        answer(dashboard);
        pinRecentWin11(opened(DashboardPrompt.class));
        String link = app.getSystemService(android.content.pm.ShortcutManager.class).getPinnedShortcuts().get(0)
                .getIntent().getDataString();
        // With the server's row gone, the shortcut link has no user: the scheme is followed
        // directly by host and port.
        assertTrue(link, link.contains("//localhost:443/win11?"));
    }

    @Test
    public void resettingADesktopIsConfirmedAndDoneByTheBroker() throws Exception {
        // carol's desktop win11 has a session running on the broker.
        LaunchItemSelectorPrompt selector = carolsItems("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=win11", "user.carol.sessions=win11", "item.win11.name=Windows 11 Desktop",
                "item.win11.reset=true");
        // Reads win11 from the application's current item list on every call, so after the reset
        // it sees the list the broker sends again.
        java.util.function.Supplier<String> session = () -> java.util.Arrays.stream(
                ((SolbevoHorizonApplication) app).launchItemConnections).filter(c -> c.id.equals("win11"))
                .findFirst().get().sessionId;
        // The broker file's sessions line gives win11 a running session before the reset.
        assertNotNull(session.get());
        item(selector, "win11", new ArrayList<>()).performLongClick();
        LauncherHost.run(300);
        android.widget.ListView menu = fragmentDialog(selector, "show_menu").getListView();
        // Finds the reset row by its title text; each row is built from the adapter to read it.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.title)).getText().toString()
                    .equals(selector.getString(R.string.desktops_reset))) {
                menu.performItemClick(row, i, i);
            }
        }
        LauncherHost.run(300);
        // OK confirms, and the selector finishes with the reset action, which goes to the broker.
        press(fragmentDialog(selector, "launch_item_actions"), DialogInterface.BUTTON_POSITIVE);
        // The broker resets it, which ends its session, and sends the launch items again.
        answer(selector);
        opened(LaunchItemSelectorPrompt.class);
        // In the list the broker sends after the reset, win11 has no session id.
        assertEquals(null, session.get());
    }

    @Test
    public void aLinkLaunchesTheNamedItemAndAnotherLinkAsksBeforeSwitching() {
        // The link names the user, the server and the item, so after the disclaimer the password
        // prompt opens with the user name filled in.
        start("horizon-client://carol@localhost/win11");
        acceptDisclaimer();
        WindowsPasswordPrompt login = opened(WindowsPasswordPrompt.class);
        assertEquals("carol", ((TextView) login.findViewById(R.id.user_account)).getText().toString());
        type(login, R.id.password, "carol-secret");
        login.findViewById(R.id.button_connect).performClick();
        answer(login);
        connected();

        // A link to another server while connected asks first; staying keeps the session.
        MksEngine.received.clear();
        // The record was cleared just before, so the check below sees only what the new link
        // caused.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horizon-client://broker.example/dev")));
        LauncherHost.run(500);
        // The question is the last dialog shown; Cancel keeps the running session, so no
        // disconnect entry reaches the engine.
        AlertDialog ask = askedDialog(shadowOf(launcher).getLastShownDialogId());
        assertEquals(launcher.getString(R.string.connect_to_new_url_in_session_title),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        press(ask, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(launcher.desktopShowing);
        assertFalse(MksEngine.received.contains("disconnect"));
    }

    @Test
    public void eachLoginStepOfTheBrokerOpensItsPromptAndItsAnswerGoesBack() throws Exception {
        // The certificate line makes the broker's certificate unverifiable; the other lines add
        // the disclaimer, a passcode step and one BLAST desktop for the user.
        serveLocalhost(
                "certificate=untrusted", "disclaimer=This server is for authorized users only.", "securid=true",
                "domains=SOLBEVO", "user.dave.password=dave-secret", "user.dave.passcode=246810",
                "user.dave.items=dev", "item.dev.name=Developer Desktop", "item.dev.type=desktop",
                "item.dev.protocols=BLAST");
        startAndAddLocalhost();

        // The certificate that could not be verified, then the disclaimer, the passcode and the password.
        AlertDialog certificate = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The certificate warning is a plain dialog, not one shown by id, so it is read as the
        // latest dialog.
        assertEquals(launcher.getString(R.string.security_warning_message),
                ((TextView) certificate.findViewById(android.R.id.message)).getText().toString());
        press(certificate, DialogInterface.BUTTON_POSITIVE);
        // The later steps carry the confirmation: the connection is partially trusted.
        DisclaimerPrompt disclaimer = opened(DisclaimerPrompt.class);
        // The tooltip click shows the trust text, which after the confirmed warning is the
        // partially trusted one.
        disclaimer.findViewById(R.id.tool_tip).performClick();
        assertEquals(launcher.getString(R.string.virtual_trust_indicator_tooltip_partially_trusted),
                ((TextView) disclaimer.findViewById(R.id.broker_url_prefix)).getText().toString());
        disclaimer.findViewById(R.id.button_done).performClick();
        answer(disclaimer);
        SecurIDCodePrompt securid = opened(SecurIDCodePrompt.class);
        type(securid, R.id.securid_username, "dave");
        type(securid, R.id.securid_passcode, "246810");
        securid.findViewById(R.id.button_confirm).performClick();
        answer(securid);
        // The broker sends the user name of the passcode step, read-only, with the password step.
        WindowsPasswordPrompt login = opened(WindowsPasswordPrompt.class);
        TextView user = login.findViewById(R.id.user_account);
        assertEquals("dave", user.getText().toString());
        // The password step carries the passcode step's user, disabled so it cannot be edited.
        assertFalse(user.isEnabled());
        type(login, R.id.password, "dave-secret");
        login.findViewById(R.id.button_connect).performClick();
        answer(login);
        LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
        List<String> shown = new ArrayList<>();
        item(selector, "dev", shown);
        assertEquals(List.of("dev"), shown);
    }

    /** Logs out in the launch items and connects to the server again from the dashboard. */
    private void logOutAndConnectAgain(LaunchItemSelectorPrompt selector) {
        // The logout menu entry asks first; OK finishes the selector, the dashboard follows, and
        // openServer connects to its first server again.
        shadowOf(selector).clickMenuItem(R.id.menu_logout);
        LauncherHost.run(300);
        press(fragmentDialog(selector, "logout"), DialogInterface.BUTTON_POSITIVE);
        answer(selector);
        openServer(opened(DashboardPrompt.class));
    }

    private void passcode(String user, String code) {
        SecurIDCodePrompt securid = opened(SecurIDCodePrompt.class);
        type(securid, R.id.securid_username, user);
        type(securid, R.id.securid_passcode, code);
        securid.findViewById(R.id.button_confirm).performClick();
        answer(securid);
    }

    @Test
    public void anExpiredPasswordIsChangedAndTheNewOneIsTheUsers() throws Exception {
        // The expired flag sends the first login to the change prompt; the later login with the
        // new password reaches the selector only if the broker now holds that password.
        serveLocalhost("domains=SOLBEVO", "user.erin.password=old-secret", "user.erin.expired=true", "user.erin.items=dev",
                "item.dev.name=Developer Desktop");
        startAndAddLocalhost();
        logIn("erin", "old-secret");
        // The old password, the new one and its confirmation are typed, and confirm finishes the
        // prompt so the login goes on.
        ChangeWindowsPasswordPrompt change = opened(ChangeWindowsPasswordPrompt.class);
        type(change, R.id.old_password, "old-secret");
        type(change, R.id.new_password, "new-secret");
        type(change, R.id.new_password_confirm, "new-secret");
        change.findViewById(R.id.button_confirm).performClick();
        answer(change);
        logOutAndConnectAgain(opened(LaunchItemSelectorPrompt.class));
        logIn("erin", "new-secret");
        opened(LaunchItemSelectorPrompt.class);
    }

    @Test
    public void aSecurIdUserSetsANewPinWaitsForTheTokenThenGivesTheNextTokencode() throws Exception {
        // The user must set a new PIN after the first passcode, and then give the token's next
        // code.
        serveLocalhost("domains=SOLBEVO", "securid=true", "user.dave.passcode=246810", "user.dave.newpin=true",
                "user.dave.nexttokencode=135790", "user.dave.password=dave-secret", "user.dave.items=dev",
                "item.dev.name=Developer Desktop");
        startAndAddLocalhost();
        passcode("dave", "246810");
        SecurIDChangePinPrompt pin = opened(SecurIDChangePinPrompt.class);
        type(pin, R.id.securid_pin, "1357");
        type(pin, R.id.securid_confirm_pin, "1357");
        pin.findViewById(R.id.button_confirm).performClick();
        answer(pin);
        SecurIDWaitPrompt wait = opened(SecurIDWaitPrompt.class);
        // The wait screen shows its OK dialog through onCreateDialog; the test calls it by
        // reflection with id 0 and no saved state, shows it, and presses OK to finish the screen.
        AlertDialog ok = ReflectionHelpers.callInstanceMethod(wait, "onCreateDialog",
                ReflectionHelpers.ClassParameter.from(int.class, 0),
                ReflectionHelpers.ClassParameter.from(android.os.Bundle.class, null));
        ok.show();
        press(ok, DialogInterface.BUTTON_POSITIVE);
        answer(wait);
        // The new PIN is the passcode now; then the broker asks for the token's next code.
        passcode("dave", "1357");
        // The next-code step is answered with an empty user name and the token's next code.
        passcode("", "135790");
        logIn("dave", "dave-secret");
        opened(LaunchItemSelectorPrompt.class);
    }

    @Test
    public void thePasscodePromptOfAChosenSoftTokenAsksForItsPinAndTheTokenListNamesTheExternalToken() throws Exception {
        // A soft token is imported from an activation code and URL; storing its serial as the
        // chosen token makes the passcode prompt ask for a PIN instead of a passcode.
        String serial = RsaTokenHelper.getInstance(app).importTokenFromCtkip("1234-5678-9012",
                "http://localhost:7004/ctkip", false);
        Utility.getMigratedPreferences(app).edit()
                .putString("com.solbevo.horizon.client.android.PREF_KEY_TOKEN_SERIAL_NUM", serial).commit();
        serveLocalhost("securid=true", "user.dave.passcode=246810");
        startAndAddLocalhost();
        SecurIDCodePrompt securid = opened(SecurIDCodePrompt.class);
        assertEquals("Enter your user name and PIN.",
                ((TextView) securid.findViewById(R.id.error_text)).getText().toString());
        // The token list's first row chooses no soft token: the external one.
        securid.findViewById(R.id.button_import_token).performClick();
        // The import button finishes the prompt, and the launcher opens the token list next.
        answer(securid);
        TokenListPrompt list = opened(TokenListPrompt.class);
        android.widget.ListView tokens = list.findViewById(android.R.id.list);
        assertEquals(launcher.getString(R.string.token_external), ((TextView) tokens.getAdapter().getView(0, null,
                tokens).findViewById(R.id.external_token)).getText().toString());
        // Each soft token's row (an earlier test's too) shows its serial number, not the external token's label.
        List<String> serials = new ArrayList<>();
        // Row 0 is the external token and the remaining rows are soft tokens, each showing a
        // serial instead of the external label; endsWith allows a prefix before the serial.
        for (int i = 1; i < tokens.getAdapter().getCount(); i++) {
            View row = tokens.getAdapter().getView(i, null, tokens);
            assertEquals(View.GONE, row.findViewById(R.id.external_token).getVisibility());
            serials.add(((TextView) row.findViewById(R.id.token_serial_num)).getText().toString());
        }
        assertTrue(serials.toString(), serials.stream().anyMatch(shown -> shown.endsWith(serial)));
        // A soft token picked, then the external token (row 0): the passcode prompt has no soft token.
        for (int row : new int[] {1, 0}) {
            // Row 1 picks a soft token and row 0 the external one. After each pick the passcode
            // prompt opens, and its import button reopens the list for the next pick.
            tokens.performItemClick(tokens.getChildAt(row), row, row);
            answer(list);
            securid = opened(SecurIDCodePrompt.class);
            securid.findViewById(R.id.button_import_token).performClick();
            answer(securid);
            list = opened(TokenListPrompt.class);
            tokens = list.findViewById(android.R.id.list);
        }
        // After the external token is picked, the prompt asks for a passcode, not a PIN.
        assertEquals("Enter your user name and passcode.",
                ((TextView) securid.findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void anAnonymousAccountSignsInAndIsRememberedForTheServer() throws Exception {
        // The broker offers two anonymous accounts with the second as default, and only that
        // account has items.
        serveLocalhost("anonymous=kiosk1,kiosk2", "anonymous.default=kiosk2", "user.kiosk2.items=dev",
                "item.dev.name=Developer Desktop");
        // The user allows anonymous login in settings; the server then offers its anonymous accounts.
        SettingsActivity settings = dashboardSettings();
        // The anonymous-login option is turned on before the server is opened, so the server
        // offers its accounts.
        tap(settingsPage(settings, R.string.menu_option_anonymous_login_title).findPreference("option_anonymous_login"));
        settings.finish();
        answer(settings);
        // The server is opened through a link delivered to the running launcher.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horizon-client://localhost")));
        LauncherHost.run(500);
        AnonymousLoginPrompt anonymous = opened(AnonymousLoginPrompt.class);
        // "Always use this account" is ticked before Connect, so the server row keeps the account.
        anonymous.findViewById(R.id.check_use_account).performClick();
        anonymous.findViewById(R.id.button_connect).performClick();
        answer(anonymous);
        List<String> shown = new ArrayList<>();
        item(opened(LaunchItemSelectorPrompt.class), "dev", shown);
        // The server row is found by its URL under SERVER_URL_KEY, and the kept account is the
        // broker's default.
        assertEquals(List.of("dev"), shown);
        // "Always use this account": the server keeps the account for its next logins.
        assertEquals("kiosk2", DatabaseAdapter.getBroker(app, AbstractHorizonActivity.SERVER_URL_KEY,
                "https://localhost:443/").anonymousAccount);
    }

    @Test
    public void theCloudSignInRunsInTheCustomTabAndLaterContinuesAsTheSameAccount() throws Exception {
        serveLocalhost("oauth=true", "user.carol.password=carol-secret", "user.carol.items=dev",
                "item.dev.name=Developer Desktop");
        startAndAddLocalhost();
        OAuthLoginPrompt signIn = opened(OAuthLoginPrompt.class);
        signIn.findViewById(R.id.button_connect).performClick();
        answer(signIn);
        // The launcher may start other screens first, so the custom tab is the first ACTION_VIEW
        // start.
        Intent tab = shadowOf(launcher).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(tab.getAction())) {
            tab = shadowOf(launcher).getNextStartedActivity();
        }
        // The tab's URL is signed in with the user's password, which gives the redirect link;
        // delivering that link as a new intent returns the sign-in to the launcher, as a browser
        // would.
        String redirect = com.solbevo.horizon.client.android.cdk.ShadowClient.signIn(tab.getDataString(), "carol",
                "carol-secret");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        LauncherHost.run(1000);
        logOutAndConnectAgain(opened(LaunchItemSelectorPrompt.class));
        signIn = opened(OAuthLoginPrompt.class);
        // After the logout the sign-in prompt already names the account, so the next sign-in
        // continues as it.
        assertEquals("carol", ((TextView) signIn.findViewById(R.id.text_account_name)).getText().toString());
        signIn.findViewById(R.id.button_connect).performClick();
        answer(signIn);
        opened(LaunchItemSelectorPrompt.class);
    }

    @Test
    public void aBrokerThatAsksForASmartCardOpensItsPromptAndWithoutACardThePassword() throws Exception {
        serveLocalhost("domains=SOLBEVO", "smartcard=true", "user.carol.password=carol-secret", "user.carol.items=dev",
                "item.dev.name=Developer Desktop");
        startAndAddLocalhost();
        SmartcardPrompt card = opened(SmartcardPrompt.class);
        // Cancel on the card prompt makes the launcher fall back to the password prompt.
        card.findViewById(R.id.button_cancel).performClick();
        answer(card);
        logIn("carol", "carol-secret");
        opened(LaunchItemSelectorPrompt.class);
    }

    @Test
    public void aSavedPasswordShowsOnTheServerAndSignsInNextTime() throws Exception {
        // credential.timeout lets the broker accept a saved password, so the save box is shown.
        serveLocalhost("domains=SOLBEVO", "credential.timeout=3600", "user.carol.password=carol-secret", "user.carol.items=dev",
                "item.dev.name=Developer Desktop");
        startAndAddLocalhost();
        WindowsPasswordPrompt login = opened(WindowsPasswordPrompt.class);
        android.widget.CheckBox save = login.findViewById(R.id.save_password);
        assertTrue(save.isShown());
        // The device lock that saving asks for first is LoginPromptsTest's.
        save.setChecked(true);
        // The box is ticked before typing, and the device-lock request that saving asks for is not
        // answered here.
        type(login, R.id.user_account, "carol");
        type(login, R.id.password, "carol-secret");
        login.findViewById(R.id.button_connect).performClick();
        answer(login);
        // The server keeps when the password was saved; connecting again signs in with it, with no prompt.
        assertTrue(DatabaseAdapter.getBroker(app, AbstractHorizonActivity.SERVER_URL_KEY,
                "https://localhost:443/").clientCredentialTimestamp != 0);
        // With the saved password the reconnect goes straight to the selector, with no password
        // prompt in the queue.
        logOutAndConnectAgain(opened(LaunchItemSelectorPrompt.class));
        opened(LaunchItemSelectorPrompt.class);
    }

    /**
     * Opens carol's win11 from a link; a backend broker with a certificate that could not be verified serves its
     * session: returns the dialog that asks whether to trust it (20).
     */
    private AlertDialog backendCertificate() throws java.io.IOException {
        // The main broker sends win11 to a backend broker. The backend's file goes into the same
        // directory and serves the session through a different agent port, so the connect entry
        // tells the two apart.
        serveLocalhost("domains=SOLBEVO", "user.carol.password=carol-secret", "user.carol.items=win11",
                "item.win11.name=Windows 11 Desktop", "item.win11.backend=https://backend.example/");
        java.nio.file.Files.write(new java.io.File(System.getProperty("broker.dir"), "backend.example.properties")
                .toPath(), "certificate=untrusted\nuser.carol.items=win11\nitem.win11.name=W\nagent.port=22444".getBytes());
        start("horizon-client://carol@localhost/win11");
        logIn("carol", "carol-secret");
        // The trust question is the launcher's dialog 20.
        return askedDialog(20);
    }

    @Test
    public void aBackendBrokerAsksToTrustItsCertificateThenServesTheSession() throws Exception {
        press(backendCertificate(), DialogInterface.BUTTON_POSITIVE);
        until(() -> launcher.desktopShowing);
        // The connect entry names the backend's port, so the session came from the backend.
        remoteGot("connect 127.0.0.1:22444");
    }

    @Test
    public void aCloudBrokerConnectsTheItemThroughItsCloudService() throws Exception {
        // titan=true makes the server a cloud broker, and the registry then holds a titan client
        // for it.
        serveLocalhost("domains=SOLBEVO", "titan=true", "user.carol.password=carol-secret", "user.carol.items=win11",
                "item.win11.name=Windows 11 Desktop");
        start("horizon-client://carol@localhost/win11");
        logIn("carol", "carol-secret");
        connected();
        assertTrue(ClientRegistry.getInstance().containsTitanClient("localhost"));
    }

    /** The settings that the dashboard's menu opens, with the saved server localhost. */
    private SettingsActivity dashboardSettings() {
        // A stored server makes the start open the dashboard instead of the welcome screen.
        DatabaseAdapter.insertBroker(app, "https://localhost:443/", "localhost", false);
        start(null);
        return settingsFrom(opened(DashboardPrompt.class));
    }

    private SettingsActivity settingsFrom(DashboardPrompt dashboard) {
        // The settings entry finishes the dashboard with its result, and the launcher then opens
        // SettingsActivity.
        dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_option));
        answer(dashboard);
        return opened(SettingsActivity.class);
    }

    /** The settings page that a tap on the header titled title shows. */
    private static PreferenceFragment settingsPage(SettingsActivity settings, int title) {
        // Searches the preference activity's header list for the title's resource id. Clicking
        // that header shows its page in the platform fragment manager, and the first fragment
        // there is returned.
        android.widget.ListAdapter headers = settings.getListView().getAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            PreferenceActivity.Header header = (PreferenceActivity.Header) headers.getItem(i);
            if (header.titleRes == title) {
                settings.onHeaderClick(header, i);
                LauncherHost.run(300);
                return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
            }
        }
        throw new AssertionError("no settings header " + settings.getString(title));
    }

    private static void tap(Preference preference) {
        // Preference.onClick is called by reflection, as a tap on its row would call it, so its
        // listeners and dialogs run; 300 ms of app time follow.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        LauncherHost.run(300);
    }

    @Test
    public void settingsOpenFromTheDashboard() {
        SettingsActivity settings = dashboardSettings();
        assertFalse(settings.isFinishing());
        // At least one header is listed, so the settings opened and built their headers.
        assertTrue(settings.getListView().getAdapter().getCount() > 0);
        // Back from the settings returns to the dashboard.
        settings.finish();
        answer(settings);
        opened(DashboardPrompt.class);
    }

    @Test
    public void settingsOpenFromTheAddServerScreen() {
        start(null);
        launcher.findViewById(R.id.button_add_server).performClick();
        BrokerAddressPrompt add = opened(BrokerAddressPrompt.class);
        // The settings entry on the address prompt finishes that prompt, and the launcher opens
        // the settings next.
        add.onOptionsItemSelected(new RoboMenuItem(R.id.menu_option));
        answer(add);
        opened(com.solbevo.horizon.client.android.settings.SettingsActivity.class);
    }

    @Test
    public void helpOpensTheGuideOfTheAppsVersion() {
        // The cached locale and URL are cleared, so the help URL is built anew.
        ReflectionHelpers.setStaticField(HelpUrls.class, "currentLocale", "");
        ReflectionHelpers.setStaticField(HelpUrls.class, "currentUrl", "");
        start(null);
        launcher.findViewById(R.id.help_url).performClick();
        // The help URL opens through a chooser, whose EXTRA_INTENT holds the viewing intent; its
        // data must be an https URL on the guide path that the pattern names.
        Intent help = shadowOf(launcher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(help.getDataString(), help.getDataString().matches("https://.*GuideV1/.*"));
    }

    @Test
    public void theServersOfTheManagedConfigurationAreListed() {
        // Two broker bundles are set under broker_list as the app's managed restrictions, and the
        // dashboard's Servers tab lists both.
        android.os.Bundle[] servers = {new android.os.Bundle(), new android.os.Bundle()};
        servers[0].putString("server_url", "localhost");
        servers[1].putString("server_url", "broker.example");
        android.os.Bundle restrictions = new android.os.Bundle();
        restrictions.putParcelableArray("broker_list", servers);
        shadowOf(app.getSystemService(android.os.UserManager.class))
                .setApplicationRestrictions(app.getPackageName(), restrictions);
        start(null);
        assertEquals(2, servers(opened(DashboardPrompt.class)).size());
    }

    @Test
    public void thePasswordPromptOffersTheFingerprintWhereTheDeviceHasOne() {
        org.robolectric.shadows.ShadowFingerprintManager fingerprints = org.robolectric.shadow.api.Shadow.extract(
                app.getSystemService(android.hardware.fingerprint.FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        // A device with fingerprint hardware and one enrolled fingerprint.
        fingerprints.setDefaultFingerprints(1);
        startAndAddLocalhost();
        acceptDisclaimer();
        WindowsPasswordPrompt login = opened(WindowsPasswordPrompt.class);
        // The save box is labelled to enable the fingerprint instead of to save the password.
        assertEquals(login.getString(R.string.enable_fingerprint),
                ((TextView) login.findViewById(R.id.save_password)).getText().toString());
    }

    @Test
    public void aTokenLinkOpensTheImportAtTheStartAndOnTheWelcomeScreen() {
        String link = "viewclient-securid://ctf?ctfData=CTF1.100000000001.20991231.0.seed.Work";
        start(link);
        ImportTokenPrompt importer = opened(ImportTokenPrompt.class);
        // Started with a token link, the launcher opens the import screen with the link in its
        // field.
        assertEquals(link, ((TextView) importer.findViewById(R.id.token_url)).getText().toString());
        // Back finishes the import screen and the launcher shows the welcome screen; the same link
        // delivered later opens the import again.
        importer.onBackPressed();
        answer(importer);
        assertTrue(launcher.findViewById(R.id.button_add_server).isShown());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        LauncherHost.run(300);
        opened(ImportTokenPrompt.class);
    }

    @Test
    public void aBrokerAsksForTheSmartCardAndTheVirtualCardsPinSignsItsUserIn() throws Exception {
        java.io.File store = new java.io.File(app.getFilesDir(), "card.p12");
        // keytool writes a PKCS12 store holding an RSA key under the alias auth, and an exit code
        // of 0 is required.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "auth",
                "-keyalg", "RSA", "-dname", "CN=carol").inheritIO().start().waitFor());
        // The properties name the store and its password for the key chain the app reads; tearDown
        // clears them.
        System.setProperty("keychain.pkcs12", store.getPath());
        System.setProperty("keychain.password", "secret");
        // The card manager is rebuilt, and a virtual card for the user is created with PIN 1234
        // and the store's auth key as its authentication certificate.
        ReflectionHelpers.setStaticField(SmartcardManager.class, "instance", null);
        SmartcardManager.getInstance(app).createVirtualSmartcard("carol", "1234", java.util.Map.of(
                CertificateType.AUTHENTICATION, new CredentialEntry("auth", CertificateType.AUTHENTICATION, "00")));
        serveLocalhost("smartcard=true", "user.carol.items=dev", "item.dev.name=Developer Desktop");
        start(null);
        // Derived credentials are switched on after the start and before the server is added, so
        // the card step can use the virtual card.
        com.solbevo.horizon.client.android.util.SharedPreferencesUtil.setDerivedCredentialsEnabled(true);
        addLocalhost();
        // The host reads the card's certificates off the main thread first.
        until(() -> shadowOf(launcher).peekNextStartedActivityForResult() != null);
        // Opened once the poll above has seen it queued, since the certificates are read off the
        // main thread first.
        SmartcardPrompt prompt = opened(SmartcardPrompt.class);
        assertTrue(asked.intent.getBooleanExtra("EXTRA_USE_VIRTUAL_SMART_CARD", false));
        type(prompt, R.id.smartcard_pin, "1234");
        prompt.findViewById(R.id.button_connect).performClick();
        // The PIN check finishes the prompt in its own time, so the test polls for that as well.
        until(prompt::isFinishing);
        AuthInfo answer = (AuthInfo) shadowOf(prompt).getResultIntent()
                .getSerializableExtra(AbstractHorizonActivity.EXTRA_AUTH_INFO);
        // The certificate the prompt returns is the first in the key chain's chain for the alias
        // auth.
        assertEquals(android.security.KeyChain.getCertificateChain(app, "auth")[0], answer.certificate);
        // The broker signs in the card's user.
        answer(prompt);
        opened(LaunchItemSelectorPrompt.class);
    }

    @Test
    public void browseOpensTheFilePickerAndThePickedTokenFileIsImported() throws Exception {
        // The token file is placed under FileExplorer's storage root, so the picker lists it.
        java.io.File file = new java.io.File((String) ReflectionHelpers.getStaticField(FileExplorer.class,
                "externalStorageRoot"), "laptop.sdtid");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), ("serial=200000000002\nnickname=Laptop\nexpires=20991231\n"
                + "pinType=32\nseed=chTA0p_QGejwTgaiROY49uDVzrGHsrLA2pa6TeaZOjD3RR0EAFCB7NFUI_VxGMfVM_P-qnv"
                + "_8Oa-PwwQ\n").getBytes());
        // A link to another token file opens the import screen, and its browse button hands over
        // to the picker.
        start("file:///other.sdtid");
        ImportTokenPrompt importer = opened(ImportTokenPrompt.class);
        importer.findViewById(R.id.browse_file_button).performClick();
        answer(importer);
        FileExplorer picker = opened(FileExplorer.class);
        android.widget.ListView files = picker.findViewById(android.R.id.list);
        // The picker's rows are maps that hold the File under "file"; the row of this file is
        // clicked by its position.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (file.equals(((java.util.Map<?, ?>) files.getAdapter().getItem(i)).get("file"))) {
                files.performItemClick(null, i, i);
            }
        }
        answer(picker);
        importer = opened(ImportTokenPrompt.class);
        assertEquals(file.getPath(), ((TextView) importer.findViewById(R.id.token_url)).getText().toString());
        type(importer, R.id.token_password, "filepass");
        importer.findViewById(R.id.import_token_button).performClick();
        // The import reads the file with its password off the main thread, and the import screen's
        // result carries the serial.
        until(importer::isFinishing);
        assertEquals("200000000002", shadowOf(importer).getResultIntent()
                .getStringExtra("com.solbevo.horizon.client.android.TokenSerialNumber"));
    }

    @Test
    public void cancellingLoggingInSettingsLeavesItsSwitchOff() {
        // On the log collection page, tapping the switch shows dialog 1 on the settings activity.
        PreferenceFragment page = settingsPage(dashboardSettings(), R.string.menu_option_log_collection_title);
        SwitchPreference log = (SwitchPreference) page.findPreference("option_enable_log");
        tap(log);
        press(LauncherHost.shownDialog(page.getActivity(), 1), DialogInterface.BUTTON_NEGATIVE);
        // Cancel leaves the switch unchecked.
        assertFalse(log.isChecked());
    }

    @Test
    public void theCertificateCheckingModeChosenInSettingsIsTheOneTheBrokerConnectionUses() throws Exception {
        serveLocalhost("certificate=untrusted", "domains=SOLBEVO", "user.carol.password=carol-secret");
        SettingsActivity settings = dashboardSettings();
        tap(settingsPage(settings, R.string.menu_option_security_options_title).findPreference("option_security_mode_key"));
        AlertDialog modes = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The mode constant is used as the row position, so the list must order its rows as the
        // Ssl constants are numbered.
        shadowOf(modes).clickOnItem(Ssl.VERIFICATION_MODE_INSECURITY);
        press(modes, DialogInterface.BUTTON_POSITIVE);

        // The mode is saved here; tearDown restores the default because the library keeps it for
        // the whole process.
        settings.finish();
        answer(settings);

        // The server connects with no certificate warning: the password is asked at once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horizon-client://carol@localhost")));
        LauncherHost.run(500);
        // With no certificate warning, the password prompt is the next screen.
        opened(WindowsPasswordPrompt.class);
    }

    @Test
    public void aPhoneWithoutTouchScreenOffersThinClientMode() {
        DatabaseAdapter.insertBroker(app, "https://localhost:443/", "localhost", false);
        start(null);
        // The touchscreen feature is removed before the settings are built, so the thin-client
        // option is offered.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TOUCHSCREEN, false);
        PreferenceFragment page = settingsPage(settingsFrom(opened(DashboardPrompt.class)),
                R.string.menu_option_thinclient_mode_title);
        tap(page.findPreference("option_thinclient_mode"));
        // Tapping the option switches on the mode that isDexEnabled reports.
        assertTrue(com.solbevo.horizon.client.android.util.SharedPreferencesUtil.isDexEnabled(app));
    }

    @Test
    public void anUnauthenticatedLockClosesTheSessionsSettingsSaysSoAndTheNextPickAsksForTheLogin() throws Exception {
        // unauthlock=30 makes the broker lock the login as unauthenticated 30 s after the sign-in.
        serveLocalhost(
                "domains=SOLBEVO", "user.carol.password=carol-secret", "user.carol.items=win11",
                "item.win11.name=Windows 11 Desktop", "item.win11.type=desktop", "item.win11.protocols=BLAST",
                "user.carol.unauthlock=30");
        start("horizon-client://carol@localhost/win11");
        logIn("carol", "carol-secret");
        until(() -> launcher.desktopShowing);
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_option));
        // The launcher is paused, as Android pauses it under the settings screen.
        controller.pause();
        SettingsActivity settings = opened(SettingsActivity.class);
        // Half a minute after the sign-in the broker locks the login as unauthenticated.
        LauncherHost.run(30000);
        // 5001 is the result the settings screen finishes with on this lock, a different code from
        // the 5000 of the idle lock further down.
        assertEquals(5001, shadowOf(settings).getResultCode());
        answer(settings);
        // The launcher says so, and the next pick asks for the login first, as after the idle lock.
        AlertDialog locked = askedDialog(14);
        // The launcher's dialog 14 tells of the locked login; OK and the resume bring back the
        // desktop.
        assertEquals(launcher.getString(R.string.login_locked_message),
                ((TextView) locked.findViewById(android.R.id.message)).getText().toString());
        press(locked, DialogInterface.BUTTON_POSITIVE);
        controller.resume();
        pickAfterTheLock();
    }

    @Test
    public void anUnauthenticatedLockClosesTheLaunchItems() throws Exception {
        serveLocalhost("domains=SOLBEVO", "user.carol.password=carol-secret", "user.carol.items=win11",
                "user.carol.unauthlock=30");
        startAndAddLocalhost();
        logIn("carol", "carol-secret");
        LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
        // The lock comes while the selector shows, so the selector finishes and the dashboard
        // opens.
        LauncherHost.run(30000);
        answer(selector);
        opened(DashboardPrompt.class);
    }

    @Test
    public void anAgentAddressThatCannotBeResolvedIsReportedAndOkGoesBackToTheLaunchItems() throws Exception {
        // win11's agent address uses the .invalid top-level name, which never resolves, while dev
        // still connects.
        serveLocalhost("domains=SOLBEVO", "user.carol.password=carol-secret", "user.carol.items=win11,dev",
                "item.win11.name=Windows 11 Desktop", "item.win11.address=agent.invalid", "item.dev.name=Developer Desktop");
        start("horizon-client://carol@localhost/win11");
        logIn("carol", "carol-secret");
        // Dialog 18 is awaited because name resolution runs in real time.
        until(() -> Integer.valueOf(18).equals(shadowOf(launcher).getLastShownDialogId()));
        AlertDialog unresolved = askedDialog(18);
        assertEquals(launcher.getString(R.string.agent_address_unresolved_message),
                ((TextView) unresolved.findViewById(android.R.id.message)).getText().toString());
        // OK returns to the selector instead of ending the login.
        press(unresolved, DialogInterface.BUTTON_POSITIVE);
        // The next pick, of a reachable item, connects.
        LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
        item(selector, "dev", new ArrayList<>()).performClick();
        answer(selector);
        connected();
    }

    @Test
    public void aSecondSecurIdUserIsShownTheirOwnNameAtThePasswordStep() throws Exception {
        // Two users, each with a passcode, and only the first has items; the second must see their
        // own name at the password step, not the first user's.
        serveLocalhost("domains=SOLBEVO", "securid=true", "user.ottar.passcode=111111",
                "user.ottar.password=ottar-secret", "user.ottar.items=win11", "user.signy.passcode=222222",
                "user.signy.password=signy-secret");
        startAndAddLocalhost();
        passcode("ottar", "111111");
        logIn("ottar", "ottar-secret");
        logOutAndConnectAgain(opened(LaunchItemSelectorPrompt.class));
        passcode("signy", "222222");
        assertEquals("signy", ((TextView) opened(WindowsPasswordPrompt.class).findViewById(R.id.user_account))
                .getText().toString());
    }

    @Test
    public void anIdleDesktopLocksTheBrokerLogin() throws Exception {
        serveLocalhost(
                "domains=SOLBEVO", "user.carol.password=carol-secret", "user.carol.items=win11",
                "item.win11.name=Windows 11 Desktop", "item.win11.type=desktop", "item.win11.protocols=BLAST",
                "idle.timeout=60");
        start("horizon-client://carol@localhost/win11");
        logIn("carol", "carol-secret");
        connected();
        // A remote desktop keeps running; after the time-out with no input the broker login is locked.
        LauncherHost.run(29000);
        // With a 60 s timeout the login is not locked at 29 s; after 33 s more, 62 s in all, it
        // is.
        assertFalse(launcher.idleLocked);
        LauncherHost.run(33000);
        assertTrue(launcher.idleLocked);
        // The lock is the broker client's SSO lock, and the desktop keeps showing.
        assertEquals(com.solbevo.horizon.client.android.cdk.Client.AUTH_STATUS_SSO_LOCKED,
                com.solbevo.horizon.client.android.ClientRegistry.getInstance().getActiveClient().getAuthStatus());
        assertTrue(launcher.desktopShowing);
        pickAfterTheLock();
    }

    /** Disconnected, the server's launch items open locked: a pick asks for the login again, then launches. */
    private void pickAfterTheLock() {
        // The session ends and the server's launch items open locked, so the pick leads to the
        // password prompt before the connect.
        disconnect();
        openServer(opened(DashboardPrompt.class));
        LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
        item(selector, "win11", new ArrayList<>()).performClick();
        answer(selector);
        // Cleared before the login, so connected() waits for the new session's connect entry.
        MksEngine.received.clear();
        logIn("carol", "carol-secret");
        connected();
    }

    @Test
    public void aCrashIsLoggedAndReported() throws Exception {
        start(null);
        // A thread that throws reaches the default handler that the app set when it started.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash for the test");
        });
        crashing.start();
        crashing.join();
        // The reporter writes the crash log, then asks on a thread of its own whether to mail it.
        assertEquals(1, LogFileNames.findLogFiles(app, "Horizon_View_Client_logs_\\d{14}\\.txt").size());
        // The report dialog comes from the reporter's own thread; polling 500 times for 10 ms
        // gives it up to five seconds.
        android.app.Dialog report = null;
        for (int i = 0; i < 500 && (report == null || !report.isShowing()); i++) {
            Thread.sleep(10);
            report = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        assertTrue(report != null && report.isShowing());
        assertEquals(launcher.getString(R.string.dialog_crash_title),
                shadowOf((AlertDialog) report).getTitle().toString());
        // The reporter's thread would run until the process ends (its buttons end it); the test ends it here.
        ((android.os.Handler) ReflectionHelpers.getField(report, "mHandler")).getLooper().quit();
    }

    @Test
    public void aMultiSiteRedirectFollowsTheLinkOfTheSiteThatServesTheItem() throws Exception {
        // win11 redirects to a link for dev at the site that serves it.
        serveLocalhost(
                "domains=SOLBEVO", "version=16", "user.carol.password=carol-secret", "user.carol.items=win11,dev",
                "item.win11.name=Windows 11 Desktop", "item.win11.redirect=horizon-client://localhost/dev",
                "item.dev.name=Developer Desktop");
        start("horizon-client://carol@localhost/win11");
        logIn("carol", "carol-secret");
        until(() -> launcher.desktopShowing);
        // The broker sent win11 on to the site that serves it; the launcher followed that link and runs dev.
        assertEquals("dev", launcher.lastLaunchConnection.id);
        // Exactly one connect entry, so win11 itself never connected.
        assertEquals(1, remoteGot("connect 127.0.0.1:22443").stream().filter(e -> e.startsWith("connect ")).count());
    }

    @Test
    public void theLauncherGuardsItsWindowWhenAnAccessibilityServiceIsOn() {
        shadowOf(app.getSystemService(android.view.accessibility.AccessibilityManager.class)).setEnabled(true);
        start(null);
        // With accessibility on, the launcher sets its accessibilityGuard field.
        assertNotNull(ReflectionHelpers.getField(launcher, "accessibilityGuard"));
    }

    @Test
    public void idleInSettingsOverAnAppSessionWarnsThenLocks() throws Exception {
        // notepad is an application, and the idle timeout is 60 s.
        serveLocalhost(
                "domains=SOLBEVO", "user.carol.password=carol-secret", "user.carol.items=notepad",
                "item.notepad.name=Notepad", "item.notepad.type=application", "item.notepad.protocols=BLAST",
                "idle.timeout=60");
        start("horizon-client://carol@localhost/notepad");
        logIn("carol", "carol-secret");
        until(() -> launcher.desktopShowing);
        assertTrue(launcher.appSession);

        // Settings open over the app, as Android pauses the launcher for them.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_option));
        controller.pause();
        // Settings open over the app, with the launcher paused.
        com.solbevo.horizon.client.android.settings.SettingsActivity settings =
                opened(com.solbevo.horizon.client.android.settings.SettingsActivity.class);
        // Half a minute before the time-out the settings screen warns; at the time-out it ends, and the
        // launcher locks the app session.
        LauncherHost.run(31000);
        // After 31 s the settings screen shows its dialog 3, the warning half a minute before the
        // 60 s timeout.
        assertEquals(Integer.valueOf(3), shadowOf(settings).getLastShownDialogId());
        LauncherHost.run(31000);
        // After 62 s in all the settings finish with 5000, and the launcher then locks the app
        // session.
        assertEquals(5000, shadowOf(settings).getResultCode());
        answer(settings);
        controller.resume();
        until(() -> !launcher.desktopShowing);
        assertEquals(AbstractHorizonActivity.QuitReason.QuitForLockSession, launcher.quitReason);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theScreenShowsTheDesktopsFrameScaledToTheView() throws Exception {
        // NATIVE graphics draw real pixels. The screenshot is read back, and the pixel a quarter
        // of the way into the view, offset by the view's place in the window, must be the expected
        // colour.
        View desktop = runItem("win11");
        java.io.File png = new java.io.File("target/desktop.png");
        LauncherHost.screenshot(launcher, null, png);
        android.graphics.Bitmap shot = android.graphics.BitmapFactory.decodeFile(png.getPath());
        int[] at = new int[2];
        desktop.getLocationInWindow(at);
        assertEquals(0xFF1F5F8B, shot.getPixel(at[0] + desktop.getWidth() / 4, at[1] + desktop.getHeight() / 4));
    }

    @Test
    public void afterADisplayDensityChangeTheDesktopStillHearsItsEnd() {
        runItem("win11");
        // A density change and a configuration change while the session runs; disconnect's wait
        // for the desktop's end is the check.
        RuntimeEnvironment.setQualifiers("+xhdpi");
        controller.configurationChange();
        disconnect();
    }

    @Test
    public void afterADisplayDensityChangeAnAppSessionStillHearsItsEnd() {
        runItem("notepad");
        RuntimeEnvironment.setQualifiers("+xhdpi");
        controller.configurationChange();
        disconnect();
    }

    @Test
    public void aDesktopInTheBackgroundIsPutInStandbyAndWokenOnReturn() {
        runItem("win11");
        controller.pause();
        // The pause sends the engine a standby with a wait, and the resume sends one of 0 ms.
        remoteGot("standby in 65535 ms");
        controller.resume();
        remoteGot("standby in 0 ms");
    }

    @Test
    public void turningTheDeviceSendsTheNewSizeToTheRemote() {
        runItem("win11");
        MksEngine.received.clear();
        // Turning to landscape sends the view's new size as a topology entry.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The desktop view is 470x264 in landscape.
        remoteGot("topology [Rect(0, 0 - 470, 264)]");
    }

    /** Runs the job on a Chromebook with ARC, whose launcher opens each session in a screen of its own (tray mode). */
    private void onAChromebook(org.junit.function.ThrowingRunnable job) throws Throwable {
        String model = android.os.Build.MODEL;
        // The model string, together with the ARC library and feature, make Utility.detectChromeOs
        // see a ChromeOS device with ARC.
        ReflectionHelpers.setStaticField(android.os.Build.class, "MODEL", "Chromebook");
        shadowOf(app.getPackageManager()).addSystemSharedLibraryName("org.chromium.arc");
        shadowOf(app.getPackageManager()).setSystemFeature("org.chromium.arc", true);
        Utility.detectChromeOs(app);
        try {
            job.run();
        } finally {
            // The model is restored in finally and the cached flag cleared, so later tests do not
            // run in tray mode.
            ReflectionHelpers.setStaticField(android.os.Build.class, "MODEL", model);
            ReflectionHelpers.setStaticField(Utility.class, "chromeOs", false);
        }
    }

    /**
     * The screens and the service that the launcher starts in tray mode for a pick, after the launch items and from a
     * thread of its own, by short class name, once the session's screen or service is among them (an app's tray window
     * comes before its service).
     */
    private java.util.Map<String, Intent> trayModeScreens() {
        // Keeps start order, keyed by short class name, so a second start of the same class
        // replaces the first.
        java.util.Map<String, Intent> started = new java.util.LinkedHashMap<>();
        until(() -> {
            // Both queues are drained on every pass: screens started for a result, and started
            // services.
            for (ShadowActivity.IntentForResult next; (next = shadowOf(launcher).getNextStartedActivityForResult()) != null; ) {
                // The selector is set aside in selectorAhead for opened(), so it is not lost from
                // the queue.
                if (next.intent.getComponent().getClassName().equals(LaunchItemSelectorPrompt.class.getName())) {
                    // The launch items, which may come before the screens that the launcher's thread starts.
                    selectorAhead = next;
                } else {
                    started.put(next.intent.getComponent().getShortClassName(), next.intent);
                }
            }
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                started.put(service.getComponent().getShortClassName(), service);
            }
            // The wait ends once a session screen or session service is among the starts.
            return started.keySet().stream().anyMatch(name -> name.startsWith(".Session"));
        });
        return started;
    }

    /** A session service that the launcher started, as Android starts it. */
    private static void startService(Intent service) throws ClassNotFoundException {
        // Builds the service from its intent's class, then creates it and runs one startCommand
        // with start id 1, as Android would start it.
        Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                .asSubclass(android.app.Service.class), service).create().startCommand(0, 1);
    }

    @Test
    public void onATrayModeDeviceEachPickOpensASessionOfItsOwnAndTheAppsTrayIconsShowAndReachTheirRemote()
            throws Throwable {
        // One desktop and two apps, each app with a tray icon.
        serveLocalhost("domains=SOLBEVO", "user.carol.password=carol-secret", "user.carol.items=win11,notepad,calc",
                "item.win11.name=Windows 11 Desktop", "item.notepad.name=Notepad", "item.notepad.type=application",
                "item.calc.name=Calculator", "item.calc.type=application", "item.notepad.tray=Volume",
                "item.calc.tray=Clock");
        onAChromebook(() -> {
            startAndAddLocalhost();
            logIn("carol", "carol-secret");
            // A desktop opens a session screen in a slot of its own, each app a session service and the tray window
            // once; the launch items come back.
            List<String> slots = new ArrayList<>();
            List<ViewGroup> trays = new ArrayList<>();
            for (String id : List.of("win11", "notepad", "calc")) {
                LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
                item(selector, id, new ArrayList<>()).performClick();
                answer(selector);
                java.util.Map<String, Intent> started = trayModeScreens();
                // The tray window is built only when it is among the starts; its parent view later
                // holds the icons.
                if (started.containsKey(".TrayIconActivity")) {
                    trays.add(Robolectric.buildActivity(TrayIconActivity.class, started.get(".TrayIconActivity"))
                            .setup().get().findViewById(R.id.parent));
                }
                for (java.util.Map.Entry<String, Intent> screen : started.entrySet()) {
                    if (screen.getKey().startsWith(".Session")) {
                        slots.add(screen.getKey());
                        // Cleared for each session, so remoteGot waits for that session's own
                        // connect.
                        MksEngine.received.clear();
                        if (screen.getKey().startsWith(".SessionService")) {
                            startService(screen.getValue());
                        } else {
                            Robolectric.buildActivity(Class.forName(screen.getValue().getComponent().getClassName())
                                    .asSubclass(Activity.class), screen.getValue()).setup();
                        }
                        remoteGot("connect 127.0.0.1:22443");
                    }
                }
            }
            // The desktop took activity slot 1, and the apps took service slots 5 and 6.
            assertEquals(List.of(".SessionActivity1", ".SessionService5", ".SessionService6"), slots);
            // Both apps' tray icons show in the one tray window; a click on notepad's reaches its remote.
            until(() -> trays.size() == 1 && trays.get(0).getChildCount() == 2);
            // Each app's icon is a child of the tray window's parent; the first is notepad's, and
            // clicking it sends its event.
            trays.get(0).getChildAt(0).performClick();
            remoteGot("tray icon Volume event 3");
            // The launch items offer none of the open apps to resume.
            LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
            // Running tray apps are not offered for resumption.
            assertEquals(0, selector.getIntent()
                    .getParcelableArrayExtra(LaunchItemSelectorPrompt.EXTRA_APP_SESSION_CONNECTION_LIST).length);
            // An open desktop or app picked again: the launch items come back (the desktop says it is open).
            for (String id : List.of("win11", "notepad")) {
                item(selector, id, new ArrayList<>()).performClick();
                answer(selector);
                selector = opened(LaunchItemSelectorPrompt.class);
            }
            // Picking an open item again brings the selector back, and for the desktop a toast
            // says it is open.
            assertEquals("Windows 11 Desktop is already open.", ShadowToast.getTextOfLatestToast());
            // Closes the tray window this test left open.
            TrayIconActivity.finishActive();
        });
    }

    @Test
    public void onATrayModeDeviceATrayWindowThatTheUserClosedOpensAgainForTheNextApp() throws Throwable {
        onAChromebook(() -> {
            LaunchItemSelectorPrompt selector = carolsItems("domains=SOLBEVO", "user.carol.password=carol-secret",
                    "user.carol.items=notepad,calc", "item.notepad.name=Notepad", "item.notepad.type=application",
                    "item.calc.name=Calculator", "item.calc.type=application",
                    "item.notepad.tray=Volume", "item.calc.tray=Clock");
            for (String id : List.of("notepad", "calc")) {
                item(selector, id, new ArrayList<>()).performClick();
                answer(selector);
                java.util.Map<String, Intent> started = trayModeScreens();
                assertTrue(id + " opens no tray window", started.containsKey(".TrayIconActivity"));
                // The tray window is built and destroyed at once, as a user closing it; the next
                // app must start it again.
                Robolectric.buildActivity(TrayIconActivity.class, started.get(".TrayIconActivity")).setup().destroy();
                selector = opened(LaunchItemSelectorPrompt.class);
            }
        });
    }

    /** The app session services that the launcher starts in tray mode, started and connected, until there are count. */
    private List<String> appSlots(int count) throws ClassNotFoundException {
        List<String> slots = new ArrayList<>();
        // Makes at most count calls to trayModeScreens. One call may bring more than one service,
        // so fewer calls can fill the slots; for example, appSlots(3) stops after a single call
        // that brings three services.
        for (int picks = 0; slots.size() < count && picks < count; picks++) {
            for (java.util.Map.Entry<String, Intent> screen : trayModeScreens().entrySet()) {
                if (screen.getKey().startsWith(".SessionService")) {
                    slots.add(screen.getKey());
                    MksEngine.received.clear();
                    startService(screen.getValue());
                    remoteGot("connect 127.0.0.1:22443");
                }
            }
        }
        return slots;
    }

    @Test
    public void onATrayModeDeviceResumeOpensEachAppSessionLeftRunningInASlotOfItsOwnUntilNoneIsFree()
            throws Throwable {
        // Five apps with running sessions; Resume opens the others after the one that is picked.
        List<String> broker = new ArrayList<>(List.of("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=notepad,calc,paint,mail,clock", "user.carol.sessions=notepad,calc,paint,mail,clock"));
        for (String id : List.of("notepad", "calc", "paint", "mail", "clock")) {
            broker.addAll(List.of("item." + id + ".name=" + id, "item." + id + ".type=application"));
        }
        onAChromebook(() -> {
            // Notepad, picked, opens; Resume opens the other apps left running, one after another, until the four
            // app slots are taken (the last app has none), and the launch items come back.
            LaunchItemSelectorPrompt selector = carolsItems(broker.toArray(new String[0]));
            item(selector, "notepad", new ArrayList<>()).performClick();
            answer(selector);
            // The picked app gets slot 5.
            assertEquals(List.of(".SessionService5"), appSlots(1));
            selector = opened(LaunchItemSelectorPrompt.class);
            selector.findViewById(R.id.resumption).performClick();
            answer(selector);
            // Resume fills slots 6 to 8, which with slot 5 are all four app slots; the fifth app
            // gets none, and the toast says so.
            assertEquals(List.of(".SessionService6", ".SessionService7", ".SessionService8"), appSlots(3));
            opened(LaunchItemSelectorPrompt.class);
            assertEquals("No session is available.", ShadowToast.getTextOfLatestToast());
            TrayIconActivity.finishActive();
        });
    }

    @Test
    public void onATrayModeDeviceAnIdleDesktopWarnsAndContinuesThenTimesOutAndOkGoesBackToTheLaunchItems()
            throws Throwable {
        onAChromebook(() -> {
            // With a 60 s idle timeout the warning comes 30 s before it; win10 is a second desktop
            // for the last pick.
            trayDesktop("idle.timeout=60", "user.carol.items=win11,win10", "item.win10.name=Windows 10 Desktop");
            LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
            // With no input, half a minute before the time-out the launch items close for the warning (no
            // accessibility service is on); its OK continues: the launch items come back.
            LauncherHost.run(32000);
            // After 32 s the warning closes the selector and the launcher shows its dialog 11; OK
            // continues and reopens the selector.
            answer(selector);
            press(askedDialog(11), DialogInterface.BUTTON_POSITIVE);
            selector = opened(LaunchItemSelectorPrompt.class);
            // Warned again, the desktop goes on; at the time-out the session has timed out.
            LauncherHost.run(32000);
            answer(selector);
            assertEquals(Integer.valueOf(11), shadowOf(launcher).getLastShownDialogId());
            // After the second warning, 31 s more pass the timeout, and dialog 12 is awaited.
            LauncherHost.run(31000);
            until(() -> Integer.valueOf(12).equals(shadowOf(launcher).getLastShownDialogId()));
            press(askedDialog(12), DialogInterface.BUTTON_POSITIVE);
            // OK brings the launch items back; the open desktop picked is said to be open, another pick asks for
            // the password first.
            selector = opened(LaunchItemSelectorPrompt.class);
            item(selector, "win11", new ArrayList<>()).performClick();
            answer(selector);
            selector = opened(LaunchItemSelectorPrompt.class);
            assertEquals("Windows 11 Desktop is already open.", ShadowToast.getTextOfLatestToast());
            item(selector, "win10", new ArrayList<>()).performClick();
            answer(selector);
            // After the timeout, a pick of the other desktop asks for the password first.
            opened(WindowsPasswordPrompt.class);
        });
    }
    @Test
    public void theSoftKeyboardsEnterReachesTheRemote() {
        runItem("win11");
        // The auxiliary keyboard entry shows the monitored text field.
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_auximkeyboard));
        LauncherHost.run(500);
        android.view.inputmethod.EditorInfo editor = new android.view.inputmethod.EditorInfo();
        // The field's input connection is created as an input method would create it, which fills
        // in the editor info.
        android.view.inputmethod.InputConnection typing = find(launcher.getWindow().getDecorView(),
                com.solbevo.horizon.client.android.keyboard.MonitoredEditText.class).onCreateInputConnection(editor);
        MksEngine.received.clear();
        // The soft keyboard's Enter key performs the field's action.
        typing.performEditorAction(editor.imeOptions & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        // The action reaches the remote as scan 28, down before up.
        assertTrue(remoteGot("key scan 28 up").contains("key scan 28 down"));
    }

    @Test
    public void inTouchpadModeAOneFingerSwipeMovesThePointerWithNoButton() {
        View desktop = runItem("win11");
        launcher.onOptionsItemSelected(new RoboMenuItem(R.id.menu_touchpad));
        MksEngine.received.clear();
        long now = SystemClock.uptimeMillis();
        // One finger goes down at (100, 100), makes four moves of 10 px right and 5 px down, and
        // lifts at (140, 120), all within 50 ms.
        desktop.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int step = 1; step <= 4; step++) {
            desktop.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE,
                    100 + step * 10, 100 + step * 5, 0));
        }
        desktop.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 140, 120, 0));
        List<String> got = remoteGot("mouse ");
        // No mouse entry has button 1 down, so in touchpad mode the swipe only moves the pointer.
        assertTrue(got.toString(), got.stream().noneMatch(e -> e.contains("buttons 1")));
    }

    @Test
    public void aNewLinkWhileADesktopRunsLaunchesItsItemAfterOk() {
        // The first session runs; the second link names dev on the same server.
        start("horizon-client://carol@localhost/win11");
        acceptDisclaimer();
        logIn("carol", "carol-secret");
        connected();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horizon-client://carol@localhost/dev")));
        LauncherHost.run(500);
        MksEngine.received.clear();
        // OK on the question ends the running session and launches the link's item.
        press(askedDialog(shadowOf(launcher).getLastShownDialogId()), DialogInterface.BUTTON_POSITIVE);
        // The session ends, then the link's item (dev, PCOIP) is launched.
        remoteGot("user disconnect");
        remoteGot("connect 127.0.0.1:22443 udp 22443 token");
        // dev connects over PCOIP with UDP, unlike win11.
        assertTrue(MksEngine.received.stream().anyMatch(e -> e.contains("protocol PCOIP")));
        until(() -> launcher.desktopShowing && "dev".equals(launcher.lastLaunchConnection.id));
    }

    @Test
    public void aBrokerItemPickedInTheSidebarTakesThePlaceOfTheRunningSession() {
        runItem("notepad");
        // The app session announces unity, and the remote side lists the user's apps for the sidebar.
        List<?> apps = com.solbevo.horizon.client.android.appshift.AppShiftHelper.getInstance(launcher).apps;
        // The app session announces unity, and the sidebar's app list fills from the remote.
        until(() -> apps.size() == 1);
        assertEquals("Notepad", ((com.solbevo.horizon.client.android.appshift.AppShortcutInfo) apps.get(0)).name);
        MksEngine.received.clear();
        android.widget.ListView sidebar = launcher.findViewById(android.R.id.list);
        for (int i = 0; i < sidebar.getAdapter().getCount(); i++) {
            Object row = sidebar.getAdapter().getItem(i);
            // The row of the broker's item dev is a LaunchItem among the sidebar's rows.
            if (row instanceof com.solbevo.horizon.client.android.appshift.LaunchItem
                    && ((com.solbevo.horizon.client.android.appshift.LaunchItem) row).connection.id.equals("dev")) {
                sidebar.performItemClick(null, i, i);
            }
        }
        // The app session ends and the desktop dev (PCOIP) connects in its place.
        remoteGot("user disconnect");
        assertTrue(remoteGot("connect 127.0.0.1:22443").stream().anyMatch(e -> e.contains("protocol PCOIP")));
        // dev replaces notepad, and the launcher leaves app-session mode.
        until(() -> launcher.desktopShowing && !launcher.appSession);
    }

    /** Serves carol's desktop win11 (with these broker lines) and opens its link; the login comes next. */
    private void startWin11(String... lines) throws java.io.IOException {
        // The base lines for the test user and win11; extra lines are appended after them.
        List<String> broker = new ArrayList<>(List.of("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=win11", "item.win11.name=Windows 11 Desktop"));
        broker.addAll(List.of(lines));
        serveLocalhost(broker.toArray(new String[0]));
        start("horizon-client://carol@localhost/win11");
    }

    private void logInToWin11() {
        logIn("carol", "carol-secret");
        connected();
    }

    private static boolean logged(String tag, String message) {
        // True when any log line under that tag has exactly that message.
        return org.robolectric.shadows.ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(message));
    }

    @Test
    public void aPrintJobOfTheRemoteDesktopOpensThePrintScreenWithItsDocument() throws Exception {
        // The print manager of an earlier test's app would write into that app's files.
        ReflectionHelpers.setStaticField(com.solbevo.horizon.client.android.print.PrintManager.class, "instance", null);
        // The device's storage, with room for the job.
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getCacheDir(), 1000, 1000, 1000);
        // The print line names a document that the broker directory must hold before the login.
        startWin11("item.win11.print=report.pdf");
        // The remote desktop prints a document of 5 kB once the session is up.
        byte[] document = ("%PDF-1.4\n" + "page ".repeat(1000)).getBytes();
        // The document is "%PDF-1.4\n" plus 1000 copies of "page ", which is 9 + 5000 = 5009
        // bytes.
        java.nio.file.Files.write(new java.io.File(System.getProperty("broker.dir"), "report.pdf").toPath(), document);
        logInToWin11();
        // The job reaches the print screen.
        String printScreen = com.solbevo.horizon.client.android.print.PrintActivity.class.getName();
        // The print screen's start is polled in the application's queue.
        until(() -> shadowOf(app).peekNextStartedActivity() != null
                && printScreen.equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        Intent print = shadowOf(app).getNextStartedActivity();
        // The file that the intent names must hold exactly the document's bytes.
        assertTrue(java.util.Arrays.equals(document, java.nio.file.Files.readAllBytes(
                new java.io.File(print.getStringExtra("PrintFile")).toPath())));
    }

    /** A microphone that gives what is asked of it (the app's recorder of an earlier test forgotten). */
    private static void withAMicrophone() {
        // The recorder singleton is rebuilt, and each read returns the full size asked for after
        // 10 ms, so the reader neither blocks nor spins.
        ReflectionHelpers.setStaticField(AudioRecorder.class, "instance", null);
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                sleepQuietly();
                return size;
            }
        });
    }

    @Test
    public void theMicrophoneRecordsAtTheSampleRateThatTheRemoteDesktopAsksFor() throws Exception {
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        withAMicrophone();
        // At the 16000 Hz the remote asks for, a 20 ms frame is 320 samples of 2 bytes, which is
        // the 640 bytes awaited below.
        startWin11("item.win11.microphone=16000");
        logInToWin11();
        // Frames of 20 ms of 16-bit samples at 16 kHz reach the engine; the session's end stops the recording.
        remoteGot("audio 640 bytes");
        disconnect();
        // The session's end stops the recorder.
        assertFalse(AudioRecorder.getInstance().isStreaming());
    }

    @Test
    public void anImageThatTheRemoteDesktopCopiesIsOnTheDevicesClipboard() throws Exception {
        startWin11("item.win11.clipboard=copied.png");
        // The remote desktop copies a PNG image once the session is up.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8 by 8 PNG is written where the broker's clipboard line points.
        android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        java.nio.file.Files.write(new java.io.File(System.getProperty("broker.dir"), "copied.png").toPath(),
                png.toByteArray());
        logInToWin11();
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        // Polls until the clipboard holds a clip with a URI.
        until(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getUri() != null);
        // The remote's own image is not grabbed back to it.
        assertFalse(MksEngine.received.contains("grab"));
        // Another app reads the image through the app's provider.
        try (java.io.InputStream in = app.getContentResolver().openInputStream(
                clipboard.getPrimaryClip().getItemAt(0).getUri())) {
            assertTrue(java.util.Arrays.equals(png.toByteArray(), in.readAllBytes()));
        }
    }

    @Test
    public void theRemotesCopyInAnAppSessionStaysOnTheDevicesClipboard() throws Exception {
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        // The device starts with text of its own on the clipboard.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText("text", "older text"));
        List<String> held = new ArrayList<>();
        // The listener records each new clip's text, in order.
        clipboard.addPrimaryClipChangedListener(() -> held.add(clipboard.getPrimaryClip().getItemAt(0).getText() + ""));
        // The item is made an application, so the clipboard runs in an app session.
        startWin11("item.win11.type=application", "item.win11.clipboard=copied.txt");
        java.nio.file.Files.write(new java.io.File(System.getProperty("broker.dir"), "copied.txt").toPath(),
                "remote text".getBytes());
        logInToWin11();
        // The remote answers the grab of the device's text, then copies its own: the device keeps the remote's.
        until(() -> held.contains("older text") && held.get(held.size() - 1).equals("remote text"));
    }

    /** A device with a front camera that the app may use. */
    private void withAFrontCamera() {
        // The camera manager of an earlier test's app would ask that app for the permission.
        ReflectionHelpers.setStaticField(com.solbevo.horizon.client.android.rtav.RtavManager.class, "instance", null);
        // The camera feature, a front camera at id 0, and the permission.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
        front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions("android.permission.CAMERA");
    }

    @Test
    public void theCameraOpensWhenTheRemoteDesktopAsksForIt() throws Exception {
        withAFrontCamera();
        startWin11("item.win11.camera=320x240@15");
        logInToWin11();
        // Polls until the camera manager is active.
        until(() -> com.solbevo.horizon.client.android.rtav.RtavManager.getInstance().isActive());
    }

    @Test
    public void anUnstableNetworkThatTheRemoteReportsIsShown() throws Exception {
        // The device's clock shows the date (the app shows the warning at most once in five minutes of it).
        SystemClock.setCurrentTimeMillis(java.time.Instant.parse("2026-12-16T12:00:00Z").toEpochMilli());
        // The network line's values go to the broker file, and the warning toast is awaited.
        startWin11("item.win11.network=3,250,40,0.05,800");
        logInToWin11();
        until(() -> launcher.getString(R.string.network_unstable).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aDroppedConnectionIsReconnectedWhenTheAppAsks() throws Exception {
        // drop=1 makes the connection drop once.
        startWin11("item.win11.drop=1");
        logInToWin11();
        // After its wait (20 s) the app asks the engine to reconnect the socket and hears that it is connected again:
        // its shared folders are back. The session then ends as usual.
        until(45, () -> MksEngine.received.contains("reconnect socket") && MksEngine.received.lastIndexOf(
                "shared folders connected") > MksEngine.received.indexOf("reconnect socket"));
        // After the reconnect the session ends as any other.
        disconnect();
    }

    @Test
    public void anAttachedUsbDeviceIsAskedForAtTheStartAndRedirectedInADesktop() throws Exception {
        // The USB parts of an earlier test's app would ask that app's USB service.
        ReflectionHelpers.setStaticField(com.solbevo.horizon.client.android.usb.UsbHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(com.solbevo.horizon.client.android.usb.UsbRedirectionManager.class, "instance", null);
        // Debug logging is on, because the redirection is read from the debug log.
        com.solbevo.horizon.client.android.AppLog.setDebugEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_USB_HOST, true);
        android.hardware.usb.UsbDevice device = com.solbevo.horizon.client.android.usb.UsbRedirectionTest.plugIn(app);
        // Auto-connect of USB at start is set in the app's preferences.
        app.getSharedPreferences("app_default_prefs", 0).edit()
                .putBoolean("com.solbevo.horizon.client.android.settings.PREF_AUTO_CONNECT_USB_ON_STARTUP", true).commit();
        // The USB service is built and registered for binding, so the app's bind gets this
        // service's binder.
        android.app.Service usb = Robolectric.buildService(com.solbevo.horizon.client.android.usb.ViewUsbService.class)
                .create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, usb.getClass()),
                usb.onBind(new Intent()));
        // Starting with win11's USB line makes the start ask for access to the attached device.
        startWin11("item.win11.usb=true");
        // The start asks the user for access to the attached device; the user allows it.
        assertTrue(logged("UsbHelper", "Request permission for USB device " + device.getDeviceName()));
        ((android.hardware.usb.UsbManager) app.getSystemService(android.content.Context.USB_SERVICE))
                .grantPermission(device);
        logInToWin11();
        // Back in the app (its window focused again), the session lists the device and redirects it (the launcher
        // set the log level from its settings; the test reads the redirection from the debug log).
        com.solbevo.horizon.client.android.AppLog.setDebugEnabled(true);
        // The launcher's window regains focus, after which the session lists and redirects the
        // device.
        launcher.onWindowFocusChanged(true);
        until(() -> logged("UsbRedirectionManager", "USB device " + device.getDeviceId() + " redirected"));
    }

    @Test
    public void aDesktopThatGoesOnInTheBackgroundKeepsTheAppAlive() throws Exception {
        startWin11();
        logInToWin11();
        controller.pause();
        Intent service;
        // The started services are drained until the keep-alive service is found or the queue is
        // empty.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().equals("keepalive.KeepAliveService"));
        assertNotNull(service);
    }

    @Test
    public void onADeviceInDexTheSettingsOfferTheDexOptions() {
        String maker = android.os.Build.MANUFACTURER;
        // The manufacturer and the desk qualifier make the device look like one in desk mode.
        ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "samsung");
        RuntimeEnvironment.setQualifiers("+desk");
        try {
            DatabaseAdapter.insertBroker(app, "https://localhost:443/", "localhost", false);
            start(null);
            DashboardPrompt dashboard = opened(DashboardPrompt.class);
            dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.menu_option));
            answer(dashboard);
            android.widget.ListAdapter headers = opened(
                    com.solbevo.horizon.client.android.settings.SettingsActivity.class).getListView().getAdapter();
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < headers.getCount(); i++) {
                titles.add(String.valueOf(((android.preference.PreferenceActivity.Header) headers.getItem(i))
                        .getTitle(app.getResources())));
            }
            // The headers must include the desk mode title.
            assertTrue(titles.toString(), titles.contains(app.getString(R.string.menu_option_dex_mode_title)));
        } finally {
            ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", maker);
            // The manager's field is cleared, so later tests get none of this test's object.
            ReflectionHelpers.setField(com.solbevo.horizon.client.android.dex.DexManager.getInstance(), "schiManager", null);
        }
    }

    /** Signs carol in to the server localhost of a broker file of these lines; returns the selector. */
    private LaunchItemSelectorPrompt carolsItems(String... lines) throws Exception {
        // Writes the broker file, starts fresh, adds the server and logs in, then returns the
        // selector that follows.
        serveLocalhost(lines);
        startAndAddLocalhost();
        logIn("carol", "carol-secret");
        return opened(LaunchItemSelectorPrompt.class);
    }

    @Test
    public void theChosenProtocolIsKeptAndARemovedRecentItemStaysRemoved() {
        startAndAddLocalhost();
        acceptDisclaimer();
        logIn("carol", "carol-secret");
        LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
        // PCoIP is chosen before the pick, and the launch uses it.
        shadowOf(selector).clickMenuItem(R.id.PCoIP);
        item(selector, "win11", new ArrayList<>()).performClick();
        answer(selector);
        until(() -> launcher.desktopShowing);
        assertEquals("PCOIP", launcher.lastLaunchConnection.preferredProtocol);
        disconnect();

        // A right click on the recent item: its menu's first row removes it, and the dashboard opens without it.
        DashboardPrompt dashboard = opened(DashboardPrompt.class);
        List<View> recent = new ArrayList<>();
        LaunchItemSelectorPromptTest.collect(dashboard.findViewById(R.id.container), recent);
        // A button release with the secondary button set as its action button, set by reflection,
        // acts as a right click.
        MotionEvent click = MotionEvent.obtain(0, 0, MotionEvent.ACTION_BUTTON_RELEASE, 0, 0, 0);
        ReflectionHelpers.callInstanceMethod(click, "setActionButton",
                ReflectionHelpers.ClassParameter.from(int.class, MotionEvent.BUTTON_SECONDARY));
        recent.get(0).dispatchGenericMotionEvent(click);
        LauncherHost.run(300);
        // The menu is under the create_shortcut tag, and its first row is Remove.
        android.widget.ListView menu = fragmentDialog(dashboard, "create_shortcut").getListView();
        assertEquals(launcher.getString(R.string.menu_item_remove), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        answer(dashboard);
        dashboard = opened(DashboardPrompt.class);
        recent.clear();
        LaunchItemSelectorPromptTest.collect(dashboard.findViewById(R.id.container), recent);
        // Reopened, the dashboard lists no recent item.
        assertEquals(0, recent.size());

        // The server's launch items open again, with no new login, with the protocol chosen before.
        openServer(dashboard);
        selector = opened(LaunchItemSelectorPrompt.class);
        // The selector still has the protocol chosen before.
        assertEquals("PCOIP", selector.getIntent().getStringExtra(LaunchItemSelectorPrompt.EXTRA_GLOBAL_PREFERRED_PROTOCOL));
    }

    @Test
    public void anAppsIconArrivesInTheSelectorAndItsSessionsCanBeReset() throws Exception {
        LaunchItemSelectorPrompt selector = carolsItems("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=notepad", "item.notepad.name=Notepad", "item.notepad.type=application",
                "item.notepad.reset=true", "item.notepad.icon=notepad.png");
        // The icon file is written only after the selector shows.
        try (java.io.FileOutputStream png = new java.io.FileOutputStream(
                new java.io.File(System.getProperty("broker.dir"), "notepad.png"))) {
            android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        }
        ItemLayout notepad = (ItemLayout) item(selector, "notepad", new ArrayList<>());
        // Before the icon arrives, the item shows a bitmap of another width.
        assertFalse(notepad.getBitmap().getWidth() == 8);
        // The icon (8 x 8) is ready after the launch items, while the selector shows them.
        LauncherHost.run(2000);
        assertEquals(8, notepad.getBitmap().getWidth());

        // Reset applications is offered, done by the broker, and the selector opens again with the icon.
        notepad.performLongClick();
        LauncherHost.run(300);
        android.widget.ListView menu = fragmentDialog(selector, "show_menu").getListView();
        View reset = menu.getAdapter().getView(0, null, menu);
        assertEquals(selector.getString(R.string.application_sessions_reset),
                ((TextView) reset.findViewById(R.id.title)).getText().toString());
        // The title view is not clickable, so a click on the row goes to the list.
        assertFalse(reset.findViewById(R.id.title).isClickable());
        menu.performItemClick(reset, 0, 0);
        LauncherHost.run(300);
        press(fragmentDialog(selector, "launch_item_actions"), DialogInterface.BUTTON_POSITIVE);
        answer(selector);
        selector = opened(LaunchItemSelectorPrompt.class);
        assertEquals(8, ((ItemLayout) item(selector, "notepad", new ArrayList<>())).getBitmap().getWidth());
    }

    @Test
    public void anAppSessionLeftRunningIsResumed() throws Exception {
        LaunchItemSelectorPrompt selector = carolsItems("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=notepad", "user.carol.sessions=notepad", "item.notepad.name=Notepad",
                "item.notepad.type=application");
        // The running notepad session makes the selector offer resumption.
        assertTrue(selector.findViewById(R.id.session_resumption_prompt).isShown());
        selector.findViewById(R.id.resumption).performClick();
        answer(selector);
        until(() -> launcher.desktopShowing);
        assertTrue(launcher.lastLaunchConnection.isAppSession());
        remoteGot("connect 127.0.0.1:22443");
    }

    @Test
    public void anAppChosenForMultipleSessionsGetsANewSession() throws Exception {
        LaunchItemSelectorPrompt selector = carolsItems("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=notepad", "user.carol.sessions=notepad", "item.notepad.name=Notepad",
                "item.notepad.type=application", "item.notepad.multisession=off");
        // The running session's id, taken from the app-session list extra.
        String running = ((LaunchItemConnection) selector.getIntent()
                .getParcelableArrayExtra(LaunchItemSelectorPrompt.EXTRA_APP_SESSION_CONNECTION_LIST)[0]).sessionId;
        shadowOf(selector).clickMenuItem(R.id.multi_launch);
        LauncherHost.run(300);
        AlertDialog dialog = fragmentDialog(selector, "multilaunch_settings");
        ((ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0))
                .getChildAt(0).performClick();
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // With multi-launch on, picking notepad starts a new session instead of the running one.
        item(selector, "notepad", new ArrayList<>()).performClick();
        answer(selector);
        until(() -> launcher.desktopShowing);
        assertFalse(running.equals(launcher.lastLaunchConnection.sessionId));
    }

    @Test
    public void withLoggingOnTheStartsDashboardWarnsThatTheLogIsKept() {
        // Logging is turned on before the start, so the dashboard shows dialog 2000.
        Utility.getMigratedPreferences(app).edit()
                .putBoolean("com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_LOG", true).commit();
        DatabaseAdapter.insertBroker(app, "https://localhost:443/", "localhost", false);
        try {
            start(null);
            assertEquals(Integer.valueOf(2000), shadowOf(opened(DashboardPrompt.class)).getLastShownDialogId());
        } finally {
            // Logging is stopped in finally, so it does not go on into later tests.
            LogFileNames.stopLogging(app);
        }
    }

    @Test
    public void theSameAppPickedAgainInOneLoginConnectsAgain() {
        runItem("notepad");
        disconnect();
        // The dashboard's recent notepad, picked again: the login is live and the app connects anew.
        DashboardPrompt dashboard = opened(DashboardPrompt.class);
        List<View> recent = new ArrayList<>();
        LaunchItemSelectorPromptTest.collect(dashboard.findViewById(R.id.container), recent);
        MksEngine.received.clear();
        // The recent notepad reconnects on the login that is still live.
        recent.get(0).performClick();
        answer(dashboard);
        connected();
    }

    @Test
    public void theServersOfTheOldAppAreBroughtOverAtTheStart() {
        // The old app, installed with its backup provider (the rows of DataBackupMigratorTest) and permission screen.
        String old = ReflectionHelpers.getField(new migration.DataBackupMigrator(null), "oldAppPackage");
        // The old app is installed with its backup provider and a permission screen that answers
        // the grant action.
        android.content.pm.PackageInfo oldApp = new android.content.pm.PackageInfo();
        oldApp.packageName = old;
        oldApp.versionCode = 1241220002;
        shadowOf(app.getPackageManager()).installPackage(oldApp);
        android.content.pm.ProviderInfo provider = new android.content.pm.ProviderInfo();
        provider.authority = "com.horizon.view.client.android.provider.DataBackupContentProvider";
        provider.packageName = old;
        provider.name = migration.DataBackupMigratorTest.BackupProvider.class.getName();
        shadowOf(app.getPackageManager()).addOrUpdateProvider(provider);
        Robolectric.buildContentProvider(migration.DataBackupMigratorTest.BackupProvider.class).create(provider);
        android.content.ComponentName grant = new android.content.ComponentName(old, "Grant");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(grant);
        android.content.IntentFilter grantAction =
                new android.content.IntentFilter("com.horizon.client.GRANT_CONTENT_PERMISSION");
        grantAction.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(grant, grantAction);

        start(null);
        // The permission screen is the first start; RESULT_OK lets the launcher read the provider.
        asked = shadowOf(launcher).getNextStartedActivityForResult();
        assertNotNull("the old app's permission screen is not asked", asked);
        assertEquals("com.horizon.client.GRANT_CONTENT_PERMISSION", asked.intent.getAction());
        shadowOf(launcher).receiveResult(asked.intent, Activity.RESULT_OK, null);
        LauncherHost.run(1000);
        // The two servers come from the provider's rows, in its order.
        List<View> shown = servers(opened(DashboardPrompt.class));
        assertEquals(2, shown.size());
        assertEquals("Office", ((HomeScreenItem) shown.get(0).getTag()).serverName);
        assertEquals("Home", ((HomeScreenItem) shown.get(1).getTag()).serverName);
    }

    @Test
    public void storageRedirectionIsInTheSettingsWhileSeamlessWindowsAreOn() {
        // As a new process starts it.
        com.solbevo.horizon.client.android.settings.ResolutionSettings.getInstance().setSeamlessWindow(false);
        // The seamless setting is set as a new process starts it, and the storage redirection page
        // must hold its option.
        PreferenceFragment page = settingsPage(dashboardSettings(), R.string.menu_option_storage_redirection_title);
        assertNotNull(page.findPreference("option_storage_options_key"));
    }

    @Test
    public void resetApplicationsResetsEachAppSessionOfTheUser() throws Exception {
        LaunchItemSelectorPrompt selector = carolsItems("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=notepad,calc", "user.carol.sessions=notepad,calc", "item.notepad.name=Notepad",
                "item.notepad.type=application", "item.notepad.reset=true", "item.calc.name=Calculator",
                "item.calc.type=application", "item.calc.reset=true");
        item(selector, "calc", new ArrayList<>()).performLongClick();
        LauncherHost.run(300);
        android.widget.ListView menu = fragmentDialog(selector, "show_menu").getListView();
        // The first menu row resets the applications.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        LauncherHost.run(300);
        press(fragmentDialog(selector, "launch_item_actions"), DialogInterface.BUTTON_POSITIVE);
        answer(selector);
        // No app session is left to resume.
        assertEquals(0, opened(LaunchItemSelectorPrompt.class).getIntent()
                .getParcelableArrayExtra(LaunchItemSelectorPrompt.EXTRA_APP_SESSION_CONNECTION_LIST).length);
    }

    @Test
    public void aLinkToAnotherItemOfTheServerWithNoUserNameEndsTheDesktopAndLaunchesIt() throws Exception {
        // win11's remote side takes 1.5 s to end its session: the quit's "Disconnecting" shows meanwhile.
        serveLocalhost("disclaimer=This server is for authorized users only.", "domains=SOLBEVO",
                "user.carol.password=carol-secret", "user.carol.items=win11,dev", "item.win11.name=Windows 11 Desktop",
                "item.win11.end=1500", "item.dev.name=Developer Desktop");
        runItem("win11");
        // The link to dev has no user name, so it ends win11 without asking.
        switchByLink("dev");
        // The old session's quit asks nothing more: 30 s on, no "Quit the app?" over the new desktop, which goes on.
        LauncherHost.run(31000);
        // After 31 s the new desktop still shows, and the quit dialog 2006 never came.
        assertTrue(launcher.desktopShowing);
        assertFalse(Integer.valueOf(2006).equals(shadowOf(launcher).getLastShownDialogId()));
    }

    @Test
    public void aLinkToAnotherItemOfTheServerWithNoUserNameEndsTheAppSessionAndLaunchesIt() {
        runItem("notepad");
        switchByLink("dev");
    }

    @Test
    public void aLinkToAnAppOfTheServerWithNoUserNameEndsTheDesktopAndLaunchesTheApp() {
        runItem("win11");
        switchByLink("notepad");
    }

    /** A link to the item with no user name ends the running session at once and launches the item, which connects. */
    private void switchByLink(String id) {
        // Clears the record, so the counts below cover only this switch.
        MksEngine.received.clear();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("horizon-client://localhost/" + id)));
        remoteGot("user disconnect");
        until(() -> launcher.desktopShowing && id.equals(launcher.lastLaunchConnection.id)
                && MksEngine.received.stream().anyMatch(e -> e.startsWith("connect ")));
        // The launcher's app-session mode must match the type of the item the link names.
        assertEquals(launcher.lastLaunchConnection.isApp(), launcher.appSession);
        // Exactly one connect entry: the new item connected once.
        assertEquals(1, MksEngine.received.stream().filter(e -> e.startsWith("connect ")).count());
    }

    @Test
    public void cancelOnABackendCertificateGoesBackToTheLaunchItems() throws Exception {
        // The link's item is not launched again: the launch items show.
        press(backendCertificate(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel on the trust question returns to the selector instead of launching the link's
        // item again.
        opened(LaunchItemSelectorPrompt.class);
    }

    @Test
    public void theNextTokencodePromptShowsTheBrokersUserReadOnly() throws Exception {
        serveLocalhost("securid=true", "user.dave.passcode=246810", "user.dave.nexttokencode=135790");
        startAndAddLocalhost();
        passcode("dave", "246810");
        TextView user = opened(SecurIDCodePrompt.class).findViewById(R.id.securid_username);
        assertEquals("dave", user.getText().toString());
        // The next-code prompt shows the broker's user name, disabled.
        assertFalse(user.isEnabled());
    }

    /** A finger's tap on the sidebar's row of that label, once it shows. */
    private static void tapRow(android.widget.ListView list, String label) {
        List<View> row = new ArrayList<>();
        // Polls until the list shows and a child's text equals the label; the first matching row
        // is kept.
        until(() -> {
            for (int i = 0; i < list.getChildCount() && row.isEmpty(); i++) {
                if (((TextView) list.getChildAt(i)).getText().toString().equals(label)) {
                    row.add(list.getChildAt(i));
                }
            }
            return list.isShown() && !row.isEmpty();
        });
        int[] at = new int[2];
        row.get(0).getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Where the finger is on the screen, and in the list.
            MotionEvent touch = MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5, 0);
            // The raw coordinates are the screen position, and the event's own location is the
            // row's place in the list, 5 px inside the row.
            touch.setLocation(row.get(0).getLeft() + 5, row.get(0).getTop() + 5);
            list.dispatchTouchEvent(touch);
        }
    }

    @Test
    public void aDesktopWithARemoteWindowOpenListsItInTheSidebarAndATapSwitchesToIt() throws Exception {
        startWin11("item.win11.windows=C:/Windows/notepad.exe");
        logInToWin11();
        android.widget.ListView list = launcher.findViewById(android.R.id.list);
        // The sidebar lists the open window by its file name.
        tapRow(list, "notepad.exe");
        // The tap shows the edit field, and the remote is asked to activate the window.
        assertTrue(launcher.findViewById(android.R.id.edit).isShown());
        remoteGot("activate window ");
    }

    @Test
    public void theRemotesFavouriteAppsAndFilesAreInTheSidebarAndATappedFileOpensOnTheRemote() throws Exception {
        startWin11("item.win11.favapps=C:/Windows/notepad.exe", "item.win11.favfiles=C:/Users/carol/report.txt");
        logInToWin11();
        android.widget.ListView list = launcher.findViewById(android.R.id.list);
        tapRow(list, "C:/Users/carol/report.txt");
        remoteGot("open file C:/Users/carol/report.txt");
        // The sidebar lists the favourite app and file, each under its section's title.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // Each section title comes before its entry: favourite apps, then favourite files.
        assertEquals(List.of(launcher.getString(R.string.appshift_fav_apps), "notepad.exe",
                launcher.getString(R.string.appshift_fav_files), "C:/Users/carol/report.txt"), rows);
    }

    @Test
    public void aTapOnAnItemsRowInTheSidebarLaunchesIt() {
        runItem("notepad");
        // Tapping the dev row in the sidebar ends notepad's session and launches dev.
        tapRow(launcher.findViewById(android.R.id.list), "Developer Desktop");
        // The open sidebar has no Restore row.
        assertFalse(launcher.findViewById(R.id.restore_screen).isShown());
        remoteGot("user disconnect");
        until(() -> launcher.desktopShowing && "dev".equals(launcher.lastLaunchConnection.id));
    }

    /** On a Chromebook, carol picks win11 (served with these broker lines too); its session screen, connected. */
    private org.robolectric.android.controller.ActivityController<SessionActivity1> trayDesktop(String... lines)
            throws Exception {
        List<String> broker = new ArrayList<>(List.of("domains=SOLBEVO", "user.carol.password=carol-secret",
                "user.carol.items=win11", "item.win11.name=Windows 11 Desktop"));
        broker.addAll(List.of(lines));
        // Signs in, picks win11, and builds the session screen that tray mode started for it.
        LaunchItemSelectorPrompt selector = carolsItems(broker.toArray(new String[0]));
        item(selector, "win11", new ArrayList<>()).performClick();
        answer(selector);
        // The screen's slot runs in a process of its own, whose camera manager is the screen's.
        ReflectionHelpers.setStaticField(com.solbevo.horizon.client.android.rtav.RtavManager.class, "instance", null);
        // The camera singleton is reset first, so the session screen builds its own manager.
        org.robolectric.android.controller.ActivityController<SessionActivity1> desktop =
                Robolectric.buildActivity(SessionActivity1.class, trayModeScreens().get(".SessionActivity1")).setup();
        remoteGot("connect 127.0.0.1:22443");
        return desktop;
    }

    @Test
    public void theTrayDesktopScreenTakesTheRemotesLayoutMicrophoneAndCameraSendsItsKeysAndEndsWithTheLogout()
            throws Throwable {
        withAFrontCamera();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
        ReflectionHelpers.setStaticField(AudioRecorder.class, "instance", null);
        onAChromebook(() -> {
            // The desktop's session screen takes the remote's microphone and camera requests, its open window and
            // its keyboard layout (Korean: Kana is the Hanja key), and sends the hardware keys.
            org.robolectric.android.controller.ActivityController<SessionActivity1> desktop = trayDesktop(
                    "item.win11.windows=C:/Windows/calc.exe", "item.win11.keyboard=0x412,96",
                    "item.win11.microphone=16000", "item.win11.camera=320x240@15");
            // Polls until both the microphone and the camera are running.
            until(() -> AudioRecorder.getInstance() != null && AudioRecorder.getInstance().isStreaming()
                    && com.solbevo.horizon.client.android.rtav.RtavManager.getInstance().isActive());
            com.solbevo.horizon.client.android.rtav.RtavManager camera =
                    com.solbevo.horizon.client.android.rtav.RtavManager.getInstance();
            desktop.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_KANA));
            desktop.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V));
            desktop.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V));
            // The remote's layout maps Kana to scan 242, and V goes as scan 47.
            assertTrue(remoteGot("key scan 47 up").contains("key scan 242 down"));
            // The logout from the launch items ends the desktop, and its microphone and camera stop with it.
            LaunchItemSelectorPrompt selector = opened(LaunchItemSelectorPrompt.class);
            shadowOf(selector).clickMenuItem(R.id.menu_logout);
            LauncherHost.run(300);
            press(fragmentDialog(selector, "logout"), DialogInterface.BUTTON_POSITIVE);
            answer(selector);
            // The logout finishes the session screen; pausing, stopping and destroying it must
            // stop the recorder and the camera.
            until(desktop.get()::isFinishing);
            desktop.pause().stop().destroy();
            assertFalse(AudioRecorder.getInstance().isStreaming() || camera.isActive());
        });
    }

    /**
     * The session screen of carol's win11 (with that broker line) asks for a permission with that request code; the
     * user allows it and Android hands the answer to the screen.
     */
    private org.robolectric.android.controller.ActivityController<SessionActivity1> allowedOnTheTrayDesktop(
            int requestCode, String line) throws Exception {
        org.robolectric.android.controller.ActivityController<SessionActivity1> screen = trayDesktop(line);
        SessionActivity1 desktop = screen.get();
        // Polls until the session screen has asked for a permission.
        until(() -> shadowOf(desktop).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(desktop).getLastRequestedPermission();
        assertEquals(requestCode, asked.requestCode);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        // The permission is granted, and its result is handed to the screen as Android would.
        desktop.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
        return screen;
    }

    @Test
    public void theTrayDesktopScreenRecordsOnceTheUserAllowsTheMicrophone() throws Throwable {
        withAMicrophone();
        onAChromebook(() -> {
            // The microphone line makes the screen ask with request code 2.
            org.robolectric.android.controller.ActivityController<SessionActivity1> screen =
                    allowedOnTheTrayDesktop(2, "item.win11.microphone=16000");
            remoteGot("audio 640 bytes");
            // The screen closes; so does the microphone, which would record into the next test.
            screen.pause().stop().destroy();
        });
    }

    @Test
    public void theTrayDesktopScreenFilmsOnceTheUserAllowsTheCamera() throws Throwable {
        withAFrontCamera();
        // The camera permission is denied first, so the screen must ask, with request code 1.
        shadowOf(app).denyPermissions("android.permission.CAMERA");
        onAChromebook(() -> {
            org.robolectric.android.controller.ActivityController<SessionActivity1> screen =
                    allowedOnTheTrayDesktop(1, "item.win11.camera=320x240@15");
            until(() -> com.solbevo.horizon.client.android.rtav.RtavManager.getInstance().isActive());
            screen.pause().stop().destroy();
        });
    }

    @Test
    public void typingInTheTrayDesktopScreenIsReportedToTheLauncherAsTheUsersActivity() throws Throwable {
        onAChromebook(() -> {
            SessionActivity1 desktop = trayDesktop().get();
            // The launcher, which watches for idleness, hears of activity once the user types, not before.
            java.util.function.BooleanSupplier reported = () -> shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(report -> report.getAction().endsWith("ACTION_UPDATE_LAST_USER_ACTIVITY"));
            // Six seconds with no input send no activity report to the launcher.
            LauncherHost.run(6000);
            assertFalse(reported.getAsBoolean());
            // One key press is enough for the report.
            desktop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V));
            until(reported);
        });
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theLocalWindowOfATrayAppRunsInItsSlotsProcessAndSendsItsTouchesAndKeys() throws Throwable {
        onAChromebook(() -> {
            LaunchItemSelectorPrompt selector = carolsItems("domains=SOLBEVO", "user.carol.password=carol-secret",
                    "user.carol.items=notepad", "item.notepad.name=Notepad", "item.notepad.type=application",
                    "item.notepad.windows=C:/Windows/notepad.exe");
            item(selector, "notepad", new ArrayList<>()).performClick();
            answer(selector);
            // Notepad runs in a session service; its open window shows as a local window in the service's process.
            Intent service = trayModeScreens().get(".SessionService5");
            startService(service);
            List<Intent> window = new ArrayList<>();
            until(() -> {
                for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                    // The local window is a UnityWindowActivity; only such starts are kept.
                    if (next.getComponent().getClassName().contains("UnityWindowActivity")) {
                        window.add(next);
                    }
                }
                return !window.isEmpty();
            });
            assertEquals(com.solbevo.horizon.client.android.unity.UnityWindowActivity5.class.getName(),
                    window.get(0).getComponent().getClassName());
            // The window runs in the same process as its session service.
            assertEquals(app.getPackageManager().getServiceInfo(service.getComponent(), 0).processName,
                    app.getPackageManager().getActivityInfo(window.get(0).getComponent(), 0).processName);
            Activity local = Robolectric.buildActivity(
                    com.solbevo.horizon.client.android.unity.UnityWindowActivity5.class, window.get(0)).setup().get();
            View shown = ((ViewGroup) local.findViewById(android.R.id.content)).getChildAt(0);
            // It shows the window's pixels (the desktop's colour) under the watermark of service sessions.
            android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(shown.getWidth(), shown.getHeight(),
                    android.graphics.Bitmap.Config.ARGB_8888);
            shown.draw(new android.graphics.Canvas(drawn));
            int[] pixels = new int[drawn.getWidth() * drawn.getHeight()];
            drawn.getPixels(pixels, 0, drawn.getWidth(), 0, 0, drawn.getWidth(), drawn.getHeight());
            // Some pixel is neither the desktop's colour nor white, which the watermark drawn over
            // the window accounts for.
            assertTrue(java.util.Arrays.stream(pixels).anyMatch(p -> p != 0xFF1F5F8B && p != 0xFFFFFFFF));
            MksEngine.received.clear();
            long now = SystemClock.uptimeMillis();
            shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 30, 0));
            shown.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 30, 0));
            // A tap at (20, 30) in the window reaches the remote at the same point.
            remoteGot("mouse 20,30 ");
            local.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_V));
            local.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_V));
            assertTrue(remoteGot("key scan 47 up").contains("key scan 47 down"));
        });
    }

    @Test
    public void theLogsThatTheUserSendsFromTheSettingsAreArchivedWhileTheScreenGoesOn() throws Exception {
        SettingsActivity settings = dashboardSettings();
        // A log file of the library for the archive.
        java.io.File log = new java.io.File(app.getFilesDir(), "libcdk_20260101120000.txt");
        java.nio.file.Files.write(log.toPath(), "cdk log".getBytes());
        // A mail app is registered, so the send intent has an app to go to.
        LogFileNamesTest.addMailApp(app, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"));
        Preference send = settingsPage(settings, R.string.menu_option_log_collection_title).findPreference("option_send_log");
        // Android's part of the tap: the preference screen hands it to the click listener.
        send.getOnPreferenceClickListener().onPreferenceClick(send);
        // The zip is made off the screen's thread, which is not run meanwhile.
        java.io.File zip = new java.io.File(log.getPath() + ".zip");
        // The zip is made off the screen's thread, so it is polled for in real time without
        // running the looper.
        for (long end = System.currentTimeMillis() + 10000; !zip.exists() && System.currentTimeMillis() < end; ) {
            sleepQuietly();
        }
        assertTrue(zip.exists());
        until(() -> shadowOf(settings).peekNextStartedActivityForResult() != null);
        // The chooser started for a result carries the ACTION_SEND_MULTIPLE intent in its
        // EXTRA_INTENT.
        Intent sent = shadowOf(settings).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
    }
}
