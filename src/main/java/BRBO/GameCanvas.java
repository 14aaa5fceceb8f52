package BRBO;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.Engine;
import game.GameApp;

/** Full-screen canvas of the pool game; its thread runs the frame loop. */
public final class GameCanvas extends Canvas implements Runnable {

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * serviceRepaints waits for paint, so every tick is painted before the next one. With the 50
     * ms sleep, that is at most about 20 frames a second.
     */
    public final void run() {
        while (GameApp.running) {
            GameApp.tick();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
    }

    protected final void paint(final Graphics g) {
        // Engine sets ready only at the end of its constructor. Until then, paints and keys are
        // ignored.
        if (GameApp.ready) {
            GameApp.engine.paint(g);
        }
    }

    protected final void keyPressed(final int keyCode) {
        if (GameApp.ready) {
            GameApp.engine.keyPressed(keyCode, getGameAction(keyCode));
        }
    }

    protected final void keyRepeated(final int keyCode) {
        // A held key acts as repeated presses.
        keyPressed(keyCode);
    }

    /** Shown again from the jukebox: the music of the current screen starts again. */
    protected final void showNotify() {
        if (GameApp.ready) {
            Engine.requestMusic();
        }
    }
}
