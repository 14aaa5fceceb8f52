/*
 * Drives a map character through a queue of commands, each a Vector whose first element is an
 * Integer type followed by its arguments. advance runs once per tick: at stage -1 it pops the next
 * command into stage, and that stage's handler (walk, approach a target, face a target, turn) runs
 * on later ticks until it sets stage back to -1. Bits in stageFlags, one per stage number, record
 * that a stage's one-time setup has run. Movement goes through canReach, which plans a route and
 * steps along it once progress reaches 500, turning first through tryDirection and turnTo.
 * drawThought paints the plumb bob and a timed, rising need or skill bubble.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pedestrian extends GameEntity {
   /**
    * Animation used when standing; walking uses 5, and stopping sets 6.
    */
   private static final byte ANIM_IDLE = 6;
   private static Image skillsStrip;
   private static Image plumbBob;
   private static Image needsMinusStrip;
   private static Image needsPlusStrip;
   private static Image[] doubleIcons;
   public boolean playerControlled;
   /**
    * Type of the command being run, or -1 when idle and ready to pop the next one.
    */
   private int stage = -1;
   /**
    * One bit per stage number, set once that stage's setup has run and cleared when the stage ends
    * or must start over.
    */
   private int stageFlags;
   private int targetX;
   private int targetY;
   private int argument;
   private GameEntity target;
   private Vector commandQueue;
   private boolean targetFlag;
   private boolean pendingReset = false;
   private boolean blocked = false;
   private byte bubbleType;
   /**
    * Milliseconds the current bubble has been shown; 3000 or more hides it, 0 means a bubble was
    * just requested.
    */
   private long bubbleElapsed;
   private long bubbleStart;
   private int bubbleFrame;
   /**
    * Sprite shift applied while waiting, read in getSpriteOffset as a fraction out of 256.
    */
   private int wobble;
   private int savedX;
   private int savedY;
   public boolean waiting = false;

   static {
      String[] directions = new String[]{"NW", "NE", "SE", "SW"};
   }

   /**
    * Must run before any drawing, since the bubble and plumb-bob draw methods use these static
    * images.
    */
   public static void loadImages() {
      skillsStrip = DrawUtil.loadImage("thoughts/Thought_Skills_Strip", true);
      plumbBob = DrawUtil.loadImage("plumb_bob", true);
      needsMinusStrip = DrawUtil.loadImage("needs_icons/NeedsIcons_minus_Strip", true);
      needsPlusStrip = DrawUtil.loadImage("needs_icons/NeedsIcons_plus_Strip", true);
      doubleIcons = new Image[2];
      doubleIcons[0] = DrawUtil.loadImage("thoughts/DoublePlus", true);
      doubleIcons[1] = DrawUtil.loadImage("thoughts/DoubleMinus", true);
   }

   public Pedestrian(int x, int y, boolean playerControlled, int id) {
      super(x, y, 0, 0, true, id);
      this.commandQueue = new Vector();
      this.playerControlled = playerControlled;
      // Starting at the 3000 ms limit means no bubble is visible until a show method resets it.
      this.bubbleElapsed = 3000L;
      this.wobble = 0;
      this.setAnimation(ANIM_IDLE, true, 0);
   }

   // sprite offset, shifted along the facing direction while wobbling
   public final int[] getSpriteOffset() {
      int dx = 0;
      int dy = 0;
      if(this.wobble != 0) {
         switch(this.rotation) {
         case 0:
            dx = 1;
            dy = 1;
            break;
         case 1:
            dx = 1;
            dy = -1;
            break;
         case 2:
            dx = -1;
            dy = -1;
            break;
         case 3:
            dx = -1;
            dy = 1;
         }

         // Example: rotation 0 and wobble 128 give dx = 16*128>>8 = 8 and dy = 8*128>>8 = 4, so dy
         // ends as 12 after the base 8 below.
         dx = 16 * dx * this.wobble >> 8;
         dy = 8 * dy * this.wobble >> 8;
      }

      dy += 8;
      return new int[]{dx, dy};
   }

   // takes the next queued command, loads its arguments and returns its type (-1 if none)
   private int nextCommand() {
      int command = -1;
      if(!this.commandQueue.isEmpty()) {
         // The command is removed from the queue before its arguments are read; types 3, 4 and 5
         // carry no arguments and leave the fields unchanged.
         Enumeration args = ((Vector)this.commandQueue.elementAt(0)).elements();
         this.commandQueue.removeElementAt(0);
         switch(command = ((Integer)args.nextElement()).intValue()) {
         case 0:
            this.targetX = ((Integer)args.nextElement()).intValue();
            this.targetY = ((Integer)args.nextElement()).intValue();
            break;
         case 1:
            this.target = (GameEntity)args.nextElement();
            break;
         case 2:
            this.target = (GameEntity)args.nextElement();
            this.targetFlag = ((Boolean)args.nextElement()).booleanValue();
            break;
         case 6:
            this.argument = ((Integer)args.nextElement()).intValue();
         }
      }

      return command;
   }

   public final void advance(int delta) {
      // Stages 0, 1, 2 and 6 repeat on each tick until their handler sets stage to -1; 3 ends at
      // once, 4 reports the finished action first, and 5 empties the queue, which also resets
      // stage.
      switch(this.stage) {
      case -1:
         this.stage = this.nextCommand();
         break;
      case 0:
         this.walkTo(this.targetX, this.targetY);
         break;
      case 1:
         this.moveTowardTarget(this.target);
         break;
      case 2:
         this.tryMove(this.target, !this.targetFlag, false);
         break;
      case 3:
         this.stage = -1;
         break;
      case 4:
         Game.instance.finishAction(true);
         this.stage = -1;
         break;
      case 5:
         this.clearQueue();
         // The id passed is this character's guid less 56.
         Game.instance.onCharacterLeft(this.guid - 56);
         break;
      case 6:
         if(!turnTo(this, this.argument)) {
            this.stage = -1;
         }
         break;
      default:
         break;
      }

      // While waiting, wobble follows progress toward 500; when blocked and that progress is
      // reached, the character is put back at savedX and savedY and its progress restarts.
      if(this.waiting) {
         if(this.blocked && this.reachedProgress(500)) {
            this.wobble = 0;
            MapView.instance.placeObject(this, this.posX, this.posY, false);
            this.setPosX(this.savedX);
            this.setPosY(this.savedY);
            this.resetProgress();
            if(this.pendingReset) {
               this.stopWaiting();
            }
         } else {
            this.wobble = this.progressFraction(500);
         }
      }

      super.advance(delta);
   }

   /**
    * Returns to the idle pose and clears every waiting-related flag together, so none is left set
    * on its own.
    */
   private void stopWaiting() {
      this.setAnimation(ANIM_IDLE, true, 0);
      this.resetProgress();
      this.waiting = false;
      this.pendingReset = false;
      this.blocked = false;
   }

   public final void drawThought(int x, int y, Graphics graphics) {
      if(this.playerControlled) {
         int[] offset = this.getSpriteOffset();
         offset[0] += x;
         // The plumb bob sits 75 pixels above the sprite's offset position, so it moves with the
         // wobble.
         offset[1] += y + -75;
         drawPlumb(offset[0], offset[1], graphics);
      }

      // On the first frame after a show call the count becomes 1 and the clock starts; each later
      // frame adds the wall time since the previous frame.
      if(this.bubbleElapsed < 3000L) {
         if(this.bubbleElapsed == 0L) {
            ++this.bubbleElapsed;
            this.bubbleStart = System.currentTimeMillis();
         } else {
            this.bubbleElapsed += System.currentTimeMillis() - this.bubbleStart;
            this.bubbleStart = System.currentTimeMillis();
         }

         int bubbleX = 0;
         int bubbleY = 5;
         if(this.animation != null) {
            bubbleX += this.animation.getWidth() / 2;
            bubbleY -= this.animation.getHeight();
         }

         if(this.bubbleType != 0) {
            // the bubble rises as time passes
            int rise = (int)(bubbleY - this.bubbleElapsed / 100L);
            // Type 1 draws a plus icon, 2 a skill icon, any other non-zero type a minus icon, and
            // 0 draws nothing.
            if(this.bubbleType == 1) {
               this.drawPlusBubble(x + bubbleX - 10, y + rise, graphics);
            } else if(this.bubbleType == 2) {
               this.drawSkillBubble(x + bubbleX, y + rise, graphics);
            } else {
               this.drawMinusBubble(x + bubbleX - 10, y + rise, graphics);
            }
         }
      }

   }

   public final void showPlusBubble(int frame) {
      this.bubbleType = 1;
      this.bubbleFrame = frame;
      this.bubbleElapsed = 0L;
   }

   public final void showMinusBubble(int frame) {
      this.bubbleType = 3;
      this.bubbleFrame = frame;
      this.bubbleElapsed = 0L;
   }

   public final void showSkillBubble(int frame) {
      this.bubbleType = 2;
      this.bubbleFrame = frame;
      this.bubbleElapsed = 0L;
   }

   /**
    * True while a command is running or any is still queued.
    */
   public final boolean hasPendingCommands() {
      return this.stage != -1 || !this.commandQueue.isEmpty();
   }

   public final void layoutNode() {
      super.layoutNode();
      int[] offset = this.getSpriteOffset();
      // Adds the same wobble and base offset used for the bubble, so the sprite and its overlays
      // stay aligned.
      this.renderState.x += offset[0];
      this.renderState.y += offset[1];
   }

   private void setFlag(int bit) {
      this.stageFlags |= 1 << bit;
   }

   private void clearFlag(int bit) {
      this.stageFlags &= ~(1 << bit);
   }

   private boolean isFlag(int bit) {
      return (this.stageFlags & 1 << bit) != 0;
   }

   /**
    * Keyed by the current stage number, so each command type has its own setup bit.
    */
   private void setCurrentFlag() {
      this.setFlag(this.stage);
   }

   private void clearCurrentFlag() {
      this.clearFlag(this.stage);
   }

   private boolean isCurrentFlag() {
      return this.isFlag(this.stage);
   }

   /**
    * Queued layout: type 0, x, y.
    */
   public final void queueMove(int x, int y) {
      Vector command;
      (command = new Vector()).addElement(new Integer(0));
      command.addElement(new Integer(x));
      command.addElement(new Integer(y));
      this.commandQueue.addElement(command);
   }

   /**
    * Queued layout: type 1, the entity; the result is always true.
    */
   public final boolean queueFollow(GameEntity entity) {
      Vector command;
      (command = new Vector()).addElement(new Integer(1));
      command.addElement(entity);
      this.commandQueue.addElement(command);
      return true;
   }

   /**
    * Only a type is queued, as the argument-free commands 3, 4 and 5 need.
    */
   public final boolean queueCommand(int type) {
      Vector command = new Vector();
      command.addElement(new Integer(type));
      this.commandQueue.addElement(command);
      return true;
   }

   public final void clearQueue() {
      this.commandQueue.removeAllElements();
      // The running stage's bit must be cleared before stage becomes -1, or a later command of the
      // same type would skip its setup.
      this.clearCurrentFlag();
      this.stage = -1;
      if(this.waiting) {
         this.stopWaiting();
         this.clearRoute();
         this.clearFlags(2);
      }

   }

   /**
    * Queued layout: type 2, the entity, the flag; the flag is inverted into the reverse argument
    * of tryMove.
    */
   public final boolean queueInteract(GameEntity entity, boolean flag) {
      Vector command;
      (command = new Vector()).addElement(new Integer(2));
      command.addElement(entity);
      command.addElement(new Boolean(flag));
      this.commandQueue.addElement(command);
      return true;
   }

   /**
    * Queued layout: type 6, the direction to face.
    */
   public final void queueTurn(int direction) {
      Vector command;
      (command = new Vector()).addElement(new Integer(6));
      command.addElement(new Integer(direction));
      this.commandQueue.addElement(command);
   }

   /**
    * Without swap, the slot is the one stored in flags[9] by moveTowardTarget; the entity faces
    * that slot's path point, offset by the other's position, and the stage ends once no turn is
    * needed or the slot is -1.
    */
   private void tryMove(GameEntity other, boolean reverse, boolean swap) {
      GameEntity self = this;
      int slot;
      if(swap) {
         self = other;
         other = this;
         slot = other.findSlot(self.instanceId);
      } else {
         slot = self.flags[9];
      }

      boolean turning = false;
      if(slot != -1) {
         int[] point = other.getPathPoint(slot);
         point[0] += other.posX;
         point[1] += other.posY;
         turning = this.tryDirection(self, point[0], point[1], reverse);
      }

      if(!turning) {
         this.stage = -1;
      }

   }

   /**
    * Finishes at once if the target has flag 1. On the first tick it claims the first path slot
    * not held by another whose attachTo succeeds; on later ticks it walks toward the hit point
    * chosen by flags[8], and claims the slot on arrival.
    */
   private void moveTowardTarget(GameEntity other) {
      boolean done = false;
      if(other.hasFlag(1)) {
         done = true;
      } else {
         if(!this.isCurrentFlag()) {
            int failed = 0;
            int index = 0;

            while(true) {
               if(index >= other.getPathLength()) {
                  // Reached only after every slot was tried; a player-controlled character cancels
                  // its action and sees a popup, and flags[9] is set to -1.
                  if(failed != 0) {
                     if(this instanceof Pedestrian && this.playerControlled) {
                        Game.instance.cancelAction(true, false);
                        Popup.show(new Popup(TextTable.instance.getText(334)), 2000);
                     }

                     this.flags[9] = -1;
                     done = true;
                  }
                  break;
               }

               if(other.isSlotTakenByOther(index, this.instanceId)) {
                  failed = 1;
               } else {
                  this.flags[9] = index;
                  if(other.attachTo(this)) {
                     if(this instanceof Pedestrian) {
                        this.setAnimation(5, true, 0);
                        this.waiting = true;
                     }

                     this.setCurrentFlag();
                     this.setFlags(2);
                     failed = 0;
                     break;
                  }

                  failed = 1;
               }

               ++index;
            }
         }

         if(!done) {
            int[] point = other.getHitPoint(this.flags[8]);
            point[0] += other.posX;
            point[1] += other.posY;
            // On arrival the slot is written to slotOwners only if still free; the stage ends
            // either way.
            if(this.isAt(point[0], point[1])) {
               int slot = this.flags[9];
               if(!other.isSlotTakenByOther(slot, this.instanceId)) {
                  other.slotOwners[slot] = this.instanceId;
                  done = true;
               } else {
                  done = true;
               }
            } else if(!this.canReach(point[0], point[1])) {
               this.clearRoute();
               this.clearFlags(2);
               if(this instanceof Pedestrian) {
                  this.setAnimation(6, true, 0);
               }

               int slot = this.flags[9];
               // A free slot on a blocked map point, or a slot now held by another, clears the
               // setup bit so the next tick scans the slots again.
               if(!other.isSlotTakenByOther(slot, this.instanceId) && MapView.instance.isBlocked(point[0], point[1])) {
                  this.clearCurrentFlag();
                  return;
               }

               if(other.isSlotTakenByOther(slot, this.instanceId)) {
                  this.clearCurrentFlag();
                  return;
               }

               // look for another free spot around the target
               int hitCount = other.getHitCount();
               int hit = 0;

               while(true) {
                  if(hit >= hitCount) {
                     if(this instanceof Pedestrian && this.playerControlled) {
                        Game.instance.cancelAction(true, false);
                        Popup.show(new Popup(TextTable.instance.getText(334)), 2000);
                     }

                     done = true;
                     break;
                  }

                  int hitId = other.getHitId(hit);
                  if(!other.isSlotTakenByOther(hitId, this.instanceId)) {
                     int[] hitPoint = other.getHitPoint(hit);
                     hitPoint[0] += other.posX;
                     hitPoint[1] += other.posY;
                     this.planRoute(hitPoint[0], hitPoint[1]);
                     if(this.hasRoute()) {
                        this.flags[8] = hit;
                        this.flags[9] = hitId;
                        return;
                     }
                  }

                  ++hit;
               }
            } else if(!this.hasFlag(2)) {
               if(this instanceof Pedestrian) {
                  this.setAnimation(5, true, 0);
               }

               this.setFlags(2);
            }
         }
      }

      if(done) {
         this.clearRoute();
         if(this instanceof Pedestrian) {
            this.setAnimation(6, true, 0);
            this.waiting = false;
         }

         this.clearCurrentFlag();
         this.stage = -1;
         this.clearFlags(2);
      }

   }

   /**
    * Setup runs once per walk; arrival ends the stage, and an unreachable point clears the setup
    * bit so the walk restarts on the next tick.
    */
   private void walkTo(int destX, int destY) {
      if(!this.isCurrentFlag()) {
         if(this instanceof Pedestrian) {
            this.setAnimation(5, true, 0);
            this.waiting = true;
         }

         this.setCurrentFlag();
         this.setFlags(2);
      }

      if(this.isAt(destX, destY)) {
         this.clearRoute();
         if(this instanceof Pedestrian) {
            this.setAnimation(6, true, 0);
            this.waiting = false;
         }

         this.clearCurrentFlag();
         this.stage = -1;
         this.clearFlags(2);
      } else {
         if(!this.canReach(destX, destY)) {
            this.clearRoute();
            if(this instanceof Pedestrian) {
               this.setAnimation(6, true, 0);
               this.waiting = false;
            }

            if(this instanceof Pedestrian && this.playerControlled) {
               Popup.show(new Popup(TextTable.instance.getText(334)), 2000);
            }

            this.clearCurrentFlag();
            this.clearFlags(2);
            if(!(this instanceof Pedestrian)) {
               this.stage = -1;
            }

            // Only player-controlled characters give up on an unreachable point; others stay in
            // stage 0 and retry with a fresh route.
            if(this instanceof Pedestrian && this.playerControlled) {
               this.stage = -1;
            }
         }

      }
   }

   // advances one step along the planned route; false if there is no route
   private boolean canReach(int destX, int destY) {
      // The position before the step is kept because placeObject is given the old coordinates
      // after the move.
      int startX = super.posX;
      int startY = this.posY;
      if(!this.hasRoute()) {
         this.planRoute(destX, destY);
      }

      boolean failed;
      if(!this.hasRoute()) {
         failed = true;
      } else {
         try {
            int[] step = this.nextRouteStep();
            // While still turning to face the next step, progress restarts, so a step takes 500
            // progress after facing is done.
            if(this.tryDirection(this, this.posX + step[0], this.posY + step[1], false)) {
               this.resetProgress();
            } else if(this.reachedProgress(500)) {
               this.setPosX(this.posX + step[0]);
               this.setPosY(this.posY + step[1]);
               MapView.instance.placeObject(this, startX, startY, false);
               this.resetProgress();
            }

            failed = false;
         } catch (Exception e) {
            failed = true;
         }
      }

      if(!failed) {
         return true;
      } else {
         return false;
      }
   }

   // turns the entity toward the given point; true while it is still turning
   private boolean tryDirection(GameEntity entity, int x, int y, boolean reverse) {
      int dx = x - entity.posX;
      int dy = y - entity.posY;
      int direction;
      // Example: dx 3, dy 1 gives 0; dx 1, dy -3 gives 1; dx -3, dy 1 gives 2; dx -1, dy 3 gives
      // 3; equal dx and dy take the second branch.
      if(dx > dy) {
         direction = dx > -dy?0:1;
      } else {
         direction = dx > -dy?3:2;
      }

      // Reverse swaps each direction for its opposite, 0 with 2 and 1 with 3.
      if(reverse) {
         switch(direction) {
         case 0:
            direction = 2;
            break;
         case 1:
            direction = 3;
            break;
         case 2:
            direction = 0;
            break;
         case 3:
            direction = 1;
         }
      }

      return turnTo(entity, direction);
   }

   // rotates one quarter toward the given direction; true if not yet facing it
   private static boolean turnTo(GameEntity entity, int direction) {
      if(entity.rotation != direction) {
         // A difference of 1 turns by +1, anything else by +3; from 0 toward 2 the first call sets
         // 3 and returns true, so a half turn takes more than one call.
         if((direction - entity.rotation + 4) % 4 == 1) {
            entity.setRotation(entity.rotation + 1);
         } else {
            entity.setRotation(entity.rotation + 3);
         }

         return entity.rotation != direction;
      } else {
         return false;
      }
   }

   private final void drawSkillBubble(int x, int y, Graphics graphics) {
      x -= 16;
      y -= 9;
      int[] clip = DrawUtil.getClip(graphics);
      // The clip shows one 32 by 19 cell, and the strip is shifted up by frame times 19 so only
      // that frame's row is visible; anchor 20 is TOP|LEFT, and the previous clip is restored
      // after.
      graphics.setClip(x, y, 32, 19);
      graphics.drawImage(skillsStrip, x, y - this.bubbleFrame * 19, 20);
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   private static void drawPlumb(int x, int y, Graphics graphics) {
      // Drawn only while plumbBobMode is negative.
      if(Game.instance.plumbBobMode < 0) {
         graphics.drawImage(plumbBob, x, y, 20);
      }

   }

   /**
    * Same clipping as the skill bubble, but with 16-pixel rows from the plus strip.
    */
   private final void drawPlusBubble(int x, int y, Graphics graphics) {
      x -= 16;
      y -= 8;
      int[] clip = DrawUtil.getClip(graphics);
      graphics.setClip(x, y, 32, 16);
      graphics.drawImage(needsPlusStrip, x, y - this.bubbleFrame * 16, 20);
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * Same clipping with 16-pixel rows from the minus strip.
    */
   private final void drawMinusBubble(int x, int y, Graphics graphics) {
      x -= 16;
      y -= 8;
      int[] clip = DrawUtil.getClip(graphics);
      graphics.setClip(x, y, 32, 16);
      graphics.drawImage(needsMinusStrip, x, y - this.bubbleFrame * 16, 20);
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }
}
