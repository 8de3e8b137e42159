/*
 * Contract for a data group with an item limit, expanded and expandable flags, and a keyed
 * reference to itself.
 */
package com.solbevo.horizon.client.android.appshift;

import java.util.List;

public interface ExpandableGroup {
   boolean isExpanded();

   boolean isExpandable();

   void expand();

   int getLimit();

   GroupRef getRef();

   void collapse();

   List getData();
}
