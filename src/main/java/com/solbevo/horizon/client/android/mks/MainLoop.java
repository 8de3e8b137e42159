/*
 * Wraps a single native main loop in a Java thread. The shared instance is created lazily and gets
 * its native peer handle at construction. It blocks in native run on its own thread, and quit
 * stops the peer and clears the shared slot so that the next getSharedMainLoop makes a fresh one.
 */
package com.solbevo.horizon.client.android.mks;

import com.solbevo.horizon.client.android.AppLog;

public class MainLoop extends Thread {

    private static final String TAG = "mks.MainLoop";

    protected static MainLoop sharedMainLoop = null;

    /*
     * Static methods
     */

    public static synchronized MainLoop getSharedMainLoop() {
        if (sharedMainLoop == null) {
            sharedMainLoop = new MainLoop();
        }
        return sharedMainLoop;
    }

    public static boolean loadLibrary() {
        boolean result;

        result = MobileMks.loadPcoipLibrary();
        return result;

    }

    protected long peer;


    /*
     * Constructors
     */

    protected MainLoop() {
        AppLog.debug(TAG, "Creating MKS main loop");
        // This is a native call, so the library must already be loaded when the first instance is
        // made.
        peer = getSharedMainLoopPeer();
        AppLog.debug(TAG, "Created MKS main loop");
    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing clones keeps the shared instance single.
        throw new CloneNotSupportedException();
    }

    protected native long getSharedMainLoopPeer();

    /*
     * Public methods
     */

    public synchronized void quit() {
        AppLog.debug(TAG, "Quitting MKS main loop");
        synchronized (MainLoop.class) {
            quit(peer);
            MainLoop.sharedMainLoop = null;
        }
    }

    protected native void quit(long peer);

    @Override
    public void run() {
        AppLog.debug(TAG, "Running MKS main loop");
        run(peer);
        AppLog.debug(TAG, "MKS main loop finished");
    }

    protected native void run(long peer);


}
