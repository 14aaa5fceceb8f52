package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// the falling-block game's sounds: /tetris/NAME.mid
public final class SoundPlayer {
   public static Player player;

   // plays the sound once and then repeats it n times
   public static void play(String name, int n) {
      if(!Assets.soundOn) {
         return;
      }

      try {
         if(player != null) {
            // Only one sound plays at a time: the previous player is closed first.
            player.close();
         }

         player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream("/tetris/" + name + ".mid"), "audio/midi");
         // The loop count is the total number of plays, so n 0 plays once.
         player.setLoopCount(n + 1);
         player.start();
      } catch(Exception e) {
         // After any failure no player is kept, so the next call skips the close.
         player = null;
      }
   }
}
