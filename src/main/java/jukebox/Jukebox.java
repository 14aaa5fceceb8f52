/*
 * Shows a list of two games with an Exit command and starts the chosen one. The single instance is
 * built on the first returnToMenu and reused, so each later call puts the same list back on the
 * display.
 */
package jukebox;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import BRBO.Launcher;
import game.GameApp;
import unnamed.SplashScreen;

/** The menu of games; leaving a game comes back here. */
public final class Jukebox implements CommandListener {

    private static Jukebox instance;

    final List menu = new List("Jukebox", List.IMPLICIT);
    final Command exit = new Command("Exit", Command.EXIT, 1);

    private Jukebox() {
        menu.append("Pool", null);
        menu.append("Lot", null);
        menu.addCommand(exit);
        menu.setCommandListener(this);
    }

    public static void returnToMenu() {
        if (instance == null) {
            instance = new Jukebox();
        }
        Display.getDisplay(CMIDlet.instance).setCurrent(instance.menu);
    }

    public final void commandAction(final Command c, final Displayable d) {
        if (c == exit) {
            CMIDlet.instance.notifyDestroyed();
            return;
        }
        // An IMPLICIT list reports a selection as its select command, so every command except Exit
        // arrives here; index 0 builds GameApp only while engine is null, but creates a new
        // Launcher on each choice.
        switch (menu.getSelectedIndex()) {
            case 0:
                if (GameApp.engine == null) {
                    new GameApp();
                }
                new Launcher();
                Launcher.show();
                break;
            case 1:
                new SplashScreen().showSplash();
                break;
        }
    }
}
