package com.solbevo.horizon.client.android.appshift;

/**
 * A remote application that the user may start, as the session engine lists it. Its path places it in
 * the remote start menu: "Office/Writer" is a layer of number 2 under "Office".
 */
public class AppShortcutInfo extends AbstractLayer {
   public String name;
   public String path;

   public AppShortcutInfo(String name, String path) {
      this.name = name;
      this.path = path;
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
