package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// resources, drawing and the isometric projection of the lot
public final class DrawUtil {
   private static final String PATH = "/lot/";

   public static byte[] loadResource(int index) throws Exception {
      return readFile(PATH + index + ".bin");
   }

   public static byte[] readLevel(int id) throws Exception {
      return readFile(PATH + "level" + id + ".txt");
   }

   static byte[] readFile(String name) throws Exception {
      InputStream in = DrawUtil.class.getResourceAsStream(name);
      if(in == null) {
         throw new Exception("missing " + name);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] bytes = new byte[1024];
      for(int r; (r = in.read(bytes)) != -1; ) {
         out.write(bytes, 0, r);
      }

      in.close();
      return out.toByteArray();
   }

   // reads len bytes from data[base + off], big-endian; signed sign-extends the result
   public static int readInt(int base, byte[] data, int off, int len, boolean signed) {
      int value = 0;
      for(int i = 0; i < len; ++i) {
         // & 255 keeps each byte unsigned before it is shifted in.
         value = value << 8 | data[base + off + i] & 255;
      }

      if(signed && len < 4) {
         // Moves the top byte read to bit 31 and back, which spreads its sign. Example: 0xFF with
         // len 1 gives -1.
         value = value << 32 - len * 8 >> 32 - len * 8;
      }

      return value;
   }

   // the image /lot/name.png, null when missing
   public static Image loadImage(String name, boolean required) {
      try {
         return Image.createImage(PATH + name + ".png");
      } catch (Exception e) {
         // A missing optional image gives null silently; a required one is logged too.
         if(required) {
            GameEngine.log("DU.LI: " + name, e);
         }

         return null;
      }
   }

   public static Image createImage(int w, int h) {
      return Image.createImage(w, h);
   }

   public static int[] getClip(Graphics g) {
      return new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
   }

   public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
      g.drawImage(image, x, y, anchor);
   }

   // a region of an image; transform 2 mirrors it
   public static void drawRegion(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
      // A null image or an empty size draws nothing.
      if(image != null && w > 0 && h > 0) {
         g.drawRegion(image, srcX, srcY, w, h, transform, x, y, anchor);
      }
   }

   public static void drawSprite(Graphics g, Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
      drawRegion(g, image, srcX, srcY, w, h, transform, x, y, anchor);
   }

   // a map tile is a diamond 32 px wide, 16 high: two by two of TileScroller's tiles (two 8-px cells wide each);
   // the point (x, y) of the map is its corner on screen, the top corner of tile (x, y)
   public static int[] toScreen(int x, int y) {
      // Shifts bind looser than + and -, so this is ((x - y) * 16, (x + y) * 8). Example: (1, 0)
      // gives (16, 8).
      return new int[]{x - y << 4, x + y << 3};
   }

   // the middle of tile (x, y)
   public static int[] tileToScreen(int x, int y) {
      int[] p = toScreen(x, y);
      // 8 px is half of the 16 px diamond height.
      p[1] += 8;
      return p;
   }

   // the tile under the screen point (x, y)
   public static int[] screenToTile(int x, int y) {
      // Inverse of toScreen, rounding down. Example: the middle of tile (1, 0), (16, 16), gives
      // (48 >> 5, 16 >> 5) = (1, 0).
      return new int[]{x + 2 * y >> 5, 2 * y - x >> 5};
   }

   // animation anim of an object, from its sprite chunk: the directions, then the frames
   public static Animation createSpriteAnim(int id, byte[][] spriteData, int anim, int variant, int extra) {
      // An anim out of range, or one with no directions, gives null.
      if(anim < 0 || anim >= spriteData.length || spriteData[anim][0] == 0) {
         return null;
      }

      return new Animation(anim, ResourceImage.get(extra), spriteData[anim], variant);
   }

   // all the frames of a sheet in turn, frameMs each, from frame n
   public static Animation createAnimation(int id, ResourceImage sheet, int frameMs, boolean loop, int n) {
      int count = sheet.count();
      // One direction (frame n, hot spot 0, not mirrored), then the frame count and count frames
      // of step i. Example: frameMs 100 stores 10; below 10 it stores 0, which holds the frame.
      byte[] chunk = new byte[6 + count * 4];
      chunk[0] = 1;
      chunk[1] = (byte)n;
      chunk[5] = (byte)count;
      for(int i = 0; i < count; ++i) {
         chunk[6 + i * 4] = (byte)i;
         chunk[7 + i * 4] = (byte)(frameMs / 10);
      }

      Animation animation = new Animation(-1, sheet, chunk, 0);
      animation.loop = loop;
      return animation;
   }
}
