package unnamed;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;
import jukebox.Jukebox;

// the lot game's base: it runs in the jukebox's MIDlet and quits to its menu
public class AppBase {
   public static Display getDisplay() {
      return Display.getDisplay(CMIDlet.instance);
   }

   /**
    * Quitting shows the jukebox menu instead of ending the MIDlet.
    */
   public static void quit() {
      Jukebox.returnToMenu();
   }

   public static String getSystemProperty(String key) {
      return System.getProperty(key);
   }
}
