/*
 * Declares, with no state or code of its own, the calls the client makes into the session layer:
 * delivery of key, mouse, keyboard, touch and pen input; setters for protocol, channel, display
 * and security settings; capability and state queries; and hand-off of bitmaps, pixel planes,
 * encoder frames and audio. Every member is abstract, so ordering and threading rules belong to
 * the implementing class.
 */
package com.solbevo.horizon.client.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solbevo.horizon.client.android.keyboard.VDPKeyboardPacket;
import com.solbevo.horizon.client.android.rtav.FlexYUVImage;
import com.solbevo.horizon.client.android.screen.MKSPenPacket;
import com.solbevo.horizon.client.android.screen.MKSTouchPacket;
import com.solbevo.horizon.client.android.screen.MouseState;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Contract between the client and the session layer. The send* and on*Packets methods hand input
 * events to the session, and the native* methods push settings, frames and media into it.
 */
public interface NativeCallbacks {

   void sendKeyEvent(int keyCode, boolean down, boolean unicode);

   void sendMouseEvent(MouseState state, int mkFlags);

   void sendMouseEvent(MouseState state);

   void onKeyboardPackets(Vector<VDPKeyboardPacket> pkts);

   void onTouchPackets(MKSTouchPacket[] pkts);

   /**
    * Pen packets are passed together with a monitorId; touch packets are not.
    */
   void onPenPackets(int monitorId, MKSPenPacket[] pkts);

   void nativeBlastReconnectSocket();

   void nativeSetChannelArgs(String arg);

   void nativeSendRdpdrCmd(String cmd);

   void nativeSendGrabEvent();

   void nativeSendUngrabEvent();

   void nativeEnableDebugLog(boolean enable);

   void nativeDisableH264();

   void nativeSetColorCursorEnabled(boolean enable);

   void nativeUserInitDisconnect();

   boolean nativeGetUsingH264State();

   String nativeGetCurrentProtocol();

   void nativeSetProtocol(String prot);

   void nativeSetVdpPluginParameter(String param1, String param2);

   void nativeSetDisplayTopology(Rect[] topology);

   void nativeSetBlastInitParameter(String initParama);

   void nativeSetBlastExtraParameter(boolean udpEnabled, int userMode, String userModeName, int websocketMode);

   int nativeGetCapsMaxClipboardBytes();

   /**
    * The three security queries return int values, and nativeSetVdpArgs takes its securityLevel as
    * an int.
    */
   int nativeGetSecurityNone();

   int nativeGetSecurityWarn();

   int nativeGetSecurityFull();

   void nativeSetIsUnityEnabled(boolean enable);

   /**
    * nativeDraw takes no target id, nativeDrawMonitor a monitor number, and nativeDrawApp
    * composite, image type, source and app ids; each also passes a cursor bitmap with its x and y.
    */
   void nativeDraw(Bitmap bmp, boolean updateBm, Bitmap cursor, int mx, int my);

   void nativeDrawMonitor(int monitorNum, Bitmap bmp, boolean updateBm, Bitmap cursor, int mx, int my);

   void nativeDrawApp(int compositeId, int imageType, int sourceId, int appId, Bitmap bitmap, boolean resize, Bitmap cursor, int x, int y);

   void nativeSetPixelsFromImg(byte[] data, int width, int height);

   /**
    * Y, UV and U plane buffers are passed separately, with one array of row strides and one of
    * pixel strides.
    */
   void nativeSetPixelsFromPlanes(ByteBuffer yPlane, ByteBuffer uvPlane, ByteBuffer uPlane, int width, int height, int[] rowStrides, int[] pixelStrides);

   void nativeGetAudioData(byte[] packet);

   void nativeSendEventToSysTrayIcon(String iconId, int event, int x, int y);

   void nativeInitVthread();

   void nativeSetUdpProxyRemotePort(int port);

   boolean nativeIsVideoBufferRead();

   void nativeVdpPluginHostConnect(String host, String token, int port, int udpPort, int width, int height);

   void nativeVdpPluginHostDisconnect();

   void nativeVDPPluginHostRequestStandby(int mode);

   void nativeSharedFolderMgrConnected(boolean connected);

   void nativeUnityConnected(boolean connected);

   void nativeFreeVideoBuffer();

   void nativeInitVideoBuffer(int width, int height, int format, int size);

   /**
    * The current and the previous FlexYUVImage are passed together in one call.
    */
   void nativeSetEncoderInputImage(FlexYUVImage currentFrame, FlexYUVImage lastFrame, int SendTimeSend);

   void nativeSetEncoderOutputFrame(ByteBuffer yAndLuminance, int data);

   /**
    * Ten positional arguments, six of them Strings. A swap among the broker address and FQDN, the
    * thumbprint and the SSL strings still compiles, so check the order at every call site.
    */
   void nativeSetVdpArgs(String serverThumbprint, String brokerAddress, int brokerPort, String brokerFqdn, int securityLevel, long sslDisabledProtocols, String sslCipherString, String sslCipherSuites, String sslSignatureAlgorithms, String sslSupportedGroups);


}
