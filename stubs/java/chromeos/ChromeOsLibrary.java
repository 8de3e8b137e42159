/*
 * Stand-in for the ChromeOS platform library (the ARC system shared library that ChromeOS devices
 * offer to Android apps), which can't be had here. It reports the library as installed when the
 * device lists it among its system shared libraries, and supported when the device also declares
 * the ARC feature; on other devices (and under Robolectric) it is absent.
 */
package chromeos;

import android.content.Context;

public final class ChromeOsLibrary {
    static final String LIBRARY = "org.chromium.arc";
    private static int version = -1;

    private ChromeOsLibrary() {
    }

    public static boolean isInstalled(Context context) {
        String[] names = context.getPackageManager().getSystemSharedLibraryNames();
        if (names != null) {
            for (String name : names) {
                if (LIBRARY.equals(name)) {
                    version = 1;
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isSupported(Context context) {
        return isInstalled(context) && context.getPackageManager().hasSystemFeature(LIBRARY);
    }

    /** @throws IllegalStateException when the library was not found by isInstalled. */
    public static int getVersion() {
        if (version < 0) {
            throw new IllegalStateException("ChromeOS library not loaded");
        }
        return version;
    }
}
