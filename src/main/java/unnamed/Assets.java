/*
 * Global sound, vibration and exit flags plus resource paths; requestExit sets
 * AppState.exitRequested before it calls engine.shutdown().
 */
package unnamed;

public final class Assets {
   public static boolean exiting = false;
   public static boolean soundOn = false;
   public static boolean vibrateOn = false;
   public static String logoPath = "/tetris/ealogo.png";
   public static String waterPath = "/shell/voda.png";
   public static String assetRoot = "/bejeweled/";

   public static void requestExit(GameEngine engine) {
      AppState.exitRequested = true;
      engine.shutdown();
   }
}
