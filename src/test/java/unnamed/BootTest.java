/*
 * Walks the boot sequence in the order a user meets it. NAME_ASCENDING runs the a_ to d_ methods
 * in that order, so each one starts from the state the previous one left: a failed load, a first
 * boot with no save, exit and restart from the save, then paused time. startJukebox boots the
 * emulator once and deletes the save store, so b_ finds no save. Helpers poll the display, read a
 * screen's first command by reflection and read record 1 of the store.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the boot in the order a user meets it: one engine and one splash per program
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BootTest {

   @BeforeClass
   public static void startJukebox() throws Exception {
      if (jukebox.CMIDlet.instance == null) {
         org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "jukebox.CMIDlet"});
      }
      try {
         RecordStore.deleteRecordStore(Strings.saveName);
      } catch (RecordStoreException e) {
      }
   }

   /**
    * Polls every 20 ms until the current screen is a c or ms run out. It returns the current
    * screen either way, so callers check its type themselves.
    */
   static Displayable waitFor(Class c, long ms) throws Exception {
      long end = System.currentTimeMillis() + ms;
      while (!c.isInstance(AppBase.getDisplay().getCurrent()) && System.currentTimeMillis() < end) {
         Thread.sleep(20);
      }
      return AppBase.getDisplay().getCurrent();
   }

   // the one command of a screen, as its soft key would give it
   static Command command(Displayable d) throws Exception {
      // getCommands is reached by reflection, and the first element stands for the soft key's
      // command.
      Method m = Displayable.class.getDeclaredMethod("getCommands");
      m.setAccessible(true);
      return (Command) ((Vector) m.invoke(d)).elementAt(0);
   }

   static byte[] record() throws Exception {
      // Opened with createIfNecessary false, so a missing store throws instead of reading as
      // empty.
      RecordStore store = RecordStore.openRecordStore(Strings.saveName, false);
      byte[] data = store.getRecord(1);
      store.closeRecordStore();
      return data;
   }

   @Test
   public void a_failedLoadShowsErrorFormWhoseOkReturnsToJukebox() throws Exception {
      String path = Strings.imagePath;
      // The path is replaced only while showSplash runs, and restored before the wait so later
      // tests load normally.
      Strings.imagePath = "/missing/";
      SplashScreen splash = new SplashScreen();
      splash.showSplash();
      Strings.imagePath = path;
      Form form = (Form) waitFor(Form.class, 2000);
      assertEquals(Strings.errorTitle, form.getTitle());
      splash.commandAction(command(form), form);
      assertTrue(waitFor(List.class, 2000) instanceof List);
   }

   @Test
   public void b_bootWithoutSaveShowsSplashThenLotAndSavesFresh() throws Exception {
      long start = System.currentTimeMillis();
      new SplashScreen().showSplash();
      assertTrue(waitFor(SplashView.class, 2000) instanceof SplashView); // setCurrent is queued
      assertSame(GameEngine.getInstance(), waitFor(GameEngine.class, 9000));
      // From showSplash to the engine screen takes at least 6000 ms.
      assertTrue(System.currentTimeMillis() - start >= 6000);
      assertNotNull(Game.instance);
      Thread.sleep(300);
      // After a short pause, a fresh save holds 2 bytes.
      assertEquals(2, record().length);
   }

   @Test
   public void c_exitSavesAndNextStartSkipsSplashWithPlayerInPlace() throws Exception {
      GameEngine engine = GameEngine.getInstance();
      engine.commandAction(command(engine), engine);
      assertTrue(waitFor(List.class, 2000) instanceof List);
      // A copy is kept, because the load below may refill the live slot array.
      byte[] slot = (byte[]) engine.getSlot((byte) 0).clone();
      assertArrayEquals(slot, record());
      engine.getStorage().load(); // a new start of the program reads it
      assertArrayEquals(slot, engine.getSlot((byte) 0));
      new SplashScreen().showSplash();
      // With a save present, showSplash goes straight to the same engine within 500 ms.
      assertSame(engine, waitFor(GameEngine.class, 500));
      assertArrayEquals(slot, engine.getSlot((byte) 0));
   }

   @Test
   public void d_timeSpentPausedDoesNotCount() throws Exception {
      GameEngine engine = GameEngine.getInstance();
      Popup popup = new Popup("x");
      Popup.show(popup, 400);
      AppBase.quit(); // the jukebox hides the lot for a while
      Thread.sleep(600);
      AppBase.getDisplay().setCurrent(engine);
      Thread.sleep(200);
      // The 600 ms the jukebox hid the lot is longer than the popup's 400 ms. Even so, the popup
      // is not finished 200 ms after the engine is shown again.
      assertFalse(popup.finished);
      popup.start(false, System.currentTimeMillis());
      assertFalse(popup.finished);
      Thread.sleep(400);
      assertTrue(popup.finished);
   }
}
