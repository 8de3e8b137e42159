/*
 * Feeds built MotionEvents to a DesktopView laid out at 640 x 400 over a 1280 x 800 desktop, and
 * checks what MksEngine.received records, so each view point doubles into desktop coordinates.
 * setUp resets the shared ScreenState before each test. event builds multi-pointer events with a
 * chosen tool, source, buttons and pressure. received drains the record, so each assertion sees
 * only what one gesture sent. The tests cover taps and drags as left-button mouse events,
 * two-finger wheel scroll and pinch zoom, pen pressure, mouse buttons, redirected touch contacts,
 * the floating touchpad and the pie toolbar.
 */
package com.solbevo.horizon.client.android.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.solbevo.horizon.client.android.LauncherHost;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.R;
import com.solbevo.horizon.client.android.mks.MainLoop;
import com.solbevo.horizon.client.android.settings.ResolutionSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.mks.MksEngine;

/** Touch, pen, mouse, touchpad and pie toolbar input on the session screen, as the remote side gets it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScreenInputTest {
    private Activity activity;
    private DesktopView desktop;
    /**
     * ScreenState is one shared instance, so setUp rewrites every field these tests change;
     * otherwise a pinch in one test would leave its zoom for the next.
     */
    private final ScreenState state = ScreenState.getInstance();
    /**
     * Common down time of every event built by event, so each t is milliseconds into one gesture
     * timeline.
     */
    private long downTime;

    @Before
    public void setUp() {
        LauncherHost.reportMachineAbi();
        assertTrue(MainLoop.loadLibrary());
        Native.create();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        desktop = new DesktopView(activity, null);
        root.addView(desktop, new FrameLayout.LayoutParams(640, 400));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        // A 1280 x 800 desktop shown at half size in the view.
        state.regions.clear();
        // Ties the 1280 x 800 desktop to this view as region 0, which the view then uses as its
        // own region.
        state.addRegion(desktop, 1280, 800, 0);
        desktop.region = state.regions.get(0);
        state.currentWidth = 1280;
        state.currentHeight = 800;
        // A ratio of 0.5 means view points are divided by it, so view (100, 50) becomes desktop
        // (200, 100); scale 1 and zero pan and position add no zoom or scroll on top.
        state.widthRatio = state.heightRatio = 0.5f;
        state.scaleX = state.scaleY = 1;
        state.panOffsetX = state.panOffsetY = 0;
        state.posX = state.posY = 0;
        state.serverPenEnabled = state.touchRedirection = false;
        // Recomputes the view's viewport from the state just set, before any event is dispatched.
        desktop.updateViewport();
        downTime = SystemClock.uptimeMillis();
        // Drops anything recorded during set-up, so the first received() holds only the test's own
        // gestures.
        MksEngine.received.clear();
    }

    /**
     * Copies and then clears the record, so consecutive calls return separate batches.
     */
    private List<String> received() {
        List<String> events = new ArrayList<>(MksEngine.received);
        MksEngine.received.clear();
        return events;
    }

    /**
     * In these tests a 1 in the first place of buttons is the primary button and in the third the
     * secondary one; delta is fixed at 0,0 because the events are absolute.
     */
    private static String mouse(int x, int y, int wheel, String buttons) {
        return "mouse " + x + "," + y + " delta 0,0 wheel " + wheel + " buttons " + buttons + " absolute flags 0";
    }

    /** An event of one or more fingers (or another tool) at x, y pairs, t ms into the gesture. */
    private MotionEvent event(int action, long t, int tool, int source, int buttons, float pressure, float... xy) {
        // Every two floats in xy make one pointer, so an odd trailing value is dropped; ids run 0
        // to n-1, and all pointers share the tool, pressure and buttons.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = tool;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = pressure;
            coords[i].size = 1;
        }
        // The arguments after coords are meta state 0, the button state, x and y precision 1,
        // device 0, edge flags 0, the source and flags 0.
        return MotionEvent.obtain(downTime, downTime + t, action, n, props, coords, 0, buttons, 1, 1, 0, 0, source, 0);
    }

    /**
     * A finger on a touchscreen with no buttons and pressure 1, which is the plain touch path of
     * the view.
     */
    private void touch(View view, int action, long t, float... xy) {
        view.dispatchTouchEvent(event(action, t, MotionEvent.TOOL_TYPE_FINGER, InputDevice.SOURCE_TOUCHSCREEN, 0, 1,
                xy));
    }

    @Test
    public void tapClicksAtTheDesktopPointAndOneFingerDragsWithTheButtonHeld() {
        // A tap at view (100, 50) sends a left press and then a release, both at desktop (200,
        // 100).
        touch(desktop, MotionEvent.ACTION_DOWN, 0, 100, 50);
        touch(desktop, MotionEvent.ACTION_UP, 50, 100, 50);
        assertEquals(Arrays.asList(mouse(200, 100, 0, "100000"), mouse(200, 100, 0, "000000")), received());

        touch(desktop, MotionEvent.ACTION_DOWN, 1000, 100, 50);
        touch(desktop, MotionEvent.ACTION_MOVE, 1050, 150, 50);
        touch(desktop, MotionEvent.ACTION_MOVE, 1100, 200, 100);
        touch(desktop, MotionEvent.ACTION_UP, 1150, 200, 100);
        // A finger held and moved keeps the left button down, so (150, 50) and (200, 100) arrive
        // as (300, 100) and (400, 200) with the button set, and lifting releases it there.
        assertEquals(Arrays.asList(mouse(200, 100, 0, "100000"), mouse(300, 100, 0, "100000"),
                mouse(400, 200, 0, "100000"), mouse(400, 200, 0, "000000")), received());
    }

    @Test
    public void twoFingersScrollTheWheelAndAPinchZoomsTheViewport() {
        // Puts pointer index 1 into the action's index bits, so the POINTER_DOWN and POINTER_UP
        // below refer to the second finger.
        int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(desktop, MotionEvent.ACTION_DOWN, 0, 200, 300);
        touch(desktop, MotionEvent.ACTION_POINTER_DOWN | pointer2, 10, 200, 300, 300, 300);
        // Both fingers move from y 300 to y 236. The mouse event sits at the first finger, (200,
        // 236) doubled to (400, 472), and -480 is four notches of 120.
        touch(desktop, MotionEvent.ACTION_MOVE, 30, 200, 236, 300, 236);
        // Fingers moving up 64 px scroll four notches down.
        assertEquals(Arrays.asList(mouse(400, 472, -480, "000000")), received());
        touch(desktop, MotionEvent.ACTION_POINTER_UP | pointer2, 40, 200, 236, 300, 236);
        touch(desktop, MotionEvent.ACTION_UP, 50, 200, 236);

        // Spreading two fingers around the view's centre zooms in there.
        touch(desktop, MotionEvent.ACTION_DOWN, 1000, 220, 200);
        // The second finger is 200 px to the right, so the pair is centred on view x 320, the
        // middle of the 640-wide view, at y 200.
        touch(desktop, MotionEvent.ACTION_POINTER_DOWN | pointer2, 1010, 220, 200, 420, 200);
        // Each step moves both fingers 20 px outward, so after five steps the gap has grown from
        // 200 to 400 px, a doubling; the check only asks for more than 1.5.
        for (int i = 1; i <= 5; i++) {
            touch(desktop, MotionEvent.ACTION_MOVE, 1010 + 20 * i, 220 - 20 * i, 200, 420 + 20 * i, 200);
        }
        assertTrue("scale " + state.scaleX, state.scaleX > 1.5f);
        // X and Y zoom stay equal, so the pinch keeps the desktop's aspect.
        assertEquals(state.scaleX, state.scaleY, 0.001f);
        // The point under the fingers' centre stays where it was: view (320, 200) is desktop (640, 400).
        float[] centre = desktop.toRemote(320, 200);
        assertEquals(640, centre[0], 1);
        assertEquals(400, centre[1], 1);
    }

    @Test
    public void penStrokesCarryPressureTouchesMayGoAsContactsAndMouseButtonsAreForwarded() {
        // Stylus input goes out as pen reports only while this server pen flag is on.
        state.serverPenEnabled = true;
        int stylus = MotionEvent.TOOL_TYPE_STYLUS;
        // Pressure runs from 0 to 1 here; the expected 512 and 1024 show it is multiplied by 1024
        // on the way out, while points double as for the mouse.
        desktop.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 0, stylus, InputDevice.SOURCE_STYLUS, 0, 0.5f, 10, 20));
        desktop.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 10, stylus, InputDevice.SOURCE_STYLUS, 0, 1, 30, 20));
        desktop.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, stylus, InputDevice.SOURCE_STYLUS, 0, 0, 30, 20));
        assertEquals(Arrays.asList("pen 0 x 20 y 40 flags " + Native.penFlagDown + " pressure 512",
                "pen 0 x 60 y 40 flags " + Native.penFlagMove + " pressure 1024",
                "pen 0 x 60 y 40 flags " + Native.penFlagUp + " pressure 0"), received());

        // A mouse press carries its button in the button state, so the secondary button appears as
        // 001000 at (50, 25) doubled.
        desktop.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 100, MotionEvent.TOOL_TYPE_MOUSE,
                InputDevice.SOURCE_MOUSE, MotionEvent.BUTTON_SECONDARY, 1, 50, 25));
        desktop.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 150, MotionEvent.TOOL_TYPE_MOUSE,
                InputDevice.SOURCE_MOUSE, 0, 1, 50, 25));
        assertEquals(Arrays.asList(mouse(100, 50, 0, "001000"), mouse(100, 50, 0, "000000")), received());

        // With touch redirection and server input both on, finger events go out as touch contacts
        // instead of mouse events.
        state.touchRedirection = state.serverInputEnabled = true;
        touch(desktop, MotionEvent.ACTION_DOWN, 200, 10, 10);
        // The second finger going down reports a move for id 0 and then a down for id 1 at (20,
        // 30), doubled to (40, 60).
        touch(desktop, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 210, 10, 10, 20, 30);
        // Cancel ends the gesture by lifting every contact still down, so both ids get an up flag.
        touch(desktop, MotionEvent.ACTION_CANCEL, 220, 10, 10, 20, 30);
        int down = Native.touchFlagDown, move = Native.touchFlagMove, up = Native.touchFlagUp;
        assertEquals(Arrays.asList("touch id 0 x 20 y 20 flags " + down, "touch id 0 x 20 y 20 flags " + move,
                "touch id 1 x 40 y 60 flags " + down, "touch id 0 x 20 y 20 flags " + up,
                "touch id 1 x 40 y 60 flags " + up), received());
    }

    @Test
    public void floatingTouchpadMovesThePointerAndClicks() {
        // The floating pad lives in its own popup window with its own buttons, instead of covering
        // the screen.
        ResolutionSettings.getInstance().setFullScreenTouchpad(false);
        TouchPadController touchpad = new TouchPadController(activity, desktop);
        touchpad.toggleTouchpad();
        assertTrue(touchpad.isTouchpadShowing());
        // The popup is private to the controller, so it is read by reflection to reach the pad and
        // its buttons.
        PopupWindow window = ReflectionHelpers.getField(touchpad, "touchpadWindow");
        View pad = window.getContentView().findViewById(R.id.touchpad);

        // A drag from (10, 10) to (50, 30) moves the cursor by (40, 20) from the origin with no
        // button pressed, and the tap after it clicks left at that point.
        touch(pad, MotionEvent.ACTION_DOWN, 0, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 20, 50, 30);
        touch(pad, MotionEvent.ACTION_UP, 40, 50, 30);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 50, 30);
        touch(pad, MotionEvent.ACTION_UP, 120, 50, 30);
        View right = window.getContentView().findViewById(R.id.button_right);
        // Touches on the right-button view press and release the secondary button at the cursor,
        // (40, 20), not at the touch point.
        touch(right, MotionEvent.ACTION_DOWN, 200, 5, 5);
        touch(right, MotionEvent.ACTION_UP, 250, 5, 5);
        assertEquals(Arrays.asList(mouse(40, 20, 0, "000000"), mouse(40, 20, 0, "100000"),
                mouse(40, 20, 0, "000000"), mouse(40, 20, 0, "001000"), mouse(40, 20, 0, "000000")), received());
        // The shared state's cursor follows the pad, so x 40 is still held after the clicks.
        assertEquals(40, (int) state.cursorX);

        window.getContentView().findViewById(R.id.button_close).performClick();
        assertTrue(!touchpad.isTouchpadShowing());
    }

    @Test
    public void pieToolbarOpensOnATapAndHandsOnTheChosenItem() {
        List<Integer> chosen = new ArrayList<>();
        PieMenuHandler pie = new PieMenuHandler(activity, null, desktop);
        // The listener receives the id of the picked item.
        pie.setMenuListener(id -> chosen.add(id));
        // Shows the toolbar image near (600, 100); a tap on that image opens the menu popup.
        pie.showImageAt(600, 100);
        View wheel = ((PopupWindow) ReflectionHelpers.getField(pie, "imageWindow")).getContentView();
        touch(wheel, MotionEvent.ACTION_DOWN, 0, 5, 5);
        touch(wheel, MotionEvent.ACTION_UP, 50, 5, 5);
        assertTrue(pie.isMenuShowing());

        PieMenuView menu = ((PopupWindow) ReflectionHelpers.getField(pie, "menuWindow")).getContentView()
                .findViewById(R.id.menu_view);
        // Gives the menu view a 300 x 600 frame by hand, so getItemCenter has a size to work from
        // before the touches arrive.
        menu.layout(0, 0, 300, 600);
        PointF item = menu.getItemCenter(0);
        touch(menu, MotionEvent.ACTION_DOWN, 100, item.x, item.y);
        touch(menu, MotionEvent.ACTION_UP, 150, item.x, item.y);
        // Item 0 carries R.id.menu_auximkeyboard; picking it passes that id once and closes the
        // menu.
        assertEquals(Arrays.asList(R.id.menu_auximkeyboard), chosen);
        assertTrue(!pie.isMenuShowing());
    }
}
