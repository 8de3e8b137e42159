/*
 * Receives a print job page by page, writes it to a file, and reports progress through a static
 * Handler. nativeCallback_StartPrintJob checks storage and records the pending path and page
 * count. nativeCallback_SendPrintData writes each matching page and posts 1000 after the last one,
 * and nativeCallback_EndPrintJob clears the pending job and posts 1002 on error. setHandler must
 * be called before any job, since every signal goes through that handler.
 */
package com.solbevo.horizon.client.android.print;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solbevo.horizon.client.android.AppLog;
import com.solbevo.horizon.client.android.util.Utility;

public class PrintManager {
    private Context context;
    private static PrintManager instance;

    private static Handler handler;

    private PrintManager(Context context) {
        this.context = context;
        initFields();
    }

    public static void initialize(Context context) {
        if (instance == null) {
            instance = new PrintManager(context);
        }
    }

    public static void setHandler(Handler handler) {
        PrintManager.handler = handler;
    }

    public native void initFields();

    /**
     * called after print job finished
     * @param errorCode   0 success others fail
     */
    public synchronized void nativeCallback_EndPrintJob(String filePath, int errorCode) {
        // An empty path leaves any pending job in place.
        if (!TextUtils.isEmpty(filePath)) {
            pendingFilePath = null;
            pendingPageCount = 0;
            if (errorCode != 0) {
                //print file transfer failed
                Message msg = handler.obtainMessage(1002, filePath);
                handler.sendMessageDelayed(msg, 200L);
            }
        }

    }

    /**
     * Returns the device model.
     */
    public String nativeCallback_GetDeviceModel() {
        return Build.MODEL;
    }

    public synchronized boolean nativeCallback_SendPrintData(String filePath, int pageNumber, byte[] data) {
        boolean acceptJob = false;
        // Pages are taken only for the pending path, compared case-insensitively, and only below
        // its page count. With 3 pages, pages 0 to 2 are written, page 2 posts the ready message,
        // and page 3 is refused.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(pendingFilePath) && pageNumber < pendingPageCount && pendingFilePath.equalsIgnoreCase(filePath)) {
             acceptJob = true;
            // The last argument is false for page 0 and true for every later page.
            Utility.writeFile(context, pendingFilePath, data, pageNumber > 0);
            if (pageNumber + 1 == pendingPageCount) {
                Message msg = handler.obtainMessage(1000, filePath);
                handler.sendMessageDelayed(msg, 200L);
            }
        }

        return acceptJob;
    }

    // File path and page count of the print job in progress
    private static String pendingFilePath;
    private static int pendingPageCount;


    public synchronized boolean nativeCallback_StartPrintJob(String filePath, int pageCount, int pageSize) {
        boolean pendingMode = false;
        // Storage is checked for pageCount times pageSize computed as a long. For example, 5000
        // pages of 1,000,000 bytes asks for 5,000,000,000 bytes rather than an overflowed int.
        if (!TextUtils.isEmpty(filePath)) {
                //check whether have enough space

            if (!Utility.hasEnoughStorage(context, ((long) pageCount) * pageSize)) {
                AppLog.error("PrintManager", "can not save print file:" + filePath + "for limitation of internal memory");
                Message msg = handler.obtainMessage(1003, filePath);
                handler.sendMessage(msg);

                return false;
            }

            pendingFilePath = filePath;
            pendingPageCount = pageCount;
            pendingMode = true;
        }

        return pendingMode;
    }
}
