package com.solbevo.horizon.client.android.appshift;

/**
 * A favourite remote file, named by its path.
 */
public class FileItemId {
   public String path;

   public FileItemId(String path) {
      this.path = path;
   }
}
