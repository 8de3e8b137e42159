package scaling;

/**
 * Sizes for splitting one remote display into two side-by-side displays.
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
}
