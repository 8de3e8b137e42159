/*
 * Describes one window, identified by oid and groupId, with its title, icons and attribute map
 * keyed by attribute id. Equality and hashCode use only oid and groupId. The four state predicates
 * read attribute keys 1, 2, 3 and 27 and test whether lValue equals 1. A missing attribute counts
 * as allowed for the "-able" checks and as off for the current-state checks.
 */
package com.solbevo.horizon.client.android.appshift;

import java.util.HashMap;
import java.util.Map;

public class WindowInfo {
   /**
    * The two change constants are distinct bits, 2 and 1.
    */
   public static final int WICHANGE_ICON = 2;
   public static final int WICHANGE_TITLE = 1;
   public int oid;
   public int groupId;
   public String title;
   public int iconCount;
   public int changeFlag;
   public Object[] icons;
   public String preferedIconHash;
   public Map<Integer, WindowAttribute> attributes;

   public WindowInfo() {
      this.attributes = new HashMap();
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WindowInfo)) {
         return false;
      } else {
         WindowInfo wInfo = (WindowInfo)other;
         return this.oid == wInfo.oid && this.groupId == wInfo.groupId;
      }
   }

   @Override
   public int hashCode() {
      // For example, oid 4 and groupId 1 give 531 * 31 + 1 = 16462.
      return (527+this.oid)*31+this.groupId;
   }

   public boolean isMaximizable() {
      WindowAttribute attr = (WindowAttribute)this.attributes.get(2);
      // Absence of key 2 means maximizable; only a present value other than 1 denies it.
      return attr == null || attr.lValue == 1;
   }

   public boolean isMaximized() {
      WindowAttribute attr = (WindowAttribute)this.attributes.get(3);
      // Key 3 must be present with value 1; absence means not maximized.
      return attr != null && attr.lValue == 1;
   }

   public boolean isMinimizable() {
      WindowAttribute attr = (WindowAttribute)this.attributes.get(1);
      return attr == null || attr.lValue == 1;
   }

   public boolean isMinimized() {
      WindowAttribute attr = (WindowAttribute)this.attributes.get(27);
      return attr != null && attr.lValue == 1;
   }

   @Override
   public String toString() {
      return AppShiftHelper.concat(this.getClass().getName(), "[", "oid=", this.oid, ", ", "groupId=", this.groupId, ", ", "title=",
            this.title, ", ", "iconCount=", this.iconCount, ", ", "changeFlag=", this.changeFlag, ", ", "preferedIconHash=",
            this.preferedIconHash, "]");
   }
}
