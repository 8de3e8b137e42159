package com.solbevo.horizon.client.android.cdk;

/**
 * Holds the native type id of the task that gets the recent launch items.
 */
public class GetRecentLaunchItemsTask {
    /**
     * Read from native code when the class initializes, so the native library must already be
     * loaded.
     */
    public static final long TYPE = getType();
    protected static native long getType();
}
