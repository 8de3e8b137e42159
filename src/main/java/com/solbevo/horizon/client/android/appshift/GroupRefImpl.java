/*
 * Mutable key-to-group link whose public hidden flag ExpandableGroupImpl sets from its visible
 * argument at construction.
 */
package com.solbevo.horizon.client.android.appshift;

public class GroupRefImpl implements GroupRef {
   public String key;
   public ExpandableGroup group;
   public boolean hidden;

   public GroupRefImpl(String key, ExpandableGroup group) {
      this.key = key;
      this.group = group;
   }

   public String getKey() {
      return this.key;
   }

   public ExpandableGroup getGroup() {
      return this.group;
   }
}
