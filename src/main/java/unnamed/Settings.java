package unnamed;

// the falling-block game's options
public final class Settings {
   /**
    * Score starts at startLevel - 1, and its first levelUp brings it here.
    */
   public static int startLevel = 1;
   // 0 levels, 1 a 180-second countdown, 2 forty lines
   public static int gameMode = 0;
}
