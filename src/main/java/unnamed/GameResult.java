package unnamed;

// the figures of a finished game; time in ms
public final class GameResult {
   public int score;
   public int level;
   public int bonus;
   public long time;

   /**
    * Keeps the values as passed; nothing is checked or clamped.
    */
   public GameResult(int score, int level, int bonus, long time) {
      this.score = score;
      this.level = level;
      this.bonus = bonus;
      this.time = time;
   }
}
