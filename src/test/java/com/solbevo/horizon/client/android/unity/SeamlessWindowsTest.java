/*
 * Drives UnityManagerImpl by posting messages to its handler and idling the main looper. The tests
 * then check the local UnityWindowActivity5 windows, the tray activity's icon views, and the
 * commands the engine collected in MksEngine.received. setUp gives each test a fresh manager bound
 * to the slot-5 session service and launch item "app-1", with an empty command list. The window
 * test follows one local window per open message through focus, remote close, local close and
 * closing all windows. The tray test sends tray broadcasts back into the manager, as the session
 * service would.
 */
package com.solbevo.horizon.client.android.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.TrayIconActivity;
import com.solbevo.horizon.client.android.appshift.TrayIconNotification;
import com.solbevo.horizon.client.android.appshift.WindowInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import standin.mks.MksEngine;

/** An app session's remote windows as local windows, and its remote tray icons. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SeamlessWindowsTest {
    /**
     * This field refers to the engine's own list. Clearing it in setUp and reading it in the
     * asserts therefore covers every command sent during the test.
     */
    private final List<String> remote = MksEngine.received;
    private final Application app = RuntimeEnvironment.getApplication();
    private UnityManagerImpl unity;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new manager. Without this, focus
        // and open windows from an earlier test would carry over.
        ReflectionHelpers.setStaticField(UnityManagerImpl.class, "instance", null);
        unity = UnityManagerImpl.getInstance();
        // The app session of slot 5, whose windows are its slot's.
        unity.setContext(Robolectric.buildService(com.solbevo.horizon.client.android.SessionService5.class).get());
        unity.setLaunchItemId("app-1");
        // Native.create runs before remote.clear, so any command recorded during creation is
        // dropped and the asserts see only the test's own commands.
        Native.create();
        remote.clear();
    }

    /**
     * The message is only queued. Idling the main looper makes the handler process it before
     * deliver returns; otherwise the asserts would run first.
     */
    private void deliver(int what, Object data) {
        unity.handler.obtainMessage(what, data).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Window messages carry arrays, so a one-element array is built. Every test window is in group
     * 1, so window 11 shows up in engine commands as "1/11".
     */
    private static WindowInfo[] window(int id, String title) {
        WindowInfo window = new WindowInfo();
        window.oid = id;
        window.groupId = 1;
        window.title = title;
        return new WindowInfo[] {window};
    }

    /** The local window that the remote window just opened. */
    private ActivityController<UnityWindowActivity5> opened(int id, String title) {
        // Message 1009 makes the manager start an activity. The test takes that intent and runs
        // the activity through setup, so create, start and resume all happen as on a device.
        deliver(1009, window(id, title));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityWindowActivity5.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UnityWindowActivity5.class, intent).setup();
    }

    @Test
    public void remoteWindowOpensAsALocalWindowAndClosesWithIt() {
        ActivityController<UnityWindowActivity5> notepad = opened(11, "Notepad");
        assertEquals("Notepad", notepad.get().getTitle().toString());
        // Focusing the window is what makes the manager report focus. It also sends "activate
        // window 1/11" to the engine, as the assert on remote below shows.
        notepad.get().onWindowFocusChanged(true);
        assertTrue(unity.hasFocus());
        assertEquals(notepad.get(), unity.getFocusedWindow().activity);

        // The remote window closes: so does the local one, and nothing goes back.
        deliver(1010, window(11, "Notepad"));
        assertTrue(notepad.get().isFinishing());
        // The manager drops focus only once the finishing activity is actually destroyed. That is
        // why the lifecycle is run out before hasFocus is checked.
        notepad.pause().stop().destroy();
        assertFalse(unity.hasFocus());

        // The user closes a local window: its remote window is closed.
        ActivityController<UnityWindowActivity5> paint = opened(12, "Paint");
        paint.get().finish();
        paint.pause().stop().destroy();
        // The list has no close for window 11. A window closed remotely is not echoed back, while
        // a window finished locally sends "close window 1/12".
        assertEquals(Arrays.asList("activate window 1/11", "close window 1/12"), remote);

        // The session ends: every local window goes.
        ActivityController<UnityWindowActivity5> mail = opened(13, "Mail");
        // Window 13 is still open here. The assert after this call checks that closing all windows
        // finishes it.
        unity.closeAllWindows();
        assertTrue(mail.get().isFinishing());
    }

    @Test
    public void remoteTrayIconsAreListedAndTheirClicksReachTheEngine() {
        // The session service hands tray clicks of its session to the engine.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only events for session "app-1" are passed on, always at position 0,0. A missing
                // event extra arrives as -1.
                if ("app-1".equals(intent.getStringExtra("EXTRA_SESSION_ID"))) {
                    unity.sendTrayIconEvent(intent.getStringExtra("EXTRA_TRAY_ICON_ID"),
                            intent.getIntExtra("EXTRA_TRAY_ICON_EVENT", -1), 0, 0);
                }
            }
        }, new IntentFilter("ACTION_TRAY_ICON_EVENT"), "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST",
                null, Context.RECEIVER_NOT_EXPORTED);
        // The tray activity lists each shown icon as a child of its R.id.parent view.
        TrayIconActivity tray = Robolectric.buildActivity(TrayIconActivity.class).setup().get();
        ViewGroup icons = tray.findViewById(R.id.parent);

        TrayIconNotification volume = new TrayIconNotification();
        volume.iconId = "volume";
        volume.op = 1;
        volume.tooltip = "Volume";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Compressing a real 8x8 bitmap gives the volume icon valid PNG bytes as its image data.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        volume.data = png.toByteArray();
        TrayIconNotification shell = new TrayIconNotification();
        shell.iconId = "shell";
        shell.op = 1;
        // Both icons use op 1, but only one child view appears. The shell icon, which carries a
        // blacklist key, is not listed.
        shell.blacklistKey = "explorer.exe,Shell";
        deliver(1020, new TrayIconNotification[] {volume, shell});
        assertEquals(1, icons.getChildCount());

        // The long click sends the tray broadcast, and idling delivers it to the receiver. The
        // receiver turns it into "tray icon volume event 1 at 0,0".
        icons.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("tray icon volume event 1 at 0,0"), remote);

        // The same icon is sent again with op 3, which removes its view and leaves the list empty.
        volume.op = 3;
        deliver(1020, new TrayIconNotification[] {volume});
        assertEquals(0, icons.getChildCount());
    }
}
