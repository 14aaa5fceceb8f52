/*
 * Holds static game state: the constructor captures the MIDlet and creates the Engine, tick
 * forwards to that engine once it exists, and reportError sends the player back to the jukebox
 * menu.
 */
package game;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;
import jukebox.Jukebox;

public final class GameApp {

    public static CMIDlet midlet;
    public static Engine engine;
    public static volatile boolean running = true;
    public static volatile boolean ready = false;

    public GameApp() {
        midlet = CMIDlet.instance;
        engine = new Engine();
        Display.getDisplay(GameApp.midlet);
    }

    public static void tick() {
        if (engine != null) {
            engine.tick();
        }
    }

    public static void reportError(final String message) {
        // Null, empty and one-character messages are ignored and do not leave the game.
        if (message == null || message.length() <= 1) {
            return;
        }

        Jukebox.returnToMenu();
    }
}
