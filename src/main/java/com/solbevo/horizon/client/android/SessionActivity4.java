/*
 * Overrides onSessionSetup to fill the inherited SessionActivity fields for slot 4; the class name
 * is built from the log tag.
 */
package com.solbevo.horizon.client.android;

public class SessionActivity4 extends SessionActivity {
   @Override
   protected void onSessionSetup() {
      logTag = "SessionActivity4";
      activityClassName = "com.solbevo.horizon.client.android." + logTag;
      sessionAliveAction = "ACTION_SESSION_ALIVE_RESPONSE4";
   }
}
