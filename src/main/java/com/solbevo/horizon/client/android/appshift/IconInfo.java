package com.solbevo.horizon.client.android.appshift;

/**
 * An application icon from the remote desktop: its hash names it in the icon cache, data holds the PNG.
 */
public class IconInfo {
   public String hash;
   public int width;
   public int height;
   public byte[] data;
}
