package com.solbevo.horizon.client.android.unity;

/** The local windows of the app session of slot 7, in that slot's process (:service7), as SessionService7. */
public class UnityWindowActivity7 extends UnityWindowActivity {
}
