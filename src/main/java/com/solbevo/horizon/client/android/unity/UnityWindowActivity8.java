package com.solbevo.horizon.client.android.unity;

/** The local windows of the app session of slot 8, in that slot's process (:service8), as SessionService8. */
public class UnityWindowActivity8 extends UnityWindowActivity {
}
