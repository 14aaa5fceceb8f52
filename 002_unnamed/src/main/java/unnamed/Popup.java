package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a message box in the middle of the screen, shown for a while
public final class Popup {
   public static Popup current;
   public String text;
   public long hideAt;

   public Popup(String text) {
      this.text = text;
   }

   public static void show(Popup popup, int ms) {
      popup.hideAt = System.currentTimeMillis() + (long)ms;
      current = popup;
   }

   public static void paint(Graphics g) {
      Popup popup = current;
      if(popup == null) {
         return;
      }

      if(System.currentTimeMillis() >= popup.hideAt) {
         current = null;
         return;
      }

      Font font = Font.getDefaultFont();
      int w = font.stringWidth(popup.text) + 16;
      int h = font.getHeight() + 12;
      g.setClip(0, 0, 240, 320);
      g.setFont(font);
      g.setColor(0x000040);
      g.fillRect(120 - w / 2, 160 - h / 2, w, h);
      g.setColor(0xFFFFFF);
      g.drawRect(120 - w / 2, 160 - h / 2, w - 1, h - 1);
      g.drawString(popup.text, 120, 160 - h / 2 + 6, Graphics.TOP | Graphics.HCENTER);
   }
}
