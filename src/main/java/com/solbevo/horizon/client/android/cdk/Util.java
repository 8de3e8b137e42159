package com.solbevo.horizon.client.android.cdk;

/**
 * The user activity clock of the native library, from which the broker idle timeout counts.
 */
public class Util {
    /**
     * Told of each user input, e.g. to close an idle warning.
     */
    public interface OnInputEventListener {
        void onInputEvent();
    }

    private static OnInputEventListener inputEventListener;

    public static void setInputEventListener(OnInputEventListener listener) {
        inputEventListener = listener;
    }

    /**
     * @return the time of the last user input, in seconds since the epoch.
     */
    public static native long getLastUserActivityTimestamp();

    public static native void setLastUserActivityTimestamp(long seconds);

    public static void updateLastUserActivityTimestampInSeconds() {
        setLastUserActivityTimestamp(System.currentTimeMillis() / 1000);
        OnInputEventListener listener = inputEventListener;
        if (listener != null) {
            listener.onInputEvent();
        }
    }

    public static long getIdleTimeInSeconds() {
        return System.currentTimeMillis() / 1000 - getLastUserActivityTimestamp();
    }
}
