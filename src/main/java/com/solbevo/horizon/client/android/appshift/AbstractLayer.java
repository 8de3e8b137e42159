/*
 * Finds children, descendants and the parent of a layer by scanning a caller-supplied list. Each
 * layer has a path of segments joined by "/" and a level number, and matches use both the number
 * and path prefixes made by getLayerPathByNum and getParentPath.
 */
package com.solbevo.horizon.client.android.appshift;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractLayer implements Layer {
   public static final String SEPERATOR = "/";

   @Override
   public List<? extends Layer> findChild(List<? extends Layer> layers) {
      List<Layer> childs = new ArrayList();
      if (layers != null && layers.size() > 0) {
         for(int i = 0; i < layers.size(); ++i) {
            Layer layer = (Layer)layers.get(i);
            // A child is exactly one level deeper and its path minus the last segment equals this
            // path, e.g. "a/b" at level 2 owns "a/b/c" at level 3.
            if (this.getLayerNumber() == layer.getLayerNumber()-1 && this.getLayerPath().equals(layer.getParentPath())) {
               childs.add(layer);
            }
         }
      }

      return childs;
   }

   /**
    * Unlike findChild, a null or empty list gives null rather than an empty list.
    */
   public List<? extends Layer> findDescendant(List<? extends Layer> layers) {
      if (layers != null && layers.size() > 0) {
         List<Layer> descendants = new ArrayList();
         String path = this.getLayerPath();
         int layerNum = this.getLayerNumber();

         for(int i = 0; i < layers.size(); ++i) {
            Layer layer = (Layer)layers.get(i);
            // Any deeper layer whose first layerNum segments equal this path matches, so "a/b" at
            // level 2 collects both "a/b/c" and "a/b/c/d".
            if (!layer.equals(this) && layerNum < layer.getLayerNumber() && path.equals(layer.getLayerPathByNum(layerNum))) {
               descendants.add(layer);
            }
         }

         return descendants;
      } else {
         return null;
      }
   }

   /**
    * Returns the first layer in list order whose path equals this parent path, or null when this
    * layer has no parent path.
    */
   @Override
   public Layer findParent(List<? extends Layer> layers) {
      if (layers != null && layers.size() > 0) {
         String parentPath = this.getParentPath();

         for(int i = 0; i < layers.size(); ++i) {
            Layer ul = (Layer)layers.get(i);
            if (parentPath != null && parentPath.equals(ul.getLayerPath())) {
               return ul;
            }
         }
      }

      return null;
   }

   @Override
   public String getLayerPathByNum(int layerNum) {
      String path = this.getLayerPath();
      StringBuilder sb = new StringBuilder();
      String[] layers = path.split(SEPERATOR);
      // Asking for more segments than exist returns the whole path: "a/b" with 5 gives "a/b", and
      // 0 gives "".
      int copy = Math.min(layerNum, layers.length);

      for(int j = 0; j < copy; ++j) {
         sb.append(layers[j]);
         if (j < copy - 1) {
            sb.append(SEPERATOR);
         }
      }

      return sb.toString();
   }

   @Override
   public String getParentPath() {
      String path = this.getLayerPath();
      int pos = path.lastIndexOf(SEPERATOR);
      // "a/b/c" gives "a/b"; "a" gives null (pos -1), and so does "/a" (pos 0).
      return pos > 0 ? path.substring(0, pos) : null;
   }
}
