package com.solbevo.horizon.client.android.unity;

/** The local windows of the app session of slot 6, in that slot's process (:service6), as SessionService6. */
public class UnityWindowActivity6 extends UnityWindowActivity {
}
