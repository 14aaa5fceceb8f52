/*
 * Runs the lot game one frame at a time, with the test's own ticks standing in for the engine
 * loop. Before each test a save is recovered, the engine draws into one shared 240x320 image and a
 * new Game is built. frames fakes 100 ms per tick with given keys, and aim centres the camera on a
 * world point so the next frame picks there. Private state is read through get. The first tests
 * follow user jobs: parsing, scrolling and hover, walking, using objects, refusals and a visitor.
 * The rest check the map, route, slot and depth rules the jobs rest on.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the lot's jobs as a user meets them, a frame at a time
public class LotTest {
   /**
    * Static because it is created once in startJukebox and reused by every test.
    */
   static Image screen;
   Game game;
   MapView view;
   Pedestrian player;

   @BeforeClass
   public static void startJukebox() throws Exception {
      if (jukebox.CMIDlet.instance == null) {
         org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "jukebox.CMIDlet"});
      }
      AppBase.quit(); // the engine's own loop stays hidden: the frames here are the test's
      screen = Image.createImage(240, 320);
   }

   @Before
   public void newLot() {
      SaveManager.getInstance().recover(true);
      GameEngine.getInstance().graphics = screen.getGraphics();
      game = new Game();
      // Read after constructing Game, so it is the view that game uses.
      view = MapView.instance;
      player = game.player;
   }

   static Object get(Object o, String name) throws Exception {
      // getDeclaredField searches only the object's own class, so inherited fields are not found.
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   // n frames of 100 ms, keys held down from the first
   void frames(int n, int keys) {
      GameEngine engine = GameEngine.getInstance();
      for (int i = 0; i < n; i++) {
         // Keys are held on every frame but pressed only on the first. A fire press therefore
         // triggers once, while scrolling acts every frame.
         engine.keysHeld = keys;
         engine.keysPressed = i == 0 ? keys : 0;
         // Setting lastTime 100 ms back makes each tick see a 100 ms step, whatever the real time
         // between calls.
         game.lastTime = System.currentTimeMillis() - 100;
         game.tick();
      }
   }

   // puts the screen's centre on world point p, and lets a frame pick there
   void aim(int[] p) {
      // Half the 240x320 screen is taken off so the point lands at the screen centre.
      view.camX = p[0] - 120;
      view.camY = p[1] - 160;
      frames(1, 0);
   }

   void aimAt(GameEntity e) throws Exception {
      // Sleeping past 100 ms lets the previous hover expire, so hoverTarget reflects only this
      // aim.
      Thread.sleep(120); // a hover lasts 100 ms unless renewed
      TreeNode n = e.renderState;
      // The centre of the entity's drawn box: left edge x - pivotX plus half the width, and the
      // same for y.
      aim(new int[] {n.x - n.pivotX + n.width / 2, n.y - n.pivotY + n.height / 2});
   }

   @Test
   public void levelIsParsedAndPlaced() {
      Vector objects = GameEntity.parseObjects("NEWOBJECT 8 3 3\nNEWOBJECT 7 2 1\nNEWOBJECT 10 6 8\r\nNEWOBJECT 30 1 1\nNEWOBJECT 40 1 10".getBytes());
      // Five entries, with \r\n accepted as a line end, give four objects because type 8 is
      // dropped. The fifth entry is named Plant.
      assertEquals(4, objects.size()); // type 8 has no data
      assertEquals(1, ((GameEntity) objects.elementAt(1)).rotation);
      assertEquals(2, ((GameEntity) objects.elementAt(2)).rotation);
      assertEquals("Plant", ((GameEntity) objects.elementAt(3)).name);
      objects = GameEntity.parseObjects("NEWOBJECT 7 2 1\nNEWOBJECT 8 3 3\nNEWOBJECT 18 4 4".getBytes());
      assertEquals(2, objects.size()); // the fridge once, and type 18 without data
      assertEquals(18, ((GameEntity) objects.elementAt(1)).guid);
      assertTrue(view.addObject((GameEntity) objects.elementAt(1)));
      GameEntity fridge = view.getObjectById(7);
      assertSame(fridge, view.getObject(2, 1));
      TreeNode n = fridge.renderState; // its bottom's corners on its tile
      // Both bottom corners of the fridge's box map back to tile (2, 1), the tile it was parsed
      // on.
      assertArrayEquals(new int[] {2, 1}, DrawUtil.screenToTile(n.x - n.pivotX, n.y - n.pivotY + n.height));
      assertArrayEquals(new int[] {2, 1}, DrawUtil.screenToTile(n.x - n.pivotX + n.width, n.y - n.pivotY + n.height));
      assertEquals(7, fridge.guid);
      assertSame(player, view.getObject(4, 5));
      assertTrue(view.getObjectById(57) instanceof Pedestrian);
      byte[] saved = GameEngine.getInstance().getSlot((byte) 0);
      saved[0] = 8; // a save: the player's tile
      saved[1] = 2;
      // Bytes 0 and 1 of slot 0 hold the player's tile, so a new Game places the player at (8, 2).
      assertTrue(new Game().player.isAt(8, 2));
   }

   @Test
   public void keysScrollAndHoverNamesObject() throws Exception {
      frames(1, 0);
      int x = view.camX, y = view.camY;
      frames(3, 0x08 | 0x02);
      // Three frames moving 18 pixels means 6 per 100 ms frame on each axis. dirFlags keeps the
      // two held bits, 0x08 | 0x02 = 0x0A.
      assertEquals(x + 18, view.camX);
      assertEquals(y + 18, view.camY);
      assertEquals(0x0A, MapView.dirFlags);
      aimAt(view.getObjectById(7));
      assertEquals("Fridge", ((GameEntity) get(view, "hoverTarget")).name);
      aimAt(view.getObjectById(21)); // locked
      assertNull(get(view, "hoverTarget"));
      aimAt(view.getObjectById(57)); // a Sim
      assertNull(get(view, "hoverTarget"));
   }

   @Test
   public void fireElsewhereWalksThereByRoute() {
      aim(DrawUtil.tileToScreen(4, 9));
      frames(1, 0x100);
      int low = 99, high = 0;
      // frames runs after each check, so 39 positions are sampled. Only rows with posY 7 are
      // compared, and there pivotY varies by 2.
      for (int i = 0; i < 39; i++, frames(1, 0)) {
         if (player.posY == 7) { // on the way
            low = Math.min(low, player.renderState.pivotY);
            high = Math.max(high, player.renderState.pivotY);
         }
      }
      assertEquals(2, high - low); // the walk's bob
      assertTrue(player.isAt(4, 9));
      aim(DrawUtil.tileToScreen(2, 2)); // round the fridge's corner
      // Fire stays held for 60 frames, long enough for the walk to end at (2, 2).
      frames(60, 0x100);
      assertTrue(player.isAt(2, 2));
   }

   @Test
   public void fireOnObjectUsesIt() throws Exception {
      GameEntity fridge = view.getObjectById(7);
      aimAt(fridge);
      frames(60, 0x100);
      assertTrue(player.isAt(2, 2));
      // Slot index -1 means the player no longer holds a fridge slot once the use has run.
      assertEquals(-1, fridge.findSlot(player.instanceId)); // given back once used
      assertEquals(1, player.rotation); // faces the fridge
      assertEquals(1, ((Byte) get(player, "bubbleType")).intValue());
      assertTrue(((Long) get(player, "bubbleElapsed")).longValue() < 3000);
   }

   @Test
   public void unreachableTileShowsPopup() throws Exception {
      // The target tile is free but cannot be reached, so the player stays at (4, 5) and the last
      // actor is the refusal popup.
      aim(DrawUtil.tileToScreen(8, 4)); // walled in
      frames(3, 0x100);
      assertTrue(player.isAt(4, 5));
      Vector actors = (Vector) get(GameEngine.getInstance(), "actors");
      Popup popup = (Popup) actors.lastElement();
      assertEquals("You can't get there.", popup.text);
      assertFalse(player.hasPendingCommands());
   }

   @Test
   public void visitorUsesSofaThenLeaves() {
      GameEntity sofa = view.getObjectById(10);
      GameEntity visitor = view.getObjectById(57);
      int used = 0;
      // Up to 300 frames, or 30 simulated seconds. A frame is counted only while the visitor is on
      // (6, 7) and owns the sofa's slot 0.
      for (int i = 0; i < 300 && view.getObjectById(57) != null; i++) {
         frames(1, 0);
         if (visitor.isAt(6, 7) && sofa.slotOwners[0] == visitor.instanceId) {
            used++;
         }
      }
      assertTrue(used > 0);
      assertNull(view.getObjectById(57));
      assertEquals(-1, sofa.findSlot(visitor.instanceId)); // its seat is given back
      assertNull(view.getObject(11, 11));
      // Once gone, the visitor is off the map, holds no sofa slot, leaves (11, 11) empty and has
      // no layer.
      assertTrue(visitor.layer == null);
      GameEntity fridge = view.getObjectById(7); // taken off the lot with its bars shown
      // The fridge is removed while the third argument is 3, then set back to 0. The test passes
      // only if the removal does not throw.
      fridge.setAnimation(fridge.animation.animType, true, 3);
      view.removeObject(fridge);
      fridge.setAnimation(fridge.animation.animType, true, 0);
   }

   // the rules the jobs rest on

   @Test
   public void freeSpotsAndBlockedTiles() {
      // A free tile is returned as is, a wall at (0, 3) yields (1, 3), and the fridge's tile
      // yields a neighbour one step away.
      assertArrayEquals(new int[] {5, 5}, view.findFreeSpot(5, 5, player));
      assertArrayEquals(new int[] {1, 3}, view.findFreeSpot(0, 3, player)); // a wall
      int[] p = view.findFreeSpot(2, 1, player); // the fridge
      assertEquals(1, Math.abs(p[0] - 2) + Math.abs(p[1] - 1));
      assertTrue(view.isBlocked(-1, 3));
      // Columns -1 and 12 are blocked, as are walls, objects and the player.
      assertTrue(view.isBlocked(12, 3));
      assertTrue(view.isBlocked(0, 3));
      assertTrue(view.isBlocked(2, 1));
      assertTrue(view.isBlocked(4, 5)); // the player
      assertFalse(view.isBlocked(8, 4));
      assertTrue(view.isSolid(8, 3));
      // A tile can be blocked without being solid: (2, 1) holds the fridge but isSolid is false.
      assertFalse(view.isSolid(2, 1));
   }

   @Test
   public void regionCollectsEachConnectedTileOnce() {
      Vector cells = new Vector();
      view.collectRegion((byte) 1, 2, 2, cells);
      // Tiles with value 1 connected to (2, 2) number 9. A start tile with another value, or an
      // already-collected one, adds nothing.
      assertEquals(9, cells.size());
      cells.removeAllElements();
      view.collectRegion((byte) 2, 2, 2, cells);
      view.collectRegion((byte) 1, 5, 5, cells);
      assertEquals(0, cells.size());
   }

   @Test
   public void routesAreLimitedAndStopAtObstacles() throws Exception {
      Cell start = Cell.create(null, 4, 5, true, 1, 0);
      // No route is found to the walled-in tile, even with a limit of 180. A limit of 3 is too
      // small for (4, 9).
      assertFalse(new PathFollower(start, Cell.create(null, 8, 4, false, 1, 0), 180).hasNext());
      assertFalse(new PathFollower(start, Cell.create(null, 4, 9, false, 1, 0), 3).hasNext());
      PathFollower route = new PathFollower(start, Cell.create(null, 1, 1, false, 1, 0), 180);
      Cell last = route.current();
      // Each step must move one tile horizontally or vertically onto an unblocked tile, ending at
      // (1, 1).
      for (route.skipNode(); route.hasNext(); route.skipNode()) {
         Cell c = route.current();
         assertEquals(1, Math.abs(c.x - last.x) + Math.abs(c.y - last.y));
         assertFalse(view.isBlocked(c.x, c.y));
         last = c;
      }
      assertTrue(last.x == 1 && last.y == 1);
      player.planRoute(4, 8);
      // The first step of the route from (4, 5) to (4, 8) is +1 in y.
      assertArrayEquals(new int[] {0, 1}, player.nextRouteStep());
      GameEntity visitor = view.getObjectById(57);
      visitor.setPosX(4);
      visitor.setPosY(6);
      // The visitor's position is set to (4, 6), across the planned path. The next step then
      // throws with the moving-obstacle message.
      view.placeObject(visitor, 11, 11, false);
      try {
         player.nextRouteStep();
         fail();
      } catch (Exception e) {
         assertEquals("Failed due to moving obstacle", e.getMessage());
      }
   }

   @Test
   public void slotsTakenByOthersAreSkippedThenRefused() throws Exception {
      GameEntity sofa = view.getObjectById(10);
      int other = view.getObjectById(57).instanceId;
      // With slot 0 taken by the visitor, the player is sent to the sofa's other slot and ends at
      // (6, 9).
      sofa.slotOwners[0] = other;
      aimAt(sofa);
      frames(60, 0x100);
      assertTrue(player.isAt(6, 9));
      assertTrue(sofa.isSlotTakenByOther(0, player.instanceId));
      assertFalse(sofa.isSlotTakenByOther(1, player.instanceId));
      sofa.slotOwners[1] = other;
      aimAt(sofa);
      // With both slots taken there is no place left, so the refusal popup appears and no commands
      // stay queued.
      frames(3, 0x100);
      Popup popup = (Popup) ((Vector) get(GameEngine.getInstance(), "actors")).lastElement();
      assertEquals("You can't get there.", popup.text);
      assertFalse(player.hasPendingCommands());
   }

   /**
    * An 8x8 square of one colour with its pivot at bottom centre, so y is both the depth used for
    * ordering and the bottom edge.
    */
   TreeNode sprite(int rgb, int x, int depth) {
      TreeNode n = new TreeNode(true);
      int[] px = new int[64];
      java.util.Arrays.fill(px, rgb);
      n.image = Image.createRGBImage(px, 8, 8, false);
      n.width = n.height = 8;
      n.pivotX = 4;
      n.pivotY = 8;
      n.x = x;
      n.y = depth;
      view.addSprite(n, false);
      return n;
   }

   int pixel(int x, int y) {
      screen.getGraphics().setClip(0, 0, 240, 320);
      view.drawTiles(screen.getGraphics());
      int[] rgb = new int[1];
      // World coordinates become image pixels by subtracting the view's offset.
      screen.getRGB(rgb, 0, 1, x - view.viewX, y - view.viewY, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void deeperSpritesAndTilesCoverShallowerOnes() {
      frames(1, 0);
      view.camY -= 50; // the closet in view
      frames(1, 0);
      TreeNode a = sprite(0xFF0000, 8, 200);
      sprite(0x0000FF, 12, 202);
      // Red spans x 4 to 12 and y 192 to 200, blue x 8 to 16 and y 194 to 202, so (10, 196) lies
      // in both. At depth 202 blue is deeper and covers red, and at depth 204 red covers blue.
      assertEquals(0x0000FF, pixel(10, 196));
      a.y = 204;
      assertEquals(0xFF0000, pixel(10, 196));
      // behind the closet's front wall (8, 5), then in front of it
      TreeNode b = sprite(0x00FF00, 48, 100);
      assertTrue(pixel(48, 96) != 0x00FF00);
      b.y = 130;
      // Moving y from 100 to 130 with pivotY 38 keeps the top at 92, the same as 100 - 8. Only the
      // depth changes, so green now draws in front of the closet's wall.
      b.pivotY = 38;
      assertEquals(0x00FF00, pixel(48, 96));
   }
}
