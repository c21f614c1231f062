import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

// Starts GameMIDlet in MicroEmulator's headless phone, stops its loop, then drives frames and
// keys on the canvas that the MIDlet made. Each test class runs in a JVM of its own.
public abstract class HostedGame {
   static MainCanvas canvas;
   static GameWorld game;
   static Hero player;
   static Graphics g;
   static volatile boolean hostReady;

   @BeforeClass
   public static void startMIDlet() throws Exception {
      // Cleared so the wait below sees only the MIDlet started now, also on a restart.
      GameMIDlet.instance = null;
      // A quit leaves this false, so it is set before each start.
      MainCanvas.active = true;
      Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", "src/main/jad/game.jad", "GameMIDlet"});
      // Waits up to 100 × 50 ms, five seconds, for the MIDlet and its loop thread.
      for(int i = 0; i < 100 && (GameMIDlet.instance == null || GameMIDlet.instance.loop == null); ++i) {
         Thread.sleep(50L);
      }

      // Stops the loop so only the tests advance frames; join waits for its thread to end.
      MainCanvas.active = false;
      GameMIDlet.instance.loop.join();
      canvas = MainCanvas.instance;
      // The host shows the canvas from its event thread; the tests start once that thread has
      // run what was queued and painted what that asked for.
      Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
         public void run() {
            hostReady = true;
         }
      });
      while(!hostReady) {
         Thread.sleep(10L);
      }

      canvas.serviceRepaints();
      game = canvas.game;
      player = game.player;
      g = Image.createImage(240, 320).getGraphics();
   }

   @Before
   public void soundOn() {
      canvas.menuSelection = 0;
   }

   static void frames(int n) {
      for(int i = 0; i < n; ++i) {
         // translate is relative, so subtracting the current offset returns to the origin that
         // paint may have moved.
         g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
         canvas.paint(g);
      }
   }

   static void key(int keyCode) {
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
   }

   static void frameUntil(int state) {
      for(int i = 0; i < 200 && MainCanvas.currentState != state; ++i) {
         frames(1);
      }

      assertEquals(state, MainCanvas.currentState);
   }

   static void openMenuEntry(int entry) {
      MainCanvas.changeState(MainCanvas.STATE_SELECT_MENU);
      MainCanvas.frameCounter = entry;
      key(MainCanvas.FIRE_KEY);
   }

   static int track() {
      return canvas.optionsMenu.track;
   }
}
