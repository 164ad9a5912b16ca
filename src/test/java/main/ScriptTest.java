/*
 * Tests the scripted event system: the opening script that locks input and walks the player,
 * dialogue pauses answered with space, NPC talk screens, and events injected by replacing
 * World.events. Play.load starts a game still in its opening script, while Play.start skips past
 * it.
 */
package main;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
   @Test
   public void theOpeningScriptRunsThenFreesThePlayer() throws Exception {
      Player player = Play.load();
      Play.frames(1);
      // On the first frame of the opening script the player is in state 10, then the script makes
      // it walk until event 1 is reached.
      assertEquals(10, player.state);
      Play.until(1);
      assertEquals(1, player.eventIndex);
      // Input is locked: up while walking sideways would be state 4 in free play.
      Play.tap(VK_UP);
      assertEquals(1, player.state);
      while(!World.paused) {
         Play.frames(1);
      }

      // The scripted walk ends within 768, that is 3 pixels, of x = 120 and a bottom of 200.
      assertEquals(120 << 8, player.posX, 768);
      assertEquals(200 << 8, player.getBottomY(), 768);
      for(int line = 0; line < Script.SEQUENCES[0].length; ++line) {
         assertEquals(Script.TEXTS[0][line], Script.text);
         // Three frames later the same line is still up, so the pause holds until space is tapped.
         Play.frames(3);
         assertTrue(World.paused);
         Play.tap(VK_SPACE);
      }

      assertFalse(World.paused);
      assertFalse(player.isScripted());
      Play.frames(2);
      assertEquals(0, player.state);
      Thread.sleep(310);
      Play.press(VK_RIGHT);
      Play.frames(1);
      assertEquals(1, player.state);
   }

   @Test
   public void besideTheNpcFireOpensItsTalkScreenOnce() {
      Player player = Play.start();
      Actor npc = World.actors[1];
      // Twenty pixels to the left of the NPC counts as beside it, which makes prompt 5. At eighty
      // pixels the prompt is cleared to -1, and fire gives state 15 instead of a talk screen.
      player.posX = npc.posX - (20 << 8);
      player.posY = npc.posY;
      Play.frames(1);
      assertEquals(5, GameCanvas.prompt);
      Play.tap(VK_SPACE);
      assertEquals(14, World.screen);
      assertEquals(1, GameCanvas.talkTarget);
      // The second fire closes the talk screen, which returns to screen 0 within two frames with
      // the player idle.
      Play.tap(VK_SPACE);
      Play.frames(2);
      assertEquals(0, World.screen);
      assertEquals(0, player.state);
      player.posX = npc.posX - (80 << 8);
      Play.frames(1);
      assertEquals(-1, GameCanvas.prompt);
      Play.tap(VK_SPACE);
      assertEquals(0, World.screen);
      assertEquals(15, player.state);
   }

   @Test
   public void aTextIdEndingInNonzeroCountsFromTextBase() {
      Play.load();
      // The opening script is replaced by a single event whose text comes from TEXTS at textBase
      // plus textOffset.
      World.events = new int[][]{{33, 5, 0, 0, 0, 0, 0, 0}};
      while(!World.paused) {
         Play.frames(1);
      }

      assertEquals(Script.TEXTS[Script.textBase + Script.textOffset][0], Script.text);
   }

   @Test
   public void walkEventsFinishWithinOneFrameOfTravel() {
      Player player = Play.load();
      player.posX = 100 << 8;
      player.posY = 200 << 8;
      // Slot 7 of an event becomes 99 once the event is done. The first walk goes from x = 100
      // toward 110 and completes on the third frame at 109, one pixel short; the second completes
      // with the bottom at 191.
      World.events = new int[][]{{7, 110, 0, 0, 0, 0, 0, 0}, {8, 190, 0, 0, 0, 0, 0, 0}};
      Play.frames(2);
      assertNotEquals(99, World.events[0][7]);
      Play.frames(1);
      assertEquals(99, World.events[0][7]);
      assertEquals(109 << 8, player.posX);
      Play.frames(2);
      assertNotEquals(99, World.events[1][7]);
      Play.frames(1);
      assertEquals(99, World.events[1][7]);
      assertEquals(191 << 8, player.getBottomY());
   }
}
