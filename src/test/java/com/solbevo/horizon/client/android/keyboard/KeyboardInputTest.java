/*
 * Tests KeyboardManager by typing on the session screen and reading what MksEngine receives from
 * the sender thread. setUp loads the native library and creates the native side before it builds
 * the manager on a bare activity and starts the sender. Each test then types through the on-screen
 * edit field, the extra-keys and function-key panels, hardware key events or a layout broadcast,
 * and compares the events with the expected scan codes. The received helper waits for a given
 * number of events and then clears the shared list.
 */
package com.solbevo.horizon.client.android.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solbevo.horizon.client.android.LauncherHost;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.keyboard.KeyboardManager.ViewType;
import com.solbevo.horizon.client.android.mks.MainLoop;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.mks.MksEngine;

/** Keys typed on the session screen, as the remote side receives them (engine stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeyboardInputTest {
    private Activity activity;
    private FrameLayout root;
    private KeyboardManager keyboard;

    @Before
    public void setUp() {
        // The machine ABI is reported and the library is loaded before Native.create, and all
        // three come before the KeyboardManager is built.
        LauncherHost.reportMachineAbi();
        assertTrue(MainLoop.loadLibrary());
        Native.create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        keyboard = new KeyboardManager(activity, root, root);
        // Starts the thread that passes key events on to the engine.
        keyboard.restartSender();
        // The engine's received list is static, so it is cleared before each test.
        MksEngine.received.clear();
    }

    @After
    public void tearDown() {
        // Unregisters the receiver the manager uses for the layout broadcast.
        keyboard.unregisterReceiver(activity);
    }

    /** Waits for the sender thread to hand over n events, then returns them and starts afresh. */
    private List<String> received(int n) throws InterruptedException {
        // Waits up to 500 rounds of 10 ms for at least n events.
        for (int i = 0; i < 500 && MksEngine.received.size() < n; i++) {
            Thread.sleep(10);
        }
        // The extra 20 ms lets any events beyond n arrive as well, so the equality checks also
        // catch extra events.
        Thread.sleep(20);
        List<String> events = new ArrayList<>(MksEngine.received);
        MksEngine.received.clear();
        return events;
    }

    private static List<String> keys(int... scanCodes) {
        List<String> events = new ArrayList<>();
        for (int code : scanCodes) {
            // The sign of a code gives its direction: keys(30, -30) yields "key scan 30 down" then
            // "key scan 30 up", and 0 would count as down.
            events.add("key scan " + Math.abs(code) + (code >= 0 ? " down" : " up"));
        }
        return events;
    }

    private MonitoredEditText onScreenKeyboard() {
        // Showing the AuxIm panel places the monitored edit field as the first child of root.
        keyboard.togglePanel(ViewType.AuxIm);
        assertTrue(keyboard.isPanelOn(ViewType.AuxIm));
        return (MonitoredEditText) root.getChildAt(0);
    }

    @Test
    public void onScreenKeyboardTypesLettersShiftedLettersEnterAndBackspaceAsScanCodes() throws Exception {
        MonitoredEditText input = onScreenKeyboard();
        input.append("aA");
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // "a" gives 30 down and up, "A" gives the same pair wrapped in 42 down and up, and Enter
        // gives 28 down and up.
        assertEquals(keys(30, -30, 42, 30, -30, -42, 28, -28), received(8));

        // Deleting what was typed, and then on the empty field, goes out as Backspace.
        input.getText().delete(input.length() - 1, input.length());
        input.getText().clear();
        // Three Backspace down-and-up pairs are expected from these two edits.
        assertEquals(keys(14, -14, 14, -14, 14, -14), received(6));
    }

    @Test
    public void extraKeysSendEscDelArrowsPagesHomeAndFunctionKeysWithToggledModifiers() throws Exception {
        // Opening the extra keys also turns on the AuxIm panel, as the assert below checks.
        keyboard.togglePanel(ViewType.ArrowKey);
        View panel = ((ArrowKeyPanel) keyboard.getPanel(ViewType.ArrowKey)).getPopupWindow().getContentView();
        assertTrue(keyboard.isPanelOn(ViewType.AuxIm));
        // The buttons are clicked in this order, and each one's down-and-up pair appears at the
        // same position in the expected list.
        int[] ids = {R.id.keyid_esc, R.id.keyid_del, R.id.keyid_arrowleft, R.id.keyid_arrowright, R.id.keyid_arrowup,
                R.id.keyid_arrowdown, R.id.keyid_pageup, R.id.keyid_pagedown, R.id.keyid_home};
        for (int id : ids) {
            panel.findViewById(id).performClick();
        }
        assertEquals(keys(1, -1, 339, -339, 331, -331, 333, -333, 328, -328, 336, -336, 329, -329, 337, -337, 327,
                -327), received(18));

        // Ctrl, Shift, Alt and Win are held for the next key only; a second tap lets one go.
        for (int id : new int[] {R.id.keyid_left_ctrl, R.id.keyid_left_shift, R.id.keyid_left_alt,
                R.id.keyid_winkey, R.id.keyid_winkey}) {
            panel.findViewById(id).performClick();
        }
        panel.findViewById(R.id.keyid_esc).performClick();
        // Ctrl, Shift and Alt go down with their first tap and are released only after Esc; the
        // second Win tap sends Win's up at once.
        assertEquals(keys(29, 42, 56, 347, -347, 1, -1, -29, -42, -56), received(10));

        // Locked (sticky) modifiers stay down past the key.
        keyboard.getKeyStates().setState(KeyStateManager.ModifierKey.KEY_CTRL,
                KeyStateManager.KeyState.KEY_STICKY_PRESSED);
        panel.findViewById(R.id.keyid_home).performClick();
        panel.findViewById(R.id.keyid_left_ctrl).performClick();
        assertEquals(keys(327, -327, -29), received(3));

        panel.findViewById(R.id.keyid_arrow_fn).performClick();
        FunctionKeyPanel functionKeys = (FunctionKeyPanel) keyboard.getPanel(ViewType.FunctionKey);
        assertTrue(functionKeys.isOn());
        List<View> fKeys = new ArrayList<>();
        // findViewsWithText matches any key whose text contains "F", so the loop below clicks only
        // exact names and F1 does not also press F10, F11 or F12.
        functionKeys.getPopupWindow().getContentView().findViewsWithText((ArrayList<View>) fKeys, "F",
                View.FIND_VIEWS_WITH_TEXT);
        for (String name : Arrays.asList("F1", "F10", "F11", "F12")) {
            for (View key : fKeys) {
                if (name.contentEquals(((android.widget.TextView) key).getText())) {
                    key.performClick();
                }
            }
        }
        assertEquals(keys(59, -59, 68, -68, 87, -87, 88, -88), received(8));

        // Closing the extra keys takes the function keys with them.
        keyboard.togglePanel(ViewType.ArrowKey);
        // Toggling the extra keys off also closes the function-key panel.
        assertTrue(!functionKeys.isOn());
    }

    @Test
    public void hardwareKeysAreForwardedAndVolumeKeysLeftToTheDevice() throws Exception {
        assertTrue(keyboard.handleKeyEvent(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(keyboard.handleKeyEvent(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(keyboard.handleKeyEvent(KeyEvent.KEYCODE_F5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5)));
        assertTrue(keyboard.handleKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        // handleKeyEvent returns false for Volume Up, which leaves the key to the device, and
        // nothing is sent for it.
        assertTrue(!keyboard.handleKeyEvent(KeyEvent.KEYCODE_VOLUME_UP,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The A press and release give 30 and -30, while the F5 and left-arrow downs, with no ups,
        // give 63 and 331.
        assertEquals(keys(30, -30, 63, 331), received(4));
    }

    @Test
    public void remoteLayoutIsFollowedWithTheJapanese106Option() throws Exception {
        MonitoredEditText input = onScreenKeyboard();
        input.append("@");
        assertEquals(keys(42, 3, -3, -42), received(4));

        // After layout 92 is set, "@" must still give the same events as before.
        keyboard.setLayout(92);
        input.append("@");
        assertEquals(keys(42, 3, -3, -42), received(4));

        // The broadcast is sent with the app's internal permission, so the manager's receiver gets
        // it.
        Intent japanese106 = new Intent("com.solbevo.horizon.client.android.CHANGE_KEYBOARD_LAYOUT")
                .putExtra("com.solbevo.horizon.client.android.settings.PREF_KEY_USE_JAPANESE_106_109_LAYOUT", true);
        activity.sendBroadcast(japanese106, "com.solbevo.horizon.client.android.SEND_INTERNAL_BROADCAST");
        shadowOf(Looper.getMainLooper()).idle();
        input.append("@_");
        // With the Japanese 106/109 option, "@" gives 26 without Shift and "_" gives 115 held with
        // Shift.
        assertEquals(keys(26, -26, 42, 115, -115, -42), received(6));

        // A layout with no map of its own types by the key tables.
        keyboard.setLayout(0x409);
        // For layout 0x409, findMapping returns null for '@', so typing goes through the key
        // tables instead.
        assertTrue(keyboard.findMapping('@') == null);
    }
}
