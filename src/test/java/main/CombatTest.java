/*
 * Drives the game through Play and checks the player's combat states, the spawned effects, energy
 * costs and cooldowns, regeneration by difficulty, and death with both restart modes. Each case
 * starts a fresh game because World and Stats are static and shared between tests. Tests that
 * change GameCanvas.difficulty or World.quickRestart restore them in finally.
 */
package main;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;
import unnamed.Stats;
import unnamed.TileMap;

public class CombatTest {
   @Test
   public void fireWhileWalkingShootsThenTheComboHitsTheTarget() {
      Player player = Play.start();
      Actor target = World.actors[2];
      // Puts the player 2 pixels left of the target at the same height, so their boxes overlap
      // during the combo.
      player.posX = target.posX - (2 << 8);
      player.posY = target.posY;
      Play.press(VK_RIGHT);
      Play.frames(1);
      Play.tap(VK_SPACE);
      Play.release(VK_RIGHT);
      assertEquals(14, player.state);
      // Fire while walking costs slot 6, 2 energy, so 150 - 2 = 148 remains.
      assertEquals(Stats.getMax(0) - Stats.getCost(6), Stats.get(0));
      // A state is added only when it differs from the last one recorded, so the string lists
      // transitions.
      String states = " 14";
      int shotX = 0;
      for(int i = 0; i < 40; ++i) {
         Play.tap(VK_SPACE);
         if (!states.endsWith(" " + player.state)) {
            states += " " + player.state;
         }

         if (Play.find(7) != null) {
            shotX = Math.max(shotX, Play.find(7).posX);
         }
      }

      assertTrue(states, states.startsWith(" 14 20 15 16 17 18 19 20"));
      // The group 7 shot moves 2048 per frame, 8 pixels, so it gets more than 24 pixels ahead of
      // the player.
      assertTrue(shotX > player.posX + (24 << 8));
   }

   @Test
   public void aTurnMidComboIsState26() {
      Player player = Play.start();
      Play.tap(VK_SPACE);
      // Pressing the opposite direction in the middle of the combo turns the player, and the state
      // becomes 26.
      assertEquals(15, player.state);
      Play.tap(VK_LEFT);
      assertEquals(26, player.state);
      assertTrue(player.flags[0]);
   }

   @Test
   public void fireWhileStandingOrDashingCancelsTo15() {
      Player player = Play.start();
      // Moving idleStart 5000 ms back means an idle timeout of up to 5 s has passed by the next
      // frame.
      player.idleStart -= 5000;
      Play.frames(1);
      assertEquals(10, player.state);
      Play.tap(VK_SPACE);
      assertEquals(15, player.state);
      Play.until(0);
      // Two taps of right give the dash, state 33.
      Play.tap(VK_RIGHT);
      Play.tap(VK_RIGHT);
      assertEquals(33, player.state);
      Play.tap(VK_SPACE);
      assertEquals(15, player.state);
   }

   @Test
   public void eachSkillSpendsItsCostAndStartsItsCooldown() {
      // The states for slots 0–4; slots 3 and 4 map to 24 and 23, not in slot order.
      int[] states = {11, 21, 22, 24, 23};
      for(int slot = 0; slot < 5; ++slot) {
         Player player = Play.start();
         Play.tap(VK_1 + slot);
         assertEquals(states[slot], player.state);
         // Example: slot 2 costs 30, leaving 120.
         assertEquals(Stats.getMax(0) - Stats.getCost(slot), Stats.get(0));
         assertFalse(Stats.isReady(slot));
      }
   }

   @Test
   public void skillOneStrikesWithAnEffectAndAShake() {
      Player player = Play.start();
      Play.tap(VK_1);
      // By state 12 the shake is running and a group 8 effect exists.
      Play.until(12);
      assertTrue(ScreenShake.frames > 0);
      assertNotNull(Play.find(8));
      Play.until(0);
      assertEquals(-1, player.attackType);
   }

   @Test
   public void skillTwoHoldsThePlayerWhileTheCameraFollowsItsEffect() {
      Player player = Play.start();
      Play.tap(VK_2);
      Play.until(0);
      Actor effect = Play.find(21);
      assertEquals(effect.actorId, Camera.target);
      Play.press(VK_RIGHT);
      int x = player.posX;
      // While the camera follows the effect, the player stays in state 0 and in place even with
      // right held.
      Play.frames(3);
      assertEquals(0, player.state);
      assertEquals(x, player.posX);
      // Once the effect's animation ends, update deactivates it and releases the camera to actor
      // 0, and walking starts on the next frame.
      Play.frames(12);
      assertFalse(effect.flags[3]);
      assertEquals(0, Camera.target);
      Play.frames(1);
      assertEquals(1, player.state);
   }

   @Test
   public void skillThreeBurstsAtTheScreenCentre() {
      Player player = Play.start();
      Play.tap(VK_3);
      // The view centre in world pixels, read before the frame that spawns the burst.
      int x = World.cameraX + GameCanvas.width / 2;
      int y = World.cameraY + GameCanvas.height / 2;
      Play.frames(1);
      Actor burst = Play.find(21);
      assertEquals(14, burst.state);
      assertEquals(x << 8, burst.posX);
      assertEquals(y << 8, burst.posY);
      assertEquals(0, player.state);
   }

   @Test
   public void skillFourSpawnsOneChargeShot() {
      Play.start();
      Play.tap(VK_4);
      Play.until(0);
      int shots = 0;
      for(int i = 0; i < World.actorCount; ++i) {
         shots += World.actors[i].group == 10 ? 1 : 0;
      }

      assertEquals(1, shots);
   }

   @Test
   public void skillFiveSendsABeamTheCameraFollows() {
      Play.start();
      Play.tap(VK_5);
      Play.until(0);
      Actor beam = Play.find(21);
      assertEquals(17, beam.state);
      assertEquals(beam.actorId, Camera.target);
      int x = beam.posX;
      Play.frames(1);
      assertTrue(beam.posX > x);
   }

   @Test
   public void skillSixFreezesTimeThenArrowsPickTheAttack() {
      Player player = Play.start();
      Actor target = World.actors[2];
      // One pixel per frame, so a frozen time shows as no movement at all.
      target.velocityX = 256;
      Play.tap(VK_6);
      assertEquals(28, player.state);
      int x = target.posX;
      Play.frames(3);
      assertTrue(TileMap.timeFrozen);
      assertEquals(x, target.posX);
      // Slot 5 costs 40, so 110 remains.
      assertEquals(Stats.getMax(0) - Stats.getCost(5), Stats.get(0));
      Play.until(27);
      assertFalse(TileMap.timeFrozen);
      Play.tap(VK_UP);
      // The arrows change only the animation shown (31 up, 32 down, 27 sideways), not the state;
      // left also turns the player.
      assertEquals(31, player.animation);
      Play.tap(VK_DOWN);
      assertEquals(32, player.animation);
      Play.tap(VK_LEFT);
      assertEquals(27, player.animation);
      assertTrue(player.flags[0]);
      Play.until(0);
      // Once time resumes, the target moves again.
      assertTrue(target.posX > x);
      // Fire pressed in the same frame does not take the skill's place.
      player = Play.start();
      Play.press(VK_SPACE);
      Play.tap(VK_6);
      Play.release(VK_SPACE);
      assertEquals(28, player.state);
      Play.frames(1);
      // Only slot 5's 40 is spent; fire's cost of 2 is not added.
      assertEquals(Stats.getMax(0) - Stats.getCost(5), Stats.get(0));
   }

   @Test
   public void aSkillNotReadyOrTooDearShowsWhyAndSpendsNothing() {
      Player player = Play.start();
      Play.tap(VK_1);
      Play.until(0);
      int energy = Stats.get(0);
      Play.tap(VK_1);
      // The second press of 1 comes while its 45-frame cooldown is still running.
      assertEquals("kỹ năng chưa hồi xong", GameCanvas.message);
      assertEquals(energy, Stats.get(0));
      assertEquals(0, player.state);
      // Sets energy to 10, below slot 1's cost of 25.
      Stats.add(0, 10 - Stats.get(0));
      Play.tap(VK_2);
      assertEquals("ma lực chưa đủ", GameCanvas.message);
      assertEquals(10, Stats.get(0));
      assertEquals(0, player.state);
      // endFrame has counted the message down to 0 after these 10 frames.
      Play.frames(10);
      assertEquals(0, GameCanvas.messageFrames);
   }

   @Test
   public void energyRegeneratesByDifficulty() {
      // The energy gained over the script, per difficulty; taking 100 from 150 leaves 50 before
      // that gain.
      int[] gains = {1, 3, 1, 0};
      try {
         for(int difficulty = 0; difficulty < gains.length; ++difficulty) {
            GameCanvas.difficulty = difficulty;
            Play.load();
            Stats.add(0, -100);
            Play.finishScript();
            assertEquals(50 + gains[difficulty], Stats.get(0));
         }
      } finally {
         GameCanvas.difficulty = 0;
      }
   }

   @Test
   public void energyAtZeroIsDeathThenGameOverOrAQuickRestart() {
      Player player = Play.start();
      // Leaves energy at exactly skill 1's cost of 20, so using it gives 0, which is death, state
      // 9.
      Stats.add(0, Stats.getCost(0) - Stats.get(0));
      Play.tap(VK_1);
      assertEquals(9, player.state);
      // The game-over screen is up 12 frames later. Fire then starts a new game with a new player
      // and full energy.
      Play.frames(12);
      assertEquals(1, World.screen);
      Play.tap(VK_SPACE);
      assertEquals(0, World.screen);
      assertNotSame(player, Play.player());
      assertEquals(Stats.getMax(0), Stats.get(0));
      try {
         // With quickRestart set, the game reloads without showing screen 1.
         World.quickRestart = true;
         player = Play.start();
         Stats.add(0, Stats.getCost(0) - Stats.get(0));
         Play.tap(VK_1);
         Play.frames(12);
         assertEquals(0, World.screen);
         assertNotSame(player, Play.player());
      } finally {
         World.quickRestart = false;
      }
   }
}
