/*
 * Carries one window's id, group id and type, plus an attribute array whose first count entries
 * are in use. Equality and hashCode use only wid and groupId, so two instances with different
 * attributes are treated as the same key.
 */
package com.solbevo.horizon.client.android.appshift;

public class WindowAttributes {
   public int wid;
   public int groupId;
   public int type;
   public int count;
   public Object[] attributeDatas;


   public WindowAttributes() {
   }

   public WindowAttributes(int wid, int groupId, Object[] attributeDatas) {
      this.wid = wid;
      this.groupId = groupId;
      // A null array throws here, since count is read from its length.
      this.count = attributeDatas.length;
      this.attributeDatas = attributeDatas;
   }

   public WindowAttributes(WindowAttributes src) {
      this.wid = src.wid;
      this.groupId = src.groupId;
      this.type = src.type;
      this.count = src.count;
      // The copy gets its own array, but the attribute objects in it are shared with the source.
      this.attributeDatas = new Object[src.count];
      if (src.count > 0) {
         System.arraycopy(src.attributeDatas, 0, this.attributeDatas, 0, src.count);
      }
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else if (!(other instanceof WindowAttributes)) {
         return false;
      } else {
         WindowAttributes wa = (WindowAttributes)other;
         return this.wid == wa.wid && this.groupId == wa.groupId;
      }
   }

   public boolean hasMinimizedAttrChange() {
      for (int i = 0; i < this.count; i++) {
         Object data = this.attributeDatas[i];
         if (data instanceof WindowAttribute) {
            WindowAttribute ad = (WindowAttribute) data;
            // Attribute id 27 is the same key that WindowInfo.isMinimized reads.
            if (ad != null && ad.attr == 27) {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   public int hashCode() {
      // For example, wid 2 and groupId 5 hash to 67.
      return this.wid*31+this.groupId;
   }

   @Override
   public String toString() {
      return AppShiftHelper.concat("[", "wid=", this.wid, ", ", "groupId=", this.groupId, ", ", "type=", this.type, ", ", "count=", this.count, "]");
   }
}
