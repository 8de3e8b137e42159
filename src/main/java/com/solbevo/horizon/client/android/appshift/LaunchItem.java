package com.solbevo.horizon.client.android.appshift;

import com.solbevo.horizon.client.android.cdk.LaunchItemConnection;

/**
 * A desktop or app from the broker as the sidebar lists it, most recently used first.
 */
public class LaunchItem implements Comparable<LaunchItem> {
   public LaunchItemConnection connection;
   public long timestamp;

   public LaunchItem(LaunchItemConnection connection, long timestamp) {
      this.connection = connection;
      this.timestamp = timestamp;
   }

   public void updateTimestamp() {
      timestamp = System.currentTimeMillis();
   }

   @Override
   public int compareTo(LaunchItem other) {
      return Long.compare(other.timestamp, timestamp);
   }
}
