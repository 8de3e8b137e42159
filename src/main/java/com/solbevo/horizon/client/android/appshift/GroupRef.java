/*
 * Associates a string key with the expandable group it names.
 */
package com.solbevo.horizon.client.android.appshift;

public interface GroupRef {
   String getKey();

   ExpandableGroup getGroup();
}
