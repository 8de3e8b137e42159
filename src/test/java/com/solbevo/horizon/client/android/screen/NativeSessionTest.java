package com.solbevo.horizon.client.android.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.solbevo.horizon.client.android.LauncherHost;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.NativeCallbacks;
import com.solbevo.horizon.client.android.mks.MainLoop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashSet;

/** The session engine as the client drives it through Native, served by the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeSessionTest {
    @Before
    public void loadEngine() {
        LauncherHost.reportMachineAbi();
        assertTrue(MainLoop.loadLibrary());
        Native.create();
        // The engine reports through NativeCallback once that is in the build; it needs a handler then.
        try {
            ReflectionHelpers.callStaticMethod(Class.forName("com.solbevo.horizon.client.android.NativeCallback"),
                    "setNotificationHandler", ReflectionHelpers.ClassParameter.from(Handler.class,
                            new Handler(Looper.getMainLooper())));
        } catch (ClassNotFoundException notYetBuilt) {
        }
    }

    @Test
    public void engineLoadsWithDistinctFlagsAndItsMainLoopQuits() throws Exception {
        assertEquals(3, new HashSet<>(Arrays.asList(Native.touchFlagDown, Native.touchFlagUp,
                Native.touchFlagMove)).size());
        assertEquals(7, new HashSet<>(Arrays.asList(Native.penFlagDown, Native.penFlagUp, Native.penFlagMove,
                Native.penFlagHoverEnter, Native.penFlagHoverMove, Native.penFlagHoverExit,
                Native.penFlagEraser)).size());
        NativeCallbacks engine = Native.getInstance();
        assertEquals(3, new HashSet<>(Arrays.asList(engine.nativeGetSecurityNone(), engine.nativeGetSecurityWarn(),
                engine.nativeGetSecurityFull())).size());

        // A session of an earlier test may have started the shared loop already, as a second service would find it.
        MainLoop loop = MainLoop.getSharedMainLoop();
        if (loop.getState() == Thread.State.NEW) {
            loop.start();
        }
        loop.quit();
        loop.join(5000);
        assertTrue(!loop.isAlive());
    }
}
