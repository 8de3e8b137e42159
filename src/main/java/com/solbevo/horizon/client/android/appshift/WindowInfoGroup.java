/*
 * Groups windows under one oid, holding them both in infoList and in the infos array, with an
 * expanded flag, a display name and a timestamp. Equality and hashCode use oid alone. compareTo
 * sorts newer timestamps first, so calling updateTimestamp moves a group to the front on the next
 * sort.
 */
package com.solbevo.horizon.client.android.appshift;

import java.util.ArrayList;
import java.util.List;

public class WindowInfoGroup implements Comparable<WindowInfoGroup> {
   public List<WindowInfo> infoList;
   public int count;
   public Object[] infos;
   public int oid;
   public String path;
   public boolean isExpand;
   public long timestamp;
   public String preferedIconHash;
   public String name;

   public WindowInfoGroup() {
      this.infoList = new ArrayList();
      this.isExpand = false;
   }

   @Override
   public int compareTo(WindowInfoGroup windowInfoGroup) {
      // Descending order, e.g. timestamps 200 and 100 give -1 and put the 200 group first. Equal
      // timestamps give 0 whatever the oids are.
      if (this.timestamp > windowInfoGroup.timestamp) {
         return -1;
      } else {
         return this.timestamp < windowInfoGroup.timestamp ? 1 : 0;
      }
   }

   public WindowInfoGroup(int oid) {
      this.infoList = new ArrayList();
      this.oid = oid;
      this.isExpand = false;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WindowInfoGroup)) {
         return false;
      } else {
         WindowInfoGroup wiGroup = (WindowInfoGroup)other;
         return this.oid == wiGroup.oid;
      }
   }

   @Override
   public int hashCode() {
      // For example, oid 3 hashes to 530.
      return 527+this.oid;
   }

   @Override
   public String toString() {
      return AppShiftHelper.concat(this.getClass().getName(), "[", "oid=", this.oid, ", ", "path=", this.path, ", ", "count=", this.count,
            ", ", "isExpand=", this.isExpand, ", ", "preferedIconHash=", this.preferedIconHash, ", ", "timestamp=", this.timestamp,
            ", ", "name=", this.name, "]");
   }

   public void updateTimestamp() {
      this.timestamp = System.currentTimeMillis();
   }
}
