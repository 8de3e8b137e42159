/*
 * Stand-in for libmks (see MksEngine): serves util.Utility.isValidPng, which checks the PNG signature.
 */
package standin.mks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.solbevo.horizon.client.android.util.Utility")
public class ShadowUtility {
    @Implementation
    protected static boolean isValidPng(byte[] data) {
        return MksEngine.isValidPng(data);
    }
}
