/*
 * Declares native USB operations keyed by a session id string and, for single devices, a long
 * device id, and relays device, error and channel events to one OnUsbEventListener. The protected
 * notify methods only turn their arguments into listener calls. Apart from error logging, each
 * does nothing while no listener is set.
 */
package com.solbevo.horizon.client.android.cdk;

import com.solbevo.horizon.client.android.usb.ViewUsbEnumData;
import com.solbevo.horizon.client.android.AppLog;

public class ViewUsb {
    private static final String TAG = "ViewUsb";
    private static final String STR_USB_ERROR = "USB error, error id = %s, message = [%s].";
    /**
     * Only one listener is held, so each call to setOnUsbEventListener replaces the previous one,
     * and passing null silences every callback below.
     */
    protected OnUsbEventListener onUsbEventListener;

    public interface OnUsbEventListener {
        void onUsbDeviceConnected(String strSessionId, long lID);
        void onUsbDeviceDisconnected(String strSessionId, long lID);
        void onUsbError(String strSessionId, int nErrNo, String strErrMsg);
        void onUsbChannelOpened(String strSessionId);
    }

    public native void initFields();
    public native void connectUSB(String strSessionId,
                                  String macIp,
                                  int nUdpPort,
                                  String strTicket,
                                  String strShadowSessionId,
                                  String shadowUserName);
    public native boolean disconnectUSB(String strSessionId);
    public native ViewUsbEnumData[] getDevices(String strSessionId);
    public native int connectDevice(String strSessionId, long lID);
    public native int disconnectDevice(String strSessionId, long lID);

    /**
     * nStatus 1 becomes onUsbDeviceConnected and 0 becomes onUsbDeviceDisconnected; any other
     * value, for example 2, produces no callback at all.
     */
    protected void notifyUsbConnectStatus(String strSessionId, long lID, int nStatus) {
        if (onUsbEventListener == null)
            return;
        if (nStatus == 0) {
            onUsbEventListener.onUsbDeviceDisconnected(strSessionId, lID);
        } else if (nStatus == 1){
            onUsbEventListener.onUsbDeviceConnected(strSessionId, lID);
        }
    }

    protected void notifyUsbError(String strSessionId, int nErrNo, String strErrMsg) {
        // The error is logged before the null check, so it is recorded even with no listener;
        // nErrNo 7 and message busy log as USB error, error id = 7, message = [busy].
        AppLog.error(TAG,String.format(STR_USB_ERROR, nErrNo, strErrMsg));
        if (onUsbEventListener == null)
            return;
        onUsbEventListener.onUsbError(strSessionId, nErrNo, strErrMsg);
    }

    public void setOnUsbEventListener(OnUsbEventListener onUsbEventListener) {
        this.onUsbEventListener = onUsbEventListener;
    }

    protected void usbChannelReady(String strSessionId) {
        if (onUsbEventListener != null) {
            onUsbEventListener.onUsbChannelOpened(strSessionId);
        }
    }
}
