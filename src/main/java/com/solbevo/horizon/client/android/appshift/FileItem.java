package com.solbevo.horizon.client.android.appshift;

/**
 * A file or folder on the remote desktop, as the session engine lists it; its path is "/"-separated.
 */
public class FileItem extends AbstractLayer {
   public String name;
   public String path;
   public boolean isFolder;

   public FileItem(String name, String path, boolean isFolder) {
      this.name = name;
      this.path = path;
      this.isFolder = isFolder;
   }

   @Override
   public String getLayerPath() {
      return path;
   }

   @Override
   public int getLayerNumber() {
      return path.split(SEPERATOR).length;
   }
}
