package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

// the lot game: the lot and its Sims, run once a frame by the engine
public final class Game extends Actor implements HostContext {
   public static Game instance;
   public static final Types types = new Types();
   private static final int SIM_SLOT = 0;
   // where the player starts in a fresh save, and where a visitor comes in and goes
   private static final int START_X = 4;
   private static final int START_Y = 5;
   private static final int GATE_X = 11;
   private static final int GATE_Y = 11;
   public Pedestrian player;
   // 0x20 the player can't be sent, 0x4000000 no overlay and no picking
   public int gameFlags;
   // < 0 draws the plumb bob
   public int plumbBobMode = -1;
   // a bit for each type that can't be used yet
   public long lockedTypes = 1L << 21;

   public Game() {
      instance = this;
      Pedestrian.loadImages();
      MapView.create(0, 0, 0, this);
      byte[] saved = engine.getSlot((byte)0);
      // Slot 0 holds the player's tile in bytes 0 and 1; -1 in byte 0 means a fresh save.
      addSim(new Pedestrian(56, SIM_SLOT, true, 1), saved[0] == -1 ? START_X : saved[0], saved[0] == -1 ? START_Y : saved[1]);
      // the visitor takes a place on the sofa, then leaves the lot
      Pedestrian visitor = new Pedestrian(57, SIM_SLOT, false, 2);
      addSim(visitor, GATE_X, GATE_Y);
      GameEntity sofa = MapView.instance.getObjectById(10);
      visitor.queueFollow(sofa);
      visitor.queueInteract(sofa, true);
      visitor.queueMove(GATE_X, GATE_Y);
      visitor.queueCommand(5);
   }

   private static void addSim(Pedestrian sim, int x, int y) {
      sim.setPosX(x);
      sim.setPosY(y);
      MapView.instance.addObject(sim);
   }

   public void tick() {
      long now = System.currentTimeMillis();
      // The first tick has no previous time, so it advances by 0.
      int delta = this.lastTime == 0L ? 0 : (int)(now - this.lastTime);
      this.lastTime = now;
      // Keys are read before the view and objects move, and painting comes last, so a press shows
      // in the same frame.
      KeyState.instance.read(engine);
      MapView view = MapView.instance;
      view.update(delta);
      for(Enumeration e = view.objects.elements(); e.hasMoreElements(); ) {
         ((GameEntity)e.nextElement()).advance(delta);
      }

      // The player's tile is written back every tick, each coordinate cast to a byte.
      byte[] saved = engine.getSlot((byte)0);
      saved[0] = (byte)this.player.posX;
      saved[1] = (byte)this.player.posY;
      Graphics g = engine.graphics;
      view.paint(g);
      view.paintTooltip(g);
   }

   public boolean isLocked(int type) {
      // Bit type of the mask, for types 0 to 63; at start only type 21 is locked.
      return (this.lockedTypes >> type & 1L) != 0L;
   }

   // the player walks to the object, faces it and uses it
   public void interact(GameEntity entity) {
      this.player.clearQueue();
      this.player.queueFollow(entity);
      this.player.queueInteract(entity, true);
      this.player.queueCommand(4);
   }

   // the player's use is done: a happy thought, or a cross one when it failed
   public void finishAction(boolean done) {
      // Freeing the player's use slots lets other Sims use the object again.
      freeSlots(this.player.instanceId);
      if(done) {
         this.player.showPlusBubble(0);
      } else {
         this.player.showMinusBubble(0);
      }
   }

   // Sim 56 + n leaves the lot
   public void onCharacterLeft(int n) {
      GameEntity sim = MapView.instance.getObjectById(56 + n);
      // Slots are freed before removal, so no object stays held by a Sim that has left the lot.
      freeSlots(sim.instanceId);
      MapView.instance.removeObject(sim);
   }

   // gives back the use slots that Sim id holds
   private static void freeSlots(int id) {
      for(Enumeration e = MapView.instance.objects.elements(); e.hasMoreElements(); ) {
         GameEntity o = (GameEntity)e.nextElement();
         int slot = o.findSlot(id);
         // -1 marks a free slot.
         if(slot != -1) {
            o.slotOwners[slot] = -1;
         }
      }
   }

   // drops what the player was told to do; failed: finishes it as failed
   public void cancelAction(boolean drop, boolean failed) {
      if(drop) {
         this.player.clearQueue();
      }

      if(failed) {
         this.finishAction(false);
      }
   }

   // the object types: their data slots
   public static final class Types {
      // pairs type, data slot
      private static final int[] SLOTS = new int[]{7, 1, 10, 2, 21, 3, 30, 4, 40, 5};
      // type - 7 to data slot, -1 for a type the lot has no data for
      public int[] typeSlots = new int[36];

      Types() {
         for(int i = 0; i < 36; ++i) {
            this.typeSlots[i] = -1;
         }

         for(int i = 0; i < SLOTS.length; i += 2) {
            // Example: type 21 goes to index 14, data slot 3.
            this.typeSlots[SLOTS[i] - 7] = SLOTS[i + 1];
         }
      }

      public boolean isPlaceable(int type) {
         // type must be 7 to 42 to fall inside typeSlots.
         return this.typeSlots[type - 7] != -1;
      }
   }
}
