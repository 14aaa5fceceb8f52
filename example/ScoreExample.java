/*
 * Drives the Score class through each of the three game modes and prints what it reports. For each
 * mode a fresh Score and Playfield are built, the timer is started and one level-up is done. Five
 * line clears of 1, 2, 3, 4 and 4 lines follow, each followed by scheduleHide, processLevels and
 * finishLevelUp in that order. Each mode then checks its end condition, paints the score into an
 * off-screen image, counts the lit pixels and takes a snapshot. A last standalone Score exercises
 * points, the pause and resume timer, and the hide deadline.
 */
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
   public static void main(String[] args) throws InterruptedException {
      // MicroEmulator's device, for Image and the MIDI player
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "jukebox.CMIDlet"});
      Assets.soundOn = true;
      Image image = Image.createImage(240, 320);
      Graphics g = image.getGraphics();
      int[] clears = {1, 2, 3, 4, 4};
      // The engine's shared actor list; a clear that posts a notice shows up as growth of this
      // Vector, checked after each step.
      Vector actors = GameEngine.getInstance().actors;
      for(int mode = 0; mode < 3; ++mode) {
         Settings.gameMode = mode;
         Score score = new Score();
         Playfield field = new Playfield(score);
         score.startTimer();
         score.levelUp(field);
         System.out.println("mode " + mode + ": level " + score.level + ", lines left " + score.linesLeft);
         for(int i = 0; i < clears.length; ++i) {
            // Size before the clear; if it grew, the newest element is printed as a Popup's text.
            int notices = actors.size();
            score.onLinesCleared(clears[i]);
            score.scheduleHide();
            score.processLevels(field);
            score.finishLevelUp(field);
            System.out.println("  cleared " + clears[i] + ": score " + score.score + ", level " + score.level
                  + ", lines left " + score.linesLeft + ", shown " + score.shownLines + ", drop every " + field.dropDelay + " ms"
                  + (actors.size() > notices ? ", notice \"" + ((Popup)actors.lastElement()).text + "\"" : ""));
         }

         // Checked once in every mode, before any end condition is forced.
         System.out.println("  time up: " + score.checkTimeUp() + " (seconds " + score.secondsLeft + ")");
         if(mode == 1) {
            // the 180 seconds run out
            score.startTime -= 180000L;
            // Moving startTime back by 180000 ms has the same effect on elapsed time as waiting,
            // without sleeping.
            System.out.println("  180 s on, time up: " + score.checkTimeUp() + " (seconds " + score.secondsLeft + ")");
         } else if(mode == 2) {
            // the forty lines are cleared
            score.onLinesCleared(4);
            // A further clear of four lines on top of the five earlier clears.
            System.out.println("  cleared 4, time up: " + score.checkTimeUp() + " (lines left " + score.linesLeft + ")");
         }
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         score.draw(g, 120, 10, 30);
         score.drawScore(g, 120, 60);
         // the glyph strip is one flat colour, 5 x 7 a glyph
         int[] rgb = new int[240 * 320];
         image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
         int lit = 0;
         for(int i = 0; i < rgb.length; ++i) {
            // Alpha is masked off, so any pixel that is not black counts as lit.
            if((rgb[i] & 0xFFFFFF) != 0) {
               ++lit;
            }
         }

         // For example, 70 lit pixels print as 2 glyphs; integer division drops a partial glyph.
         System.out.println("  glyphs drawn: " + lit / 35);
         score.pauseTimer();
         GameResult result = score.snapshot();
         System.out.println("  result: score " + result.score + ", level " + result.level + ", bonus " + result.bonus + ", time " + result.time + " ms");
      }

      // the rest of Score's calls, once each
      Score score = new Score();
      score.addPoints(500);
      System.out.print("points: add 500, score " + score.score);
      // Taking 800 from 500 shows how the score treats a result below zero.
      score.addPoints(-800);
      System.out.println("; take 800, score " + score.score);
      score.startTimer();
      Thread.sleep(200L);
      score.pauseTimer();
      Thread.sleep(1000L);
      score.resumeTimer();
      Thread.sleep(200L);
      score.pauseTimer();
      // The sleeps give about 400 ms running and 1000 ms paused; the printed time shows which
      // spans were counted.
      System.out.println("timer: run 200 ms, pause 1000 ms, run 200 ms: time " + score.snapshot().time + " ms");
      score.onLinesCleared(3);
      score.scheduleHide();
      score.clearDirty();
      System.out.print("cleared 3: shown " + score.shownLines + ", redraw " + score.shouldRedraw());
      // hideAt is moved 3000 ms into the past instead of sleeping, so the deadline lies 3 s
      // earlier for the next check.
      score.hideAt -= 3000L;
      System.out.print("; 3 s on: redraw " + score.shouldRedraw() + ", shown " + score.shownLines);
      score.clearDirty();
      System.out.println("; drawn: redraw " + score.shouldRedraw());
      System.exit(0);
   }
}
