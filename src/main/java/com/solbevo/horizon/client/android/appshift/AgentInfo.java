package com.solbevo.horizon.client.android.appshift;

/**
 * What the remote desktop's agent tells about itself when a session starts.
 */
public class AgentInfo {
   public String hostName;
   public String osName;

   public AgentInfo(String hostName, String osName) {
      this.hostName = hostName;
      this.osName = osName;
   }
}
