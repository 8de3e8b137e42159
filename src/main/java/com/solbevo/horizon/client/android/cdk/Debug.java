package com.solbevo.horizon.client.android.cdk;

/**
 * Provides access to debugging facilities within the client.
 */
public class Debug {
    /**
     * Enables/disables debug logging.
     *
     * @param enable
     *            Set to true to enable logging or false to disable logging
     */
    public static native void enableDebugLogging(boolean enable);

    /**
     * Opens the log file.
     *
     * @param path
     *            The path for the log file.
     */
    public static native void openLog(String path);

    /**
     * Closes the log file.
     */
    public static native void closeLog();

    /**
     * Initializes the log runtime.
     */
    public static native void initLogRuntime();
}
