package com.solbevo.horizon.client.android.appshift;

/**
 * Reports whether AppShift is enabled.
 */
public interface AppShiftEnabledCheck {
   /**
    * Takes no arguments, so the answer comes entirely from the implementing object.
    */
   boolean isEnabled();
}
