package unnamed;

// tells the player the new level
public final class LevelUpNotice {
   public static void show(int level) {
      // Same 2000 duration that Pedestrian passes for its route popups.
      Popup.show(new Popup("Level " + level), 2000);
   }
}
