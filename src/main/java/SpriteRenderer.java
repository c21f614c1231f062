/*
 * Loads images by number from /img/<id>.png on first use and caches them, and turns every draw
 * call into a queued item instead of drawing at once. Each draw method ends in queue, which fills
 * one slot with a kind, the image or string, a layer and up to nine ints; render later draws one
 * slot by index with the MIDP Graphics calls.
 */
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteRenderer {
   /**
    * At most this many items can be queued before they are rendered.
    */
   private static final int MAX_ITEMS = 512;
   private static final byte KIND_IMAGE = 0;
   private static final byte KIND_SHAPE = 1;
   private static final byte KIND_TEXT = 2;
   /**
    * Indexed by image id, so ids run from 0 to 127.
    */
   private static Image[] images = new Image[128];
   // Each paint queues its items here; MainCanvas.flushSprites sorts queueOrder by queueDepth and
   // renders them.
   static int queueCount;
   static int[] queueOrder = new int[MAX_ITEMS];
   static int[] queueDepth = new int[MAX_ITEMS];
   private static byte[] itemKind = new byte[MAX_ITEMS];
   /**
    * Per kind: image [0, x, y, sx, sy, w, h, anchor, transform]; shape [filled, x, y, w, h,
    * color]; text [0, x, y, anchor, color].
    */
   private static int[][] itemValues = new int[MAX_ITEMS][9];
   // The image or string of each item, held so that images freed before the flush still draw.
   private static Object[] itemSource = new Object[MAX_ITEMS];

   /**
    * Loads on first request and keeps the image; a missing file becomes a RuntimeException
    * carrying its path.
    */
   public static Image getImage(int id) {
      if(images[id] == null) {
         try {
            images[id] = Image.createImage("/img/" + id + ".png");
         } catch(IOException e) {
            throw new RuntimeException("/img/" + id + ".png");
         }
      }

      return images[id];
   }

   public static void freeImage(int id) {
      // The next getImage for this id reloads the file.
      images[id] = null;
   }

   public static void releaseAll() {
      for(int i = 0; i < images.length; ++i) {
         images[i] = null;
      }
   }

   public static void drawImage(int id, int x, int y, int anchor, byte transform, int layer) {
      drawClip(id, x, y, 0, 0, getImage(id).getWidth(), getImage(id).getHeight(), anchor, transform, layer);
   }

   public static void drawRegion(int id, int x, int y, int[] rect, int anchor, byte transform, int layer) {
      drawClip(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
   }

   public static void drawByteRegion(int id, int x, int y, byte[] rect, int anchor, byte transform, int layer) {
      drawClip(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
   }

   public static void drawClip(int id, int x, int y, int sx, int sy, int w, int h, int anchor, byte transform, int layer) {
      // getImage runs at queue time, so the image is loaded now and held in the slot.
      queue(KIND_IMAGE, getImage(id), layer, new int[]{0, x, y, sx, sy, w, h, anchor, transform});
   }

   public static void drawShape(byte kind, int x, int y, int w, int h, boolean filled, int anchor, int color, int layer) {
      // render draws this with fillRect or drawRect from x, y.
      queue(KIND_SHAPE, null, layer, new int[]{filled ? 1 : 0, x, y, w, h, color});
   }

   public static void drawText(byte kind, String text, int x, int y, int anchor, int color, int layer) {
      queue(KIND_TEXT, text, layer, new int[]{0, x, y, anchor, color});
   }

   private static void queue(byte kind, Object source, int layer, int[] values) {
      int i = queueCount++;
      // Starts as the identity so the layer sort has indexes to reorder.
      queueOrder[i] = i;
      queueDepth[i] = layer;
      itemKind[i] = kind;
      itemSource[i] = source;
      // Copies into the slot's nine-int row; shorter arrays leave older tail values, which render
      // does not read for that kind.
      System.arraycopy(values, 0, itemValues[i], 0, values.length);
   }

   public static void render(Graphics g, int index) {
      int[] v = itemValues[index];
      switch(itemKind[index]) {
         case KIND_IMAGE:
            // Transform 1 mirrors; any other value draws unmirrored.
            g.drawRegion((Image)itemSource[index], v[3], v[4], v[5], v[6], v[8] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, v[1], v[2], v[7]);
            break;
         case KIND_SHAPE:
            g.setColor(v[5]);
            if(v[0] == 1) {
               g.fillRect(v[1], v[2], v[3], v[4]);
            } else {
               g.drawRect(v[1], v[2], v[3], v[4]);
            }
            break;
         case KIND_TEXT:
            g.setColor(v[4]);
            g.drawString((String)itemSource[index], v[1], v[2], v[3]);
      }
   }
}
