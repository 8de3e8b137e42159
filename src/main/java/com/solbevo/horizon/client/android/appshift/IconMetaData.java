package com.solbevo.horizon.client.android.appshift;

/**
 * One size of a remote window's icon: its hash names the image in the icon cache.
 */
public class IconMetaData {
   public String hash;
   public int width;
   public int height;
}
