/*
 * Runs one side-scrolling stage. loadLevel sizes the stage and places its enemies and any boss;
 * update, called once a frame, moves the player, steps enemies toward it, applies contact damage,
 * ages hit effects, scrolls the camera and ends the stage on death or when every enemy is down.
 * Key handlers set the walk direction and start jumps, attacks and the special strike, which go
 * through hitEnemy for damage, effects, rewards and level-ups. draw queues the scene through
 * SpriteRenderer, and the stage plus player stats persist in a record store between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

public class GameWorld {
   static final int GROUND = 280;
   /**
    * Once stage passes this, saveProgress writes nothing, so the stored record keeps the previous
    * save.
    */
   static final int LAST_STAGE = 25;
   private static final String SAVE_NAME = "progress";
   private static final int ENEMY_IMAGE = 11;
   private static final int EFFECT_IMAGE = 12;
   /**
    * loadLevel fills 3 + stage / 3 slots plus one for a boss; at stage 25 that is 3 + 8 + 1 = 12
    * of these 16.
    */
   private static final int MAX_ENEMIES = 16;
   /**
    * Effect slots form a ring that hitEnemy overwrites in turn.
    */
   private static final int MAX_EFFECTS = 16;
   private static final int GRAVITY = 2;
   /**
    * A jump starts at vy = -16 and gains 2 a frame, so y after n frames is 280 - 16n + n(n - 1),
    * which first reaches GROUND at n = 17.
    */
   private static final int JUMP_SPEED = 16;
   private static final int[] BOSS_STAGES = new int[]{6, 13, 18, 25};
   // Key 7 switches between a short heavy weapon and a long light one.
   private static final int[] WEAPON_REACH = new int[]{40, 72};
   private static final int[] WEAPON_DAMAGE = new int[]{3, 2};
   /**
    * Counts update calls; drives the walk and enemy animation frames.
    */
   static int timer;
   Camera camera;
   Hero player;
   int stage;
   boolean firstEntry;
   int stageLength;
   int enemyCount;
   int[] enemyX;
   int[] enemyHp;
   int enemyDamage;
   // The boss's slot in the enemy arrays, or -1 on a stage without one.
   int bossIndex;
   /**
    * effectTime runs from 0 to 4 per slot, and 4 means idle; nextEffect is the slot the next hit
    * takes.
    */
   int[] effectX;
   int[] effectY;
   int[] effectFrame;
   int[] effectTime;
   int nextEffect;

   public GameWorld() {
      this.camera = new Camera();
      this.player = new Hero();
      this.enemyX = new int[MAX_ENEMIES];
      this.enemyHp = new int[MAX_ENEMIES];
      this.effectX = new int[MAX_EFFECTS];
      this.effectY = new int[MAX_EFFECTS];
      this.effectFrame = new int[MAX_EFFECTS];
      this.effectTime = new int[MAX_EFFECTS];
   }

   public void showDialog(int chapter) {
      MainCanvas.instance.chapter = (byte)chapter;
      MainCanvas.instance.dialogReady = true;
      MainCanvas.changeState(MainCanvas.STATE_DIALOG);
   }

   // Builds the current stage: later stages are longer, with more and stronger enemies, and the
   // boss stages end with a boss.
   public void loadLevel() {
      // Example, stage 6: length 1080, 3 + 2 = 5 regular enemies with 9 hp, contact damage 11,
      // then a boss at x 1020 with 60 hp.
      this.stageLength = 720 + this.stage * 60;
      this.enemyCount = 3 + this.stage / 3;
      this.enemyDamage = 5 + this.stage;
      for(int i = 0; i < this.enemyCount; ++i) {
         // Multiplies before dividing; at stage 0 (length 720, 3 enemies) they stand at 240, 373
         // and 506.
         this.enemyX[i] = 240 + i * (this.stageLength - 320) / this.enemyCount;
         this.enemyHp[i] = 3 + this.stage;
      }

      // Reset here because the previous stage's value would otherwise carry over.
      this.bossIndex = -1;
      for(int i = 0; i < BOSS_STAGES.length; ++i) {
         if(BOSS_STAGES[i] == this.stage) {
            // The boss takes the slot after the regular enemies and raises enemyCount, so every
            // loop over enemyCount includes it.
            this.bossIndex = this.enemyCount++;
            this.enemyX[this.bossIndex] = this.stageLength - 60;
            this.enemyHp[this.bossIndex] = 30 + 5 * this.stage;
         }
      }

      // Marks all effect slots idle so effects left from the last stage stop drawing.
      for(int i = 0; i < MAX_EFFECTS; ++i) {
         this.effectTime[i] = 4;
      }

      this.camera.reset();
   }

   /**
    * Order matters: the player moves before enemies measure their distance to it, and the camera
    * is placed from the moved position.
    */
   public void update(Graphics g) {
      ++timer;
      Hero p = this.player;
      if(!p.frozen) {
         this.movePlayer();
      }

      int alive = 0;
      // 2 px a frame up to stage 8, 3 from stage 9, 4 from stage 18.
      int speed = 2 + this.stage / 9;
      for(int i = 0; i < this.enemyCount; ++i) {
         if(this.enemyHp[i] > 0) {
            ++alive;
            // Enemies in view walk at the player and hurt it on contact.
            int dx = p.x - this.enemyX[i];
            // Within 12 px, or a screen width or more away, an enemy stands still.
            if(dx > 12 && dx < Camera.viewWidth) {
               this.enemyX[i] += speed;
            } else if(dx < -12 && dx > -Camera.viewWidth) {
               this.enemyX[i] -= speed;
            }

            // Contact needs |dx| < 24 and the player under 40 px above GROUND; hurtTime 10 then
            // blocks further hits for 10 frames, and the boss deals double.
            if(dx < 24 && dx > -24 && GROUND - p.y < 40 && p.hurtTime == 0) {
               p.hp -= i == this.bossIndex ? 2 * this.enemyDamage : this.enemyDamage;
               p.hurtTime = 10;
            }
         }
      }

      // Counted down after the contact check, so a hit taken this frame already reaches 9 before
      // the next.
      if(p.hurtTime > 0) {
         --p.hurtTime;
      }

      for(int i = 0; i < MAX_EFFECTS; ++i) {
         if(this.effectTime[i] < 4) {
            ++this.effectTime[i];
         }
      }

      // Centres the player, clamped to 0..stageLength - 240; at length 720, x 400 gives 280 and x
      // 720 gives 480.
      int cameraX = Math.max(0, Math.min(p.x - Camera.viewWidth / 2, this.stageLength - Camera.viewWidth));
      Camera.setOffset(cameraX, 0);
      // Locking and freezing stop key input and movement; only a surviving player advances the
      // stage and saves, a dead one keeps its stage number.
      if(p.hp <= 0 || alive == 0) {
         p.locked = true;
         p.frozen = true;
         if(p.hp > 0) {
            ++this.stage;
            this.saveProgress();
         }

         MainCanvas.changeState(MainCanvas.STATE_PANEL_IN);
      }
   }

   /**
    * Airborne motion comes first, so a held walk key doesn't steer a jump; x always ends clamped
    * 16 px inside the stage edges.
    */
   private void movePlayer() {
      Hero p = this.player;
      ++p.actionTime;
      if(p.jumps > 0) {
         p.x += p.vx;
         p.y += p.vy;
         p.vy += GRAVITY;
         if(p.y >= GROUND) {
            p.y = GROUND;
            p.vx = 0;
            p.vy = 0;
            p.jumps = 0;
            p.setAction(Hero.ACTION_STAND);
         }
      } else if(p.walk != 0) {
         p.x += p.walk * p.speed();
         // Alternates walk frames 1 and 2 by timer parity.
         p.action = (byte)(Hero.ACTION_WALK + timer % 2);
      } else if(p.action != Hero.ACTION_READY && p.actionTime > 2) {
         p.setAction(Hero.ACTION_STAND);
      }

      p.x = Math.max(16, Math.min(p.x, this.stageLength - 16));
   }

   public void draw(Graphics g, boolean hud) {
      // Subtracts the current translation so the result is exactly (-offsetX, -offsetY), whatever
      // translation g had.
      g.translate(0 - Camera.offsetX - g.getTranslateX(), 0 - Camera.offsetY - g.getTranslateY());
      SpriteRenderer.drawShape((byte)1, Camera.offsetX, Camera.offsetY, Camera.viewWidth, Camera.viewHeight, true, 20, 3158144, 0);
      // The ground strip spans the whole stage from GROUND to the bottom of the view.
      SpriteRenderer.drawShape((byte)1, 0, GROUND, this.stageLength, Camera.viewHeight - GROUND, true, 20, 6964019, 1);
      for(int i = 0; i < this.enemyCount; ++i) {
         if(this.enemyHp[i] > 0) {
            // Enemies right of the player are mirrored so they face it.
            byte mirrored = (byte)(this.enemyX[i] > this.player.x ? 1 : 0);
            if(i == this.bossIndex) {
               // The boss is one 96x48 clip; regular enemies alternate two 32x48 frames every two
               // ticks.
               SpriteRenderer.drawClip(ENEMY_IMAGE, this.enemyX[i], GROUND, 0, 48, 96, 48, 1 | 32, mirrored, 20);
            } else {
               SpriteRenderer.drawClip(ENEMY_IMAGE, this.enemyX[i], GROUND, timer / 2 % 2 * 32, 0, 32, 48, 1 | 32, mirrored, 20);
            }
         }
      }

      Hero p = this.player;
      // A hurt player blinks.
      if(p.hurtTime % 2 == 0) {
         // Transformed frames sit 16 cells later, two rows further down the player image.
         p.drawFrame(p.action + (p.transformed ? 16 : 0), p.x, p.y, 1 | 32, p.facingLeft, 21);
      }

      for(int i = 0; i < MAX_EFFECTS; ++i) {
         if(this.effectTime[i] < 4) {
            // Start frame plus age plays four consecutive cells: a normal hit shows cells 0-3, the
            // special strike 8-11.
            this.drawEffect(this.effectX[i], this.effectY[i], this.effectFrame[i] + this.effectTime[i], false, 22);
         }
      }

      if(hud) {
         // Placed at the camera offset so the HUD stays at the screen's top left.
         SpriteRenderer.drawText((byte)4, "生命 " + p.hp + "/" + p.maxHp() + "  等级 " + p.level, Camera.offsetX + 4, Camera.offsetY + 4, 20, 16777215, 1000);
         SpriteRenderer.drawText((byte)4, "经验 " + p.exp + "/" + p.expToNext + "  金币 " + p.gold, Camera.offsetX + 4, Camera.offsetY + 24, 20, 16777215, 1000);
      }
   }

   public void drawEffect(int x, int y, int id, boolean mirrored, int layer) {
      // The effect image is a grid of 48x48 cells, four to a row, picked row-major by id.
      SpriteRenderer.drawClip(EFFECT_IMAGE, x, y, id % 4 * 48, id / 4 * 48, 48, 48, 4 | 32, (byte)(mirrored ? 1 : 0), layer);
   }

   public void onKeyPressed(int keyCode) {
      Hero p = this.player;
      if(p.locked) {
         return;
      }

      switch(keyCode) {
         case MainCanvas.LEFT_KEY:
         case MainCanvas.KEY_4:
            p.walk = -1;
            p.facingLeft = true;
            break;
         case MainCanvas.RIGHT_KEY:
         case MainCanvas.KEY_6:
            p.walk = 1;
            p.facingLeft = false;
            break;
         case MainCanvas.KEY_1:
            this.jump(-1);
            break;
         case MainCanvas.KEY_2:
            this.jump(0);
            break;
         case MainCanvas.KEY_3:
            this.jump(1);
            break;
         case MainCanvas.FIRE_KEY:
         case MainCanvas.KEY_5:
            this.attack();
            break;
         case MainCanvas.KEY_7:
            // Toggles between 0 and 1, the indexes of WEAPON_REACH and WEAPON_DAMAGE.
            p.weapon = 1 - p.weapon;
            break;
         case MainCanvas.KEY_8:
            this.specialAttack();
            break;
         case MainCanvas.KEY_9:
            p.transformed = !p.transformed;
            break;
         case MainCanvas.SOFT_RIGHT_KEY:
            MainCanvas.changeState(MainCanvas.STATE_PAUSE_MENU);
      }
   }

   public void onKeyReleased(int keyCode) {
      Hero p = this.player;
      // Stops only when the released key matches the current direction, so releasing left after
      // pressing right keeps walking right.
      if(p.walk == -1 && (keyCode == MainCanvas.LEFT_KEY || keyCode == MainCanvas.KEY_4) || p.walk == 1 && (keyCode == MainCanvas.RIGHT_KEY || keyCode == MainCanvas.KEY_6)) {
         p.walk = 0;
      }
   }

   // Transformed, the player can jump once more in the air.
   private void jump(int direction) {
      Hero p = this.player;
      // A second jump mid-air restarts vy at -16 wherever the first had reached.
      if(p.jumps < (p.transformed ? 2 : 1)) {
         ++p.jumps;
         p.vy = -JUMP_SPEED;
         // Horizontal speed is fixed at takeoff: 4, or 8 transformed.
         p.vx = direction * p.speed();
         if(direction != 0) {
            p.facingLeft = direction < 0;
         }

         p.setAction(Hero.ACTION_JUMP);
      }
   }

   private void attack() {
      Hero p = this.player;
      p.setAction(Hero.ACTION_ATTACK);
      int direction = p.facingLeft ? -1 : 1;
      for(int i = 0; i < this.enemyCount; ++i) {
         // Distance in the facing direction; the attack hits every live enemy from 0 to the
         // weapon's reach ahead, and only when the player is under 48 px above GROUND. Example,
         // level 0, short weapon: an enemy 30 px ahead takes 3, one 60 px ahead is out of reach.
         int ahead = (this.enemyX[i] - p.x) * direction;
         if(this.enemyHp[i] > 0 && ahead >= 0 && ahead <= WEAPON_REACH[p.weapon] && GROUND - p.y < 48) {
            this.hitEnemy(i, WEAPON_DAMAGE[p.weapon] + p.level, 0);
            // Knocks the enemy 16 px on, the one just killed as well.
            this.enemyX[i] += direction * 16;
         }
      }
   }

   // Strikes every enemy on screen for one skill point.
   private void specialAttack() {
      Hero p = this.player;
      if(p.skillPoints > 0) {
         --p.skillPoints;
         p.setAction(Hero.ACTION_SPECIAL);
         for(int i = 0; i < this.enemyCount; ++i) {
            if(this.enemyHp[i] > 0 && this.enemyX[i] >= Camera.offsetX && this.enemyX[i] <= Camera.offsetX + Camera.viewWidth) {
               // Deals 10 + 2 per level and plays effect cells from 8.
               this.hitEnemy(i, 10 + 2 * p.level, 8);
            }
         }
      }
   }

   private void hitEnemy(int i, int damage, int effect) {
      Hero p = this.player;
      this.enemyHp[i] -= damage;
      // The effect is 48 px wide and anchored left and bottom, so x - 24 centres it on the enemy.
      this.effectX[this.nextEffect] = this.enemyX[i] - 24;
      this.effectY[this.nextEffect] = GROUND - 8;
      this.effectFrame[this.nextEffect] = effect;
      this.effectTime[this.nextEffect] = 0;
      this.nextEffect = (this.nextEffect + 1) % MAX_EFFECTS;
      // attack and specialAttack skip dead enemies, so each kill pays once. Example, stage 3: a
      // regular kill gives 5 exp and 6 gold, the boss five times that.
      if(this.enemyHp[i] <= 0) {
         int reward = i == this.bossIndex ? 5 : 1;
         p.exp += reward * (2 + this.stage);
         p.gold += reward * (3 + this.stage);
         ++p.killCount;
         // Loops so a large gain can pass several levels, each adding a skill point; 9 + 5 exp at
         // 10 needed gives level 1 with 4 left and 20 needed next.
         while(p.exp >= p.expToNext) {
            p.exp -= p.expToNext;
            ++p.level;
            ++p.skillPoints;
            p.expToNext = 10 + 10 * p.level * p.level;
         }
      }
   }

   public void playMusic(int track) {
      OptionsMenu options = MainCanvas.instance.optionsMenu;
      options.stopMusic();
      options.track = track;
      try {
         options.music = Manager.createPlayer(this.getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
         // A loop count of -1 repeats the track until stopped.
         options.music.setLoopCount(-1);
         options.music.start();
      } catch(Exception e) {
         options.music = null;
      }
   }

   /**
    * Stage falls back to 0 when nothing is stored; the ints are read in the order saveProgress
    * writes them, and hp is not among them.
    */
   public void loadProgress() {
      Hero p = this.player;
      this.stage = 0;
      try {
         RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
         if(store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            this.stage = in.readInt();
            p.level = in.readInt();
            p.exp = in.readInt();
            p.expToNext = in.readInt();
            p.skillPoints = in.readInt();
            p.gold = in.readInt();
            p.killCount = in.readInt();
         }

         store.closeRecordStore();
      } catch(Exception e) {
      }
   }

   private void saveProgress() {
      Hero p = this.player;
      if(this.stage > LAST_STAGE) {
         return;
      }

      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(this.stage);
         out.writeInt(p.level);
         out.writeInt(p.exp);
         out.writeInt(p.expToNext);
         out.writeInt(p.skillPoints);
         out.writeInt(p.gold);
         out.writeInt(p.killCount);
         byte[] data = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
         // The first save adds record 1, the first ID of a fresh store; later saves overwrite it,
         // so the store holds one record.
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch(Exception e) {
      }
   }
}
