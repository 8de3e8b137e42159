/*
 * Tests DexManager and DexModeReceiver under Robolectric. The receiver is fed Knox desktop-mode
 * enter and exit broadcasts directly, and those actions must be relayed under DexManager's own
 * action names to a receiver the test registers. When auto-launch is on and the context reports
 * desktop mode, entering must also schedule an alarm that opens the saved item. A second test
 * turns the session activity's key bypass on and off and reads the result from a private field.
 * Each test calls init on the shared DexManager instance, and the @After method calls it again.
 */
package com.solbevo.horizon.client.android.dex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.solbevo.horizon.client.android.util.SharedPreferencesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import schi.SchiManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DexModeTest {
    /** The device's desktop-mode service, as DexManager reads it by reflection. */
    public static class DesktopModeManager {
        public State getDesktopModeState() { return new State(); }
    }

    /**
     * Its static constants and getters report desktop mode as enabled with the standalone display
     * type.
     */
    public static class State {
        public static int ENABLED = 1, DISPLAY_TYPE_DUAL = 2, DISPLAY_TYPE_STANDALONE = 3;
        public int getEnabled() { return ENABLED; }
        public int getDisplayType() { return DISPLAY_TYPE_STANDALONE; }
    }

    private Application app;
    private final List<String> relayed = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Build.MANUFACTURER is overwritten so the code under test reads the value "samsung".
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "samsung");
    }

    @After
    public void leaveDex() {
        // After each test, init runs once more on the shared instance with the plain application
        // context.
        DexManager.getInstance().init(app);
    }

    private void receive(Context context, String action) {
        // The receiver is called directly rather than through a broadcast, and idling the main
        // looper then runs any work it posted.
        new DexModeReceiver().onReceive(context, new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void enteringAndLeavingDexIsRelayedAndEnteringAutoLaunches() {
        DexManager dex = DexManager.getInstance();
        dex.init(app);
        // The registered receiver records each relayed action in order.
        dex.registerDexReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                relayed.add(intent.getAction());
            }
        });
        // The alarm shadow shows whether entering desktop mode scheduled a launch.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Auto-launch off: only the relay.
        receive(app, "android.app.action.ENTER_KNOX_DESKTOP_MODE");
        receive(app, "android.app.action.EXIT_KNOX_DESKTOP_MODE");
        assertEquals(List.of("com.solbevo.horizon.client.android.DexManager.ACTION_ENTER_DEX_MODE",
                "com.solbevo.horizon.client.android.DexManager.ACTION_EXIT_DEX_MODE"), relayed);
        assertNull(alarms.getNextScheduledAlarm());

        // Auto-launch on, on a device in DeX: the saved item opens 2 s later; leaving DeX schedules nothing.
        SharedPreferencesUtil.setDexAutoLaunch(app, true);
        SharedPreferencesUtil.setDexAutoLaunchItem(app, "horizon-client://broker.example/?desktopId=d1");
        // Only this wrapped context returns a desktop-mode service, so receiver calls made with it
        // report the device as being in DeX.
        Context inDex = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return "desktopmode".equals(name) ? new DesktopModeManager() : super.getSystemService(name);
            }
        };
        // Leaving DeX must schedule nothing, even with auto-launch on and an item saved.
        receive(inDex, "android.app.action.EXIT_KNOX_DESKTOP_MODE");
        assertNull(alarms.getNextScheduledAlarm());
        receive(inDex, "android.app.action.ENTER_KNOX_DESKTOP_MODE");
        // Entering DeX schedules an RTC alarm whose PendingIntent opens the saved item with
        // ACTION_VIEW.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent launch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertEquals("horizon-client://broker.example/?desktopId=d1", launch.getDataString());
    }

    @Test
    public void systemKeysAreCapturedForTheSessionInDex() {
        DexManager dex = DexManager.getInstance();
        dex.init(app);
        // The manager's schiManager field is read by reflection, and its bypassed collection shows
        // which components have the key bypass on.
        SchiManager schi = ReflectionHelpers.getField(dex, "schiManager");
        ComponentName session = new ComponentName(app.getPackageName(),
                "com.solbevo.horizon.client.android.SolbevoHorizonPcoipActivity");

        dex.setPcoipKeyBypass(true);
        assertTrue(schi.bypassed.contains(session));
        // Turning the bypass off empties the collection again.
        dex.setPcoipKeyBypass(false);
        assertTrue(schi.bypassed.isEmpty());
    }
}
