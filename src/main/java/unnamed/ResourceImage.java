/*
 * Loads a numbered run of frame images into an array and draws them by index. get keeps one sheet
 * for each id, from frame 0, in a static table, so each id is loaded once. Loading stops at the
 * first image that can't be loaded.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// a sheet of frames: the images /lot/ID_0.png, /lot/ID_1.png, ... (n: the first frame's number)
public final class ResourceImage {
   private static Hashtable sheets = new Hashtable();
   private Image[] frames;

   public ResourceImage(int id, int n, boolean required) {
      Vector found = new Vector();
      Image image;
      // Only a miss before any frame is found is logged when required; a gap ends the run, so
      // images 0, 1 and 3 give two frames.
      while((image = DrawUtil.loadImage(id + "_" + (n + found.size()), required && found.isEmpty())) != null) {
         found.addElement(image);
      }

      this.frames = new Image[found.size()];
      found.copyInto(this.frames);
   }

   // the sheet id, loaded once
   public static ResourceImage get(int id) {
      Integer key = new Integer(id);
      ResourceImage sheet = (ResourceImage)sheets.get(key);
      if(sheet == null) {
         sheets.put(key, sheet = new ResourceImage(id, 0, true));
      }

      return sheet;
   }

   public int count() {
      return this.frames.length;
   }

   public Image frame(int i) {
      return this.frames[i];
   }

   public int frameWidth(int i) {
      return this.frames[i].getWidth();
   }

   public int frameHeight(int i) {
      return this.frames[i].getHeight();
   }

   public void drawFrame(Graphics g, int i, int x, int y, boolean mirror, int anchor) {
      Image image = this.frames[i];
      // Transform 2 mirrors the frame; anchor 0 becomes 20, TOP | LEFT.
      DrawUtil.drawSprite(g, image, 0, 0, image.getWidth(), image.getHeight(), mirror ? 2 : 0, x, y, anchor == 0 ? 20 : anchor);
   }
}
