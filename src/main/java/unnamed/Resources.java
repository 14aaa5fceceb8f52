package unnamed;

import javax.microedition.lcdui.Font;

// the lot's shared resources
public final class Resources {
   // frame 0 the cursor, 1 the hover marker, 3-6 the scroll arrows up, down, left, right, 7-10 the same lit
   public static ResourceImage sprites;
   public static Font font;
   public static Font titleFont;
   public static boolean skipInput = false;

   public static void load() {
      // sprites doubles as the loaded flag, so the fonts are set at most once along with it.
      if(sprites == null) {
         sprites = new ResourceImage(34000, 0, true);
         font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
         titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      }
   }
}
