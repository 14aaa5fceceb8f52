/*
 * Keeps the MIDlet, its Display and one game canvas in static fields. show fetches the display
 * lazily; on its first call it creates the canvas, makes it current and starts a thread running
 * it, and later calls only bring it back to the screen. show relies on midlet, which the
 * constructor sets. release returns to the jukebox menu.
 */
package BRBO;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;
import jukebox.Jukebox;

public final class Launcher {

    public static CMIDlet midlet;
    public static GameCanvas canvas = null;
    public static Display display = null;

    public Launcher() {
        System.gc();
        midlet = CMIDlet.instance;
    }

    /** Shows the game canvas, creating it and starting its thread on first use. */
    public static void show() {
        if (Launcher.display == null) {
            Launcher.display = Display.getDisplay(Launcher.midlet);
        }

        // Only the first call creates the canvas and starts its thread, so one game loop runs
        // however often show is called.
        if (Launcher.canvas == null) {
            Launcher.canvas = new GameCanvas();
            Launcher.display.setCurrent(Launcher.canvas);
            new Thread(Launcher.canvas).start();
            return;
        }

        Launcher.display.setCurrent(Launcher.canvas);
    }

    public static void release() {
        Jukebox.returnToMenu();
    }
}
