/*
 * A full-screen canvas that, between start and stop, repaints every 100 ms on its own thread. For
 * 3 seconds after start it shows the splash image. After that it shows the title and logo, and the
 * flags image until a key is pressed.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the splash: the publisher's logo, then the game's title and logo
public final class SplashView extends Canvas implements Runnable {
   public Image splashImage;
   public Image titleImage;
   public Image logoImage;
   public Image flagsImage;
   public String locale;
   public int loadStep;
   private Thread thread;
   private long startTime;

   public void init() {
      this.setFullScreenMode(true);
   }

   /**
    * splashImage, titleImage and logoImage need to be set before this, since paint draws them
    * without a null check.
    */
   public void start() {
      this.startTime = System.currentTimeMillis();
      this.thread = new Thread(this);
      this.thread.start();
   }

   public void stop() {
      this.thread = null;
   }

   public void run() {
      // The loop ends once stop clears thread or a later start replaces it.
      while(this.thread == Thread.currentThread()) {
         this.repaint();
         try {
            Thread.sleep(100L);
         } catch (InterruptedException e) {
         }
      }

   }

   protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      // Until 3000 ms after start, only the splash image is drawn.
      if(System.currentTimeMillis() - this.startTime < 3000L) {
         g.drawImage(this.splashImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }

      g.drawImage(this.titleImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
      g.drawImage(this.logoImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      if(this.flagsImage != null && this.loadStep == 0) {
         g.drawImage(this.flagsImage, 120, 300, Graphics.HCENTER | Graphics.BOTTOM);
      }

   }

   // any key chooses the language
   protected void keyPressed(int keyCode) {
      this.loadStep = 1;
   }
}
