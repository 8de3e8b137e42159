/*
 * Overrides onSessionSetup to fill the inherited SessionActivity fields for slot 2; the class name
 * is built from the log tag.
 */
package com.solbevo.horizon.client.android;

public class SessionActivity2 extends SessionActivity {
   @Override
   protected void onSessionSetup() {
      logTag = "SessionActivity2";
      activityClassName = "com.solbevo.horizon.client.android." + logTag;
      sessionAliveAction = "ACTION_SESSION_ALIVE_RESPONSE2";
   }
}
