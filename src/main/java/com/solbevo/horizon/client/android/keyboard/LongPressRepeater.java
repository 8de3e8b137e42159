/*
 * Repeats an action while a view stays held. A long click starts a Handler loop that calls
 * onRepeat with a rising count. The loop reposts itself after KeyboardManager's long-press timeout
 * for as long as the view reports pressed.
 */
package com.solbevo.horizon.client.android.keyboard;

import android.os.Handler;
import android.view.View;

public abstract class LongPressRepeater implements View.OnLongClickListener {
    private View pressedView;
    private Handler handler;
    private int repeatCount = 0;

    private Runnable repeatTask = new Runnable() {
        @Override
        public void run() {
            onRepeat(pressedView, ++repeatCount);
            if (pressedView.isPressed()) {
                handler.postDelayed(this, KeyboardManager.getLongPressTimeout());
            }
        }
    };

    public LongPressRepeater() {
        handler = new Handler();
    }

    private void resetCount() {
        this.repeatCount = 0;
    }

    public abstract void onRepeat(View view, int count);

    @Override
    public boolean onLongClick(View v) {
        resetCount();
        handler.removeCallbacks(repeatTask);
        pressedView = v;
        // The first repeat runs at once with count 1, then 2, 3 and so on. A new long click drops
        // any pending post and starts again from 1.
        repeatTask.run();
        return true;
    }
}
