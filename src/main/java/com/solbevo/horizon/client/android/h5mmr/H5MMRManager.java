/*
 * Bridges native callbacks into the Java H5MMRController. Native code calls the nativeCallback_
 * methods, which post messages to a Handler so controller changes run on that handler's thread,
 * not the caller's. A deinit message turns the controller off, and web-text messages turn it on or
 * off by sub-code. init creates the single instance once and getInstance returns it. initFields
 * and sendGpsInfo are native.
 */
package com.solbevo.horizon.client.android.h5mmr;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solbevo.horizon.client.android.AppLog;

import mmr.H5MMRController;

public class H5MMRManager {
    public H5MMRController h5mmrController;

    private Context context;
    private Context appContext;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the manager, so
     * init must run on a thread with a Looper, and every message is handled there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case 1002: // h5mmr deinit
                    h5mmrController.setActive(false);
                    break;
                case 1003: // webtext received
                    handleWebText(msg.arg1, msg.arg2, (String) msg.obj);
                    break;
            }
        }
    };

    private static H5MMRManager instance;

    /**
     * Only the first call creates the instance and later calls ignore their contexts; getInstance
     * returns null until then.
     */
    public static void init(Context context, Context appContext) {
        if(instance == null) {
            instance = new H5MMRManager(context, appContext, new H5MMRController(appContext));
        }
    }

    public static H5MMRManager getInstance() {
        return instance;
    }

    H5MMRManager(Context context, Context appContext, H5MMRController h5mmrController) {
        this.context = context;
        this.appContext = appContext;
        // initFields() runs before h5mmrController is assigned.
        this.initFields();

        this.h5mmrController = h5mmrController;
        this.h5mmrController.setManager(this);
    }

    /**
     * Only subCode matters: 102 activates the controller, 103 deactivates it, and any other value
     * leaves it unchanged; type and content are unused.
     */
    private void handleWebText(int type, int subCode, String content) {
        if(subCode == 102) {
            h5mmrController.setActive(true);
        } else if(subCode == 103) {
            h5mmrController.setActive(false);
        }
    }

    public void nativeCallback_h5mmrInit(){
    }

    public void nativeCallback_h5mmrDeinit() {
        AppLog.debug("H5MMRManager", "Deinit");
        Message message = handler.obtainMessage(1002);
        handler.sendMessage(message);
    }

    public void nativeCallback_updateEnv(int type, int code, String content) {

    }

    public void nativeCallback_updateOverlay(int xOffset, int yOffset, boolean needUpdate, boolean isRunning, int width, int height, int inWidth, int inHeight, int outWidth, int outHeight, int[] data) {

    }

    /**
     * Packs type into arg1, code into arg2 and content into obj, which handleMessage unpacks in
     * that order for handleWebText.
     */
    public void nativeCallback_sendWebText(int type, int code, String content) {
        AppLog.debug("H5MMRManager","WebText " + type + " " + code + " " + content);

        Message message = handler.obtainMessage(1003, type, code, content);
        handler.sendMessage(message);
    }

    public native void initFields();
    public native void sendGpsInfo(String info);
}
