package jukebox;

import javax.microedition.midlet.MIDlet;

/** The jukebox's one MIDlet. */
public final class CMIDlet extends MIDlet {

    /**
     * Set by the constructor; the jukebox and the lot game reach the display and notifyDestroyed
     * through it.
     */
    public static CMIDlet instance;

    private boolean started;

    public CMIDlet() {
        instance = this;
    }

    /** Called again on resume: the jukebox shows on the first start only. */
    protected final void startApp() {
        if (!started) {
            started = true;
            Jukebox.returnToMenu();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
    }
}
