import javax.microedition.lcdui.Graphics;

public class TitleScreen {
   private static final int TITLE_IMAGE = 53;

   public static void init() {
      SpriteRenderer.getImage(TITLE_IMAGE);
   }

   // The title shows for 20 frames, like a splash, then moves on as a key press would.
   public static void paint(Graphics g) {
      // Frames 1 to 19 draw; the 20th moves on without drawing.
      MainCanvas.frameCounter += 1;
      if(MainCanvas.frameCounter < 20) {
         MainCanvas.instance.drawBackdrop(16777215);
         // 1 | 2 centres the image on the 240x320 view.
         SpriteRenderer.drawImage(TITLE_IMAGE, 120, 160, 1 | 2, (byte)0, 1);
      } else {
         keyPressed(MainCanvas.KEY_0);
      }
   }

   public static void keyPressed(int keyCode) {
      // The title is not shown again, so its image is released.
      SpriteRenderer.freeImage(TITLE_IMAGE);
      MainCanvas.changeState(MainCanvas.STATE_SPLASH_FIRST);
   }
}
