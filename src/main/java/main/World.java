/*
 * Owns the static game state and advances it a frame at a time. update starts the next script
 * event on the player when it has none, then updates and steps every active actor and flags combo
 * hits. It then moves the camera, counts the shake down and ends the input frame. load rebuilds
 * everything for a new game, including the shared state in Camera, ScreenShake, Stats, TileMap,
 * Script and Player, so it is the one restart path.
 */
package main;

import unnamed.Stats;
import unnamed.TileMap;

/**
 * The level and its frame: the actors (actors[0] is the player), the opening script, the screen
 * shown and the view.
 */
final class World {
   static Actor[] actors = new Actor[32];
   /**
    * One past the highest slot used since load; slots below it may be inactive.
    */
   static int actorCount = 0;
   /**
    * The script, one row per event: [0] type, [1] value, [3] dialogue sequence, [4] a value for
    * Script.show, [7] 99 once finished. Events run in order on the player; eventStep is the next
    * to start.
    */
   static int[][] events = new int[0][];
   static int eventStep = 0;
   /**
    * 0 play, 1 game over, 14 talk.
    */
   static int screen = 0;
   /**
    * Set while a dialogue box waits for fire.
    */
   static boolean paused = false;
   static boolean quickRestart = false;
   static int pointerX;
   static int pointerY;
   static int cameraX;
   static int cameraY;

   /**
    * A new game on the one level.
    */
   static void load() {
      // The new array drops every actor of the previous game, and resetting actorCount makes add
      // give the player slot 0.
      actors = new Actor[32];
      actorCount = 0;
      Player player = new Player();
      player.posX = 48 << 8;
      player.posY = 56 << 8;
      add(player);
      player.setState(0, 0);
      Actor npc = new Actor();
      npc.posX = 200 << 8;
      npc.posY = 200 << 8;
      add(npc);
      // Group 50 is the group in the Triggers row, so this actor gets the talk mark.
      npc.setState(50, 0);
      Actor target = new Actor();
      target.posX = 120 << 8;
      target.posY = 300 << 8;
      add(target);
      target.setState(40, 0);
      // In order: play state 10, walk to x 120, walk to y 200, then event 33.
      events = new int[][]{
         {6, 10, 0, 0, 0, 0, 0, 0},
         {7, 120, 0, 0, 0, 0, 0, 0},
         {8, 200, 0, 0, 0, 0, 0, 0},
         {33, 0, 0, 0, 0, 0, 0, 0}
      };
      eventStep = 0;
      Stats.reset();
      Camera.release();
      Camera.update();
      ScreenShake.start(0, 0);
      ComboState.hitConfirmed = false;
      TileMap.timeFrozen = false;
      Script.sequenceStep = 0;
      Script.text = null;
      Player.gameRunning = true;
      paused = false;
      screen = 0;
   }

   /**
    * Puts the actor in the first free slot and returns its id.
    */
   static int add(Actor actor) {
      int id = 0;
      // Stops at the first inactive slot, or appends at actorCount when all are active. A 33rd
      // live actor would throw ArrayIndexOutOfBoundsException.
      while(id < actorCount && actors[id].flags[3]) {
         ++id;
      }

      actors[id] = actor;
      actor.actorId = id;
      actor.flags[3] = true;
      // max keeps actorCount unchanged when a slot below it is reused.
      actorCount = Math.max(actorCount, id + 1);
      return id;
   }

   /**
    * One frame on the play screen.
    */
   static void update() {
      // On the game-over or talk screen, or while a dialogue waits, nothing moves and endFrame is
      // skipped, so latched keys survive.
      if (screen != 0 || paused) {
         return;
      }

      Actor player = actors[0];
      // Only one event runs at a time; the next one starts only once the player's eventIndex is
      // back below 0.
      if (player.eventIndex < 0 && eventStep < events.length) {
         start(eventStep++);
      }

      // The animation steps after the update, so a state's code sees frame 0 on its first frame.
      for(int i = 0; i < actorCount; ++i) {
         // While time is frozen only slot 0 updates; the others keep their position and frame.
         if (actors[i].flags[3] && (i == 0 || !TileMap.timeFrozen)) {
            actors[i].update();
            actors[i].updateFrame(true);
         }
      }

      // States 15–20 and 26–32 count as combo states. Spawned actors are excluded, so effects
      // never confirm a hit.
      if (player.state >= 15 && player.state <= 20 || player.state >= 26 && player.state <= 32) {
         for(int i = 1; i < actorCount; ++i) {
            if (actors[i].flags[3] && !actors[i].spawned && player.overlaps(actors[i])) {
               ComboState.hitConfirmed = true;
            }
         }
      }

      Camera.update();
      if (ScreenShake.frames > 0) {
         ScreenShake.frames--;
      }

      // Runs after every actor has read its input for the frame.
      GameCanvas.endFrame();
      // The restart runs at the end of the frame, so the new game starts on the next one.
      if (!Player.gameRunning) {
         load();
      }
   }

   /**
    * Starts an event on the player: 6 plays a state, 7 and 8 walk to an x or a y (in pixels), 33
    * is run by Player itself.
    */
   private static void start(int index) {
      Actor player = actors[0];
      int[] event = events[index];
      player.eventIndex = index;
      switch(event[0]) {
         case 6:
            player.setState(0, event[1]);
            break;
         case 7:
            player.targetTileX = event[1];
            // Faces left when the target x lies left of the player.
            player.flags[0] = event[1] << 8 < player.posX;
            player.setState(0, 1);
            break;
         case 8:
            player.targetTileY = event[1];
            // State 2 moves up (velocityY -768) and state 3 moves down, as in Actor.STATES.
            player.setState(0, event[1] << 8 < player.getBottomY() ? 2 : 3);
            break;
      }
   }
}
