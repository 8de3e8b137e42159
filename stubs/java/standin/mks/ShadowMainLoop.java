/*
 * Stand-in for libmks (see MksEngine): serves the native methods of mks.MainLoop.
 */
package standin.mks;

import com.solbevo.horizon.client.android.mks.MainLoop;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MainLoop.class)
public class ShadowMainLoop {
    @Implementation protected long getSharedMainLoopPeer() { return MksEngine.mainLoopPeer(); }
    @Implementation protected void run(long peer) { MksEngine.runLoop(); }
    @Implementation protected void quit(long peer) { MksEngine.quitLoop(); }
}
