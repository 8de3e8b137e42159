/*
 * Overrides initPlatform to set the inherited TAG, a service action built from TAG, and the
 * session-alive action 5.
 */
package com.solbevo.horizon.client.android;

public class SessionService5 extends SessionService {
   @Override
   protected void initPlatform() {
      TAG = "SessionService5";
      SESSION_SERVICE_ACTION = "com.solbevo.horizon.client.android." + TAG;
      sessionAliveAction = "ACTION_SESSION_ALIVE_RESPONSE5";
   }
}
