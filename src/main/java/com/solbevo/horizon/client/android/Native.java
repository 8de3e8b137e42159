/*
 * Wraps the app's native library in one process-wide object that implements NativeCallbacks.
 * create() builds it, which loads the native libraries and then copies pen, touch and socket
 * constants from native getters into public static fields, so those fields and getInstance() only
 * hold real values after create(). Most members are native declarations; the Java methods forward
 * keyboard, pen, touch and mouse input to natives and then call
 * Util.updateLastUserActivityTimestampInSeconds after each send.
 */
package com.solbevo.horizon.client.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solbevo.horizon.client.android.cdk.Util;
import com.solbevo.horizon.client.android.keyboard.VDPKeyboardPacket;
import com.solbevo.horizon.client.android.mks.MobileMks;
import com.solbevo.horizon.client.android.rtav.FlexYUVImage;
import com.solbevo.horizon.client.android.screen.MKSPenPacket;
import com.solbevo.horizon.client.android.screen.MKSTouchPacket;
import com.solbevo.horizon.client.android.screen.MouseState;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Singleton wrapper for native code. Exposes native methods as instance
 * methods.
 */
public final class Native implements NativeCallbacks {
    /**
     * Filled from native getters by the constructor; each stays 0 until create() has run.
     */
    static public int touchFlagDown;
    static public int touchFlagUp;
    static public int touchFlagMove;
    static public int socketErrAddrUnresv;
    static public int penFlagDown;
    static public int penFlagUp;
    static public int penFlagMove;
    static public int penFlagHoverEnter;
    static public int penFlagHoverMove;
    static public int penFlagHoverExit;
    static public int penFlagEraser;
    static public int penPressureMax;
    /**
     * Typed as NativeCallbacks, which is also what getInstance returns.
     */
    static private NativeCallbacks instance;

    /**
     * Singleton constructor
     */
    private Native() {
        // Load the native libraries.
        MobileMks.loadLibrary();

        // Initialize all the static constants.
        touchFlagDown = getTouchFlagDown();
        touchFlagUp = getTouchFlagUp();
        touchFlagMove = getTouchFlagMove();
        socketErrAddrUnresv = getSocketErrAddrUnresv();

        // Like the touch values above, these need the library loaded first, since calling a native
        // method before its library is loaded fails to link.
        penFlagDown = getPenFlagDown();
        penFlagUp = getPenFlagUp();
        penFlagMove = getPenFlagMove();
        penFlagHoverEnter = getPenFlagHoverEnter();
        penFlagHoverMove = getPenFlagHoverMove();
        penFlagHoverExit = getPenFlagHoverExit();
        penFlagEraser = getPenFlagEraser();
        penPressureMax = getPenPressureMax();
    }

    /**
     * Retrieve the singleton object.
     * 
     * @return The static instance of this class
     */
    public static synchronized NativeCallbacks getInstance() {
        // Returns null until create() has been called.
        return instance;
    }

    /**
     * Create instance
     */
    public static void create() {
        // Every call builds a new object, running the constructor again, and replaces the instance
        // returned by getInstance.
        instance = new Native();
    }

    /**
     * Private getters whose only caller is the constructor, which uses them to fill the static
     * constants.
     */
    private static native int getPenFlagDown();

    private static native int getPenFlagEraser();

    private static native int getPenFlagHoverEnter();

    private static native int getPenFlagHoverExit();

    private static native int getPenFlagHoverMove();

    private static native int getPenFlagMove();

    private static native int getPenFlagUp();

    private static native int getPenPressureMax();

    private static native int getSocketErrAddrUnresv();

    private static native int getTouchFlagDown();

    private static native int getTouchFlagMove();

    private static native int getTouchFlagUp();

    /**
     * Public but not an interface override; sendKeyEvent wraps it and adds the activity timestamp
     * update.
     */
    public native void nativeSendKeyEvent(int code, boolean down, boolean sync);

    public native void nativeSendKeyEvents(VDPKeyboardPacket keyEvents[],
            int size);

    /**
     * Takes every MouseState field as its own argument; its only caller is sendMouseEvent, which
     * passes dz as the wheel value.
     */
    private native void nativeSendMouseEvent(int x, int y, int dx, int dy,
            int wheel, int button0, int button1, int button2, int button3, int button4, int button5,
            boolean scaled, boolean absolute, int flags);

    /**
     * Reached only through onPenPackets, which supplies the pen id and a wall-clock time in
     * milliseconds.
     */
    private native void nativeSendPenEvent(int pointerNumber, long eventTime,
            MKSPenPacket event[]);

    /**
     * Reached only through onTouchPackets, which supplies a wall-clock time in milliseconds.
     */
    private native void nativeSendTouchEvent(long eventTime,
            MKSTouchPacket event[]);

    /**
     * Interface methods implemented directly in native code; the library binds them by class, name
     * and signature, so renaming one, moving the class or changing a parameter type breaks the
     * link.
     */
    @Override
    public native void nativeBlastReconnectSocket();

    @Override
    public native void nativeDisableH264();

    @Override
    public native void nativeDraw(Bitmap bitmap, boolean bResize,
            Bitmap cursor, int x, int y);

    @Override
    public native void nativeDrawApp(int compositeId, int imageType,
            int sourceId, int appId, Bitmap bitmap, boolean bResize,
            Bitmap cursor, int x, int y);

    @Override
    public native void nativeDrawMonitor(int monitorId, Bitmap bitmap,
            boolean block, Bitmap cursor, int x, int y);

    @Override
    public native void nativeEnableDebugLog(boolean enable);

    @Override
    public native void nativeFreeVideoBuffer();

    @Override
    public native void nativeGetAudioData(byte[] data);

    @Override
    public native int nativeGetCapsMaxClipboardBytes();

    @Override
    public native String nativeGetCurrentProtocol();

    @Override
    public native int nativeGetSecurityFull();

    @Override
    public native int nativeGetSecurityNone();

    @Override
    public native int nativeGetSecurityWarn();

    @Override
    public native boolean nativeGetUsingH264State();

    @Override
    public native void nativeInitVideoBuffer(int width, int height,
            int displayPlacement, int maxVideoBuffers);

    @Override
    public native void nativeInitVthread();

    @Override
    public native boolean nativeIsVideoBufferRead();

    @Override
    public native void nativeSendEventToSysTrayIcon(String iconId,
            int event, int x, int y);

    @Override
    public native void nativeSendGrabEvent();

    @Override
    public native void nativeSendRdpdrCmd(String cmd);

    @Override
    public native void nativeSendUngrabEvent();

    @Override
    public native void nativeSetBlastExtraParameter(boolean udpEnabled,
            int userMode, String userModeName, int websocketMode);

    @Override
    public native void nativeSetBlastInitParameter(String codecName);

    @Override
    public native void nativeSetChannelArgs(String arg);

    @Override
    public native void nativeSetColorCursorEnabled(boolean enable);

    @Override
    public native void nativeSetDisplayTopology(Rect rects[]);

    @Override
    public native void nativeSetEncoderInputImage(FlexYUVImage header,
            FlexYUVImage vp8, int vp8Size);

    @Override
    public native void nativeSetEncoderOutputFrame(ByteBuffer frame,
            int frameLength);

    @Override
    public native void nativeSetIsUnityEnabled(boolean unity);

    @Override
    public native void nativeSetPixelsFromImg(byte pixels[], int width,
            int height);

    @Override
    public native void nativeSetPixelsFromPlanes(ByteBuffer LuminancePlane,
            ByteBuffer U_Plane, ByteBuffer V_Plane, int pixelStride,
            int maxHeight, int rowStride[], int pixelStride1[]);

    @Override
    public native void nativeSetProtocol(String protocol);

    @Override
    public native void nativeSetUdpProxyRemotePort(int port);

    @Override
    public native void nativeSetVdpArgs(String serverThumbprint, String brokerAddress,
            int brokerPort, String brokerFqdn, int securityLevel, long sslDisabledProtocols,
            String sslCipherString, String sslCipherSuites, String sslSignatureAlgorithms,
            String sslSupportedGroups);

    @Override
    public native void nativeSetVdpPluginParameter(String svcParams,
            String pluginName);

    @Override
    public native void nativeSharedFolderMgrConnected(boolean connected);

    @Override
    public native void nativeUnityConnected(boolean launchTouchMode);

    @Override
    public native void nativeUserInitDisconnect();

    @Override
    public native void nativeVDPPluginHostRequestStandby(
            int shutdownDelayMillis);

    @Override
    public native void nativeVdpPluginHostConnect(String host,
            String token, int port, int udpPort, int width, int height);

    @Override
    public native void nativeVdpPluginHostDisconnect();

    @Override
    public void onKeyboardPackets(Vector<VDPKeyboardPacket> packets) {
        int numKeyboardPackets = packets.size();
        // An empty vector returns early, so neither the native call nor the activity timestamp
        // update happens.
        if (numKeyboardPackets <= 0) {
            return;
        }
        // toArray fills the one-element array when there is exactly one packet and allocates an
        // exact-size array otherwise; for 3 packets it returns a new array of length 3, matching
        // the count passed alongside.
        nativeSendKeyEvents(
                packets.toArray(new VDPKeyboardPacket[1]),
                numKeyboardPackets);
        Util.updateLastUserActivityTimestampInSeconds();
    }

    @Override
    public void onPenPackets(int pen_id, MKSPenPacket[] packets) {
        // The time is taken when forwarding, from System.currentTimeMillis, not from anything
        // carried in the packets.
        nativeSendPenEvent(pen_id, System.currentTimeMillis(), packets);
        Util.updateLastUserActivityTimestampInSeconds();
    }

    @Override
    public void sendKeyEvent(int keyCode, boolean down, boolean unicode) {
        // The unicode argument is passed in the native method's sync position.
        nativeSendKeyEvent(keyCode, down, unicode);
        Util.updateLastUserActivityTimestampInSeconds();
    }

    @Override
    public void sendMouseEvent(MouseState state, int mkFlags) {
        // The mouse's dz goes to the native wheel parameter.
        nativeSendMouseEvent(state.x, state.y, state.dx, state.dy, state.dz,
                state.button0, state.button1, state.button2,
                state.button3, state.button4, state.button5, state.isScaled,
                state.isAbsolute, mkFlags);
        Util.updateLastUserActivityTimestampInSeconds();
    }

    @Override
    public void sendMouseEvent(MouseState state) {
        // Same as the two-argument form with flags of 0.
        sendMouseEvent(state, 0);
    }

    @Override
    public void onTouchPackets(MKSTouchPacket[] packets) {
        // Touch batches carry no pointer id, unlike pen batches; the time is taken at forwarding.
        nativeSendTouchEvent(System.currentTimeMillis(), packets);
        Util.updateLastUserActivityTimestampInSeconds();
    }
}
