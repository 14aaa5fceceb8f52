/*
 * Startup screen: showSplash loads the splash images, shows a SplashView and starts a loader
 * thread. run gets the GameEngine, loads storage and recovers it when a RecordStoreException is
 * thrown. It then holds the splash for at least six seconds, configures the engine and may save
 * slot 0. The static splashActive flag sends later showSplash calls straight to
 * engine.configure(false, true). Any exception brings up an error Form whose OK command quits.
 * prepareData and onFinish are empty hooks called by run.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

public class SplashScreen extends AppBase implements CommandListener, Runnable {
    /**
     * Static, and assigned only in run, so it is null until the loader thread gets that far.
     */
    public static GameEngine engine;
    private String gameName;
    private Form errorForm;
    private StringItem errorItem;
    private Command okCommand;
    private Thread loaderThread;
    private SplashView splashView;
    private long startTime;
    /**
     * Static, so it outlives instances; it becomes false only after run finishes loading.
     * splashLoaded is reset by each constructor.
     */
    private static boolean splashActive = true;
    private static boolean splashLoaded;

    public SplashScreen() {
        splashLoaded = false;
    }

    public void prepareData() throws IOException {
    }

    /**
     * The first call builds the view and starts the loader. Later calls during loading only
     * re-show the view once its title image exists. The flags image and locale are loaded only
     * when Assets.vibrateOn is set, the same flag that makes run wait for the view.
     */
    public final void showSplash() {
        try {
            if (splashActive) {
                if (!splashLoaded) {
                    splashLoaded = true;
                    this.splashView = new SplashView();
                    this.splashView.init();
                    this.splashView.titleImage = Image.createImage(new StringBuffer().append(Strings.imagePath).append("title.png").toString());
                    this.splashView.logoImage = Image.createImage(new StringBuffer().append(Strings.imagePath).append("logo.png").toString());
                    if (Assets.vibrateOn) {
                        this.splashView.flagsImage = Image.createImage(new StringBuffer().append(Strings.imagePath).append("flags.png").toString());
                        this.splashView.locale = AppBase.getSystemProperty("microedition.locale");
                    }
                    this.splashView.splashImage = Image.createImage(Assets.logoPath);
                    AppBase.getDisplay().setCurrent(this.splashView);
                    // Taken before the thread starts, so the minimum display time counts from when
                    // the splash appears.
                    this.startTime = System.currentTimeMillis();
                    this.splashView.start();
                    startThread();
                    return;
                } else if (this.splashView != null && this.splashView.titleImage != null) {
                    AppBase.getDisplay().setCurrent(this.splashView);
                    return;
                }
            } else {
                this.engine.configure(false, true);
                return;
            }
            return;
        } catch (Exception e) {
            showError(e);
        }
    }

    public final void startThread() {
        this.loaderThread = new Thread(this);
        this.loaderThread.start();
    }

    /**
     * Flush failures are swallowed and logged only while Assets.exiting is set.
     */
    public final void flushRecords() {
        try {
            this.engine.flush();
        } catch (Exception e) {
            if (Assets.exiting) {
                GameEngine.log("DM.PA.1: ", e);
            }
        }
    }

    public final void handleExit(boolean exit) {
        if (!exit) {
            return;
        }
    }

    private void showError(Exception e) {
        // gameName is still null if the failure comes before run assigns it.
        String message = new StringBuffer().append(Strings.errorPrefix).append("'").append(this.gameName).append("'... ").append(e).toString();
        this.errorForm = new Form(Strings.errorTitle);
        this.errorItem = new StringItem(null, message);
        this.okCommand = new Command(Strings.okLabel, Command.EXIT, 0);
        this.errorForm.append(this.errorItem);
        this.errorForm.addCommand(this.okCommand);
        this.errorForm.setCommandListener(this);
        AppBase.getDisplay().setCurrent(this.errorForm);
        e.printStackTrace();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Only the OK command of the error form leads to quitting.
        if (command != this.okCommand) {
            return;
        }
        try {
            handleExit(true);
            AppBase.quit();
        } catch (Exception e) {
        }
    }

    public void run() {
        // Polls every 100 ms until the view reports a nonzero loadStep, then restarts the clock so
        // the minimum time counts from there.
        if (Assets.vibrateOn) {
            while (this.splashView.loadStep == 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            this.startTime = System.currentTimeMillis();
        }
        try {
            this.gameName = "BEJEWELED";
            this.engine = GameEngine.getInstance();
            this.engine.attach(this);
            Thread.yield();
            prepareData();
            // True only when load throws a RecordStoreException and recover returns true; slot 0
            // is then saved after configure.
            boolean hasSave = false;
            try {
                this.engine.getStorage().load();
            } catch (RecordStoreException e) {
                hasSave = this.engine.getStorage().recover(true);
            }
            // Pads to six seconds; for example, 2500 ms elapsed sleeps 3500 ms.
            long elapsed = System.currentTimeMillis() - this.startTime;
            long minTime = 6000;
            if (elapsed < minTime) {
                Thread.sleep(minTime - elapsed);
            }
            onFinish();
            this.splashView.stop();
            // Cleared before configure, so a showSplash call from then on goes to the engine
            // instead of the splash.
            splashActive = false;
            this.engine.configure(true, true);
            if (hasSave) {
                SaveManager.getInstance().save(this.engine.getSlot((byte) 0), Strings.saveName);
            }
        } catch (Exception e) {
            showError(e);
        }
    }

    public void onFinish() {
    }
}
