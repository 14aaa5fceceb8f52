/*
 * Loads a strip image cut into equal-width cells, one for each character of glyphs, and draws a
 * string by copying each character's cell side by side. The numbers font, made when the class
 * loads, holds the digits, plus and minus.
 */
package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// text drawn from a strip image of equal glyphs
public final class BitmapFont {
   public static BitmapFont numbers = new BitmapFont("/tetris/numbers.png", "0123456789+-");
   public Image strip;
   public String glyphs;
   public int width;
   public int height;

   public BitmapFont(String path, String glyphs) {
      try {
         this.strip = Image.createImage(path);
      } catch(IOException e) {
         // A strip that fails to load ends construction with a RuntimeException carrying its path.
         throw new RuntimeException(path);
      }

      this.glyphs = glyphs;
      // The cell width is the strip width over the glyph count: a 120-px strip of 12 glyphs gives
      // 10-px cells.
      this.width = this.strip.getWidth() / glyphs.length();
      this.height = this.strip.getHeight();
   }

   // anchor: LEFT, HCENTER or RIGHT of the text's top
   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      int w = text.length() * this.width;
      // The text's width moves x: three 10-px glyphs centred at x = 100 start at 85.
      if((anchor & Graphics.HCENTER) != 0) {
         x -= w / 2;
      } else if((anchor & Graphics.RIGHT) != 0) {
         x -= w;
      }

      for(int i = 0; i < text.length(); ++i) {
         int glyph = this.glyphs.indexOf(text.charAt(i));
         g.drawRegion(this.strip, glyph * this.width, 0, this.width, this.height, 0, x + i * this.width, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
