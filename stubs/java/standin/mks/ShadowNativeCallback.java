/*
 * Stand-in for libmks (see MksEngine): serves NativeCallback.initFields, where the native code caches the
 * callbacks it calls; MksEngine looks them up by name on each call instead.
 */
package standin.mks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.solbevo.horizon.client.android.NativeCallback")
public class ShadowNativeCallback {
    @Implementation
    protected static void initFields() {
        MksEngine.receive("callbacks ready");
    }
}
