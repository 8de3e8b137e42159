package com.solbevo.horizon.client.android;

/**
 * What a DropTarget is told of a drag: the floating DragView and the dragged item (a
 * HomeScreenItem, the tag of the item view).
 */
public class DragInfo {
   public DragView dragView;
   public Object dragItem;
}
