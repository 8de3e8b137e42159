/*
 * Robolectric tests of ClipboardUtil that use the real ClipboardManager and ClipContentProvider.
 * setUp loads the native library, registers the provider, gives the util a main-looper handler
 * that records each message code, marks it connected and empties the engine's event list.
 * fromRemote builds messages the way remote clipboard events arrive and passes them straight to
 * handleMessage. Each test then checks four things: the device clipboard, ClipboardUtil's static
 * getters, MksEngine.received for what went to the remote side, and toOwner for what went to the
 * owner.
 */
package clipboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.DragEvent;

import com.solbevo.horizon.client.android.LauncherHost;
import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.clipboard.ClipContentProvider;
import com.solbevo.horizon.client.android.mks.MainLoop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.mks.MksEngine;

/** The device's clipboard and the remote desktop's kept in step, and remote images handed to other apps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClipboardUtilTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> toOwner = new ArrayList<>();
    private ClipboardManager clipboard;
    private ClipboardUtil util;

    @Before
    public void setUp() {
        LauncherHost.reportMachineAbi();
        assertTrue(MainLoop.loadLibrary());
        Native.create();
        Robolectric.setupContentProvider(ClipContentProvider.class,
                "com.solbevo.horizon.client.android.clipboard.ClipContentProvider");
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        util = new ClipboardUtil(context);
        // The callback stores msg.what and returns true from List.add, so every message counts as
        // handled. Tests compare the whole ordered list of codes.
        util.setHandler(new Handler(Looper.getMainLooper(), msg -> toOwner.add(msg.what)));
        util.setConnected(true);
        // Cleared last so that only events caused by the test body are seen.
        MksEngine.received.clear();
    }

    /** A message as NativeCallback posts it to the copy-paste handler. */
    private void fromRemote(int what, Object obj, String... bundle) {
        Message msg = Message.obtain(null, what, obj);
        // The varargs are key/value pairs: ("a", "b") stores "b" under "a". An odd count throws on
        // the missing value.
        for (int i = 0; i < bundle.length; i += 2) {
            msg.getData().putString(bundle[i], bundle[i + 1]);
        }
        util.handleMessage(msg);
    }

    @Test
    public void textIsCopiedBothWaysWithoutEchoing() {
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "local text"));
        // A local copy while connected sends exactly one "grab" to the engine.
        assertEquals(Collections.singletonList("grab"), MksEngine.received);
        assertEquals("local text", ClipboardUtil.getText(context));
        // A plain-text clip has no HTML or PNG form.
        assertNull(ClipboardUtil.getHtmlText(context));
        assertNull(ClipboardUtil.getPngImage(context));

        MksEngine.received.clear();
        // Code 1007 carries plain text in obj; 1009 and 1008 carry HTML or RTF with its plain text
        // in the bundle. As the assertion shows, getRtfText returns the plain text "x".
        fromRemote(1007, "remote text");
        assertEquals("remote text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        fromRemote(1009, null, "keySetHostHtmlString", "<b>bold</b>", "keySetHostTextString", "bold");
        assertEquals("<b>bold</b>", ClipboardUtil.getHtmlText(context));
        fromRemote(1008, null, "keySetHostRtfString", "{\\rtf1 x}", "keySetHostTextString", "x");
        assertEquals("x", ClipboardUtil.getRtfText(context));
        // Clips set from the remote side send no "grab" back, so they are never echoed.
        assertTrue(MksEngine.received.isEmpty());

        // Disconnected, a local copy stays local.
        util.setConnected(false);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "later"));
        // Disconnected, a local copy sends nothing to the engine.
        assertTrue(MksEngine.received.isEmpty());
    }

    @Test
    public void remoteImageReachesOtherAppsThroughTheProviderAndGoesBackAsPng() throws Exception {
        // A one-colour 4x3 bitmap compressed to PNG at quality 100; these exact bytes are the ones
        // expected back later.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Code 1006 carries image bytes, which the clipboard receives as a content URI under the
        // provider's base URI.
        fromRemote(1006, png.toByteArray());
        Uri uri = clipboard.getPrimaryClip().getItemAt(0).getUri();
        assertTrue(uri.toString(), uri.toString().startsWith(ClipContentProvider.getBaseUri()));
        // The resolver is used as another app would use it: it must report image/png and stream
        // back the original bytes unchanged.
        ContentResolver otherApp = context.getContentResolver();
        assertEquals("image/png", otherApp.getType(uri));
        try (InputStream in = otherApp.openInputStream(uri)) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                read.write(b);
            }
            assertArrayEquals(png.toByteArray(), read.toByteArray());
        }
        assertArrayEquals(png.toByteArray(), ClipboardUtil.getPngImage(context));
        // Setting a remote image sends no "grab" either.
        assertTrue(MksEngine.received.isEmpty());

        // Bytes that are no image give other apps nothing.
        clipboard.clearPrimaryClip();
        fromRemote(1006, new byte[] {1, 2, 3});
        assertTrue(!clipboard.hasPrimaryClip());
    }

    @Test
    public void textDroppedOnTheDesktopIsOfferedThenPastedAndQuitCancels() throws Exception {
        // Reflection picks the overload of DragEvent.obtain with the most parameters, because the
        // test can't call obtain directly.
        Method obtain = null;
        for (Method m : DragEvent.class.getDeclaredMethods()) {
            if (m.getName().equals("obtain") && (obtain == null || m.getParameterCount() > obtain.getParameterCount())) {
                obtain = m;
            }
        }
        Object[] args = new Object[obtain.getParameterCount()];
        boolean actionSet = false;
        // Arguments are filled by type: the first int is ACTION_DROP and later ints 0, floats 0,
        // booleans false, and the ClipData holds the dropped text. Parameters of any other type
        // stay null.
        for (int i = 0; i < args.length; i++) {
            Class<?> type = obtain.getParameterTypes()[i];
            if (type == int.class) {
                args[i] = actionSet ? 0 : DragEvent.ACTION_DROP;
                actionSet = true;
            } else if (type == float.class) {
                args[i] = 0f;
            } else if (type == boolean.class) {
                args[i] = false;
            } else if (type == ClipData.class) {
                args[i] = ClipData.newPlainText("drop", "dropped text");
            }
        }
        obtain.setAccessible(true);
        util.handleDrop((DragEvent) obtain.invoke(null, args));
        // A drop sends one "grab", sets the drag-and-drop flag and puts the text on the device
        // clipboard.
        assertEquals(Collections.singletonList("grab"), MksEngine.received);
        assertTrue(ClipboardUtil.isDragAndDrop());
        assertEquals("dropped text", ClipboardUtil.getText(context));

        // The remote side has read it: the owner pastes it there.
        fromRemote(1004, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1034), toOwner);
        assertTrue(!ClipboardUtil.isDragAndDrop());

        // A plain copy that the remote side has read is not pasted; quitting lets the session go.
        fromRemote(1004, null);
        util.cancelTransfers();
        shadowOf(Looper.getMainLooper()).idle();
        // The second 1004 posts nothing because the flag is clear; cancelTransfers posts 1003, so
        // the owner has seen exactly 1034 then 1003.
        assertEquals(Arrays.asList(1034, 1003), toOwner);
    }
}
