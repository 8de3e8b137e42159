/*
 * Contract for a node in a "/"-separated path hierarchy, where each node has a path and a level
 * number.
 */
package com.solbevo.horizon.client.android.appshift;

import java.util.List;

public interface Layer {
   Layer findParent(List<? extends Layer> layers);

   List<? extends Layer> findChild(List<? extends Layer> layers);

   String getLayerPath();

   String getLayerPathByNum(int layerNum);

   String getParentPath();

   int getLayerNumber();
}
