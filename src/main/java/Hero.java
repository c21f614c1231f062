public class Hero {
   // The player image is a plain grid of 32x48 cells, eight to a row; frame n is cell n.
   private static final int IMAGE = 10;
   private static final int CELL_WIDTH = 32;
   private static final int CELL_HEIGHT = 48;
   static final byte ACTION_STAND = 0;
   static final byte ACTION_WALK = 1;
   /**
    * Walking uses frames 1 and 2 in turn.
    */
   static final byte ACTION_JUMP = 3;
   static final byte ACTION_ATTACK = 4;
   static final byte ACTION_SPECIAL = 6;
   // Standing ready, as a stage starts; it lasts until the player moves.
   static final byte ACTION_READY = 9;
   boolean locked;
   boolean frozen;
   int hp;
   int level;
   int exp;
   int expToNext;
   int skillPoints;
   int gold;
   int killCount;
   int x;
   /**
    * Screen y of the feet: GameWorld.GROUND on the floor, smaller when higher.
    */
   int y;
   int vx;
   int vy;
   // The held walking direction: -1 left, 0 none, 1 right.
   int walk;
   boolean facingLeft;
   // Jumps made since leaving the ground; zero while standing on it.
   int jumps;
   /**
    * 0 or 1, the index into GameWorld's weapon tables.
    */
   int weapon;
   boolean transformed;
   /**
    * Frames left before contact can hurt again; odd values hide the sprite.
    */
   int hurtTime;
   byte action;
   int actionTime;

   public void setAction(byte action) {
      this.action = action;
      this.actionTime = 0;
   }

   public int maxHp() {
      // Level 0 has 100, level 2 has 140.
      return 100 + 20 * this.level;
   }

   // Transformed, the player walks and leaps twice as fast.
   public int speed() {
      return this.transformed ? 8 : 4;
   }

   // Back to the stage start with full hp, standing still.
   public void reset() {
      // Level, exp, gold, the weapon and the action carry over.
      this.x = 40;
      this.y = GameWorld.GROUND;
      this.vx = 0;
      this.vy = 0;
      this.walk = 0;
      this.jumps = 0;
      this.facingLeft = false;
      this.transformed = false;
      this.hurtTime = 0;
      this.hp = this.maxHp();
   }

   public void drawPose(int x, int y, int pose, boolean mirrored, int layer) {
      this.drawFrame(pose, x, y, 4 | 32, mirrored, layer);
   }

   public void drawFrame(int frame, int x, int y, int anchor, boolean mirrored, int layer) {
      // Frame 17 is column 1 of row 2, so its source is (32, 96).
      SpriteRenderer.drawClip(IMAGE, x, y, frame % 8 * CELL_WIDTH, frame / 8 * CELL_HEIGHT, CELL_WIDTH, CELL_HEIGHT, anchor, (byte)(mirrored ? 1 : 0), layer);
   }
}
