package game;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import jukebox.CMIDlet;
import jukebox.Jukebox;

/** Starts the program headless once and drives it as a user would. */
final class Boot {

    interface Cond {
        boolean ok();
    }

    static void start() throws Exception {
        // The emulator is started only once, and later tests reuse the running MIDlet.
        if (CMIDlet.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "jukebox.CMIDlet"});
        }
    }

    static Displayable current() {
        return Display.getDisplay(CMIDlet.instance).getCurrent();
    }

    /** Chooses the pool game in the jukebox menu (shown first when needed). */
    static void choosePool() throws Exception {
        Jukebox.returnToMenu();
        // The field is read by reflection because the test can't reach it directly.
        final Field f = Jukebox.class.getDeclaredField("instance");
        f.setAccessible(true);
        waitFor(() -> current() instanceof List);
        ((Jukebox) f.get(null)).commandAction(List.SELECT_COMMAND, current());
        waitFor(() -> GameApp.ready);
    }

    /** A key as the canvas hands it over, then a frame. */
    static void key(final int code, final int action) {
        GameApp.engine.keyPressed(code, action);
        GameApp.engine.tick();
    }

    static boolean waitFor(final Cond c) throws InterruptedException {
        // Gives up after 100 polls of 50 ms, about five seconds, and returns the last check so
        // callers can assert on it.
        for (int i = 0; i < 100 && !c.ok(); i++) {
            Thread.sleep(50);
        }
        return c.ok();
    }

    /** Sound on and the menu's track from its start, once no older request is on its way. */
    static void startMusic() throws InterruptedException {
        // The engine's lock is held so that clearing, stopping and requesting happen as one step.
        synchronized (GameApp.engine) {
            // -1 means no sound request is pending; the tests wait for this value after each
            // screen change.
            Engine.soundRequest = -1;
            waitFor(() -> MidiPlayer.pendingTrack == -1);
            MidiPlayer.stopAll();
            Engine.soundEnabled = true;
            Engine.requestMusic();
        }
        org.junit.Assert.assertTrue(waitFor(() -> MidiPlayer.getCurrentTrack() == Engine.MENU_TRACK));
    }

    static Image paint() {
        final Image img = Image.createImage(240, 320);
        GameApp.engine.paint(img.getGraphics());
        return img;
    }

    static int rgb(final Image img, final int x, final int y) {
        final int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte so pixels compare as plain 0xRRGGBB.
        return px[0] & 0xFFFFFF;
    }
}
