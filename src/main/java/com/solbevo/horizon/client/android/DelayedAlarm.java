package com.solbevo.horizon.client.android;

import android.os.Handler;

/**
 * Posts to the Handler of the thread that constructs it, so it must be built on a Looper thread.
 * run() and onAlarm both happen there.
 */
public class DelayedAlarm implements Runnable {

    public interface AlarmListener {
        public void onAlarm(DelayedAlarm alarm);
    }

    private boolean armed = false;
    private long alarmTime;
    private Handler handler = new Handler();
    private boolean callbackPending;
    private AlarmListener listener;

    /**
     * Checks if the alarm is currently waiting for callback.
     *
     * @return - true if currently waiting for alarm callback
     *           false otherwise.
     */
    public boolean isArmed() {
        return armed;
    }

    /**
     * Cancels the ongoing alarm.
     */
    public void cancel() {
        // A zero alarmTime makes the pending callback return without firing.
        alarmTime = 0;
        armed = false;
    }

    /**
     * Starts the delayed alarm.
     *
     * @param delay - time delay for alarm callback
     */
    public void schedule(long delay) {
        long now = System.currentTimeMillis();
        armed = true;
        alarmTime = now + delay;
        // While a callback is pending, only alarmTime moves. For example, schedule(5000) followed
        // 2000 ms later by schedule(8000) wakes at 5000, then reposts for 5000 more.
        if (!callbackPending) {
            handler.postDelayed(this, alarmTime - now);
            callbackPending = true;
        }
    }

    /**
     * Sets the AlarmListener to monitor the alarm.
     *
     * @param listener - AlarmListener to monitor the alarm
     */
    public void setListener(AlarmListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        callbackPending = false;
        if (this.alarmTime != 0l) {
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (alarmTime > now) {
                    // The alarm was rescheduled to a later time; wait for the remaining delay
                    handler.postDelayed(this, Math.max(0, alarmTime - now));
                    callbackPending = true;
                } else {
                    armed = false;
                    if (listener != null) {
                        listener.onAlarm(this);
                    }
                }
            }
        }
    }
}
