/*
 * Tests player movement by driving a freshly started game through Play and inspecting the shared
 * static state afterwards: Player fields, World camera, ScreenShake and Stats. Each test first
 * calls Play.start, which reloads the world and clears held keys, so tests do not depend on each
 * other's key state. Positions and velocities are fixed-point with 8 fractional bits, so a pixel
 * value is written as n << 8. Thread.sleep separates a new press from an earlier one, because
 * back-to-back taps are read as a double tap.
 */
package main;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import org.junit.Test;
import unnamed.Stats;

public class MovementTest {
   @Test
   public void theLevelIsDrawnWithThePlayer() {
      Player player = Play.start();
      BufferedImage image = new BufferedImage(GameCanvas.width, GameCanvas.height, BufferedImage.TYPE_INT_RGB);
      GameCanvas.draw(image.getGraphics());
      // The shift drops the 8 fractional bits and subtracting the camera gives screen coordinates.
      // The pixel checked sits two rows above that point and must carry the player's colour.
      int x = (player.posX >> 8) - World.cameraX;
      int y = (player.posY >> 8) - World.cameraY - 2;
      assertEquals(Color.getHSBColor(0.0F, 0.7F, 0.9F).getRGB(), image.getRGB(x, y));
   }

   @Test
   public void arrowsWalkTurnAndStop() throws Exception {
      Player player = Play.start();
      int x = player.posX;
      Play.press(VK_RIGHT);
      Play.frames(3);
      // Walking right gives state 1 with flags[0] false; walking left further down sets flags[0],
      // so it tracks facing.
      assertEquals(1, player.state);
      assertFalse(player.flags[0]);
      assertTrue(player.posX > x);
      // Up while walking sideways: tryUseSkill and the direction switch both see the press.
      Thread.sleep(310);
      Play.press(VK_UP);
      Play.frames(1);
      assertEquals(4, player.state);
      Play.release(VK_UP);
      Play.frames(1);
      assertEquals(1, player.state);
      Play.release(VK_RIGHT);
      Play.frames(1);
      assertEquals(0, player.state);
      Thread.sleep(310);
      Play.press(VK_LEFT);
      Play.frames(1);
      assertTrue(player.flags[0]);
      assertTrue(player.velocityX < 0);
      Play.press(VK_DOWN);
      Play.frames(1);
      assertEquals(5, player.state);
      Play.release(VK_DOWN);
      Play.release(VK_LEFT);
      Play.frames(1);
      assertEquals(0, player.state);
      Thread.sleep(310);
      Play.tap(VK_UP);
      assertEquals(2, player.state);
      Play.frames(1);
      assertEquals(0, player.state);
      Thread.sleep(310);
      Play.tap(VK_DOWN);
      assertEquals(3, player.state);
   }

   @Test
   public void aWallStopsOneAxisAndTheOtherSlides() {
      Player player = Play.start();
      // The player is placed 30 pixels from the left with room below, so holding left and then
      // down hits a wall on one axis only.
      player.posX = 30 << 8;
      player.posY = 200 << 8;
      Play.press(VK_LEFT);
      Play.frames(1);
      Play.press(VK_DOWN);
      Play.frames(5);
      assertEquals(5, player.state);
      // The horizontal move is clamped at 24 << 8 = 6144 and leftContact records the side, while
      // the vertical move keeps going past 210 pixels.
      assertEquals(24 << 8, player.posX);
      assertEquals(1, player.leftContact);
      assertTrue(player.posY > 210 << 8);
   }

   @Test
   public void standingStillFiveSecondsEntersState10() {
      Player player = Play.start();
      Play.frames(1);
      assertEquals(0, player.state);
      // Moving idleStart back by 5000 makes the next frame see five seconds of stillness without
      // the test actually waiting.
      player.idleStart -= 5000;
      Play.frames(1);
      assertEquals(10, player.state);
   }

   @Test
   public void doubleTapSidewaysDashes() {
      Player player = Play.start();
      Play.tap(VK_LEFT);
      Play.tap(VK_LEFT);
      assertEquals(33, player.state);
      // -2048 is -8 << 8, the leftward dash speed; five frames later the dash is over and the
      // player is idle.
      assertEquals(-2048, player.velocityX);
      Play.frames(5);
      assertEquals(0, player.state);
   }

   @Test
   public void doubleTapUpJumpsAndLandingShakes() {
      Player player = Play.start();
      Play.tap(VK_UP);
      Play.tap(VK_UP);
      assertEquals(25, player.state);
      // The jump must have taken exactly the cost at index 7 out of the full amount at index 0.
      assertEquals(Stats.getMax(0) - Stats.getCost(7), Stats.get(0));
      StringBuilder states = new StringBuilder();
      int highest = 0;
      while(player.state != 39) {
         Play.frames(1);
         // Each state is recorded once, in order of first appearance. The spaces around it stop a
         // short state such as 3 from matching inside 35.
         if (states.indexOf(" " + player.state + " ") < 0) {
            states.append(" " + player.state + " ");
         }

         // Math.min keeps the most negative altitude, which is the peak, so rising means altitude
         // below zero; the peak must pass -40 << 8 = -10240.
         highest = Math.min(highest, player.altitude);
      }

      assertEquals(" 25  34  35  38  39 ", states.toString());
      assertTrue(highest < -40 << 8);
      assertEquals(0, player.altitude);
      assertTrue(ScreenShake.frames > 0);
      Play.frames(5);
      assertEquals(0, player.state);
   }

   @Test
   public void anAutoRepeatedKeyIsNotASecondTap() {
      Player player = Play.start();
      Play.press(VK_RIGHT);
      Play.frames(1);
      // A second press with no release in between, as key auto-repeat sends, must leave the player
      // walking instead of dashing.
      Play.press(VK_RIGHT);
      Play.frames(1);
      assertEquals(1, player.state);
   }

   @Test
   public void wallCollisionPushesOutUnlessProbing() {
      Actor actor = new Actor();
      actor.posX = 21 << 8;
      actor.posY = 100 << 8;
      // With probing true the hit is only reported and posX stays at 21 pixels; with false the
      // actor is pushed out to 24 pixels and leftContact is set to 1.
      assertTrue(actor.collideHorizontal(-1, true));
      assertEquals(21 << 8, actor.posX);
      assertTrue(actor.collideHorizontal(-1, false));
      assertEquals(24 << 8, actor.posX);
      assertEquals(1, actor.leftContact);
      assertTrue(actor.collideHorizontal(-1, true));
      assertFalse(actor.collideHorizontal(1, true));
      // A probe to the right finds nothing and leaves rightContact at -1.
      assertEquals(-1, actor.rightContact);
      // At y = 36 pixels an upward check pushes the actor down to 40 pixels and sets topContact to
      // 1.
      actor.posY = 36 << 8;
      assertTrue(actor.collideVertical(-1, false));
      assertEquals(40 << 8, actor.posY);
      assertEquals(1, actor.topContact);
   }
}
