import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Assets;
import unnamed.GameEngine;
import unnamed.GameResult;
import unnamed.Playfield;
import unnamed.Popup;
import unnamed.Score;
import unnamed.Settings;

// The falling-block game's part for its Score, in each game mode: mvn -q compile exec:exec@score-example
public class ScoreExample {
   public static void main(String[] args) {
      // MicroEmulator's device, for Image and the MIDI player
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "jukebox.CMIDlet"});
      Assets.soundOn = true;
      Image image = Image.createImage(240, 320);
      Graphics g = image.getGraphics();
      int[] clears = {1, 2, 3, 4, 4};
      Vector actors = GameEngine.getInstance().actors;
      for(int mode = 0; mode < 3; ++mode) {
         Settings.gameMode = mode;
         Score score = new Score();
         Playfield field = new Playfield(score);
         score.startTimer();
         score.levelUp(field);
         System.out.println("mode " + mode + ": level " + score.level + ", lines left " + score.timeLeft);
         for(int i = 0; i < clears.length; ++i) {
            int notices = actors.size();
            score.onLinesCleared(clears[i]);
            score.scheduleHide();
            score.processLevels(field);
            score.finishLevelUp(field);
            System.out.println("  cleared " + clears[i] + ": score " + score.score + ", level " + score.level
                  + ", lines left " + score.timeLeft + ", shown " + score.pendingPoints + ", drop every " + field.dropDelay + " ms"
                  + (actors.size() > notices ? ", notice \"" + ((Popup)actors.lastElement()).text + "\"" : ""));
         }

         System.out.println("  time up: " + score.checkTimeUp() + " (seconds " + score.secondsLeft + ")");
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         score.draw(g, 120, 10, 30);
         score.drawScore(g, 120, 60);
         // the glyph strip is one flat colour, 5 x 7 a glyph
         int[] rgb = new int[240 * 320];
         image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
         int lit = 0;
         for(int i = 0; i < rgb.length; ++i) {
            if((rgb[i] & 0xFFFFFF) != 0) {
               ++lit;
            }
         }

         System.out.println("  glyphs drawn: " + lit / 35);
         score.pauseTimer();
         GameResult result = score.snapshot();
         System.out.println("  result: score " + result.score + ", level " + result.level + ", bonus " + result.bonus + ", time " + result.time + " ms");
      }

      System.exit(0);
   }
}
