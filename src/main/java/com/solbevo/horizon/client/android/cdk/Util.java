package com.solbevo.horizon.client.android.cdk;

/**
 * Tracks the user's last input for the idle timeout.
 */
public final class Util {
    private static volatile long lastUserActivitySeconds = System.currentTimeMillis() / 1000;
    private static volatile OnInputEventListener inputEventListener;

    public interface OnInputEventListener {
        void onInputEvent();
    }

    private Util() {
    }

    public static void updateLastUserActivityTimestampInSeconds() {
        lastUserActivitySeconds = System.currentTimeMillis() / 1000;
        OnInputEventListener listener = inputEventListener;
        if (listener != null) {
            listener.onInputEvent();
        }
    }

    public static long getLastUserActivityTimestamp() {
        return lastUserActivitySeconds;
    }

    public static void setLastUserActivityTimestamp(long seconds) {
        lastUserActivitySeconds = seconds;
    }

    public static long getIdleTimeInSeconds() {
        return System.currentTimeMillis() / 1000 - lastUserActivitySeconds;
    }

    public static void setInputEventListener(OnInputEventListener listener) {
        inputEventListener = listener;
    }
}
