package unnamed;

public final class Layout {
   /**
    * Baseline of the hover title; MapView draws its shadow one pixel lower.
    */
   public static int titleY = 280;
}
