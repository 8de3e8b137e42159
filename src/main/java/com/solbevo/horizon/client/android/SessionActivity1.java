/*
 * Overrides onSessionSetup to set the inherited log tag, class name and session-alive action, all
 * numbered 1.
 */
package com.solbevo.horizon.client.android;

public class SessionActivity1 extends SessionActivity {
   @Override
   protected void onSessionSetup() {
      logTag = "SessionActivity1";
      activityClassName = "com.solbevo.horizon.client.android." + logTag;
      sessionAliveAction = "ACTION_SESSION_ALIVE_RESPONSE1";
   }
}
