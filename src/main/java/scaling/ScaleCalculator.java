package scaling;

/**
 * Sizes for splitting one remote display into two side-by-side displays, and the scale of a secondary one.
 */
public final class ScaleCalculator {
   private ScaleCalculator() {
   }

   /**
    * The share of the total width that the first display gets: half of a landscape display, so each half
    * is a display of its own; a portrait display is too narrow to split and keeps all of it.
    */
   public static float getSplitRatio(int totalWidth, int totalHeight) {
      return totalWidth > totalHeight ? 0.5f : 1.0f;
   }

   /** The scale of a secondary display at a zoom level: a quarter more each step, 0 is 1, 2 is 1.5. */
   public static float getScale(int zoomLevel) {
      return 1f + zoomLevel / 4f;
   }
}
