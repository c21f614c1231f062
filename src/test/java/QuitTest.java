import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Ends the MIDlet, so it runs apart from the other tests.
public class QuitTest extends HostedGame {
   /**
    * Stays empty until the host reports a message.
    */
   static String hostMessage = "";

   @Test
   public void exitAndGameChannelGoBackOrEndTheMIDlet() throws Exception {
      Message.addListener(new MessageListener() {
         public void showMessage(int level, String title, String text, Throwable e) {
            hostMessage = text;
         }
      });
      // Each entry is first left with the key that goes back to the menu; the other key ends the
      // MIDlet.
      openMenuEntry(6);
      frames(1);
      key(MainCanvas.SOFT_LEFT_KEY);
      assertEquals(MainCanvas.STATE_SELECT_MENU, MainCanvas.currentState);
      openMenuEntry(2);
      frames(1);
      key(MainCanvas.SOFT_RIGHT_KEY);
      assertEquals(MainCanvas.STATE_SELECT_MENU, MainCanvas.currentState);
      openMenuEntry(2);
      quitWith(MainCanvas.SOFT_LEFT_KEY);
      // The host shows the channel's address from a thread of its own.
      for(int i = 0; i < 100 && hostMessage.indexOf("localhost") < 0; ++i) {
         Thread.sleep(20L);
      }

      assertTrue(hostMessage, hostMessage.indexOf("http://localhost:8080/channel") >= 0);
      // The first quit ended the MIDlet, so it is started anew.
      startMIDlet();
      openMenuEntry(6);
      quitWith(MainCanvas.SOFT_RIGHT_KEY);
   }

   // The MIDlet is destroyed and the host's launcher takes the screen.
   static void quitWith(int keyCode) {
      // Set first so the check below shows the key itself cleared it.
      MainCanvas.active = true;
      key(keyCode);
      assertFalse(MainCanvas.active);
      assertTrue(MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
   }
}
