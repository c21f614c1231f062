/*
 * Runs the game's screens as a byte-coded state machine on a full-screen canvas. The static
 * currentState decides what paint draws and how keyPressed reacts, and changeState moves between
 * screens, recording one previous state and zeroing frameCounter and GameWorld.timer. frameCounter
 * is shared by every screen: it is the animation clock in timed screens and the cursor or page
 * index in menus and help, so each state change resets it. Almost all drawing is queued through
 * SpriteRenderer with a layer number, and paint ends with flushSprites, which sorts the queue by
 * depth and renders it. At start-up the splashes, sound prompt and loading screen lead to the
 * intro animation and the select menu. From there a stage is entered through the story or stage
 * intro, the sliding panel and the stage start before gameplay.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The state machine lives in static fields, so changeState and the constants work without a
 * reference to the canvas. Per-screen animation values such as scroll, slide and story positions
 * are instance fields.
 */
public final class MainCanvas extends Canvas {
   public static byte unusedFlag;
   /**
    * Most draw calls use the literals 240 and 320 directly, with 120 and 160 as the screen centre.
    */
   public static final int SCREEN_WIDTH = 240;
   public static final int SCREEN_HEIGHT = 320;
   protected static final Font smallFont;
   protected static final Font mediumFont;
   protected static final Font largeFont;
   /**
    * keyPressed compares these negative values as raw key codes for the direction pad, both soft
    * keys, fire and cancel.
    */
   public static final int UP_KEY = -1;
   public static final int DOWN_KEY = -2;
   public static final int LEFT_KEY = -3;
   public static final int RIGHT_KEY = -4;
   public static final int SOFT_LEFT_KEY = -6;
   public static final int SOFT_RIGHT_KEY = -7;
   public static final int FIRE_KEY = -5;
   public static final int CANCEL_KEY = -11;
   /**
    * 48 to 57 are the character codes of '0' to '9', the same values as Canvas.KEY_NUM0 to
    * KEY_NUM9. KEY_STAR, used in gameplay, is inherited from Canvas.
    */
   public static final byte KEY_0 = 48;
   public static final byte KEY_1 = 49;
   public static final byte KEY_2 = 50;
   public static final byte KEY_3 = 51;
   public static final byte KEY_4 = 52;
   public static final byte KEY_5 = 53;
   public static final byte KEY_6 = 54;
   public static final byte KEY_7 = 55;
   public static final byte KEY_8 = 56;
   public static final byte KEY_9 = 57;
   /**
    * The three negative codes are the start-up screens. Codes 13, 19 and 71 have no case in paint
    * or keyPressed, so in those states paint only flushes the sprite queue and keys are ignored.
    */
   protected static final byte STATE_TITLE = -3;
   protected static final byte STATE_SPLASH_FIRST = -2;
   protected static final byte STATE_SPLASH_SECOND = -1;
   protected static final byte STATE_STAGE_INTRO = 1;
   protected static final byte STATE_SELECT_MENU = 2;
   protected static final byte STATE_GAME_MENU = 3;
   protected static final byte STATE_SETTINGS = 4;
   protected static final byte STATE_HELP = 5;
   protected static final byte STATE_CREDITS = 6;
   protected static final byte STATE_GAMEPLAY = 7;
   protected static final byte STATE_PAUSE_MENU = 8;
   protected static final byte STATE_PAUSED = 9;
   protected static final byte STATE_DIALOG = 10;
   protected static final byte STATE_MENU_TRANSITION = 11;
   protected static final byte STATE_START_SCREEN = 12;
   protected static final byte STATE_SCENE_13 = 13;
   protected static final byte STATE_PANEL_OUT = 14;
   protected static final byte STATE_PANEL_IN = 15;
   protected static final byte STATE_STAGE_START = 16;
   protected static final byte STATE_INTRO_ANIMATION = 17;
   protected static final byte STATE_WIN_MESSAGE = 18;
   protected static final byte STATE_SCENE_19 = 19;
   protected static final byte STATE_SOUND_PROMPT = 20;
   protected static final byte STATE_LOADING = 21;
   protected static final byte STATE_SCENE_22 = 22;
   protected static final byte STATE_LEVEL_MAP = 23;
   protected static final byte STATE_STORY = 24;
   protected static final byte STATE_EXIT_CONFIRM = 70;
   protected static final byte STATE_SCENE_71 = 71;
   protected static final byte STATE_ACCESS_CONFIRM = 73;
   /**
    * previousState holds a single step of history. After changeState(previousState) it names the
    * screen just left, not the one before it.
    */
   static byte currentState;
   static byte previousState;
   /**
    * Used as the cursor in the select menu (0 to 6), the game menu (0 to 4) and the pause menu (0
    * to 2), as the page index in help, and elsewhere as a frame clock.
    */
   static int frameCounter;
   static int tickCount;
   static boolean active;
   public static boolean musicEnabled;
   public static boolean soundEnabled;
   /**
    * Holds the player, the stage number, the camera and music playback. It is created once in the
    * constructor and reused for every stage.
    */
   GameWorld game;
   OptionsMenu optionsMenu = new OptionsMenu();
   Font boldFont;
   Font shadowFont;
   /**
    * Set to the most recently constructed canvas, before its GameWorld is built and
    * TitleScreen.init runs.
    */
   static MainCanvas instance;
   /**
    * Offsets of the drawBackground tile grid. They start one tile up (-64) and drift one pixel
    * left and down per call.
    */
   int scrollX;
   int scrollY;
   /**
    * Last camera offset seen by drawBackground. It is copied only when both coordinates are
    * non-zero, just before the camera is reset to the origin.
    */
   int savedX;
   int savedY;
   /**
    * Counts calls spent on the last intro frame and stops at 8, the value that shows the key
    * prompt and lets keyPressed leave the intro. 7 minus it sets the fade overlay strength in
    * paint.
    */
   byte fadeCounter;
   /**
    * Index into the widening strips of drawIntroAnimation, held at the last strip once reached.
    */
   byte frameIndex;
   /**
    * One ARGB int for each pixel of the 240x320 screen, refilled by drawFadeRect. Any fade area
    * must fit in these 76800 entries.
    */
   static int[] pixelBuffer;
   /**
    * Eight 72x12 source rectangles stacked down image 50, one menu label each.
    */
   int[][] menuRects;
   /**
    * Maps cursor position to a label row and is rebuilt on every menu paint. The select menu has
    * seven entries and the game menu five, matching the wrap limits in keyPressed.
    */
   byte[] iconOrder;
   static byte transitionState;
   byte lastKeyA;
   byte lastKeyB;
   byte lastKeyC;
   byte lastKeyD;
   int selectedIndex;
   byte sceneFlag;
   /**
    * Width of the bar between the two halves in drawStoryScene: 5 px per frame, capped at 80.
    */
   int barWidth;
   /**
    * First of the two 12-character lines shown in the dialog box; each fire press moves it on by
    * two.
    */
   byte dialogLine;
   /**
    * Selects the dialog text, cursor icon and text colour. Below 9 the story frame is drawn behind
    * the box and the story resumes afterwards; from 9 the world is drawn and gameplay resumes. It
    * must be 0 to 16, the size of the icon table.
    */
   byte chapter;
   String[] dialogLines;
   /**
    * Set by fire on the last page. The frame then slides out for six frames before the dialog
    * closes.
    */
   boolean dialogDone;
   /**
    * While true, fire is ignored and left or right toggle menuChoice. drawDialogBox clears it once
    * the text is set.
    */
   boolean dialogReady;
   byte menuChoice;
   byte cursorIcon;
   /**
    * Never read.
    */
   final byte baseFrame;
   byte[] extraData;
   /**
    * Top edge of the panel in the slide-in and slide-out transitions, in world coordinates.
    */
   int slideY;
   private static final String[] aboutLines;
   /**
    * Shown six lines per page, so these 13 lines make three pages.
    */
   static final String[] helpLines;
   /**
    * Recomputed on each help paint; keyPressed uses it to stop the right key at the last page.
    */
   private int helpPageCount;
   /**
    * Music choice: 0 for on, 1 for off, -1 until the sound prompt gets a soft key.
    * drawSettingsMenu indexes a two-entry array with it, so it must be 0 or 1 by then, and the
    * sound prompt does not move on until it is.
    */
   int menuSelection;
   /**
    * drawSelectionArrows positions: arrowX is the left edge of the dialog frame, arrowEndX the x
    * of the cursor icon, arrowY their shared bottom. -1 means not yet placed, and drawDialogBox
    * restores -1 when a dialog closes.
    */
   int arrowX;
   int arrowY;
   int arrowEndX;
   //正弦表,每10度一项,65536表示1
   private static final int[] sineTable;
   /**
    * Set by showNotify. paint then draws one gameplay frame and assigns STATE_PAUSED directly, so
    * previousState and frameCounter are left untouched.
    */
   boolean resumeRequested;
   /**
    * Only its length, 21, is used, as the frame count of updateFrameSequence.
    */
   byte[] frameSequence;
   /**
    * Actor positions for drawStoryFrame. shiftX and startY place the player, armX and armY a clip
    * of image 55, shieldX and shieldY the overlay, and bodyX and bodyY the effect. resetStory
    * restores these same starting values.
    */
   int shiftX;
   int startY;
   int armX;
   int armY;
   int shieldX;
   int shieldY;
   int bodyX;
   int bodyY;
   /**
    * Index into the story tables. The story ends when it reaches 61, the length of the pose table.
    */
   byte storyStep;

   /**
    * Sets per-screen defaults, switches to full-screen mode and registers the canvas as instance,
    * then builds the world, the fonts and the title screen.
    */
   public MainCanvas() {
      this.scrollX = 0;
      this.scrollY = -64;
      this.savedX = 0;
      this.savedY = 0;
      this.fadeCounter = 0;
      this.frameIndex = 0;
      this.menuRects = new int[][]{{0, 0, 72, 12}, {0, 12, 72, 12}, {0, 24, 72, 12}, {0, 36, 72, 12}, {0, 48, 72, 12}, {0, 60, 72, 12}, {0, 72, 72, 12}, {0, 84, 72, 12}};
      this.lastKeyA = -1;
      this.lastKeyB = -1;
      this.lastKeyC = -1;
      this.lastKeyD = -1;
      this.selectedIndex = 0;
      this.sceneFlag = 0;
      this.barWidth = 0;
      this.dialogDone = false;
      this.dialogReady = true;
      this.baseFrame = 12;
      this.extraData = null;
      this.slideY = 0;
      this.menuSelection = -1;
      this.arrowX = -1;
      this.arrowY = -1;
      this.arrowEndX = -1;
      this.resumeRequested = false;
      this.shiftX = 37;
      this.startY = 237;
      this.armX = 193;
      this.armY = 237;
      this.shieldX = 139;
      this.shieldY = 237;
      this.bodyX = 68;
      this.bodyY = 237;
      this.storyStep = 0;
      this.setFullScreenMode(true);
      instance = this;
      this.game = new GameWorld();
      // Both fonts are small bold monospace. paint sets boldFont at the start of every call, and
      // shadowFont is set before each shadow string.
      this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.shadowFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      TitleScreen.init();
   }

   //切换状态并记录上一个状态
   public static void changeState(byte newState) {
      // Zeroing GameWorld.timer and frameCounter gives the new screen a fresh clock and puts any
      // menu cursor on its first item. Paint methods that call this and then increment
      // frameCounter leave the new screen starting at 1.
      transitionState = 1;
      GameWorld.timer = 0;
      frameCounter = 0;
      previousState = currentState;
      currentState = newState;
   }

   /**
    * Tiles image 47 over a 9 by 11 grid of 64 px cells and then moves the grid one pixel
    * diagonally. When scrollX reaches -64 the grid is reset to (0, -64), which lines up with the
    * old grid one cell over, so the pattern has no jump. Example: after 64 calls the grid is drawn
    * at (-64, 0), and the next call draws from (-1, -63).
    */
   private void drawBackground(Graphics g) {
      if(Camera.offsetX != 0 && Camera.offsetY != 0) {
         this.savedX = Camera.offsetX;
         this.savedY = Camera.offsetY;
      }

      Camera.setOffset(0, 0);
      g.translate(0, 0);

      // Nine columns and eleven rows cover 576 by 704 px, enough to fill the screen at any offset
      // between -64 and 0.
      for(int col = 0; col <= 8; ++col) {
         for(int row = 0; row <= 10; ++row) {
            g.drawImage(SpriteRenderer.getImage(47), this.scrollX + 64 * col, this.scrollY + 64 * row, 20);
         }
      }

      if(this.scrollX <= -64) {
         this.scrollX = 0;
         this.scrollY = -64;
      }
      this.scrollX -= 1;
      this.scrollY += 1;
   }

   /**
    * Draws nothing; it ends the application through GameMIDlet.quit.
    */
   private void drawLoading(Graphics g) {
      GameMIDlet.quit();
   }

   /**
    * Plays a 26-frame intro with frameCounter as the frame index, held at 25 once reached. poseIds
    * picks the drawCharacterSprite pose and poseOffsets shifts it down from y 221. From frame 14 a
    * strip of image 93 widens 16 px per frame and reaches its last width of 173 at frame 24. On
    * the final frame image 47 is drawn and fadeCounter counts up towards the key prompt.
    */
   private void drawIntroAnimation(Graphics g) {
      this.drawBackdrop(0);
      byte[] poseIds = new byte[]{0, 0, 1, 2, 3, 3, 4, 4, 5, 6, 6, 7, 7, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};
      byte[] poseOffsets = new byte[]{0, 0, 19, 78, -47, -47, 16, 16, 16, 16, 16, 16, 16, 16, 79, 79, 79, 79, 79, 79, 79, 79, 79, 79, 79, 79};
      int baseX = 0;
      int baseY = 221;
      this.drawCharacterSprite(baseX, baseY + poseOffsets[frameCounter], poseIds[frameCounter], false, 2);
      // poseIds.length - 12 is 14, so the strip shows on the last twelve frames.
      if(frameCounter >= poseIds.length - 12) {
         int[][] armRects = new int[][]{{0, 0, 16, 79}, {0, 0, 32, 79}, {0, 0, 48, 79}, {0, 0, 64, 79}, {0, 0, 80, 79}, {0, 0, 96, 79}, {0, 0, 112, 79}, {0, 0, 128, 79}, {0, 0, 144, 79}, {0, 0, 160, 79}, {0, 0, 173, 79}};
         SpriteRenderer.drawRegion(93, baseX + 24, baseY + poseOffsets[frameCounter] - 11, armRects[this.frameIndex], 36, (byte)0, 3);
         ++this.frameIndex;
         if(this.frameIndex >= armRects.length) {
            this.frameIndex = (byte)(armRects.length - 1);
         }
      }

      // True only once frameCounter is held at 25. fadeCounter reaches 8 on the eighth such call
      // and stays there, which shows the prompt and lets keyPressed leave the intro.
      if(frameCounter == poseIds.length - 1) {
         SpriteRenderer.drawImage(47, 0, 0, 20, (byte)0, 1);
         ++this.fadeCounter;
         if(this.fadeCounter > 7) {
            this.fadeCounter = 8;
            this.drawShadowText(g, "按任意键进入", 120, 300, 33, 16777215, 0, 10);
         }
      }

      // Clamping after the increment keeps the last frame on screen for as long as the prompt
      // waits.
      ++frameCounter;
      if(frameCounter >= poseIds.length) {
         frameCounter = poseIds.length - 1;
      }

   }

   /**
    * Fills the whole buffer with one ARGB value, then draws a width by height block of it with
    * alpha processing on. The alpha byte is alpha * 255 / alphaMax, so alphaMax must not be zero,
    * alpha should not exceed it, and width * height must not exceed 76800. Example: alpha 3,
    * alphaMax 7 and color 0 give 765 / 7 = 109 (0x6D), which is 0x6D000000, black at about 43%
    * opacity.
    */
   public static void drawFadeRect(Graphics g, int x, int y, int width, int height, int alpha, int alphaMax, int color) {
      for(int i = 0; i < pixelBuffer.length; ++i) {
         pixelBuffer[i] = alpha * 255 / alphaMax << 24 | color & 16777215;
      }

      g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
   }

   /**
    * Draws the main menu: backdrop image 47, panel image 4 and the label for the cursor.
    * frameCounter is the cursor, 0 to 6, and iconOrder turns it into a label row; for example
    * cursor 2 shows row 7, the rectangle at y 84. The two 15x18 halves of image 51 above and below
    * the label shift one pixel apart on even ticks.
    */
   private void drawSelectMenu(Graphics g) {
      g.translate(0, 0);
      this.iconOrder = new byte[]{1, 0, 7, 2, 4, 3, 5};
      SpriteRenderer.drawImage(47, 120, 160, 3, (byte)0, 0);
      SpriteRenderer.drawImage(4, 120, 278, 3, (byte)0, 1);
      SpriteRenderer.drawRegion(50, 120, 282, this.menuRects[this.iconOrder[frameCounter]], 3, (byte)0, 1);

      byte blinkUp;
      byte blinkDown;
      if(GameMIDlet.ticks % 2 == 0) {
         blinkUp = 1;
      } else {
         blinkUp = 0;
      }

      if(GameMIDlet.ticks % 2 == 0) {
         blinkDown = 1;
      } else {
         blinkDown = 0;
      }

      SpriteRenderer.drawClip(51, 120, 250 - blinkUp + 12, 0, 0, 15, 18, 3, (byte)0, 1);
      SpriteRenderer.drawClip(51, 120, 288 + blinkDown + 12, 0, 18, 15, 18, 3, (byte)0, 1);
   }

   /**
    * Same layout as drawSelectMenu, placed relative to the camera offset, with a five-entry
    * iconOrder for cursor positions 0 to 4.
    */
   private void drawGameMenu(Graphics g) {
      this.iconOrder = new byte[]{1, 2, 4, 3, 6};
      SpriteRenderer.drawImage(47, Camera.offsetX, Camera.offsetY, 20, (byte)0, 0);
      SpriteRenderer.drawImage(4, Camera.offsetX + 120, Camera.offsetY + 266, 3, (byte)0, 1);
      SpriteRenderer.drawRegion(50, Camera.offsetX + 120, Camera.offsetY + 270, this.menuRects[this.iconOrder[frameCounter]], 3, (byte)0, 1);

      byte blinkUp;
      byte blinkDown;
      if(GameMIDlet.ticks % 2 == 0) {
         blinkUp = 1;
      } else {
         blinkUp = 0;
      }

      if(GameMIDlet.ticks % 2 == 0) {
         blinkDown = 1;
      } else {
         blinkDown = 0;
      }

      SpriteRenderer.drawClip(51, Camera.offsetX + 120 - 7, Camera.offsetY + 270 - 10 - blinkUp, 0, 0, 15, 18, 36, (byte)0, 1);
      SpriteRenderer.drawClip(51, Camera.offsetX + 120 - 7, Camera.offsetY + 270 + 9 + blinkDown, 0, 18, 15, 18, 20, (byte)0, 1);
   }

   /**
    * Has no screen of its own. On its first paint it releases all sprites, resets the camera and
    * moves to the select menu.
    */
   private void drawStartScreen(Graphics g) {
      SpriteRenderer.releaseAll();
      this.game.camera.reset();
      changeState(STATE_SELECT_MENU);
   }

   /**
    * The black fill and the question go straight to g; the soft-key labels are queued through
    * drawShadowText. In keyPressed the left soft key returns to the previous screen and the right
    * soft key quits.
    */
   public void drawQuitConfirm(Graphics g) {
      g.setColor(0);

      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(0xFFFFFF);
      g.drawString("是否退出游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
      this.drawShadowText(g, "否", 10, 305, 33, 16777215, 0, 50);
      this.drawShadowText(g, "是", 230, 305, 33, 16777215, 0, 50);
   }

   /**
    * Same layout as drawQuitConfirm. In keyPressed the left soft key opens channel 0 and quits,
    * and the right soft key returns to the select menu.
    */
   public void drawAccessConfirm(Graphics g) {
      g.setColor(0);

      g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
      g.setColor(0xFFFFFF);
      g.drawString("你确定访问游戏", 120, 130, Graphics.HCENTER | Graphics.TOP);
      g.drawString("频道并退出游戏", 120, 160, Graphics.HCENTER | Graphics.TOP);
      this.drawShadowText(g, "确定", 10, 305, 33, 16777215, 0, 50);
      this.drawShadowText(g, "返回", 230, 305, 33, 16777215, 0, 50);
   }

   /**
    * Queues a full-screen 240x320 shape of the given colour at the camera offset, on layer 0.
    */
   public void drawBackdrop(int color) {
      SpriteRenderer.drawShape((byte)1, Camera.offsetX, Camera.offsetY, 240, 320, true, 20, color, 0);
   }

   /**
    * frameCounter is incremented before the check, so the text shows on calls 1 to 25 and the 26th
    * call returns to the select menu.
    */
   private void showWinMessage() {
      frameCounter += 1;
      if(frameCounter > 25) {
         changeState(STATE_SELECT_MENU);
      } else {
         SpriteRenderer.drawText((byte)4, "恭喜过关", Camera.offsetX + 120, Camera.offsetY + 160, 17, 16777215, 30);
      }

   }

   /**
    * Shows the splash image over a 0xFFFFFF backdrop for 19 calls. On the 20th call it invokes
    * keyPressed(KEY_0) itself, so the splash advances exactly as on a key press, and changeState
    * resets the clock for the next splash.
    */
   private void drawSplash(Graphics g, int splash) {
      int imageId = -1;
      switch(splash) {
         case STATE_TITLE:
            imageId = 53;
            break;
         case STATE_SPLASH_FIRST:
            imageId = 82;
            break;
         case STATE_SPLASH_SECOND:
            imageId = 7;
      }

      frameCounter += 1;
      if(frameCounter < 20) {
         this.drawBackdrop(16777215);
         SpriteRenderer.drawImage(imageId, 120, 160, 1 | 2, (byte)0, 1);
      } else {
         this.keyPressed(KEY_0);
      }
   }

   /**
    * Dispatches on currentState. States that draw in world coordinates first translate g by the
    * negative camera offset, so their camera-relative positions land on screen. Everything queued
    * while drawing is rendered by the closing flushSprites.
    */
   protected void paint(Graphics g) {
      g.setFont(this.boldFont);
      switch(currentState) {
         case STATE_TITLE:
            TitleScreen.paint(g);
            break;
         case STATE_SPLASH_FIRST:
            this.drawSplash(g, STATE_SPLASH_FIRST);
            break;
         case STATE_SPLASH_SECOND:
            this.drawSplash(g, STATE_SPLASH_SECOND);
            break;
         case STATE_STAGE_INTRO:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawStoryScene(g);
            break;
         case STATE_SELECT_MENU:
            this.drawBackdrop(0);
            this.drawSelectMenu(g);
            break;
         case STATE_GAME_MENU:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawGameMenu(g);
            break;
         case STATE_SETTINGS:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawBackdrop(0);
            this.drawSettingsMenu(g);
            SpriteRenderer.drawText((byte)4, "确定", Camera.offsetX, Camera.offsetY + 320, 36, 16777215, 30);
            SpriteRenderer.drawText((byte)4, "返回", Camera.offsetX + 240, Camera.offsetY + 320, 8 | 32, 16777215, 30);
            break;
         case STATE_HELP:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawBackdrop(0);
            this.drawHelpPage(g);
            SpriteRenderer.drawText((byte)4, "确定", Camera.offsetX, Camera.offsetY + 320, 36, 16777215, 30);
            SpriteRenderer.drawText((byte)4, "返回", Camera.offsetX + 240, Camera.offsetY + 320, 8 | 32, 16777215, 30);
            break;
         case STATE_CREDITS:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawCreditsScreen(g, Camera.offsetX, Camera.offsetY);
            break;
         case STATE_GAMEPLAY:
            this.game.update(g);
            this.game.draw(g, true);
            // resumeRequested comes from showNotify. One gameplay frame is drawn, then the state
            // is set directly, bypassing changeState.
            if(this.resumeRequested) {
               currentState = STATE_PAUSED;
            }
            break;
         case STATE_PAUSE_MENU:
            this.drawBackdrop(0);
            this.drawPauseMenu();
            break;
         case STATE_PAUSED:
            // The pause text goes straight to g in white; sprites queued for flushSprites are
            // drawn after it.
            g.setColor(16777215);
            g.drawString("暂停", 120, 160, Graphics.HCENTER | Graphics.TOP);
            this.resumeRequested = false;
            break;
         case STATE_DIALOG:
            // Below chapter 9 the dialog sits over the frozen story frame; otherwise it sits over
            // the game world.
            if(this.chapter < 9) {
               g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
               this.drawStoryFrame();
            } else {
               this.game.draw(g, true);
            }

            this.drawDialogBox(g, Camera.offsetX, Camera.offsetY);
            break;
         case STATE_MENU_TRANSITION:
            this.game.draw(g, false);
            break;
         case STATE_START_SCREEN:
            g.translate(0, 0);
            this.drawBackdrop(0);
            this.drawStartScreen(g);
            break;
         case STATE_PANEL_OUT:
            this.game.draw(g, false);
            this.drawSlideOutPanel(g);
            break;
         case STATE_PANEL_IN:
            // The world is drawn only while the panel's top is still above the camera, that is
            // until the panel covers the screen.
            if(this.slideY < Camera.offsetY) {
               this.game.draw(g, false);
            }

            this.drawSlideInPanel(g);
            break;
         case STATE_STAGE_START:
            this.startNewGame(g);
            break;
         case STATE_INTRO_ANIMATION:
            this.drawIntroAnimation(g);
            this.flushSprites(g);
            // Fades the last intro frame in. With fadeCounter 1 the black overlay has alpha 6 *
            // 255 / 7 = 218, with 6 it has 36, and from 7 on none is drawn. The return skips the
            // second flush, so the overlay stays above the sprites just rendered.
            if(frameCounter >= 25 && this.fadeCounter < 7) {
               drawFadeRect(g, 0, 0, 240, 320, 7 - this.fadeCounter, 7, 0);
            }

            return;
         case STATE_WIN_MESSAGE:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawBackdrop(0);
            this.showWinMessage();
            break;
         case STATE_SOUND_PROMPT:
            this.drawSoundPrompt(g);
            break;
         case STATE_LOADING:
            this.drawLoadingScreen(g);
            break;
         case STATE_SCENE_22:
            // Draws the world for the 21 frames counted by updateFrameSequence, which then moves
            // to the stage start.
            this.game.draw(g, false);
            this.updateFrameSequence();
            break;
         case STATE_LEVEL_MAP:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawLevelMap(Camera.offsetX, Camera.offsetY);
            break;
         case STATE_STORY:
            g.translate(0 - Camera.offsetX, 0 - Camera.offsetY);
            this.drawStoryFrame();
            break;
         case STATE_EXIT_CONFIRM:
            this.drawQuitConfirm(g);
            break;
         case STATE_ACCESS_CONFIRM:
            this.drawAccessConfirm(g);
      }

      this.flushSprites(g);
   }

   /**
    * Runs on each paint of STATE_STAGE_START. Stages 0, 1, 2, 6, 13, 16, 18 and 25 call showDialog
    * with 9, 10, 11, 13, 14, 12, 15 and 16; any other stage switches straight to gameplay. In
    * every case the player is unlocked, unfrozen, set to ACTION_READY and reset, and one world
    * frame is drawn.
    */
   private void startNewGame(Graphics g) {
      this.game.player.locked = false;
      if(this.game.stage == 0) {
         this.game.showDialog(9);
      } else if(this.game.stage == 1) {
         this.game.showDialog(10);
      } else if(this.game.stage == 2) {
         this.game.showDialog(11);
      } else if(this.game.stage == 6) {
         this.game.showDialog(13);
      } else if(this.game.stage == 13) {
         this.game.showDialog(14);
      } else if(this.game.stage == 18) {
         this.game.showDialog(15);
      } else if(this.game.stage == 25) {
         this.game.showDialog(16);
      } else if (this.game.stage == 16){
         this.game.showDialog(12);
      }else{
         changeState(STATE_GAMEPLAY);
      }

      this.game.player.frozen = false;
      this.game.player.setAction(Hero.ACTION_READY);
      this.game.player.reset();
      Camera.setOffset(Camera.offsetX, Camera.offsetY);
      this.game.draw(g, true);
   }

   /**
    * Queues the three pause items at y 70, 90 and 110. keyPressed uses frameCounter 0 to 2 as the
    * cursor over them, in the same order.
    */
   private void drawPauseMenu() {
      Camera.setOffset(0, 0);
      SpriteRenderer.drawText((byte)4, "继续游戏", 120, 70, 17, 1193046, 1);
      SpriteRenderer.drawText((byte)4, "回主菜单", 120, 90, 17, 1193046, 1);
      SpriteRenderer.drawText((byte)4, "退出游戏", 120, 110, 17, 1193046, 1);
   }

   /**
    * Stage intro lasting 18 calls. Two halves of image 44 are drawn with transforms 0 and 1, 44 px
    * either side of the centre, with a widening bar between them. On frame 1 the stage's track
    * starts if music is on, on frame 8 the level is loaded, and after the 18th call the panel
    * slides out.
    */
   private void drawStoryScene(Graphics g) {
      int[][] rects = new int[][]{{0, 0, 89, 40}, {0, 40, 80, 6}};
      SpriteRenderer.drawShape((byte)1, Camera.offsetX, Camera.offsetY, 240, 320, true, 20, 0, 0);

      SpriteRenderer.drawRegion(44, Camera.offsetX + 120 - 44, Camera.offsetY + 160, rects[0], 1 | 2, (byte)0, 501);
      SpriteRenderer.drawRegion(44, Camera.offsetX + 120 + 44, Camera.offsetY + 160, rects[0], 1 | 2, (byte)1, 501);
      SpriteRenderer.drawClip(44, Camera.offsetX + 120 - this.barWidth / 2, Camera.offsetY + 160, rects[1][0], rects[1][1], this.barWidth, rects[1][3], 1 | 2, (byte)0, 501);
      SpriteRenderer.drawClip(44, Camera.offsetX + 120 + this.barWidth / 2, Camera.offsetY + 160, rects[1][0], rects[1][1], this.barWidth, rects[1][3], 1 | 2, (byte)1, 501);

      // The width is set after drawing, so each call draws the width set on the call before: 5 px
      // first appears on the third call and 80 px on the 18th.
      this.barWidth = 0 + frameCounter * 5;
      if(this.barWidth >= 80) {
         this.barWidth = 80;
      }

      // menuSelection 0 means music is on. Stages 0 to 8 use track 1, stages 9 to 16 track 2 and
      // stages 17 to 25 track 3; any other stage number starts nothing.
      if(frameCounter == 1 && this.menuSelection == 0) {
         switch(this.game.stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               this.game.playMusic(1);
               break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
               this.game.playMusic(2);
               break;
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
               this.game.playMusic(3);
               break;
         }
      }

      if(frameCounter == 8) {
         this.game.loadLevel();
      }

      ++frameCounter;
      // After 18 calls the bar is cleared for the next visit and the panel begins sliding out.
      if(frameCounter >= 18) {
         this.barWidth = 0;
         changeState(STATE_PANEL_OUT);
         frameCounter = 0;
      }
   }

   /**
    * Runs the dialog box in three phases on frameCounter, which is capped at 100. For six frames
    * the frame slides in (phase 0). From frame 6 the chapter's text is set and shown two lines at
    * a time (phase 1). Once fire sets dialogDone and restarts the clock, the frame slides out over
    * six frames, then the arrows are cleared and the state returns to the story or to gameplay.
    */
   private void drawDialogBox(Graphics g, int x, int y) {
      // One icon id per chapter, 0 to 16.
      byte[] cursorIcons = new byte[]{25, 27, 27, 26, 25, 28, 28, 28, 25, 25, 25, 25, 25, 25, 25, 25, 25};
      this.cursorIcon = cursorIcons[this.chapter];
      if(this.dialogDone) {
         if(frameCounter < 6) {
            this.drawSelectionArrows(g, 2);
         } else {
            this.arrowX = -1;
            this.arrowY = -1;
            this.arrowEndX = -1;
            this.dialogDone = false;
            if(this.chapter < 9) {
               changeState(STATE_STORY);
            } else {
               changeState(STATE_GAMEPLAY);
            }
         }
      } else if(frameCounter >= 6) {
         this.drawSelectionArrows(g, 1);
         // The text is reassigned on every frame from 6 on, which also keeps dialogReady false.
         switch(this.chapter){
             case 0: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：理查德!放开琳达,我饶你不死!"};
                 break;
             case 1: this.dialogReady = false;
                 this.dialogLines = new String[]{"理查德：哈哈!痴心妄想!"};
                 break;
             case 2: this.dialogReady = false;
                 this.dialogLines = new String[]{
                         "理查德：...啊!曼多恩,出来吧!"};
                 break;
             case 3: this.dialogReady = false;
                 this.dialogLines = new String[]{"琳达：雷丁!救救我~"};
                 break;
             case 4: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：死神曼多恩..."};
                 break;
             case 5: this.dialogReady = false;
                 this.dialogLines = new String[]{"曼多恩：哈哈,经过千年的等待我终于重见天日啦!"};
                 break;
             case 6: this.dialogReady = false;
                 this.dialogLines = new String[]{"曼多恩：杂鱼,吃我一招!"};
                 break;
             case 7: this.dialogReady = false;
                 this.dialogLines = new String[]{"曼多恩：不错!你竟然有我的血统,我在城堡中等着你!"};
                 break;
             case 8: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：曼多恩!我来了!!"};
                 break;
             case 9: this.dialogReady = false;
                 this.dialogLines = new String[]{"小提示:按中间键进行攻击,左右键移动,数字1,3键斜跳,*号键切换小地图"};
                 break;
             case 10: this.dialogReady = false;
                 this.dialogLines = new String[]{"小提示:按数字9键变身,连续按1,3键可以2段跳."};
                 break;
             case 11: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：我要抓紧时间!琳达在等着我~"};
                 break;
             case 12: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：死神的气息,我离他越来越近了!"};
                 break;
             case 13: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：洛基尔!曼多恩在哪?(杀死洛基尔!)"};
                 break;
             case 14: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：玛法里奥!受死吧!(杀死玛法里奥!)"};
                 break;
             case 15: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：路西弗!终于找到你了!(杀死路西弗!)"};
                 break;
             case 16: this.dialogReady = false;
                 this.dialogLines = new String[]{"雷丁：曼多恩!给我滚回去!(杀死曼多恩!)"};
         }
         int line = this.dialogLine;

         //每行12个字,一次显示两行
         while(line < 2 + this.dialogLine) {
            String text;
            if(line < (this.dialogLines[0].toCharArray().length + 12 - 1) / 12 - 1) {
               text = this.dialogLines[0].substring(line * 12, line * 12 + 12);
            } else {
               text = this.dialogLines[0].substring(line * 12);
            }

            // Chapters 9 and 10 use 16711680; every other chapter uses 16777215.
            int color = this.chapter < 9?16777215:(this.chapter > 8 && this.chapter < 11?16711680:16777215);
            // Lines sit above the bottom of the screen by the height of frame image 15, 20 px
            // apart. The shadow copy goes 1 px up and left on layer 2000, below the text's 2001.
            SpriteRenderer.drawText((byte)4, text, x + 5, y + 320 - SpriteRenderer.getImage(15).getHeight() + 2 + 20 * (line - this.dialogLine), 16 | 4, color, 2001);
            g.setFont(this.shadowFont);
            SpriteRenderer.drawText((byte)4, text, x + 5 - 1, y + 320 - SpriteRenderer.getImage(15).getHeight() + 2 + 20 * (line - this.dialogLine) - 1, 16 | 4, 0, 2000);
            // Stops at the last line, so a final page holding one line does not read past the end
            // of the text.
            if(line >= (this.dialogLines[0].toCharArray().length + 12 - 1) / 12 - 1) {
               break;
            }

            ++line;
         }
      } else {
         this.dialogLine = 0;
         // Before frame 6 the page and the choice are reset, so each dialog opens at its first
         // page.
         this.menuChoice = 0;
         this.drawSelectionArrows(g, 0);
      }

      ++frameCounter;
      if(frameCounter >= 100) {
         frameCounter = 100;
      }

   }

   /**
    * Lowers a panel, with a row of image 62 along its bottom, from 442 px above the camera (320 +
    * 92 + 30) at 25 px per call. After 18 calls its top reaches the camera offset and the screen
    * is covered. Sprites are then released, the camera is reset and the next screen is chosen:
    * stage 26 shows the win message, a player with hp 0 or less returns to the select menu, and
    * otherwise the next stage intro begins.
    */
   private void drawSlideInPanel(Graphics g) {
      if(frameCounter == 0) {
         this.slideY = Camera.offsetY - 320 - 92 - 30;
      }

      this.slideY += 25;
      SpriteRenderer.drawShape((byte)1, Camera.offsetX, this.slideY, 240, 350, true, 20, 0, 4000);

      // Copies of image 62 to span 240 px, plus one more to cover the remainder.
      for(int i = 0; i < 240 / SpriteRenderer.getImage(62).getWidth() + 1; ++i) {
         SpriteRenderer.drawImage(62, Camera.offsetX + i * SpriteRenderer.getImage(62).getWidth(), this.slideY + 320, 20, (byte)0, 4000);
      }

      // Counted before the panel hands over, so the next state starts at its first item or frame.
      ++frameCounter;
      if(this.slideY >= Camera.offsetY) {
         SpriteRenderer.releaseAll();
         this.game.camera.reset();
         if (this.game.stage == 26){
            changeState(STATE_WIN_MESSAGE);
         }else if(this.game.player.hp <= 0) {
            SpriteRenderer.releaseAll();
            this.game.camera.reset();
            changeState(STATE_SELECT_MENU);
         } else {
            changeState(STATE_STAGE_INTRO);
         }
      }
   }

   /**
    * The reverse wipe: the panel starts 30 px above the camera and rises 25 px per call. After 16
    * calls (382 / 25, rounded up) its top is 412 px or more above the camera and the stage start
    * follows, with firstEntry cleared. frameCounter is incremented after changeState, so
    * STATE_STAGE_START begins at 1.
    */
   private void drawSlideOutPanel(Graphics g) {
      if(frameCounter == 0) {
         this.slideY = Camera.offsetY - 30;
      }

      this.slideY -= 25;
      SpriteRenderer.drawShape((byte)1, Camera.offsetX, this.slideY, 240, 350, true, 20, 0, 4000);

      for(int i = 0; i < 240 / SpriteRenderer.getImage(62).getWidth() + 1; ++i) {
         SpriteRenderer.drawImage(62, Camera.offsetX + i * SpriteRenderer.getImage(62).getWidth(), this.slideY + 320, 20, (byte)0, 4000);
      }

      if(this.slideY <= Camera.offsetY - 320 - 92) {
         this.game.player.setAction(Hero.ACTION_READY);
         this.game.firstEntry = false;
         changeState(STATE_STAGE_START);
      }

      ++frameCounter;
   }

   /**
    * Scrolls the credit lines upward. frameCounter advances once per line per paint, 21 for these
    * 21 lines, and the top edge is 320 - frameCounter / 6, so the text rises about 3.5 px per
    * paint. At 5200 the counter returns to 0: the top is then 320 - 866 = -546 and the last line
    * is at -41, already off screen, so the text starts again from the bottom.
    */
   public void drawCreditsScreen(Graphics g, int x, int y) {
      this.drawBackdrop(0);
      g.setColor(16771679);
      int top = 320 - frameCounter / 6;

      for(int i = 0; i < aboutLines.length; ++i) {
         SpriteRenderer.drawText((byte)4, aboutLines[i], Camera.offsetX + 120, Camera.offsetY + top + 5 + i * 25, 16 | 1, 16777215, 1);
         ++frameCounter;
         if(frameCounter > 5200) {
            frameCounter = 0;
         }
      }

      // A 20 px strip across the bottom edge, where the back label is drawn.
      SpriteRenderer.drawShape((byte)1, Camera.offsetX, Camera.offsetY + 300, 240, 20, true, 20, 0, 2);

      this.drawSoftKeys("", "返回");
   }

   /**
    * Queues the labels in the two bottom corners; passing the empty literal for one side leaves it
    * blank, as the credits screen does for the left.
    */
   public void drawSoftKeys(String left, String right) {
      if(left != "") {
         SpriteRenderer.drawText((byte)4, left, Camera.offsetX + 5, Camera.offsetY + 320 - 1, 36, 16771679, 50);
      }

      if(right != "") {
         SpriteRenderer.drawText((byte)4, right, Camera.offsetX + 240 - 5, Camera.offsetY + 320 - 1, 40, 16771679, 50);
      }

   }

   private void drawHelpPage(Graphics g) {
      int pageSize = 6;
      this.helpPageCount = (helpLines.length - 1) / 6 + 1;
      if(frameCounter >= this.helpPageCount || frameCounter < 0) {
         frameCounter = (frameCounter + this.helpPageCount) % this.helpPageCount;
      }

      int first = frameCounter * 6;
      this.drawBackdrop(0);
      SpriteRenderer.drawText((byte)4, "游戏帮助", 121 + Camera.offsetX, 30 + Camera.offsetY, 17, 16777215, 111);

      for(int i = 0; i < pageSize && first + i < helpLines.length; ++i) {
         SpriteRenderer.drawText((byte)4, helpLines[first + i], Camera.offsetX + 120, 55 + i * 20 + Camera.offsetY, 17, 16777215, 111);
      }

      if(frameCounter != 0) {
         SpriteRenderer.drawText((byte)4, "<<", 119 + Camera.offsetX, 174 + Camera.offsetY, 24, 16748544, 111);
      }

      if(frameCounter != this.helpPageCount - 1) {
         SpriteRenderer.drawText((byte)4, ">>", 121 + Camera.offsetX, 174 + Camera.offsetY, 20, 16748544, 111);
      }

   }

   /**
    * One row, the sound setting, whose value text is chosen by menuSelection (0 on, 1 off).
    */
   private void drawSettingsMenu(Graphics g) {
      SpriteRenderer.drawShape((byte)1, Camera.offsetX, Camera.offsetY, 240, 320, true, 20, 0, 0);
      SpriteRenderer.drawText((byte)4, "游戏设置", 121 + Camera.offsetX, 30 + Camera.offsetY, 17, 16777215, 1);
      String[] labels = new String[]{"声音"};
      String[] values = new String[]{"<开>", "<关>"};

      for(int i = 0; i < labels.length; ++i) {
         SpriteRenderer.drawText((byte)4, labels[i], 70 + Camera.offsetX, 90 + 30 * i + Camera.offsetY, 16 | 1, 16777215, 1);
         SpriteRenderer.drawText((byte)4, values[this.menuSelection], 110 + Camera.offsetX, 90 + 30 * i + Camera.offsetY, 16 | 1, 16748544, 1);
      }
   }

   /**
    * Routes each key by currentState. Menu cursors live in frameCounter, and confirm or back keys
    * call changeState, often with previousState to return to the screen that opened the current
    * one.
    */
   public void keyPressed(int keyCode) {
      switch(currentState) {
         case STATE_TITLE:
            TitleScreen.keyPressed(keyCode);
            break;
         case STATE_SPLASH_FIRST:
            // Each splash calls freeImage on its own image before moving on.
            SpriteRenderer.freeImage(82);
            changeState(STATE_SPLASH_SECOND);
            break;
         case STATE_SPLASH_SECOND:
            SpriteRenderer.freeImage(7);
            changeState(STATE_SOUND_PROMPT);
            break;
         case STATE_SELECT_MENU:
            switch(keyCode) {
               case SOFT_LEFT_KEY:
               case FIRE_KEY:
               case KEY_5:
                  // Cursor actions: 0 continues from saved progress, 1 starts a new game, 2 asks
                  // about opening the channel, 3 opens settings, 4 help, 5 credits and 6 the exit
                  // confirmation.
                  switch(frameCounter) {
                     case 0:
                        this.game.loadProgress();
                        // A save at stage 0 starts over as a new game with the story; any later
                        // stage goes to its stage intro.
                        if(this.game.stage == 0) {
                           this.resetStory();
                           this.game.player.level = 0;
                           this.game.player.exp = 0;
                           // With level 0 this is 10 + 0 * 0 * 10 = 10 experience needed for the
                           // first level.
                           this.game.player.expToNext = 10 + this.game.player.level * this.game.player.level*10;
                           this.game.player.skillPoints = 0;
                           this.game.player.gold = 0;
                           this.game.player.killCount = 0;
                           this.game.firstEntry = true;
                           this.game.stage = 0;
                           this.game.loadLevel();
                           changeState(STATE_STORY);
                        } else {
                           changeState(STATE_STAGE_INTRO);
                        }
                        break;
                     case 1:
                        this.resetStory();
                        this.game.player.level = 0;
                        this.game.player.exp = 0;
                        this.game.player.expToNext = 10 + this.game.player.level * this.game.player.level*10;
                        this.game.player.skillPoints = 0;
                        this.game.player.gold = 0;
                        this.game.player.killCount = 0;
                        this.game.firstEntry = true;
                        this.game.stage = 0;
                        this.game.loadLevel();
                        changeState(STATE_STORY);
                        break;
                     case 2:
                        changeState(STATE_ACCESS_CONFIRM);
                        break;
                     case 3:
                        changeState(STATE_SETTINGS);
                        break;
                     case 4:
                        changeState(STATE_HELP);
                        break;
                     case 5:
                        changeState(STATE_CREDITS);
                        break;
                     case 6:
                        changeState(STATE_EXIT_CONFIRM);
                  }
                  break;
               case DOWN_KEY:
               case KEY_8:
                  // Down and up wrap over the seven items: 6 goes to 0 and 0 goes to 6.
                  if(frameCounter < 6) {
                     ++frameCounter;
                  } else {
                     frameCounter = 0;
                  }
                  break;
               case UP_KEY:
               case KEY_2:
                  if(frameCounter > 0) {
                     --frameCounter;
                  } else {
                     frameCounter = 6;
                  }
            }
            break;
         case STATE_GAME_MENU:
            switch(keyCode) {
               case SOFT_LEFT_KEY:
               case FIRE_KEY:
               case KEY_5:
                  if(this.menuSelection == 0) {
                     this.menuSelection = 0;
                  }

                  // Game menu actions: 0 resumes gameplay, 1 settings, 2 help, 3 credits, 4 back
                  // to the select menu. Up and down wrap over 0 to 4.
                  switch(frameCounter) {
                     case 0:
                        changeState(STATE_GAMEPLAY);
                        break;
                     case 1:
                        changeState(STATE_SETTINGS);
                        break;
                     case 2:
                        changeState(STATE_HELP);
                        break;
                     case 3:
                        changeState(STATE_CREDITS);
                        break;
                     case 4:
                        changeState(STATE_SELECT_MENU);
                  }
                  break;
               case DOWN_KEY:
               case KEY_8:
                  if(this.menuSelection == 0) {
                     this.menuSelection = 0;
                  }

                  if(frameCounter < 4) {
                     ++frameCounter;
                  } else {
                     frameCounter = 0;
                  }
                  break;
               case UP_KEY:
               case KEY_2:
                  if(this.menuSelection == 0) {
                     this.menuSelection = 0;
                  }

                  if(frameCounter > 0) {
                     --frameCounter;
                  } else {
                     frameCounter = 4;
                  }
            }
            break;
         case STATE_SETTINGS:
            switch(keyCode) {
               case CANCEL_KEY:
               case SOFT_RIGHT_KEY:
               case SOFT_LEFT_KEY:
               case FIRE_KEY:
                  // Every confirm or back key applies the sound choice and then returns. Music off
                  // stops playback. Music on restarts track 0 when returning to the select menu,
                  // or the stage's track when returning to the game menu, using the same stage
                  // ranges as drawStoryScene.
                  if(this.menuSelection == 1) {
                     this.optionsMenu.stopMusic();
                  } else {
                     if(previousState == STATE_SELECT_MENU) {
                        this.game.playMusic(0);
                     }

                     if(previousState == STATE_GAME_MENU) {
                        switch(this.game.stage) {
                           case 0:
                           case 1:
                           case 2:
                           case 3:
                           case 4:
                           case 5:
                           case 6:
                           case 7:
                           case 8:
                              this.game.playMusic(1);
                              break;
                           case 9:
                           case 10:
                           case 11:
                           case 12:
                           case 13:
                           case 14:
                           case 15:
                           case 16:
                              this.game.playMusic(2);
                              break;
                           case 17:
                           case 18:
                           case 19:
                           case 20:
                           case 21:
                           case 22:
                           case 23:
                           case 24:
                           case 25:
                              this.game.playMusic(3);
                        }
                     }
                  }

                  changeState(previousState);
                  break;
               case RIGHT_KEY:
               case LEFT_KEY:
                  // Left and right flip between on and off and act at once: off stops the music,
                  // on starts track 0 whichever screen opened settings.
                  this.menuSelection = this.menuSelection == 0?1:0;
                  if(this.menuSelection == 1) {
                     this.optionsMenu.stopMusic();
                  } else if(this.menuSelection == 0) {
                     this.game.playMusic(0);
                  }
            }
            break;
         case STATE_HELP:
            switch(keyCode) {
               case CANCEL_KEY:
               case SOFT_RIGHT_KEY:
               case SOFT_LEFT_KEY:
               case FIRE_KEY:
                  frameCounter = 0;
                  changeState(previousState);
                  break;
               case RIGHT_KEY:
                  // Unlike the wrap in drawHelpPage, these keys stop at the first and last page.
                  if(frameCounter < this.helpPageCount - 1) {
                     ++frameCounter;
                  }
                  break;
               case LEFT_KEY:
                  if(frameCounter > 0) {
                     --frameCounter;
                  }
            }
            break;
         case STATE_CREDITS:
            switch(keyCode) {
               case CANCEL_KEY:
               case SOFT_RIGHT_KEY:
               case SOFT_LEFT_KEY:
               case FIRE_KEY:
                  changeState(previousState);
            }
            break;
         case STATE_GAMEPLAY:
            // The world sees every key first; then the left soft key opens the game menu and the
            // star key opens the level map.
            this.game.onKeyPressed(keyCode);
            switch(keyCode) {
               case SOFT_LEFT_KEY:
                  changeState(STATE_GAME_MENU);
                  break;
               case KEY_STAR:
                  changeState(STATE_LEVEL_MAP);
            }

            return;
         case STATE_PAUSE_MENU:
            switch(keyCode) {
               case UP_KEY:
                  // The cursor wraps over 0 to 2: up from 0 gives 2 and down from 2 gives 0. Fire
                  // maps 0 to the stage intro, 1 to the select menu and 2 to the exit
                  // confirmation.
                  frameCounter = frameCounter - 1 <= -1?2:frameCounter - 1;
                  break;
               case DOWN_KEY:
                  frameCounter = frameCounter + 1 >= 3?0:frameCounter + 1;
                  break;
               case SOFT_LEFT_KEY:
               case FIRE_KEY:
                  switch(frameCounter) {
                     case 0:
                        changeState(STATE_STAGE_INTRO);
                        break;
                     case 1:
                        changeState(STATE_SELECT_MENU);
                        break;
                     case 2:
                        changeState(STATE_EXIT_CONFIRM);
                  }
            }

            return;
         case STATE_PAUSED:
            // Any key leaves the pause and, if music is on, restarts the stage's track using the
            // same stage ranges as elsewhere.
            changeState(STATE_GAMEPLAY);
            if(this.menuSelection == 0) {
               switch(this.game.stage) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                     this.game.playMusic(1);
                     break;
                  case 9:
                  case 10:
                  case 11:
                  case 12:
                  case 13:
                  case 14:
                  case 15:
                  case 16:
                     this.game.playMusic(2);
                     break;
                  case 17:
                  case 18:
                  case 19:
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 25:
                     this.game.playMusic(3);
               }
            }
            break;
         case STATE_DIALOG:
            switch(keyCode) {
               case LEFT_KEY:
                  // menuChoice toggles between 0 and 1, but only while dialogReady holds.
                  if(this.dialogReady) {
                     menuChoice = menuChoice == 0 ? (byte)1 : (byte)0;
                  }
                  break;
               case RIGHT_KEY:
                  if(this.dialogReady) {
                     menuChoice = menuChoice == 0 ? (byte)1 : (byte)0;
                  }
                  break;
               case FIRE_KEY:
               case KEY_5:
                  // Ignored while dialogReady or dialogDone is set. Otherwise fire shows the next
                  // two lines, or, when none are left, sets dialogDone and restarts the clock for
                  // the six-frame slide-out. Example: 50 characters give 5 lines and a limit of 5
                  // - 2 = 3, so dialogLine goes 0, 2, 4 and the next press finishes.
                  if(this.dialogDone || this.dialogReady) {
                     return;
                  }
                  if(this.dialogLine < (this.dialogLines[0].toCharArray().length + 12 - 1) / 12 - 2) {
                     this.dialogLine += 2;
                  } else {
                     this.dialogDone = true;
                     frameCounter = 0;
                     return;
                  }
                  break;
            }
            break;
         case STATE_INTRO_ANIMATION:
            // Ignored until fadeCounter reaches 8, when the prompt is on screen.
            if(this.fadeCounter == 8) {
               SpriteRenderer.releaseAll();
               changeState(STATE_SELECT_MENU);
            }
            break;
         case STATE_SOUND_PROMPT:
            switch(keyCode) {
               // The right soft key chooses music off and the left chooses on; drawSoundPrompt
               // moves on once either is set.
               case SOFT_RIGHT_KEY:
                  menuSelection = 1;
                  break;
               case SOFT_LEFT_KEY:
                  menuSelection = 0;
                  break;
            }
            break;
         case STATE_LEVEL_MAP:
            changeState(STATE_GAMEPLAY);
            break;
         case STATE_EXIT_CONFIRM:
            switch(keyCode) {
               // The right soft key quits; left, fire or 5 go back to the screen the confirmation
               // was opened from.
               case SOFT_RIGHT_KEY:
                  GameMIDlet.quit();
                  break;
               case SOFT_LEFT_KEY:
               case FIRE_KEY:
               case KEY_5:
                  changeState(previousState);
            }
            break;
         case STATE_ACCESS_CONFIRM:
            switch(keyCode) {
               case SOFT_RIGHT_KEY:
                  changeState(STATE_SELECT_MENU);
                  break;
               case SOFT_LEFT_KEY:
                  // Opens channel 0 through GameMIDlet, then quits.
                  GameMIDlet.openChannel(0);
                  GameMIDlet.quit();
            }
      }

   }

   /**
    * Clears the four remembered keys on every release, and forwards the release to the world only
    * during gameplay.
    */
   public void keyReleased(int keyCode) {
      this.lastKeyA = -1;
      this.lastKeyB = -1;
      this.lastKeyC = -1;
      this.lastKeyD = -1;
      if(currentState == STATE_GAMEPLAY) {
         this.game.onKeyReleased(keyCode);
      }

   }

   /**
    * Draws the dialog frame (image 15), the chapter's cursor icon and image 16, which bobs 1 px
    * with tick parity, then moves them by phase relative to the camera. Phase 0 starts them at the
    * left and right edges and closes them 40 px per call, so after six calls they have crossed to
    * 240 and 0. Phase 1 holds them at exactly those positions, and phase 2 moves them back 40 px
    * per call.
    */
   public void drawSelectionArrows(Graphics g, int phase) {
      // Only the first phase-0 call, while arrowX is still -1, places them.
      if(this.arrowX == -1 && phase == 0) {
         this.arrowX = 0 + Camera.offsetX;
         this.arrowY = 320 + Camera.offsetY - SpriteRenderer.getImage(15).getHeight();
         this.arrowEndX = 240 - 0 + Camera.offsetX;
      }

      SpriteRenderer.drawImage(15, this.arrowX, this.arrowY, 8 | 16, (byte)0, 2000);
      SpriteRenderer.drawImage(this.cursorIcon, this.arrowEndX, this.arrowY, 4 | 32, (byte)0, 2000);
      byte blink;
      if(GameMIDlet.ticks % 2 == 0) {
         blink = 1;
      } else {
         blink = 0;
      }

      SpriteRenderer.drawImage(16, this.arrowX - 8, 320 + Camera.offsetY - 1 - blink, 4 | 32, (byte)0, 2001);
      switch(phase) {
         case 0:
            this.arrowX += 40;
            this.arrowEndX -= 40;
            break;
         case 1:
            this.arrowX = 240 + Camera.offsetX;
            this.arrowEndX = 0 + Camera.offsetX;
            break;
         case 2:
            this.arrowX -= 40;
            this.arrowEndX += 40;
      }

   }

   /**
    * Sorts the queue by depth, renders each entry in that order, then sets queueCount to 0 so the
    * next paint starts empty. Lower depths render first, so higher ones end up on top.
    */
   private void flushSprites(Graphics g) {
      int i = 0;
      this.sortSprites();

      while(i < SpriteRenderer.queueCount) {
         SpriteRenderer.render(g, SpriteRenderer.queueOrder[i]);
         ++i;
      }

      SpriteRenderer.queueCount = 0;
   }

   //按深度对绘制队列做插入排序
   private void sortSprites() {
      // Insertion sort of queueOrder by each entry's queueDepth, ascending. The comparison is
      // strict, so equal depths keep their queue order; for example entries a, b and c queued at
      // depths 5, 2 and 5 come out as b, a, c.
      for(int i = 1; i < SpriteRenderer.queueCount; ++i) {
         if(SpriteRenderer.queueDepth[SpriteRenderer.queueOrder[i]] < SpriteRenderer.queueDepth[SpriteRenderer.queueOrder[i - 1]]) {
            int item = SpriteRenderer.queueOrder[i];
            int j = i - 1;
            do {
               SpriteRenderer.queueOrder[j + 1] = SpriteRenderer.queueOrder[j];
            } while(--j >= 0 && SpriteRenderer.queueDepth[item] < SpriteRenderer.queueDepth[SpriteRenderer.queueOrder[j]]);
            SpriteRenderer.queueOrder[j + 1] = item;
         }
      }
   }

   /**
    * Sine in units of 1/65536, truncated to whole tens of degrees. The table is read forwards for
    * 0 to 90, mirrored for 90 to 180, negated for 180 to 270, and negated and mirrored for 270 to
    * 360. Example: 130 gives index 13 and sineTable[5] = 50203; 200 gives -sineTable[2] = -22415.
    * Inputs from 0 to 369 stay within the table.
    */
   private static int lookupSin(int degrees) {
      int index = degrees / 10;
      return index <= 9?sineTable[index]:(index <= 18?sineTable[18 - index]:(index <= 27?-sineTable[index - 18]:-sineTable[36 - index]));
   }

   private static int lookupCos(int degrees) {
      // Uses cos(d) = sin(d + 90), with angles above 270 taken as sin(d - 270) to stay in range;
      // for example 300 gives lookupSin(30) = 32768, one half.
      return degrees <= 270?lookupSin(degrees + 90):lookupSin(degrees - 270);
   }

   /**
    * When the canvas is shown again while paused, this moves to gameplay and sets resumeRequested.
    * The repaint then draws one world frame and paint puts the state back to STATE_PAUSED, so the
    * game stays paused until a key is pressed.
    */
   public void showNotify() {
      if(currentState == STATE_PAUSED) {
         changeState(STATE_GAMEPLAY);
         this.resumeRequested = true;
         this.repaint();
      }

   }

   /**
    * Stops the music whenever the canvas is hidden, and pauses a running game.
    */
   public void hideNotify() {
      this.optionsMenu.stopMusic();
      if(currentState == STATE_GAMEPLAY) {
         changeState(STATE_PAUSED);
      }

   }

   /**
    * menuSelection starts at -1. Once a soft key sets it to 0 or 1, both choices lead to the
    * loading screen, which reads it.
    */
   public void drawSoundPrompt(Graphics g) {

      this.drawBackdrop(0);
      this.drawShadowText(g, "是否开启音乐", 120, 160, 33, 16777215, 0, 50);
      this.drawShadowText(g, "是",10, 305, 33, 16777215, 0, 50);
      this.drawShadowText(g, "否", 230, 305, 33, 16777215, 0, 50);
      if(this.menuSelection == 0) {

          changeState(STATE_LOADING);

      }else if(this.menuSelection == 1){

          changeState(STATE_LOADING);
      }

   }

   /**
    * The progress bar grows by a fifth of the view width per call; with a width of 240 it is 48 px
    * on the second call and 240 on the sixth. After the 11th call track 0 starts if music is on,
    * and the intro animation follows.
    */
   public void drawLoadingScreen(Graphics g) {
      this.drawBackdrop(0);
      this.drawShadowText(g, "加载中请稍等", 120, 160, 33, 16777215, 0, 50);
      SpriteRenderer.drawShape((byte)1, 0, Camera.viewHeight - 29, Camera.viewWidth / 5 * frameCounter, 3, true, 20, 16777215, 10);

      ++frameCounter;
      if(frameCounter > 10) {
         if(this.menuSelection == 0) {
            this.game.playMusic(0);
         }

         changeState(STATE_INTRO_ANIMATION);
      }

   }

   /**
    * Counts 21 calls, the length of frameSequence, then moves to the stage start.
    */
   private void updateFrameSequence() {
      this.frameSequence = new byte[]{0, 1, 2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
      ++frameCounter;
      if(frameCounter >= this.frameSequence.length) {
         frameCounter = 0;
         changeState(STATE_STAGE_START);
      }

   }

   /**
    * Draws one pose from image 61 as a list of parts. pose must be 0 to 9; any other value leaves
    * parts null. When mirrored, each part uses its mirrored x column and has bit 0 of its
    * transform flipped.
    */
   private void drawCharacterSprite(int x, int y, int pose, boolean mirrored, int layer) {
      int[][] rects = new int[][]{{0, 0, 240, 140}, {0, 141, 240, 160}, {0, 303, 240, 276}, {241, 0, 240, 154}, {241, 155, 240, 155}, {241, 311, 240, 35}, {241, 347, 150, 31}, {392, 347, 18, 29}, {415, 347, 63, 103}, {241, 451, 74, 61}, {316, 450, 154, 64}, {259, 521, 19, 24}, {278, 521, 51, 40}, {329, 521, 35, 51}, {364, 521, 41, 34}};
      //每5项为一个部件:矩形序号,x,镜像x,y,翻转
      short[] parts = null;
      switch(pose) {
         case 0:
            parts = new short[]{0, 0, 0, 0, 0};
            break;
         case 1:
            parts = new short[]{1, 0, 0, 0, 0};
            break;
         case 2:
            parts = new short[]{2, 0, 0, 0, 0};
            break;
         case 3:
            parts = new short[]{5, 0, 0, 0, 0};
            break;
         case 4:
            parts = new short[]{3, 0, 0, 0, 0, 11, 103, -2, 118, 0};
            break;
         case 5:
            parts = new short[]{3, 0, 0, 0, 0, 12, 92, -45, 97, 0};
            break;
         case 6:
            parts = new short[]{4, 0, 0, 0, 0, 12, 91, -104, 98, 0};
            break;
         case 7:
            parts = new short[]{4, 0, 0, 0, 0, 13, 91, -106, 114, 0};
            break;
         case 8:
            parts = new short[]{4, 0, 0, 0, 0, 14, 84, -100, 115, 0, 8, 177, -24, 0, 0, 7, 159, -105, 63, 0, 6, 9, -117, 81, 0};
            break;
         case 9:
            parts = new short[]{9, 0, 0, 154, 0, 10, 74, -12, 0, 0};
      }

      // Reads the parts five shorts at a time. Example: pose 4 unmirrored draws rectangle 3 at (x,
      // y) and rectangle 11 at (x + 103, y + 118); mirrored, the second part moves to x - 2 and
      // gets transform 1.
      for(int i = 0; i < parts.length; i += 5) {
         SpriteRenderer.drawRegion(61, x + parts[i + (!mirrored?1:3)], y + parts[i + 2], rects[parts[i]], 36, (byte)(mirrored?parts[i + 4] ^ 1:parts[i + 4]), layer);
      }

   }

   /**
    * Puts the story actors back at their starting positions and step 0, so a new game replays the
    * story from the start.
    */
   public void resetStory() {
      this.shiftX = 37;
      this.startY = 237;
      this.armX = 193;
      this.armY = 237;
      this.shieldX = 139;
      this.shieldY = 237;
      this.bodyX = 68;
      this.bodyY = 237;
      this.storyStep = 0;
   }

   /**
    * Queues the text, then a copy 1 px up and left in shadowColor one layer lower; shadowFont is
    * set on g between the two calls.
    */
   public void drawShadowText(Graphics g, String text, int x, int y, int anchor, int color, int shadowColor, int layer) {
      SpriteRenderer.drawText((byte)4, text, x, y, anchor, color, layer);
      g.setFont(this.shadowFont);
      SpriteRenderer.drawText((byte)4, text, x - 1, y - 1, anchor, shadowColor, layer - 1);
   }

   /**
    * Draws one step of the opening story from tables indexed by storyStep. The player pose, the
    * effect and the overlay each come from their own table, where -1 means none. The step advances
    * only in STATE_STORY; paint also calls this in STATE_DIALOG for chapters below 9, and there it
    * redraws the current step without advancing. After 61 steps the sprites are released and the
    * stage intro begins.
    */
   private void drawStoryFrame() {
      byte[][] overlayRects = new byte[][]{{0, 0, 32, 60}, {32, 0, 34, 60}, {66, 18, 34, 42}, {55, 60, 55, 60}, {0, 60, 55, 60}};
      SpriteRenderer.drawImage(39, Camera.offsetX + 0, Camera.offsetY + 0, 20, (byte)0, 10);
      byte[] poses = new byte[]{0, 1, 2, 1, 26, 26, 26, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 14, 14, 14, 0, 1,
              2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 3, 4, 5, 6, 7, 8, 3, 4, 5, 6, 7, 8};
      byte[] overlayIds = new byte[]{0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 2, 3, 4, 3, 4, 3, 4, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
              -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
              -1, -1, -1, -1, -1, -1};
      byte[] effectIds = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 1, 2, 1, 0, 1, 2, 1, 3, 4,
              5, 6, 7, 0, 1, 2, 1, 9, 10, 11, 10, 9, 10, 11, 10, 9, 10, 11, 10, 9, 10, 11, 10, 9, 10, 11, 10, 11, 10,
              9, 10, 11, 10, 11, 10, 9, 10, 11, 10};
      byte[] overlayXOffsets = new byte[]{0, -4, 0, -4, 0, -4, 0, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0};
      byte[] characterXOffsets = new byte[]{0, -2, -4, -2, -7, -7, -7, 0, -2, -4, -2, 0, -2, -4, -2, 0, -2, -4, -2, 0, -2, -4, -2, 0, -2, -4,
              -6, -6, -6, 0, -2, -4, -2, 0, -2, -4, -2, 0, -2, -4, -2, 0, -2, -4, -2, 0, -2, -4, -2, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      byte[] effectXOffsets = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, -6, 0, 0, 0, -6, 0, 0, 0, -6, 0, 0, 0, -6, 0, 0, 0, -6, 0, 0, 0, -6, 0, 0, 0,
              -6, 0, 0, 0, -6, 0, 0, 0, -6, 0, 0, 0, -6, 0};
      byte[] effectYOffsets = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 70,
              70, 57, 36, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
              0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.game.player.drawPose(Camera.offsetX + this.shiftX + characterXOffsets[this.storyStep], Camera.offsetY + this.startY, poses[this.storyStep], false, 30);
      // Pose 26 also draws frame 31 at a fixed position.
      if(poses[this.storyStep] == 26) {
         this.game.player.drawFrame((byte)31, Camera.offsetX + 71, Camera.offsetY + 208, 10, false, 30);
      }

      if(effectIds[this.storyStep] != -1) {
         this.game.drawEffect(Camera.offsetX + this.bodyX + effectXOffsets[this.storyStep], Camera.offsetY + this.bodyY + effectYOffsets[this.storyStep], effectIds[this.storyStep], false, 29);
      }

      SpriteRenderer.drawClip(55, Camera.offsetX + this.armX, Camera.offsetY + this.armY, 113, 0, 27, 34, 36, (byte)0, 30);
      if(overlayIds[this.storyStep] != -1) {
         SpriteRenderer.drawByteRegion(56, Camera.offsetX + this.shieldX + overlayXOffsets[this.storyStep], Camera.offsetY + this.shieldY, overlayRects[overlayIds[this.storyStep]], 36, (byte)0, 30);
      }

      // Steps 3, 6, 8, 11, 16, 20, 22, 36 and 51 open dialogs 0 to 8 in turn and add one to
      // storyStep, so the following call starts past the dialog step. Steps 24 and 34 move the
      // effect, and at 34 also the arm clip.
      switch(this.storyStep) {
         case 3:
            this.game.showDialog(0);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 6:
            this.game.showDialog(1);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 8:
            this.game.showDialog(2);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 11:
            this.game.showDialog(3);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 16:
            this.game.showDialog(4);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 20:
            this.game.showDialog(5);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 22:
            this.game.showDialog(6);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 24:
            this.bodyX = 8;
            this.bodyY = 184;
            break;
         case 34:
            this.bodyX = 145;
            this.bodyY = 226;
            this.armX = 174;
            this.armY = 173;
            break;
         case 36:
            this.game.showDialog(7);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         case 51:
            this.game.showDialog(8);
            this.storyStep = (byte)(this.storyStep + 1);
            break;
         default:
            break;
      }

      if(currentState == STATE_STORY) {
         // From step 38 the effect and the arm clip rise 8 px per step; from step 49 the player
         // moves 16 px right per step.
         if(this.storyStep >= 38) {
            this.bodyY -= 8;
            this.armY -= 8;
         }

         if(this.storyStep >= 49) {
            this.shiftX += 16;
         }

         ++this.storyStep;
         if(this.storyStep >= poses.length) {
            SpriteRenderer.releaseAll();
            changeState(STATE_STAGE_INTRO);
         }
      }

   }

   /**
    * Shows map image 91 at (57, 112) from the camera and places marker image 92 at that origin
    * plus the stage's row in tiles, 2 px higher. Only the first two columns are read, and the 26
    * rows cover stages 0 to 25. Example: stage 3 is (21, 37), so the marker lands at x + 78, y +
    * 147.
    */
   private void drawLevelMap(int x, int y) {
      short[][] tiles = new short[][]{{7, 12, 0, 5}, {21, 12, 0, 5}, {20, 25, 0, 5}, {21, 37, 0, 5}, {34, 36, 0, 5}, {50, 36, 0, 5}, {63, 36, 0, 5}, {49, 24, 0, 5}, {49, 11, 0, 5}, {35, 11, 0, 5}, {68, 11, 0, 5}, {88, 12, 0, 5}, {112, 12, 0, 5}, {128, 6, 0, 5}, {116, 24, 0, 5}, {118, 40, 0, 5}, {115, 52, 0, 5}, {98, 52, 0, 5}, {83, 54, 0, 5}, {66, 53, 0, 5}, {79, 42, 0, 5}, {76, 36, 0, 5}, {92, 36, 0, 5}, {46, 53, 0, 5}, {27, 53, 0, 5}, {10, 53, 0, 5}};
      SpriteRenderer.drawShape((byte)1, x, y, 240, 320, true, 20, 0, 0);
      SpriteRenderer.drawImage(91, x + 57, y + 112, 20, (byte)0, 1);
      SpriteRenderer.drawImage(92, x + 57 + tiles[this.game.stage][0], y + 112 + tiles[this.game.stage][1] - 2, 20, (byte)0, 1);
   }

   static {
      smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      // Start-up puts the canvas on the title screen with the title also as previous state, and
      // both music flags off.
      transitionState = 1;
      currentState = STATE_TITLE;
      previousState = STATE_TITLE;
      frameCounter = 0;
      tickCount = 0;
      active = true;
      musicEnabled = false;
      soundEnabled = false;
      pixelBuffer = new int[76800];
      aboutLines = new String[]{"游戏名称：", "忍者传奇神魔变", "发行商：示例星河", "开发商：示例星河", "示例星河数码", "软件公司为", "忍者传奇神魔变", "游戏的软件著作权人", "示例星河数码", "软件公司", "在中国大陆从事", "本游戏的商业运营", "示例星河同时负责", "处理本游戏运营的", "相关客户服务及", "技术支持", "客服电话：", "00000000000", "客服邮箱:", "service", "@mail.example"};
      helpLines = new String[]{"按键控制", "数字1,3键斜跳", "中间键攻击", "数字5键攻击", "数字7键切换武器", "数字8键必杀", "数字9键变身", "*号键调出小地图", "方向左,右键左右移动", "数字4,6键左右移动", "数字2键垂直跳跃", "变身后可二段跳跃", "移动速度加快"};
      sineTable = new int[]{0, 11380, 22415, 32768, 42126, 50203, 56756, 61584, 64540, 65536};
   }
}
