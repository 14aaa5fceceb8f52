package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStoreException;

// The lot game's full-screen canvas: its frame loop ticks the actors in the order they were added (the Game first,
// popups over it) and drops those that finished in their tick. When the canvas is shown again the engine keeps
// each actor's own finished flag.
public final class GameEngine extends Canvas implements Runnable, CommandListener {
   private static GameEngine instance;
   public Graphics graphics;
   public int keysHeld;
   public int keysPressed;
   public Vector actors = new Vector();
   private SplashScreen splash;
   private Thread thread;
   final Command exitCommand = new Command("Exit", Command.EXIT, 1);

   private GameEngine() {
      this.setFullScreenMode(true);
      this.addCommand(this.exitCommand);
      this.setCommandListener(this);
   }

   public static GameEngine getInstance() {
      if(instance == null) {
         instance = new GameEngine();
      }

      return instance;
   }

   public void attach(SplashScreen splash) {
      this.splash = splash;
   }

   public SaveManager getStorage() {
      return SaveManager.getInstance();
   }

   public byte[] getSlot(byte n) {
      return SaveManager.getInstance().slots[n];
   }

   public void flush() throws RecordStoreException {
      SaveManager.getInstance().save(this.getSlot((byte)0), Strings.saveName);
   }

   public void addActor(Actor actor) {
      this.actors.addElement(actor);
   }

   // shows the lot game, made on the first call
   public void configure(boolean first, boolean show) {
      if(Game.instance == null) {
         // Checked against Game.instance so a later call adds no second Game.
         this.addActor(new Game());
      }

      if(show) {
         AppBase.getDisplay().setCurrent(this);
         this.thread = new Thread(this);
         this.thread.start();
      }

   }

   // saves, stops the frame loop and goes back to the jukebox
   public void shutdown() {
      this.splash.flushRecords();
      this.thread = null;
      AppBase.quit();
   }

   public void run() {
      // The loop runs only while this thread is the one stored in the field; shutdown clears the
      // field and a later show stores a new thread, so an older loop ends after its current frame.
      while(this.thread == Thread.currentThread()) {
         this.repaint();
         this.serviceRepaints();
         try {
            // 40 ms plus painting time, so at most 25 frames a second.
            Thread.sleep(40L);
         } catch (InterruptedException e) {
         }
      }

   }

   protected void paint(Graphics g) {
      this.graphics = g;
      for(int i = 0; i < this.actors.size(); ++i) {
         Actor actor = (Actor)this.actors.elementAt(i);
         // Reset the 240x320 clip before each actor so a clip left by one does not cut off the
         // next.
         g.setClip(0, 0, 240, 320);
         actor.tick();
         if(actor.finished) {
            // Step back after removing, so the actor shifted into this index is not skipped.
            this.actors.removeElementAt(i--);
         }
      }

      // A press counts for one frame only: the mask is cleared after every actor has ticked, while
      // keysHeld stays set until the key is released.
      this.keysPressed = 0;
   }

   protected void hideNotify() {
      long now = System.currentTimeMillis();
      for(int i = 0; i < this.actors.size(); ++i) {
         ((Actor)this.actors.elementAt(i)).markPaused(now);
      }

   }

   protected void showNotify() {
      long now = System.currentTimeMillis();
      for(int i = 0; i < this.actors.size(); ++i) {
         Actor actor = (Actor)this.actors.elementAt(i);
         boolean finished = actor.finished;
         // start may change the flag; restoring it keeps a finished actor from running again and a
         // live one from being dropped.
         actor.start(false, now);
         actor.finished = finished;
      }

   }

   // full screen, the left soft key comes as a key: it is the Exit command
   protected void keyPressed(int keyCode) {
      if(keyCode == -6) {
         this.commandAction(this.exitCommand, this);
         // The soft key sets no key bits.
         return;
      }

      int bits = this.keyBits(keyCode);
      this.keysHeld |= bits;
      this.keysPressed |= bits;
   }

   protected void keyReleased(int keyCode) {
      this.keysHeld &= ~this.keyBits(keyCode);
   }

   // 0x01 up, 0x02 down, 0x04 left, 0x08 right, 0x100 fire, 0x200 key 0
   private int keyBits(int keyCode) {
      int action = this.getGameAction(keyCode);
      if(action == UP || keyCode == KEY_NUM2) {
         return 0x01;
      } else if(action == DOWN || keyCode == KEY_NUM8) {
         return 0x02;
      } else if(action == LEFT || keyCode == KEY_NUM4) {
         return 0x04;
      } else if(action == RIGHT || keyCode == KEY_NUM6) {
         return 0x08;
      } else if(action == FIRE || keyCode == KEY_NUM5) {
         return 0x100;
      }

      // Any other key gives 0 and leaves both key masks unchanged.
      return keyCode == KEY_NUM0 ? 0x200 : 0;
   }

   public void commandAction(Command command, Displayable displayable) {
      Assets.requestExit(this);
   }

   public static void log(String message, Exception e) {
      System.out.println(message + e);
   }
}
