/*
 * Steps through the frames of a sprite chunk and fills a TreeNode with the sheet frame to show.
 * step spends elapsed time on frame durations and then wraps or stops at the last frame.
 * attachNode turns the current direction and frame into a sheet index, size, mirror flag and
 * pivot, and does nothing when that combination has not changed.
 */
package unnamed;

// an animation read from a sprite chunk: [n][n directions: frame, hot x, hot y, mirror][m][m frames: step, time / 10 ms, dx, dy]
public final class Animation {
   public int animType;
   public boolean loop = true;
   private ResourceImage sheet;
   private byte[] chunk;
   private int variant;
   private int direction;
   private int frame;
   private int time;
   private boolean playing = true;
   private int shown = -1;

   public Animation(int animType, ResourceImage sheet, byte[] chunk, int variant) {
      this.animType = animType;
      this.sheet = sheet;
      this.chunk = chunk;
      this.variant = variant;
   }

   private int at(int off) {
      return DrawUtil.readInt(0, this.chunk, off, 1, false);
   }

   // offset of the current direction's entry, then of the current frame's
   private int dirEntry() {
      // The direction wraps modulo the direction count: with 8 directions, direction 10 uses entry
      // 1 + 2 * 4 = 9.
      return 1 + this.direction % at(0) * 4;
   }

   private int frameEntry() {
      // Skips the direction count, the direction entries and the frame-count byte.
      return 2 + at(0) * 4 + this.frame * 4;
   }

   private int sheetFrame() {
      return at(dirEntry()) + this.variant + at(frameEntry());
   }

   // fills the node with the current frame; true when it changed
   public boolean attachNode(TreeNode node, boolean force) {
      // Packs the sheet frame, frame and direction into one key; an unchanged key means the node
      // already holds this frame.
      int f = (sheetFrame() << 8 | this.frame) << 2 | this.direction;
      if(!force && f == this.shown) {
         return false;
      }

      this.shown = f;
      int e = dirEntry();
      int i = sheetFrame();
      node.image = this.sheet.frame(i);
      node.offsetX = 0;
      node.offsetY = 0;
      node.width = this.sheet.frameWidth(i);
      node.height = this.sheet.frameHeight(i);
      node.mirrored = at(e + 3) != 0;
      // The pivot is the direction's hot point minus the frame's dx and dy.
      node.pivotX = at(e + 1) - this.chunk[frameEntry() + 2];
      node.pivotY = at(e + 2) - this.chunk[frameEntry() + 3];
      return true;
   }

   public void setFrame(int direction) {
      this.direction = direction;
   }

   public Animation step(int ms) {
      if(this.playing) {
         this.time += ms;
         int length;
         // Spends whole frame durations: with three 50 ms frames, step(120) from the start ends on
         // frame 2 with 20 ms left; a zero duration ends the loop and holds the frame.
         while(this.time >= (length = at(frameEntry() + 1) * 10) && length > 0) {
            this.time -= length;
            if(++this.frame == at(1 + at(0) * 4)) {
               if(!this.loop) {
                  // A non-looping animation stays on its last frame and stops playing.
                  --this.frame;
                  this.playing = false;
                  break;
               }

               this.frame = 0;
            }
         }
      }

      return this;
   }

   public void stop() {
      this.playing = false;
   }

   public void restart() {
      this.frame = 0;
      this.time = 0;
      this.playing = true;
   }

   public boolean isPlaying() {
      return this.playing;
   }

   public int getWidth() {
      return this.sheet.frameWidth(sheetFrame());
   }

   public int getHeight() {
      return this.sheet.frameHeight(sheetFrame());
   }
}
