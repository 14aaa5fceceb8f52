/*
 * Tests the score keeper inside a headless emulator. The start method resets shared static state:
 * the game mode, sound, and the engine's actor list. It then builds a fresh score and playfield.
 * Each test then drives line clears, level processing and the timer, and checks the fields,
 * popups, sound state or drawn glyphs. Every test calls start first because the state it resets is
 * static.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTest {
   Score score;
   Playfield field;

   @BeforeClass
   public static void startDevice() {
      // Starts the emulator only when no instance exists, so later test classes reuse the running
      // one.
      if(jukebox.CMIDlet.instance == null) {
         org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "jukebox.CMIDlet"});
      }
   }

   void start(int mode) {
      Settings.gameMode = mode;
      Assets.soundOn = false;
      // Emptying the actor list lets a test read the last element as the popup it caused itself.
      GameEngine.getInstance().actors.removeAllElements();
      score = new Score();
      field = new Playfield(score);
      score.startTimer();
      // On a fresh score this sets the opening lines, for example 40 in mode 2, as checked below.
      score.levelUp(field);
   }

   // what the glyphs drawn spell
   static String drawn(Score score, boolean all) {
      final StringBuffer text = new StringBuffer();
      // This stub records each drawRegion call as the glyph at index sx / w, so a glyph cut from x
      // = 3 * w reads as the fourth character of the numbers font.
      Graphics g = new Graphics() {
         public void drawRegion(Image image, int sx, int sy, int w, int h, int t, int x, int y, int a) {
            text.append(BitmapFont.numbers.glyphs.charAt(sx / w));
         }
      };
      if(all) {
         score.draw(g, 0, 0, 10);
      } else {
         score.drawScore(g, 0, 0);
      }
      return text.toString();
   }

   @Test
   public void keepsTheScoreOfAGame() {
      start(0);
      Assets.soundOn = true;
      int[] clears = {1, 2, 3, 4, 4};
      for(int i = 0; i < clears.length; ++i) {
         score.onLinesCleared(clears[i]);
         score.scheduleHide();
         score.processLevels(field);
         score.finishLevelUp(field);
      }
      assertEquals(Player.STARTED, SoundPlayer.player.getState());
      assertEquals("Level 3", ((Popup)GameEngine.getInstance().actors.lastElement()).text);
      assertEquals(833, field.dropDelay);
      Image image = Image.createImage(240, 320);
      score.draw(image.getGraphics(), 120, 10, 30);
      score.drawScore(image.getGraphics(), 120, 60);
      int[] rgb = new int[240 * 320];
      image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      int lit = 0;
      for(int i = 0; i < rgb.length; ++i) {
         // Counts every pixel that is not pure white and ignores alpha.
         lit += (rgb[i] & 0xFFFFFF) == 0xFFFFFF ? 0 : 1;
      }
      // "3", "1", "-12", "3124": 9 glyphs of 5 x 7
      assertEquals(9 * 35, lit);
      score.pauseTimer();
      GameResult result = score.snapshot();
      assertEquals(3124, result.score);
      assertEquals(3, result.level);
      assertEquals(14, result.bonus);
   }

   @Test
   public void linesScoreWithTheDoubledFour() {
      start(0);
      score.linesLeft = 100;
      int[] clears = {1, 2, 3, 4, 4, 1, 4};
      // A four right after a four pays 1200, not 800. The single in between resets this, so the
      // last four pays 800 again.
      int[] points = {100, 300, 500, 800, 1200, 100, 800};
      for(int i = 0; i < clears.length; ++i) {
         int before = score.score;
         int left = score.linesLeft;
         score.onLinesCleared(clears[i]);
         assertEquals(points[i], score.score - before);
         // The lines left drop by points / 100, so a four takes off 8 lines and a doubled four
         // takes off 12.
         assertEquals(points[i] / 100, left - score.linesLeft);
      }
      assertEquals(19, score.bonus);
   }

   @Test
   public void levelsUpUntilLinesAreLeft() {
      start(0);
      // From -20, two levels bring the count to 5, and leveling then stops because lines are left.
      score.linesLeft = -20;
      score.processLevels(field);
      // level 2 adds 10 lines, level 3 adds 15
      assertEquals(3, score.level);
      assertEquals(5, score.linesLeft);
      assertEquals(114, score.multiplier);
      score.finishLevelUp(field);
      assertEquals("Level 3", ((Popup)GameEngine.getInstance().actors.lastElement()).text);

      start(2);
      assertEquals(40, score.linesLeft);
      // In mode 2 processLevels does not level up, and the snapshot bonus follows the negative
      // lines left.
      score.linesLeft = -3;
      score.processLevels(field);
      assertEquals(1, score.level);
      assertEquals(-3, score.snapshot().bonus);
   }

   @Test
   public void timeIsUpInEachMode() {
      start(0);
      // Mode 0 has no time limit, even after 1000 seconds.
      score.startTime -= 1000000L;
      assertFalse(score.checkTimeUp());

      start(1);
      // Mode 1 ends at 180 seconds: after 179 seconds one second remains, and one more second ends
      // it. A paused timer never reports time up.
      score.startTime -= 179000L;
      assertFalse(score.checkTimeUp());
      assertEquals(1L, score.secondsLeft);
      score.startTime -= 1000L;
      assertTrue(score.checkTimeUp());
      score.pauseTimer();
      assertFalse(score.checkTimeUp());

      start(2);
      // Mode 2 ends when no lines are left, not by time. Here secondsLeft equals the 5 seconds
      // elapsed.
      score.startTime -= 5000L;
      score.linesLeft = 1;
      assertFalse(score.checkTimeUp());
      assertEquals(5L, score.secondsLeft);
      score.linesLeft = 0;
      assertTrue(score.checkTimeUp());
   }

   @Test
   public void pointsStopAtZero() {
      start(0);
      score.addPoints(300);
      score.addPoints(-500);
      assertEquals(0, score.score);
   }

   @Test
   public void theTimerLeavesPausesOut() throws InterruptedException {
      start(0);
      score.startTime -= 5000L;
      score.pauseTimer();
      Thread.sleep(300L);
      score.resumeTimer();
      score.pauseTimer();
      long time = score.snapshot().time;
      // The 300 ms pause is left out, so only the 5000 ms shift counts, with slack for test
      // timing.
      assertTrue(time >= 5000L && time < 5300L);
   }

   @Test
   public void shownLinesHideAfterThreeSeconds() {
      start(0);
      score.onLinesCleared(2);
      score.scheduleHide();
      score.clearDirty();
      assertFalse(score.shouldRedraw());
      // Moving hideAt back three seconds makes the hide due, so shouldRedraw turns true and clears
      // the shown lines.
      score.hideAt -= 3000L;
      assertTrue(score.shouldRedraw());
      assertEquals(0, score.shownLines);
   }

   @Test
   public void drawsNumbersWithoutLeadingZeros() {
      start(0);
      assertEquals("0", drawn(score, false));
      score.score = 1005;
      assertEquals("1005", drawn(score, false));
      // Only the last six digits are drawn.
      score.score = 1234567;
      assertEquals("234567", drawn(score, false));
      // level, lines left (none below zero) and the lines taken off
      score.linesLeft = -2;
      score.shownLines = -12;
      assertEquals("10-12", drawn(score, true));
   }
}
