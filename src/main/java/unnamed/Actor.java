/*
 * Base class for timed game objects, holding bounds, a colour, a byte state and the timestamp
 * lastTime. The first instance created fills the shared static engine reference, so every later
 * actor reuses it. markPaused and start(false, t) together move lastTime forward by the pause
 * length, so time measured from lastTime leaves out paused spans. tick, refresh, onTime and
 * onEvent are empty hooks for subclasses.
 */
package unnamed;

import java.io.IOException;

public abstract class Actor {
   public static GameEngine engine;
   public boolean finished = false;
   public int color = 0xFFFFFF;
   public int x;
   public int y;
   public int width;
   public int height;
   public byte state;
   public long lastTime;
   public long pausedAt = 0L;

   public Actor() {
      if(engine == null) {
         engine = GameEngine.getInstance();
      }

   }

   /**
    * While paused, pausedAt is moved to the new state's start, so a later start(false, t) sets
    * lastTime to t and the new state is timed from the resume.
    */
   public synchronized void setState(byte state) {
      this.state = state;
      this.lastTime = System.currentTimeMillis();
      if(this.pausedAt != 0L) {
         this.pausedAt = this.lastTime;
      }

   }

   public final void setBounds(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public void finish() {
      this.finished = true;
   }

   public void tick() {
   }

   public void refresh() throws IOException {
   }

   /**
    * Example: lastTime 2000, paused at 5000, resumed with time 8000 gives lastTime 5000, which
    * keeps the 3000 ms that ran before the pause.
    */
   public void start(boolean reset, long time) {
      this.finished = false;
      if(reset) {
         this.lastTime = time;
         this.pausedAt = 0L;
      } else if(this.pausedAt != 0L) {
         // shift the start time by the length of the pause
         this.lastTime += time - this.pausedAt;
         this.pausedAt = 0L;
      }

   }

   /**
    * Only the first call of a pause is recorded, because zero marks "not paused"; for the same
    * reason a pause at time 0 cannot be recorded.
    */
   public void markPaused(long time) {
      if(this.pausedAt == 0L) {
         this.pausedAt = time;
      }

   }

   public void onTime(long time) {
   }

   public void onEvent(int event) {
   }
}
