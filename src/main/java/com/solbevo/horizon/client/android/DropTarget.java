package com.solbevo.horizon.client.android;

/**
 * A view that DragController tells of a drag over it. Positions are in DragLayer coordinates.
 */
public interface DropTarget {

   /** Clears the hover look; sent at the start and end of a drag and when it leaves the target. */
   void resetHover(DragInfo evt);

   void onDragEnter(DragInfo evt);

   /** The pointer left this target; onDragLeave follows. */
   default void onDragExit(DragInfo evt) {
   }

   default void onDragLeave(DragInfo evt) {
   }

   /** The pointer position while it is over this target, and once more before the drop. */
   default void onDragLocation(int[] position) {
   }

   /** The dragged item is over this target; sent with each move over it, after onDragLocation. */
   default void onDragOver(DragInfo evt) {
   }

   /** The drop: the item was released over this target. */
   default void onDragEnd(DragInfo evt) {
   }

   /** The drag is over, wherever it ended; sent to every target with where the drag view began. */
   default void onDragEnd(int[] dragViewOriginalLocation) {
   }
}
