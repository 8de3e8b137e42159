/*
 * Stand-in for libmks (see MksEngine): serves the native methods of h5mmr.H5MMRManager.
 */
package standin.mks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Logs readiness and at once calls back nativeCallback_h5mmrInit on the real manager.
 */
@Implements(className = "com.solbevo.horizon.client.android.h5mmr.H5MMRManager")
public class ShadowH5MMRManager {
    @RealObject private Object manager;

    @Implementation
    protected void initFields() {
        MksEngine.receive("h5mmr ready");
        MksEngine.call(manager.getClass(), manager, "nativeCallback_h5mmrInit");
    }

    @Implementation
    protected void sendGpsInfo(String info) {
        MksEngine.receive("gps " + info);
    }
}
