package session;

import java.util.Arrays;

/**
 * The shape of a remote cursor: its size, whether it is in colour, and its pixels. Equal shapes share one
 * cached bitmap, so equality is by value.
 */
public final class CursorShape {
   private final int width;
   private final int height;
   private final boolean isColor;
   private final int[] pixels;

   public CursorShape(int width, int height, boolean isColor, int[] pixels) {
      this.width = width;
      this.height = height;
      this.isColor = isColor;
      this.pixels = pixels;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof CursorShape)) {
         return false;
      }
      CursorShape shape = (CursorShape) other;
      return width == shape.width && height == shape.height && isColor == shape.isColor
               && Arrays.equals(pixels, shape.pixels);
   }

   @Override
   public int hashCode() {
      return ((width * 31 + height) * 31 + (isColor ? 1 : 0)) * 31 + Arrays.hashCode(pixels);
   }
}
