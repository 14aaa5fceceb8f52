/*
 * Tracks score, level, lines still needed and a mode-dependent timer for a line-clearing game.
 * Settings.gameMode selects the rules: 0 levels up by lines, 1 counts down 180 seconds, and 2
 * counts seconds up until 40 lines are cleared. Every change sets dirty; callers poll
 * shouldRedraw, draw, then clearDirty. onLinesCleared reduces linesLeft and adds points, after
 * which processLevels or levelUp refills it and resets the playfield's drop timer and HUD.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Score {
   public boolean dirty = true;
   public boolean paused;
   /**
    * One below the start level, so the first levelUp brings it to Settings.startLevel.
    */
   public int level = Settings.startLevel - 1;
   public int linesLeft = 0;
   public int score = 0;
   public int bonus = 0;
   public int multiplier;
   public boolean doubled = false;
   /**
    * Lines just cleared, kept as a negative count and drawn with a sign until the hide time
    * passes.
    */
   public int shownLines;
   public boolean levelUpPending = false;
   public boolean scheduled = false;
   public long hideAt = 0L;
   public long secondsLeft;
   public long startTime;
   public long accumulated;
   public long lastSeconds;

   /**
    * Example for mode 1: startTime 10000, accumulated 20000 and now 70000 give (60000 + 20000) /
    * 1000 = 80 seconds used, so 100 left; mode 0 always returns false.
    */
   public final boolean checkTimeUp() {
      if(this.paused) {
         return false;
      } else {
         switch(Settings.gameMode) {
         case 1:
            // countdown of 180 seconds
            this.secondsLeft = 180L - (System.currentTimeMillis() - this.startTime + this.accumulated) / 1000L;
            // Marks a redraw only when the whole second shown changes.
            if(this.secondsLeft != this.lastSeconds) {
               this.lastSeconds = this.secondsLeft;
               this.markDirty();
            }

            if(this.secondsLeft <= 0L) {
               return true;
            }
            break;
         case 2:
            this.secondsLeft = (System.currentTimeMillis() - this.startTime + this.accumulated) / 1000L;
            if(this.secondsLeft != this.lastSeconds) {
               this.lastSeconds = this.secondsLeft;
               this.markDirty();
            }

            if(this.linesLeft <= 0) {
               return true;
            }
            break;
         }

         return false;
      }
   }

   public final void startTimer() {
      this.startTime = System.currentTimeMillis();
      this.accumulated = 0L;
   }

   /**
    * Adds the running interval to accumulated, so checkTimeUp counts only unpaused time.
    */
   public final void pauseTimer() {
      if(!this.paused) {
         long now = System.currentTimeMillis();
         this.accumulated += now - this.startTime;
         this.paused = true;
      }
   }

   /**
    * Starts a new interval; the earlier time stays in accumulated.
    */
   public final void resumeTimer() {
      this.startTime = System.currentTimeMillis();
      this.paused = false;
   }

   public final void draw(Graphics graphics, int x, int topY, int bottomY) {
      if(Settings.gameMode == 0) {
         drawNumber(graphics, x, topY, this.level, false);
      } else {
         drawNumber(graphics, x, topY, (int)this.secondsLeft, false);
      }

      // linesLeft can go below zero after a big clear, so it is drawn as at least 0.
      drawNumber(graphics, x, bottomY, this.linesLeft > 0?this.linesLeft:0, false);
      if(this.shownLines < 0) {
         drawNumber(graphics, x, bottomY + 7, this.shownLines, true);
      }

   }

   public final void drawScore(Graphics graphics, int x, int y) {
      drawNumber(graphics, x, y, this.score, false);
   }

   /**
    * Takes effect only when no hide is already pending, so repeat calls do not push the hide time
    * back.
    */
   public final void scheduleHide() {
      if(!this.scheduled) {
         this.hideAt = System.currentTimeMillis() + 3000L;
         this.scheduled = true;
      }

   }

   // draws up to six digits without leading zeros, optionally with a sign
   private static void drawNumber(Graphics graphics, int x, int y, int value, boolean signed) {
      boolean started = false;
      int divisor = 100000;
      // Zero is drawn on its own as "0", without any sign.
      if(value == 0) {
         BitmapFont.numbers.drawString(graphics, "0", x, y, 1);
      } else {
         String text;
         if(signed) {
            if(value >= 0) {
               text = "+";
            } else {
               text = "-";
            }
         } else {
            text = "";
         }

         if(value < 0) {
            value = -value;
         }

         // Only the low six digits are shown; 1234567 is drawn as 234567.
         int rest = value % 1000000;

         // Example: -1234 signed starts with "-", skips the two leading zeros, then adds 1, 2, 3
         // and 4 (digit plus 48 is its character) to give "-1234".
         for(int position = 0; position < 6; ++position) {
            int digit;
            if((digit = rest / divisor) > 0 || started) {
               text = text + (char)(digit + 48);
               started = true;
            }

            rest -= digit * divisor;
            divisor /= 10;
         }

         BitmapFont.numbers.drawString(graphics, text, x, y, 1);
      }

   }

   public final void onLinesCleared(int lines) {
      String sound = "clear";
      // bonus counts raw lines cleared, separate from the score.
      this.bonus += lines;
      if(this.scheduled) {
         this.shownLines = 0;
         this.scheduled = false;
      }

      // Lines are weighted 1, 3, 5 or 8; a 4-line clear right after another gives 12, and any
      // shorter clear resets that chain. Counts above 4 change nothing here but still play a
      // sound.
      switch(lines) {
      case 0:
         return;
      case 1:
         --this.linesLeft;
         --this.shownLines;
         this.addBonus(1);
         this.doubled = false;
         break;
      case 2:
         this.linesLeft -= 3;
         this.shownLines -= 3;
         this.addBonus(3);
         this.doubled = false;
         break;
      case 3:
         this.linesLeft -= 5;
         this.shownLines -= 5;
         this.addBonus(5);
         this.doubled = false;
         break;
      case 4:
         if(this.doubled) {
            this.linesLeft -= 12;
            this.shownLines -= 12;
            this.addBonus(12);
            sound = "tetrisx2";
            break;
         }

         this.linesLeft -= 8;
         this.shownLines -= 8;
         this.addBonus(8);
         this.doubled = true;
         sound = "tetris";
      }

      // Clearing the remaining lines replaces the clear sound with the level-up sound.
      if(this.linesLeft <= 0) {
         sound = "levelup";
      }

      SoundPlayer.play(sound, 0);
      this.markDirty();
   }

   public final void addPoints(int points) {
      this.score += points;
      // Points may be negative, but the score is kept at zero or above.
      if(this.score < 0) {
         this.score = 0;
      }

      this.markDirty();
   }

   private void addBonus(int points) {
      // Example: at multiplier 200, a 3-line clear adds 5 * 200 = 1000.
      this.score += points * this.multiplier;
      this.markDirty();
   }

   public final void processLevels(Playfield field) {
      // Mode 2 stops at once; other modes level up repeatedly until linesLeft is positive, so one
      // large clear can cover several levels.
      while(this.linesLeft <= 0) {
         if(Settings.gameMode == 2) {
            break;
         }

         this.levelUp(field);
      }

   }

   public final void levelUp(Playfield field) {
      // Computed from the level before the increment: level 0 gives 100, level 14 gives 200.
      this.multiplier = this.level * 100 / 14 + 100;
      ++this.level;
      if(Settings.gameMode == 2) {
         this.linesLeft = 40;
      } else {
         // Each level adds level times 5 lines on top of any leftover; going from level 0 to 1
         // with 0 left needs 5.
         this.linesLeft += this.level * 5;
      }

      // The first level-up gives no pending notice; later ones wait for finishLevelUp.
      if(this.level > 1) {
         this.levelUpPending = true;
      }

      field.dropTimer.reset();
      field.applyLevel();
      field.hud.refresh();
      this.markDirty();
   }

   /**
    * Shows the notice and refreshes the playfield only once per pending level-up.
    */
   public final void finishLevelUp(Playfield field) {
      if(this.levelUpPending) {
         this.levelUpPending = false;
         LevelUpNotice.show(this.level);
         field.dropTimer.reset();
         field.applyLevel();
         field.hud.refresh();
         this.markDirty();
      }
   }

   public final boolean shouldRedraw() {
      // When the hide time passes, the shown line count resets if a hide was scheduled, and one
      // redraw is forced.
      if(this.hideAt > 0L && System.currentTimeMillis() >= this.hideAt) {
         if(this.scheduled) {
            this.shownLines = 0;
         }

         this.dirty = true;
         this.hideAt = 0L;
      }

      return this.dirty;
   }

   private void markDirty() {
      this.dirty = true;
   }

   public final void clearDirty() {
      this.dirty = false;
   }

   public final GameResult snapshot() {
      if(Settings.gameMode == 2) {
         // In mode 2 the stored result uses the lines left in place of the bonus.
         this.bonus = this.linesLeft;
      }

      return new GameResult(this.score, this.level, this.bonus, this.accumulated);
   }
}
