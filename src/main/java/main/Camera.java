/*
 * Moves a GameCanvas.width × height view so that it centres on the tracked actor, clamped so it
 * never shows outside the map. release points the view back at actor 0, reset stops tracking, and
 * isLocked lets other actors wait while an effect is followed.
 */
package main;

import unnamed.TileMap;

/**
 * Keeps the tracked actor in the middle of the view, within the map, and writes the view's
 * top-left corner to World.cameraX and World.cameraY.
 */
final class Camera {
   /**
    * The actor tracked, -1 when none (the view then stays where it is).
    */
   static int target = 0;

   static void follow(int actorId) {
      target = actorId;
   }

   static void reset() {
      target = -1;
   }

   static void release() {
      target = 0;
   }

   /**
    * True while the camera tracks an actor other than actorId, so that actor waits.
    */
   static boolean isLocked(int actorId) {
      return target >= 0 && target != actorId;
   }

   static void update() {
      if (target >= 0) {
         Actor actor = World.actors[target];
         // Example: an actor at x 48 gives 48 - 120 = -72, clamped to 0. The 384-pixel map minus
         // 240 caps cameraX at 144.
         World.cameraX = Math.max(0, Math.min((actor.posX >> 8) - GameCanvas.width / 2, TileMap.width() - GameCanvas.width));
         World.cameraY = Math.max(0, Math.min((actor.posY >> 8) - GameCanvas.height / 2, TileMap.height() - GameCanvas.height));
      }
   }
}
