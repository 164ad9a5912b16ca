/*
 * Test helper that feeds key events and frames into the game's static state the way the window
 * does. Most tests call load or start first, and then mix press, release, tap and frames.
 */
package main;

import java.awt.event.KeyEvent;
import java.util.Arrays;

/**
 * Drives the game as the window does: keys through GameCanvas.key, frames through World.update.
 */
final class Play {
   static Player player() {
      // The player always occupies slot 0 of World.actors.
      return (Player) World.actors[0];
   }

   static void frames(int count) {
      for(int i = 0; i < count; ++i) {
         World.update();
      }
   }

   static void press(int code) {
      GameCanvas.key(code, true);
   }

   static void release(int code) {
      GameCanvas.key(code, false);
   }

   /**
    * Press, one frame, release.
    */
   static void tap(int code) {
      // Because one frame runs between press and release, state read right after tap reflects the
      // frame in which the key was held.
      press(code);
      World.update();
      release(code);
   }

   /**
    * Frames until the opening script has ended, answering each dialogue line with fire.
    */
   static void finishScript() {
      while(player().isScripted() || World.paused) {
         if (World.paused) {
            // While paused, each dialogue line waits for fire; other frames just advance the
            // script.
            tap(KeyEvent.VK_SPACE);
         } else {
            World.update();
         }
      }

      // One more frame after the script ends lets the player's first free frame run.
      World.update();
   }

   /**
    * A new game with no key down.
    */
   static Player load() {
      // These arrays are static, so clearing them stops keys still held at the end of a previous
      // test from leaking into the new game.
      Arrays.fill(GameCanvas.down, false);
      Arrays.fill(GameCanvas.latched, false);
      release(KeyEvent.VK_UP);
      World.load();
      return player();
   }

   /**
    * A new game past its opening script, the player idle.
    */
   static Player start() {
      load();
      finishScript();
      return player();
   }

   /**
    * Frames until the player is in the state.
    */
   static void until(int state) {
      // Capped at 100 frames so a state that is never reached ends the loop rather than hanging;
      // callers must assert the result.
      for(int i = 0; i < 100 && player().state != state; ++i) {
         World.update();
      }
   }

   /**
    * The last active actor of the group, or null.
    */
   static Actor find(int group) {
      Actor found = null;
      // Starts at 1 to skip the player. A later match overwrites an earlier one, and flags[3]
      // marks an actor as active.
      for(int i = 1; i < World.actorCount; ++i) {
         if (World.actors[i].flags[3] && World.actors[i].group == group) {
            found = World.actors[i];
         }
      }

      return found;
   }
}
