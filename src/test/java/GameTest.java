/*
 * Drives the game through whole flows, from the title and menus to play, saving, winning and
 * death, using HostedGame's shared game, player and canvas with its helpers for frames, keys, menu
 * entries and the current track. Each test sets the state it needs, advances frames or presses
 * keys, and checks states, positions, hit points and rewards against numbers worked out from
 * GameWorld.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class GameTest extends HostedGame {
   // Stage `stage` in play, the player at its start and the enemies where loadLevel put them.
   static void play(int stage) {
      game.stage = stage;
      game.loadLevel();
      player.reset();
      player.locked = false;
      player.frozen = false;
      // Level 0, 10 exp to next and no skill points keep the damage and reward numbers below
      // exact; weapon 0 is the short, heavy one.
      player.level = 0;
      player.exp = 0;
      player.expToNext = 10;
      player.skillPoints = 0;
      player.weapon = 0;
      MainCanvas.changeState(MainCanvas.STATE_GAMEPLAY);
   }

   @Test
   public void startShowsTitleSplashesSoundPromptLoadingAndIntroThenTheMenu() {
      MainCanvas.changeState(MainCanvas.STATE_TITLE);
      canvas.menuSelection = -1;
      canvas.fadeCounter = 0;
      // TitleScreen moves on at its 20th frame.
      frames(20);
      assertEquals(MainCanvas.STATE_SPLASH_FIRST, MainCanvas.currentState);
      frames(20);
      assertEquals(MainCanvas.STATE_SPLASH_SECOND, MainCanvas.currentState);
      frames(20);
      assertEquals(MainCanvas.STATE_SOUND_PROMPT, MainCanvas.currentState);
      frames(3);
      assertEquals(MainCanvas.STATE_SOUND_PROMPT, MainCanvas.currentState);
      key(MainCanvas.SOFT_LEFT_KEY);
      frames(1);
      assertEquals(MainCanvas.STATE_LOADING, MainCanvas.currentState);
      frames(11);
      assertEquals(MainCanvas.STATE_INTRO_ANIMATION, MainCanvas.currentState);
      assertEquals(0, track());
      // The first press is ignored; after 40 more frames the intro accepts it.
      key(MainCanvas.KEY_5);
      assertEquals(MainCanvas.STATE_INTRO_ANIMATION, MainCanvas.currentState);
      frames(40);
      key(MainCanvas.KEY_5);
      assertEquals(MainCanvas.STATE_SELECT_MENU, MainCanvas.currentState);
   }

   @Test
   public void mainMenuCursorWrapsAndOpensItsEntries() {
      MainCanvas.changeState(MainCanvas.STATE_SELECT_MENU);
      key(MainCanvas.UP_KEY);
      // In this menu frameCounter holds the selection: up from 0 wraps to the last of seven
      // entries, 6, and key 8 wraps back to 0.
      assertEquals(6, MainCanvas.frameCounter);
      key(MainCanvas.KEY_8);
      assertEquals(0, MainCanvas.frameCounter);
      key(MainCanvas.DOWN_KEY);
      key(MainCanvas.KEY_2);
      assertEquals(0, MainCanvas.frameCounter);
      frames(1);
      // Entries 2 to 6 open these states in order.
      int[] opened = new int[]{MainCanvas.STATE_ACCESS_CONFIRM, MainCanvas.STATE_SETTINGS, MainCanvas.STATE_HELP, MainCanvas.STATE_CREDITS, MainCanvas.STATE_EXIT_CONFIRM};
      for(int entry = 2; entry <= 6; ++entry) {
         openMenuEntry(entry);
         assertEquals(opened[entry - 2], MainCanvas.currentState);
      }

      MainCanvas.changeState(MainCanvas.STATE_SELECT_MENU);
      MainCanvas.frameCounter = 3;
      // Soft-left opens the selected entry, here 3.
      key(MainCanvas.SOFT_LEFT_KEY);
      assertEquals(MainCanvas.STATE_SETTINGS, MainCanvas.currentState);
   }

   @Test
   public void settingsToggleSoundAndReturn() {
      openMenuEntry(3);
      frames(1);
      key(MainCanvas.RIGHT_KEY);
      assertEquals(1, canvas.menuSelection);
      // Selection 1 stops the music; selection 0 restarts track 0.
      assertEquals(-1, track());
      frames(1);
      key(MainCanvas.LEFT_KEY);
      assertEquals(0, canvas.menuSelection);
      assertEquals(0, track());
      key(MainCanvas.FIRE_KEY);
      assertEquals(MainCanvas.STATE_SELECT_MENU, MainCanvas.currentState);
   }

   @Test
   public void helpTurnsItsThreePagesAndGoesBack() {
      openMenuEntry(4);
      frames(1);
      key(MainCanvas.RIGHT_KEY);
      key(MainCanvas.RIGHT_KEY);
      key(MainCanvas.RIGHT_KEY);
      frames(1);
      // Three presses right stop at the last of three pages.
      assertEquals(2, MainCanvas.frameCounter);
      key(MainCanvas.LEFT_KEY);
      assertEquals(1, MainCanvas.frameCounter);
      key(MainCanvas.SOFT_RIGHT_KEY);
      assertEquals(MainCanvas.STATE_SELECT_MENU, MainCanvas.currentState);
   }

   @Test
   public void aboutScrollsAndGoesBack() {
      openMenuEntry(5);
      frames(12);
      // Each frame moves every one of the credits' lines on.
      assertEquals(12 * 21, MainCanvas.frameCounter);
      key(MainCanvas.SOFT_RIGHT_KEY);
      assertEquals(MainCanvas.STATE_SELECT_MENU, MainCanvas.currentState);
   }

   @Test
   public void hiddenGameplayPausesAndResumesWithItsMusic() {
      play(10);
      canvas.hideNotify();
      // Hiding stops the music, showing again doesn't resume, and key 0 resumes play with track 2,
      // stage 10's.
      assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.currentState);
      assertEquals(-1, track());
      canvas.showNotify();
      canvas.serviceRepaints();
      frames(1);
      assertEquals(MainCanvas.STATE_PAUSED, MainCanvas.currentState);
      key(MainCanvas.KEY_0);
      assertEquals(MainCanvas.STATE_GAMEPLAY, MainCanvas.currentState);
      assertEquals(2, track());
   }

   @Test
   public void newGameRunsTheStoryAndItsDialogsThenTheFirstStage() {
      openMenuEntry(1);
      assertEquals(MainCanvas.STATE_STORY, MainCanvas.currentState);
      boolean[] chapters = new boolean[17];
      boolean titleCard = false;
      // Answers each dialog once its text is up, recording the chapter, for at most 2000 frames.
      for(int i = 0; i < 2000 && MainCanvas.currentState != MainCanvas.STATE_GAMEPLAY; ++i) {
         titleCard |= MainCanvas.currentState == MainCanvas.STATE_STAGE_INTRO;
         if(MainCanvas.currentState == MainCanvas.STATE_DIALOG && !canvas.dialogReady && !canvas.dialogDone) {
            chapters[canvas.chapter] = true;
            key(MainCanvas.FIRE_KEY);
         }

         frames(1);
      }

      assertEquals(MainCanvas.STATE_GAMEPLAY, MainCanvas.currentState);
      assertTrue(titleCard);
      for(int chapter = 0; chapter <= 9; ++chapter) {
         assertTrue("dialog " + chapter, chapters[chapter]);
      }

      assertEquals(0, game.stage);
      assertEquals(player.maxHp(), player.hp);
      assertEquals(1, track());
   }

   @Test
   public void walkingAndJumpingFollowTheKeys() {
      play(0);
      int x = player.x;
      canvas.keyPressed(MainCanvas.RIGHT_KEY);
      frames(5);
      canvas.keyReleased(MainCanvas.RIGHT_KEY);
      frames(1);
      // Five frames at speed 4 move 20 px, and the release stops the walk before the next frame.
      assertEquals(x + 20, player.x);
      canvas.keyPressed(MainCanvas.KEY_4);
      frames(2);
      canvas.keyReleased(MainCanvas.KEY_4);
      // Two frames left take back 8, leaving +12.
      assertEquals(x + 12, player.x);
      key(MainCanvas.KEY_2);
      frames(1);
      assertTrue(player.y < GameWorld.GROUND);
      // A straight jump leaves x alone, and the second press while airborne is refused
      // untransformed.
      assertEquals(x + 12, player.x);
      key(MainCanvas.KEY_2);
      frames(30);
      assertEquals(GameWorld.GROUND, player.y);
      key(MainCanvas.KEY_3);
      frames(30);
      assertEquals(GameWorld.GROUND, player.y);
      // A rightward jump moves 4 px on each of its 17 airborne frames.
      assertEquals(x + 12 + 17 * 4, player.x);
      key(MainCanvas.KEY_1);
      frames(1);
      assertEquals(x + 12 + 16 * 4, player.x);
   }

   @Test
   public void transformedPlayerWalksFasterAndJumpsTwice() {
      play(0);
      key(MainCanvas.KEY_9);
      int x = player.x;
      canvas.keyPressed(MainCanvas.KEY_6);
      frames(2);
      canvas.keyReleased(MainCanvas.KEY_6);
      // Transformed speed is 8, so two frames move 16.
      assertEquals(x + 16, player.x);
      key(MainCanvas.KEY_2);
      frames(4);
      int y = player.y;
      key(MainCanvas.KEY_2);
      frames(1);
      // The mid-air jump restarts vy at -16; untransformed, vy after 4 frames is -8 and the
      // refused second jump leaves it.
      assertEquals(y - 16, player.y);
      key(MainCanvas.KEY_9);
      frames(40);
      key(MainCanvas.KEY_2);
      frames(4);
      y = player.y;
      key(MainCanvas.KEY_2);
      frames(1);
      assertEquals(y - 8, player.y);
   }

   @Test
   public void attacksHitWhatTheWeaponReaches() {
      play(0);
      // Facing right with reach 40, damage 3 and enemies of 3 hp, only the one 30 px ahead falls,
      // worth 2 exp and 3 gold at stage 0.
      game.enemyX[0] = player.x + 30;
      game.enemyX[1] = player.x + 60;
      game.enemyX[2] = player.x - 30;
      key(MainCanvas.FIRE_KEY);
      assertEquals(0, game.enemyHp[0]);
      assertEquals(3, game.enemyHp[1]);
      assertEquals(3, game.enemyHp[2]);
      assertEquals(1, player.killCount);
      assertEquals(2, player.exp);
      assertEquals(3, player.gold);
      // The long weapon (reach 72, damage 2) now reaches the enemy 60 px ahead: 3 - 2 = 1.
      key(MainCanvas.KEY_7);
      key(MainCanvas.KEY_5);
      assertEquals(1, game.enemyHp[1]);
      // Without skill points key 8 does nothing; with one it hits everything in view for 10.
      key(MainCanvas.KEY_8);
      assertEquals(1, game.enemyHp[1]);
      player.skillPoints = 1;
      key(MainCanvas.KEY_8);
      assertEquals(0, player.skillPoints);
      assertTrue(game.enemyHp[1] <= 0 && game.enemyHp[2] <= 0);
   }

   @Test
   public void enemiesWalkAtThePlayerAndHurtOnContact() {
      play(0);
      int enemy = game.enemyX[0];
      frames(1);
      // The first enemy starts at 240, 200 px right of the player, so it walks left.
      assertTrue(game.enemyX[0] < enemy);
      // At +10 the enemy stands and touches; hurtTime stops the second frame from hitting again.
      game.enemyX[0] = player.x + 10;
      frames(2);
      assertEquals(player.maxHp() - game.enemyDamage, player.hp);
   }

   @Test
   public void killsLevelThePlayerUp() {
      play(3);
      // A stage 3 kill gives 5 exp: 14 passes 10, leaving level 1, 4 exp and 20 needed.
      player.exp = 9;
      game.enemyHp[0] = 1;
      game.enemyX[0] = player.x + 20;
      key(MainCanvas.FIRE_KEY);
      assertEquals(1, player.level);
      assertEquals(1, player.skillPoints);
      assertEquals(20, player.expToNext);
      assertEquals(9 + 5 - 10, player.exp);
   }

   @Test
   public void theCameraFollowsThePlayerWithinTheStage() {
      play(0);
      player.x = 400;
      frames(1);
      // Stage 0 is 720 long: x 400 centres at 280, and at the right end the camera stops at 480.
      assertEquals(400 - 120, Camera.offsetX);
      player.x = game.stageLength;
      frames(1);
      assertEquals(game.stageLength - 240, Camera.offsetX);
   }

   @Test
   public void stagesGrowAndBossStagesHoldABoss() {
      game.stage = 5;
      game.loadLevel();
      assertEquals(-1, game.bossIndex);
      int length = game.stageLength;
      int enemies = game.enemyCount;
      int[] bossStages = new int[]{6, 13, 18, 25};
      for(int i = 0; i < bossStages.length; ++i) {
         game.stage = bossStages[i];
         game.loadLevel();
         assertTrue(game.bossIndex >= 0);
         // Each boss stage is longer and has more enemies than stage 5.
         assertTrue(game.stageLength > length && game.enemyCount > enemies);
      }
   }

   static void clearStage() {
      for(int i = 0; i < game.enemyCount; ++i) {
         // With no hp left anywhere the next update finds no enemy alive.
         game.enemyHp[i] = 0;
      }

      frames(1);
   }

   @Test
   public void clearingAStageSavesAndMovesOnToTheNextCard() throws Exception {
      play(1);
      player.gold = 77;
      player.level = 2;
      clearStage();
      assertEquals(MainCanvas.STATE_PANEL_IN, MainCanvas.currentState);
      assertTrue(player.locked && player.frozen);
      frameUntil(MainCanvas.STATE_STAGE_INTRO);
      frameUntil(MainCanvas.STATE_DIALOG);
      // The cleared stage 1 saved stage 2 with gold 77 and level 2; continuing after wiping them
      // must restore those values.
      assertEquals(11, canvas.chapter);
      assertFalse(player.locked || player.frozen);
      player.gold = 0;
      player.level = 0;
      game.stage = 0;
      openMenuEntry(0);
      assertEquals(MainCanvas.STATE_STAGE_INTRO, MainCanvas.currentState);
      assertEquals(2, game.stage);
      assertEquals(77, player.gold);
      assertEquals(2, player.level);
   }

   @Test
   public void clearingTheLastStageShowsTheWinAndTheMenu() throws Exception {
      play(25);
      clearStage();
      // Stage 26 is past the last one, so it isn't saved and the stored stage stays below it.
      assertEquals(26, game.stage);
      frameUntil(MainCanvas.STATE_WIN_MESSAGE);
      frameUntil(MainCanvas.STATE_SELECT_MENU);
      game.loadProgress();
      assertTrue(game.stage < 26);
   }

   @Test
   public void deathReturnsToTheMenu() {
      play(0);
      player.hp = 1;
      // Contact at 1 hp kills the player, and the stage number stays 0.
      game.enemyX[0] = player.x;
      frames(1);
      assertEquals(MainCanvas.STATE_PANEL_IN, MainCanvas.currentState);
      assertEquals(0, game.stage);
      frameUntil(MainCanvas.STATE_SELECT_MENU);
      assertEquals(0, MainCanvas.frameCounter);
   }

   @Test
   public void continueWithNothingSavedStartsANewGame() throws Exception {
      try {
         // With no record, continue starts the story and resets stage and level to 0.
         RecordStore.deleteRecordStore("progress");
      } catch(Exception e) {
      }

      game.stage = 7;
      player.level = 4;
      openMenuEntry(0);
      assertEquals(MainCanvas.STATE_STORY, MainCanvas.currentState);
      assertEquals(0, game.stage);
      assertEquals(0, player.level);
   }

   @Test
   public void inGameMenuMapAndPauseMenuOpenFromPlay() {
      play(0);
      key(MainCanvas.SOFT_LEFT_KEY);
      assertEquals(MainCanvas.STATE_GAME_MENU, MainCanvas.currentState);
      frames(1);
      key(MainCanvas.UP_KEY);
      // Up from the first entry wraps to 4.
      assertEquals(4, MainCanvas.frameCounter);
      key(MainCanvas.DOWN_KEY);
      key(MainCanvas.FIRE_KEY);
      assertEquals(MainCanvas.STATE_GAMEPLAY, MainCanvas.currentState);
      key(MainCanvas.KEY_STAR);
      assertEquals(MainCanvas.STATE_LEVEL_MAP, MainCanvas.currentState);
      frames(1);
      key(MainCanvas.KEY_0);
      assertEquals(MainCanvas.STATE_GAMEPLAY, MainCanvas.currentState);
      // Pause menu entries 0 to 2 lead to these states.
      int[] chosen = new int[]{MainCanvas.STATE_STAGE_INTRO, MainCanvas.STATE_SELECT_MENU, MainCanvas.STATE_EXIT_CONFIRM};
      for(int entry = 0; entry < 3; ++entry) {
         MainCanvas.changeState(MainCanvas.STATE_GAMEPLAY);
         key(MainCanvas.SOFT_RIGHT_KEY);
         assertEquals(MainCanvas.STATE_PAUSE_MENU, MainCanvas.currentState);
         frames(1);
         for(int i = 0; i < entry; ++i) {
            key(MainCanvas.DOWN_KEY);
         }

         key(MainCanvas.FIRE_KEY);
         assertEquals(chosen[entry], MainCanvas.currentState);
      }
   }

   @Test
   public void eachStageGroupPlaysItsTrack() {
      // Stage 8 plays track 1, stage 16 track 2 and stage 17 track 3.
      int[] stages = new int[]{8, 16, 17};
      for(int i = 0; i < 3; ++i) {
         game.stage = stages[i];
         MainCanvas.changeState(MainCanvas.STATE_STAGE_INTRO);
         frames(2);
         assertEquals(i + 1, track());
      }
   }
}
