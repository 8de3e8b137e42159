/*
 * Stand-in for libmks (see MksEngine): serves the native methods of Native.
 */
package standin.mks;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solbevo.horizon.client.android.Native;
import com.solbevo.horizon.client.android.keyboard.VDPKeyboardPacket;
import com.solbevo.horizon.client.android.rtav.FlexYUVImage;
import com.solbevo.horizon.client.android.screen.MKSPenPacket;
import com.solbevo.horizon.client.android.screen.MKSTouchPacket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Each native call is logged as text through MksEngine or handed to its session, drawing and state
 * helpers instead of reaching libmks, and the flag and limit getters return MksEngine constants.
 */
@Implements(Native.class)
public class ShadowNative {
    /**
     * Only nativeDisableH264 writes this field, so the H264 state is always reported as false.
     */
    private static boolean usingH264;

    @Implementation protected static int getPenFlagDown() { return MksEngine.PEN_DOWN; }
    @Implementation protected static int getPenFlagEraser() { return MksEngine.PEN_ERASER; }
    @Implementation protected static int getPenFlagHoverEnter() { return MksEngine.PEN_HOVER_ENTER; }
    @Implementation protected static int getPenFlagHoverExit() { return MksEngine.PEN_HOVER_EXIT; }
    @Implementation protected static int getPenFlagHoverMove() { return MksEngine.PEN_HOVER_MOVE; }
    @Implementation protected static int getPenFlagMove() { return MksEngine.PEN_MOVE; }
    @Implementation protected static int getPenFlagUp() { return MksEngine.PEN_UP; }
    @Implementation protected static int getPenPressureMax() { return MksEngine.PEN_PRESSURE_MAX; }
    @Implementation protected static int getSocketErrAddrUnresv() { return MksEngine.SOCKET_ERR_ADDR_UNRESOLVED; }
    @Implementation protected static int getTouchFlagDown() { return MksEngine.TOUCH_DOWN; }
    @Implementation protected static int getTouchFlagMove() { return MksEngine.TOUCH_MOVE; }
    @Implementation protected static int getTouchFlagUp() { return MksEngine.TOUCH_UP; }

    // ---- input ----

    @Implementation
    protected void nativeSendKeyEvent(int code, boolean down, boolean unicode) {
        MksEngine.receive("key " + (unicode ? "unicode " : "scan ") + code + (down ? " down" : " up"));
    }

    @Implementation
    protected void nativeSendKeyEvents(VDPKeyboardPacket[] keyEvents, int size) {
        for (int i = 0; i < size; i++) {
            VDPKeyboardPacket key = keyEvents[i];
            // Packet types other than UNICODE are logged as scan codes.
            nativeSendKeyEvent(key.mCode, key.isDown, key.mType == VDPKeyboardPacket.UNICODE);
        }
    }

    @Implementation
    protected void nativeSendMouseEvent(int x, int y, int dx, int dy, int wheel, int b0, int b1, int b2,
            int b3, int b4, int b5, boolean scaled, boolean absolute, int flags) {
        // The six button values are joined with no separator, so buttons 1,0,0,0,0,0 are logged as
        // 100000.
        MksEngine.receive("mouse " + x + "," + y + " delta " + dx + "," + dy + " wheel " + wheel + " buttons "
                + b0 + b1 + b2 + b3 + b4 + b5 + (absolute ? " absolute" : " relative") + (scaled ? " scaled" : "")
                + " flags " + flags);
    }

    @Implementation
    protected void nativeSendPenEvent(int pointerNumber, long eventTime, MKSPenPacket[] event) {
        for (MKSPenPacket p : event) {
            MksEngine.receive("pen " + pointerNumber + " " + p);
        }
    }

    @Implementation
    protected void nativeSendTouchEvent(long eventTime, MKSTouchPacket[] event) {
        for (MKSTouchPacket t : event) {
            MksEngine.receive("touch " + t);
        }
    }

    @Implementation protected void nativeSendGrabEvent() { MksEngine.grab(); }
    @Implementation protected void nativeSendUngrabEvent() { MksEngine.receive("ungrab"); }

    @Implementation
    protected void nativeSendEventToSysTrayIcon(String iconId, int event, int x, int y) {
        MksEngine.receive("tray icon " + iconId + " event " + event + " at " + x + "," + y);
    }

    @Implementation protected void nativeSendRdpdrCmd(String cmd) { MksEngine.receive("rdpdr " + cmd); }

    // ---- session ----

    @Implementation protected void nativeInitVthread() { MksEngine.receive("init vthread"); }
    @Implementation protected void nativeEnableDebugLog(boolean enable) { MksEngine.receive("debug log " + enable); }
    @Implementation protected void nativeSetProtocol(String protocol) { MksEngine.protocol = protocol; }
    @Implementation protected String nativeGetCurrentProtocol() { return MksEngine.protocol; }
    @Implementation protected void nativeSetChannelArgs(String arg) { MksEngine.receive("channel args " + arg); }
    @Implementation protected void nativeSetUdpProxyRemotePort(int port) { MksEngine.receive("udp proxy port " + port); }
    @Implementation protected void nativeSetIsUnityEnabled(boolean unity) { MksEngine.unity = unity; }
    @Implementation protected void nativeUnityConnected(boolean touchMode) { MksEngine.unityConnected(touchMode); }

    @Implementation
    protected void nativeSharedFolderMgrConnected(boolean connected) {
        MksEngine.receive("shared folders " + (connected ? "connected" : "disconnected"));
    }

    @Implementation
    protected void nativeSetVdpPluginParameter(String first, String second) {
        MksEngine.receive("plugin parameters " + first + " " + second);
    }

    @Implementation
    protected void nativeSetBlastInitParameter(String name) {
        MksEngine.receive("blast init " + name);
    }

    @Implementation
    protected void nativeSetBlastExtraParameter(boolean udp, int userMode, String userModeName, int mode) {
        MksEngine.receive("blast extra udp " + udp + " user mode " + userMode + " " + userModeName + " " + mode);
    }

    @Implementation
    protected void nativeSetVdpArgs(String thumbprint, String brokerAddress, int brokerPort, String brokerName,
            int securityLevel, long disabledProtocols, String cipherString, String cipherSuites,
            String signatureAlgorithms, String supportedGroups) {
        // The thumbprint, disabled protocols and the cipher, signature and group arguments are
        // dropped, and only the broker and security level are logged.
        MksEngine.receive("vdp args broker " + brokerAddress + ":" + brokerPort + " security " + securityLevel);
    }

    @Implementation
    protected void nativeVdpPluginHostConnect(String host, String token, int port, int udpPort, int width,
            int height) {
        MksEngine.connect(host, token, port, udpPort, width, height);
    }

    @Implementation protected void nativeVdpPluginHostDisconnect() { MksEngine.disconnect("disconnect"); }
    @Implementation protected void nativeUserInitDisconnect() { MksEngine.disconnect("user disconnect"); }
    @Implementation protected void nativeBlastReconnectSocket() { MksEngine.reconnect(); }

    @Implementation
    protected void nativeVDPPluginHostRequestStandby(int delayMillis) {
        MksEngine.standby(delayMillis);
    }

    @Implementation protected void nativeSetDisplayTopology(Rect[] rects) { MksEngine.setTopology(rects); }
    @Implementation protected int nativeGetCapsMaxClipboardBytes() { return MksEngine.MAX_CLIPBOARD_BYTES; }
    @Implementation protected int nativeGetSecurityNone() { return MksEngine.SECURITY_NONE; }
    @Implementation protected int nativeGetSecurityWarn() { return MksEngine.SECURITY_WARN; }
    @Implementation protected int nativeGetSecurityFull() { return MksEngine.SECURITY_FULL; }

    // ---- frames ----

    @Implementation protected boolean nativeGetUsingH264State() { return usingH264; }
    @Implementation protected void nativeDisableH264() { usingH264 = false; }
    @Implementation protected void nativeSetColorCursorEnabled(boolean enable) { MksEngine.receive("color cursor " + enable); }

    @Implementation
    protected void nativeDraw(Bitmap bitmap, boolean resize, Bitmap cursor, int x, int y) {
        // The resize flag is ignored.
        MksEngine.draw(bitmap, cursor, x, y);
    }

    @Implementation
    protected void nativeDrawApp(int compositeId, int imageType, int sourceId, int appId, Bitmap bitmap,
            boolean resize, Bitmap cursor, int x, int y) {
        // The composite, image type, source and app ids and the resize flag are ignored, so app
        // frames are drawn like full frames.
        MksEngine.draw(bitmap, cursor, x, y);
    }

    @Implementation
    protected void nativeDrawMonitor(int monitorId, Bitmap bitmap, boolean block, Bitmap cursor, int x, int y) {
        // The monitor id and the block flag are ignored.
        MksEngine.draw(bitmap, cursor, x, y);
    }

    @Implementation
    protected void nativeInitVideoBuffer(int width, int height, int placement, int maxBuffers) {
        MksEngine.receive("video buffers " + maxBuffers + " of " + width + "x" + height);
    }

    /**
     * Always reports the video buffer as read.
     */
    @Implementation protected boolean nativeIsVideoBufferRead() { return true; }
    @Implementation protected void nativeFreeVideoBuffer() { MksEngine.receive("video buffers freed"); }

    // ---- audio and camera in (RTAV) ----

    @Implementation
    protected void nativeGetAudioData(byte[] data) {
        MksEngine.receive("audio " + data.length + " bytes");
    }

    @Implementation
    protected void nativeSetPixelsFromImg(byte[] pixels, int width, int height) {
        MksEngine.receive("camera image " + width + "x" + height);
    }

    @Implementation
    protected void nativeSetPixelsFromPlanes(ByteBuffer y, ByteBuffer u, ByteBuffer v, int width, int height,
            int[] rowStrides, int[] pixelStrides) {
        MksEngine.receive("camera planes " + width + "x" + height);
    }

    @Implementation
    protected void nativeSetEncoderInputImage(FlexYUVImage current, FlexYUVImage last, int size) {
        MksEngine.receive("encoder image " + current.width + "x" + current.height);
    }

    @Implementation
    protected void nativeSetEncoderOutputFrame(ByteBuffer frame, int frameLength) {
        MksEngine.receive("encoded frame " + frameLength + " bytes");
    }
}
