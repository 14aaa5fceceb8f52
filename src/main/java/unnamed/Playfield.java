package unnamed;

// the falling-block game's well, as far as its score drives it
public final class Playfield {
   public Score score;
   public Timer dropTimer = new Timer();
   public Hud hud = new Hud();
   public int dropDelay;

   public Playfield(Score score) {
      this.score = score;
   }

   // the drop speed follows the level: 1000 ms a row at level 1, 500 at level 11
   public final void applyLevel() {
      // Integer division; level -9 would divide by zero, and higher levels keep shortening the
      // delay, e.g. level 41 gives 200 ms.
      this.dropDelay = 10000 / (this.score.level + 9);
   }

   // time since the piece last dropped a row
   public static final class Timer {
      public long start;

      public final void reset() {
         // start holds wall-clock milliseconds, so the next row's wait is measured from this
         // moment.
         this.start = System.currentTimeMillis();
      }
   }

   // level, lines and score beside the well
   public static final class Hud {
      public boolean dirty;

      public final void refresh() {
         // This only marks the HUD for redrawing; nothing here clears the flag.
         this.dirty = true;
      }
   }
}
