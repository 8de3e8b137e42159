/*
 * Passes results sent to this receiver on to a single ResultCallback: a result code of 200 goes to
 * onSuccess and 400 goes to onError. Any other code is ignored, and the result bundle is passed
 * through unchanged.
 */
package com.lanrilor.sdk.shareddevice;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Forwards shared device results to a callback: code 200 as success, code 400 as error.
 */
public final class SharedDeviceResultReceiver extends ResultReceiver {

    public static final Companion Companion = new Companion(null);

    /**
     * Given to the constructor; told of every 200 or 400 result.
     */
    private final ResultCallback callback;

    public interface ResultCallback{
        void onSuccess(Bundle data);
        void onError(Bundle data);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only codes 200 and 400 are handled, so the callback hears nothing for any other code.
        switch (resultCode){
            case 200:
                callback.onSuccess(resultData);
                break;
            case 400:
                callback.onError(resultData);
                break;
        }

    }

    public SharedDeviceResultReceiver(ResultCallback callback) {
        // With a null Handler, ResultReceiver runs onReceiveResult on the thread that delivers the
        // result instead of posting it, so callbacks may arrive off the main thread.
        super((Handler) null);
        this.callback = callback;
    }

    public static final class Companion{

        private Companion(){

        }

        public Companion(DefaultConstructorMarker marker){
            this();
        }
    }

}
