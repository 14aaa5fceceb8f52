package unnamed;

// a view of the lot's tile map (/lot/mapID.txt, a character a tile): '.' floor, '1'-'9' floor of a region of
// that type, '#' a wall 6 levels high, '=' a wall 2 levels high. Each map tile is two by two of TileScroller's tiles.
public abstract class BaseView extends TileScroller {
   private int mapWidth;
   private int mapHeight;
   private byte[] heights;
   private byte[] flags;

   public BaseView(int id, HostContext host, int layer) {
      this.tilesImage = DrawUtil.loadImage("tiles", true);
      this.altTilesImage = DrawUtil.loadImage("edges", true);
      try {
         String map = new String(DrawUtil.readFile("/lot/map" + id + ".txt"));
         int start = 0;
         int end;
         // Rows are counted by '\n'; the width is the longest row, and shorter rows leave the rest
         // as floor.
         while((end = map.indexOf('\n', start)) >= 0) {
            this.mapWidth = Math.max(this.mapWidth, end - start);
            ++this.mapHeight;
            start = end + 1;
         }

         this.heights = new byte[this.mapWidth * this.mapHeight];
         this.flags = new byte[this.mapWidth * this.mapHeight];
         int x = 0;
         int y = 0;
         for(int i = 0; i < map.length(); ++i) {
            char c = map.charAt(i);
            if(c == '\n') {
               x = 0;
               ++y;
               continue;
            }

            // Characters other than '#', '=' and '1' to '9' leave plain floor with no flags.
            int tile = x++ + y * this.mapWidth;
            if(c == '#' || c == '=') {
               this.heights[tile] = (byte)(c == '#' ? 6 : 2);
            } else if(c >= '1' && c <= '9') {
               // 0x80 marks a region and the low bits hold the digit, so '3' gives 0x83.
               this.flags[tile] = (byte)(128 | c - '0');
            }
         }
      } catch (Exception e) {
         // When the map can't be read the width stays 0, so every tile is outside: height 0 and no
         // flags.
         GameEngine.log("BV: ", e);
      }
   }

   // turns v a quarter turn (x, y) -> (y, -x), quarterTurns times
   public static void rotate(int[] v, int quarterTurns) {
      // Only the low two bits count, so -1 turns three times. Example: (1, 0) becomes (0, -1).
      for(int i = 0; i < (quarterTurns & 3); ++i) {
         int x = v[0];
         v[0] = v[1];
         v[1] = -x;
      }
   }

   public final boolean isInside(int x, int y) {
      return x >= 0 && y >= 0 && x < this.mapWidth && y < this.mapHeight;
   }

   private int height(int x, int y) {
      return isInside(x, y) ? this.heights[x + y * this.mapWidth] : 0;
   }

   // true where a Sim may stand
   public final boolean isWall(int x, int y) {
      // True only inside the map where the height is 0.
      return isInside(x, y) && height(x, y) == 0;
   }

   // true where no object may stand
   public final boolean isSolid(int x, int y) {
      // Outside the map the height counts as 0, so it is never solid.
      return height(x, y) > 0;
   }

   // 0x80 marks a region, the low bits its type
   public final byte getTileFlags(int x, int y) {
      return isInside(x, y) ? this.flags[x + y * this.mapWidth] : 0;
   }

   public final void snapCamera(int x, int y) {
      setView(x, y);
   }

   public final void scrollCamera(int x, int y) {
      scrollTo(x, y);
   }

   // every tile is opaque
   public int cornerMask(int tile) {
      return 15;
   }

   public int oppositeMask(int tile) {
      return 15;
   }

   public int edgeMask(int tile) {
      return 15;
   }

   // the side of a wall at the levels below its top
   public int findEdgeTile(int x, int y, int level, int side) {
      // x and y are TileScroller tiles, and >> 1 gives the map tile. A wall 6 high has sides at
      // levels 0 to 5.
      return level >= 0 && level < height(x >> 1, y >> 1) ? 0 : -1;
   }

   // the floor, outside the lot too, and the top of a wall
   public int tileIndexAt(int x, int y, int level) {
      // Only the level equal to the height has a top: 0 for floor, 2 or 6 for walls.
      return level == height(x >> 1, y >> 1) ? 0 : -1;
   }
}
