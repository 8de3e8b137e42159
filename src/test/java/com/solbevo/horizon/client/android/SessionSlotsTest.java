/*
 * Robolectric tests of the session screen: a desktop launched into an activity slot, app sessions
 * launched into service slots, and the launcher's background notification. Each test starts from a
 * reset SessionManager bound to a fresh activity, with the shared list of engine commands emptied.
 * Helpers add the agent extras a slot connects with, send internal broadcasts, and advance the
 * main looper while polling for the engine's asynchronous reports. Results are read from the
 * engine's command text, toasts, the notification manager and, by reflection, the manager's
 * private session maps.
 */
package com.solbevo.horizon.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Looper;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;
import com.solbevo.horizon.client.android.screen.DesktopView;
import com.solbevo.horizon.client.android.screen.ScreenState;
import com.solbevo.horizon.client.android.util.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.mks.MksEngine;

/**
 * The session screen: a desktop in an activity slot, an app session in a service slot, the launcher's
 * desktop helper in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SessionSlotsTest {
    /**
     * Passed as the receiver permission of each broadcast, so only receivers holding it get the
     * intent.
     */
    private static final String PERMISSION = "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A static list shared by every test, which is why setUp empties it before each one.
     */
    private final List<String> remote = MksEngine.received;
    private SessionManager manager;

    @Before
    public void setUp() {
        remote.clear();
        // A device lists its features; Robolectric's package manager lists none until one is set.
        FeatureInfo touch = new FeatureInfo();
        touch.name = "android.hardware.touchscreen";
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(touch);
        // Reset comes before getInstance, so the instance used here starts without the sessions of
        // an earlier test.
        SessionManager.reset();
        manager = SessionManager.getInstance();
        manager.init(Robolectric.setupActivity(Activity.class));
    }

    /** Lets the main looper's time pass until the engine's reports have arrived (at most 5 s of real time). */
    private static void await(BooleanSupplier done) {
        // The deadline is 5e9 ns, 5 s of wall time. Each round moves the looper's clock 50 ms and
        // sleeps 10 ms so the engine's own threads get time to post their reports.
        long end = System.nanoTime() + 5_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs anything posted just before the final check. The assertion fails the
        // test when the deadline passed without the condition coming true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /**
     * These values reach the engine: the first desktop test expects "connect agent.test:443 ...
     * token t0k protocol BLAST" built from them.
     */
    private static Intent withAgent(Intent intent, String id, String protocol) {
        return intent.putExtra("AGENT_ADDRESS", "agent.test").putExtra("AGENT_PORT", 443)
                .putExtra("AGENT_TOKEN", "t0k").putExtra("AGENT_PROTOCOL", protocol).putExtra("LAUNCH_ITEM_ID", id);
    }

    private void broadcast(Intent intent) {
        // Receivers run on the main looper, so idling it delivers the broadcast before the
        // caller's next assertion.
        app.sendBroadcast(intent.setPackage(app.getPackageName()), PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long lastAlive(String key) {
        // Desktops are looked up in activeSessions and app sessions in activeApps; a key in
        // neither map makes get return null and the test fail with a NullPointerException.
        Map<String, Session> active = ReflectionHelpers.getField(manager, "activeSessions");
        Map<String, Session> apps = ReflectionHelpers.getField(manager, "activeApps");
        return (active.containsKey(key) ? active : apps).get(key).lastAliveTime;
    }

    private ActivityController<SessionActivity1> desktopSlot(String id) {
        LaunchItemConnection desktop = new LaunchItemConnection();
        desktop.id = id;
        // For a desktop, launchSession hands back an intent aimed at SessionActivity1, checked
        // before the slot is built from it.
        Intent intent = manager.launchSession(id, desktop);
        assertEquals(SessionActivity1.class.getName(), intent.getComponent().getClassName());
        ActivityController<SessionActivity1> slot =
                Robolectric.buildActivity(SessionActivity1.class, withAgent(intent, id, "BLAST")).setup();
        // setup() only runs the activity to resumed; the connection and first mode report come
        // later, so this waits for a connected state with a nonzero width.
        await(() -> ScreenState.getInstance().connected && ScreenState.getInstance().currentWidth > 0);
        return slot;
    }

    @Test
    public void desktopSlotShowsTheFrameAtTheModeAnswersAliveAndFreesItsSlotOnDisconnect() {
        ActivityController<SessionActivity1> slot = desktopSlot("desk-1");
        ScreenState state = ScreenState.getInstance();
        // The connect command carries the mode the screen state applied, so the expected text is
        // built from appliedWidth and appliedHeight rather than fixed numbers.
        assertTrue(remote.toString(), remote.contains("connect agent.test:443 udp 0 token t0k protocol BLAST mode "
                + state.appliedWidth + "x" + state.appliedHeight));

        DesktopView view = slot.get().findViewById(R.id.desktop_view);
        // Drawing onto an 8 by 8 canvas only makes the view render; toBitmap then yields a frame
        // at the remote size, currentWidth by currentHeight, not at the canvas size.
        view.draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        Bitmap frame = view.toBitmap();
        assertEquals(state.currentWidth, frame.getWidth());
        assertEquals(state.currentHeight, frame.getHeight());
        assertEquals(0xFF1F5F8B, frame.getPixel(frame.getWidth() / 3, frame.getHeight() / 3));

        broadcast(new Intent("ACTION_SESSION_ALIVE_REQUEST").putExtra("EXTRA_TIMESTAMP", 4242L));
        // The timestamp carried by the alive request, 4242, becomes the session's lastAliveTime.
        assertEquals(4242L, lastAlive("desk-1"));

        broadcast(new Intent("ACTION_DISCONNECT_ALL_SESSION"));
        // The disconnect reaches the engine as "user disconnect" and finishes the activity; only
        // destroying it frees the slot, after which isActive is false and no toast was shown.
        await(() -> slot.get().isFinishing());
        assertTrue(remote.contains("user disconnect"));
        slot.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isActive("desk-1"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void anEngineErrorEndsTheDesktopWithTheCodesMessage() {
        ActivityController<SessionActivity1> slot = desktopSlot("desk-2");
        // The engine reports connection state 6 for session 0; the activity finishes at once and,
        // after destroy, the toast shows the session_idle_msg string.
        NativeCallback.nativeCallback_ConnectionState(0, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(slot.get().isFinishing());
        slot.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.session_idle_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(manager.isActive("desk-2"));
    }

    @Test
    public void unstableNetworkIsShownOnlyWhenEnabled() {
        desktopSlot("desk-3");
        // The warning shows at most once in 5 minutes of the clock, which starts near 0 here.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        String key = "com.solbevo.horizon.client.android.settings.PREF_KEY_ENABLE_NETWORK_STATE_DISPLAY";
        // commit writes synchronously, so the stats callback already reads the new value.
        Utility.getMigratedPreferences(app).edit().putBoolean(key, false).commit();
        // The same stats are reported both times, so only the preference differs between the
        // silent first call and the toast of the second.
        NativeCallback.nativeCallback_NotifyNetworkStats(3, 400, 90, 0.2, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());

        Utility.getMigratedPreferences(app).edit().putBoolean(key, true).commit();
        NativeCallback.nativeCallback_NotifyNetworkStats(3, 400, 90, 0.2, 300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.network_unstable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDesktopInTheBackgroundShowsTheNotificationThatLeadsBackToIt() {
        // Granted first so posting the notification is not blocked by the runtime permission
        // check.
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        // get() without setup() yields an uncreated activity, enough to hand to the helper.
        SolbevoHorizonPcoipActivity launcher = Robolectric.buildActivity(SolbevoHorizonPcoipActivity.class).get();
        new com.solbevo.horizon.client.android.screen.DesktopHelper(launcher).showBackgroundNotification();
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(app.getString(R.string.background_hint), shown.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        // The ongoing flag keeps the notification from being swiped away while the desktop runs in
        // the background.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(SolbevoHorizonPcoipActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theIdleWarningInAServiceSlotIsDismissedByTheNextInput() {
        LaunchItemConnection calc = new LaunchItemConnection();
        calc.type = LaunchItemConnection.TYPE_APPLICATION;
        calc.sessionId = "Calc(7)";
        calc.authInfo = new com.solbevo.horizon.client.android.cdk.AuthInfo();
        // The intent from launchApp plus the agent extras starts the service with start id 1.
        Robolectric.buildService(SessionService6.class, withAgent(manager.launchApp(app, "(7)", calc), "(7)", "PCOIP"))
                .create().startCommand(0, 1);
        broadcast(new Intent("ACTION_SHOW_TIMEOUT_WARNING"));
        com.solbevo.horizon.client.android.cdk.Util.updateLastUserActivityTimestampInSeconds();
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // After the warning, the next user activity makes the slot broadcast the dismissal.
        assertEquals("ACTION_DISMISS_TIMEOUT_WARNING", sent.get(sent.size() - 1).getAction());
        com.solbevo.horizon.client.android.cdk.Util.updateLastUserActivityTimestampInSeconds();
        // A second activity update sends no further broadcast, so the dismissal goes out once per
        // warning.
        assertEquals(sent.size(), shadowOf(app).getBroadcastIntents().size());
    }

    @Test
    public void serviceSlotAnswersAliveAndItsTopologyFollowsTheDisplays() {
        LaunchItemConnection calc = new LaunchItemConnection();
        calc.type = LaunchItemConnection.TYPE_APPLICATION;
        calc.sessionId = "Calc(42)";
        calc.authInfo = new com.solbevo.horizon.client.android.cdk.AuthInfo();
        Intent intent = manager.launchApp(app, "(42)", calc);
        // For the app id "(42)", launchApp hands back an intent for SessionService5.
        assertEquals(SessionService5.class.getName(), intent.getComponent().getClassName());
        SessionService5 service = Robolectric.buildService(SessionService5.class, withAgent(intent, "(42)", "BLAST"))
                .create().startCommand(0, 1).get();
        await(() -> remote.stream().anyMatch(e -> e.startsWith("connect agent.test:443")));

        broadcast(new Intent("ACTION_SESSION_ALIVE_REQUEST").putExtra("EXTRA_TIMESTAMP", 77L));
        assertEquals(77L, lastAlive("(42)"));

        // Cleared so only commands sent after the second display appears are searched.
        remote.clear();
        ShadowDisplayManager.addDisplay("w400dp-h300dp");
        // The answer to the engine's first mode report may come in late, with one display.
        await(() -> remote.stream().anyMatch(e -> e.startsWith("topology") && e.split("Rect\\(").length == 3));
        Rect[] topology = ScreenState.getInstance().displayTopology;
        assertEquals(2, topology.length);
        // The added display sits to the right of the first one, with no overlap.
        assertTrue(topology[1].left >= topology[0].right);
        assertEquals(((DisplayManager) service.getSystemService(DisplayManager.class)).getDisplays().length, topology.length);
    }
}
