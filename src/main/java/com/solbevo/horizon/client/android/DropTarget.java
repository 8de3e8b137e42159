package com.solbevo.horizon.client.android;

/**
 * A view that DragController tells of a drag over it. Positions are in DragLayer coordinates.
 */
public interface DropTarget {

   /** Clears the hover look; sent at the start and end of a drag and when it leaves the target. */
   void resetHover(DragEvent2 evt);

   void onDragEnter(DragEvent2 evt);

   void onDragExit(DragEvent2 evt);

   /** The pointer position while it is over this target, and once more before the drop. */
   void onDragLocation(int[] position);

   /** The drop: the item was released over this target. */
   void onDragEnd(DragEvent2 evt);
}
