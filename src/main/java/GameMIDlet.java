import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
   static int ticks;
   static GameMIDlet instance;
   MainCanvas canvas;
   Thread loop;

   public void startApp() {
      instance = this;
      // startApp runs again after a pause, so the canvas and the loop thread are made only the
      // first time.
      if(this.canvas == null) {
         this.canvas = new MainCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      if(this.loop == null) {
         this.loop = new Thread(this);
         this.loop.start();
      }
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      MainCanvas.instance.optionsMenu.stopMusic();
   }

   // The game loop: about ten frames a second, the pace the screens' frame counts assume.
   public void run() {
      while(MainCanvas.active) {
         ++ticks;
         this.canvas.repaint();
         // serviceRepaints waits for the paint to finish, so each tick draws one whole frame
         // before the sleep.
         this.canvas.serviceRepaints();
         try {
            Thread.sleep(100L);
         } catch(InterruptedException e) {
         }
      }
   }

   public static void quit() {
      // Cleared first so the loop thread leaves its while on its next check.
      MainCanvas.active = false;
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }

   // Asks the phone to open the address held in the application property Channel-<n>.
   public static void openChannel(int n) {
      try {
         // Any exception from the request is ignored.
         instance.platformRequest(instance.getAppProperty("Channel-" + n));
      } catch(Exception e) {
      }
   }
}
