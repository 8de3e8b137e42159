package com.solbevo.horizon.client.android.unity;

/** The local windows of the app session of slot 5, in that slot's process (:service5), as SessionService5. */
public class UnityWindowActivity5 extends UnityWindowActivity {
}
