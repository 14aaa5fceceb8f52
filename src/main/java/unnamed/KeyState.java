package unnamed;

// the keys of the frame, read from the engine once a frame
public final class KeyState {
   public static final KeyState instance = new KeyState();
   public static final TextTable names = TextTable.instance;
   private int held;
   private int pressed;

   /**
    * Takes both masks once, so every getState call in a frame agrees.
    */
   public void read(GameEngine engine) {
      this.held = engine.keysHeld;
      this.pressed = engine.keysPressed;
   }

   // 2 pressed this frame, 8 held since an earlier frame, 0 up
   public int getState(int mask) {
      // Pressed wins over held.
      return (this.pressed & mask) != 0 ? 2 : ((this.held & mask) != 0 ? 8 : 0);
   }
}
