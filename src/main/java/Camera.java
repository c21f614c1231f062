public class Camera {
   // The world point drawn at the screen's top left.
   static int offsetX;
   static int offsetY;
   static int viewWidth = 240;
   static int viewHeight = 320;

   public static void setOffset(int x, int y) {
      offsetX = x;
      offsetY = y;
   }

   /**
    * The offsets are static, so resetting any Camera moves the one shared view.
    */
   public void reset() {
      setOffset(0, 0);
   }
}
