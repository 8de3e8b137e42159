/*
 * Holds a copy of the caller's items and decides once, at construction, whether the group can
 * expand. canExpand is true only when limit is not -1 and the item count exceeds it. With limit 3
 * and 5 items the group is expandable, while limit -1 never is. Every group starts collapsed. ref
 * links the key back to this instance, and its hidden flag is the inverse of visible.
 */
package com.solbevo.horizon.client.android.appshift;

import java.util.ArrayList;
import java.util.List;

public class ExpandableGroupImpl implements ExpandableGroup {
   private List items;
   private boolean canExpand;
   private boolean expanded;
   private int limit;
   private GroupRefImpl ref;

   public ExpandableGroupImpl(String key, List items, int limit) {
      this(key, items, limit, true);
   }

   public ExpandableGroupImpl(String key, List items, int limit, boolean visible) {
      this.items = new ArrayList();
      this.canExpand = false;
      this.expanded = false;
      this.ref = new GroupRefImpl(key, this);
      if (visible) {
         this.ref.hidden = false;
      } else {
         this.ref.hidden = true;
      }

      // The list is copied, so later changes to the caller's list do not alter this group or its
      // expand state.
      this.items.addAll(items);
      this.limit = limit;
      this.updateExpandState();
   }

   private void updateExpandState() {
      if (this.limit != -1 && this.items.size() > this.limit) {
         this.canExpand = true;
         this.expanded = false;
      } else {
         this.canExpand = false;
         this.expanded = false;
      }

   }

   public boolean isExpanded() {
      return this.expanded;
   }

   public boolean isExpandable() {
      return this.canExpand;
   }

   /**
    * Sets the flag even when isExpandable is false; autoExpand is the checked path.
    */
   public void expand() {
      this.expanded = true;
   }

   public int getLimit() {
      return this.limit;
   }

   public GroupRef getRef() {
      return this.ref;
   }

   public void collapse() {
      this.expanded = false;
   }

   public void autoExpand() {
      if (this.canExpand) {
         this.expand();
      }

   }

   /**
    * Returns the internal list itself; adding to it does not recompute canExpand.
    */
   public List getData() {
      return this.items;
   }
}
