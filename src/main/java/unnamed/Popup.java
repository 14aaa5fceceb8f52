package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a message box in the middle of the screen, shown for a while
public final class Popup extends Actor {
   public String text;
   public int duration;

   public Popup(String text) {
      this.text = text;
   }

   public static void show(Popup popup, int ms) {
      popup.duration = ms;
      popup.lastTime = System.currentTimeMillis();
      engine.addActor(popup);
   }

   // lastTime moves on by the time spent paused
   public void tick() {
      // Once duration has passed, the popup removes itself instead of drawing. The cast keeps the
      // comparison in long.
      if(System.currentTimeMillis() - this.lastTime >= (long)this.duration) {
         this.finish();
         return;
      }

      Graphics g = engine.graphics;
      Font font = Font.getDefaultFont();
      // The box is the text plus 8 px on each side and 6 px above and below, centred on 120,160 of
      // the 240x320 screen.
      int w = font.stringWidth(this.text) + 16;
      int h = font.getHeight() + 12;
      g.setFont(font);
      g.setColor(0x000040);
      g.fillRect(120 - w / 2, 160 - h / 2, w, h);
      g.setColor(0xFFFFFF);
      // drawRect spans width + 1 pixels, hence w - 1 to line up with the fill.
      g.drawRect(120 - w / 2, 160 - h / 2, w - 1, h - 1);
      g.drawString(this.text, 120, 160 - h / 2 + 6, Graphics.TOP | Graphics.HCENTER);
   }
}
