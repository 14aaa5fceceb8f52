package jukebox;

import javax.microedition.midlet.MIDlet;

/** The jukebox's one MIDlet. */
public final class CMIDlet extends MIDlet {

    public static CMIDlet instance;

    public CMIDlet() {
        instance = this;
    }

    protected final void startApp() {
        Jukebox.returnToMenu();
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
    }
}
