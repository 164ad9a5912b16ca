/*
 * Models every moving thing on the level with fixed-point coordinates (pixels shifted left by 8)
 * and a table-driven state machine. setState or changeState finds a row of STATES, which sets the
 * frame count and the signed velocity, and World then calls update followed by updateFrame on each
 * active actor every frame. Collision uses a 16 × 24 box that updateBounds rebuilds from posX,
 * posY and facingOffset. collideHorizontal and collideVertical test the tiles just outside that
 * box through TileMap and push the actor flush against a wall. Spawned effects enter through
 * World.add and switch themselves off when their animation holds its last frame.
 */
package main;

import unnamed.TileMap;

/**
 * An actor of the level: the player, an NPC, or a spawned effect. Positions and velocities are
 * pixels × 256; posX is the middle of the collision box and posY its bottom (the feet).
 */
class Actor {
   /**
    * One row per group and state: {group, state, frames, velocityX, velocityY}. velocityX is
    * signed by facing. Unlisted states have DEFAULT_FRAMES frames and no motion.
    */
   static final int[][] STATES = {
      {0, 1, 4, 768, 0},
      {0, 2, 4, 0, -768},
      {0, 3, 4, 0, 768},
      {0, 4, 4, 768, -768},
      {0, 5, 4, 768, 768},
      {0, 9, 10, 0, 0},
      {0, 10, 8, 0, 0},
      {0, 28, 10, 0, 0},
      {0, 33, 5, 2048, 0},
      {0, 34, 6, 0, 0},
      {7, 0, 8, 2048, 0},
      {10, 5, 8, 1536, 0},
      {21, 3, 12, 0, 0},
      {21, 14, 10, 0, 0},
      {21, 17, 10, 1536, 0}
   };
   static final int DEFAULT_FRAMES = 4;
   /**
    * [0] faces left, [3] active.
    */
   boolean[] flags = new boolean[4];
   /**
    * Any value other than -1 is drawn; -1 hides the actor from GameCanvas.draw.
    */
   int spriteIndex = 0;
   /**
    * Any positive value makes isMovementBlocked true.
    */
   int hurtTimer;
   boolean updatesWhileScripted;
   int velocityX;
   int velocityY;
   int accelX;
   int accelY;
   /**
    * The index into World.events of the event this actor runs. World starts the next event on the
    * player only while this is below 0.
    */
   int eventIndex = -1;
   int posX;
   int posY;
   /**
    * World.start stores the event's target here in pixels, not tiles.
    */
   int targetTileX;
   int targetTileY;
   int group;
   int state;
   int frame;
   int actorId;
   boolean inputLocked;
   boolean physicsDisabled;
   /**
    * Added to top only when drawing, so it lifts the drawn box without moving the collision box.
    * getLandingTile reports a tile only while it is 0 or more.
    */
   int altitude;
   int verticalSpeed;
   int gravity;
   boolean slowed;
   /**
    * These are -1 until a collide call records a tile; checkGround treats any bottomContact of 0
    * or more as standing.
    */
   int leftContact = -1;
   int rightContact = -1;
   int topContact = -1;
   int bottomContact = -1;
   int attackType = -1;
   boolean comboQueued;
   int facingOffset;
   /**
    * The animation shown and its frame count. A new animation is not stepped in the frame that
    * starts it (fresh), so the state's code first runs with frame 0.
    */
   int animation;
   int frames = DEFAULT_FRAMES;
   boolean fresh;
   /**
    * Wall-clock milliseconds, so idle timing follows real time rather than the frame count.
    */
   long idleStart = System.currentTimeMillis();
   /**
    * Spawned actors are removed when their animation ends. An attached one keeps its offset from
    * the actor attachedTo.
    */
   boolean spawned;
   int attachedTo = -1;
   int offsetX;
   int offsetY;
   /**
    * The collision box, left and top inclusive, right and bottom exclusive.
    */
   int left;
   int top;
   int right;
   int bottom;

   /**
    * Sets group before the row lookup so the new group's table row is used, and always restarts
    * the animation, even when the state is unchanged.
    */
   final void setState(int group, int state) {
      this.group = group;
      changeState(state, true);
   }

   /**
    * restart starts the animation again even when the state is unchanged.
    */
   final void changeState(int state, boolean restart) {
      // Without restart, re-entering the same state keeps the current frame, so a looping state is
      // not reset on every call.
      if (restart || this.state != state) {
         setAnimation(state);
      }

      this.state = state;
      int[] row = row(group, state);
      // Velocity is reloaded from the row on every call and overwrites any velocity set by hand.
      // Example: row {0, 1, 4, 768, 0} with flags[0] set gives velocityX -768, 3 pixels left per
      // frame. y is never mirrored.
      velocityX = row == null ? 0 : (flags[0] ? -row[3] : row[3]);
      velocityY = row == null ? 0 : row[4];
   }

   /**
    * Shows the animation of state n of this group without leaving the state.
    */
   final void setAnimation(int n) {
      // A missing row falls back to DEFAULT_FRAMES, so any group and state pair can be animated.
      int[] row = row(group, n);
      animation = n;
      frames = row == null ? DEFAULT_FRAMES : row[2];
      frame = 0;
      fresh = true;
   }

   /**
    * A linear scan: the first matching row wins, and null is returned when the pair is absent.
    */
   private static int[] row(int group, int state) {
      for(int i = 0; i < STATES.length; ++i) {
         if (STATES[i][0] == group && STATES[i][1] == state) {
            return STATES[i];
         }
      }

      return null;
   }

   /**
    * Animations hold their last frame.
    */
   final boolean isAnimationDone() {
      // Example: with frames 4 this is true from frame 3 on. With frames 0 or 1 it is true at
      // once.
      return frame >= frames - 1;
   }

   /**
    * The drawing reads the facing from flags[0], so only the step is left to do here.
    */
   final void updateFrame(boolean advance) {
      // World calls this with true after update. The first call after setAnimation only clears
      // fresh, so a 4-frame animation reaches frame 3 on its fourth call.
      if (advance) {
         if (!fresh && frame < frames - 1) {
            frame++;
         }

         fresh = false;
      }
   }

   /**
    * The box is 16 × 24 pixels above the feet, centred on posX + facingOffset. It is symmetric,
    * and Player signs facingOffset by facing, so it is mirrored whether or not flip is asked.
    */
   final void updateBounds(boolean flip) {
      // Example: posX 48 << 8 and facingOffset 0 give left 40 << 8 and right 56 << 8. posY 56 << 8
      // then gives a box from y 32 to 56 pixels, all in fixed point.
      left = posX + (facingOffset << 8) - (8 << 8);
      right = left + (16 << 8);
      bottom = posY;
      top = bottom - (24 << 8);
   }

   final void updateBase() {
      updateBounds(true);
   }

   /**
    * Rebuilds both boxes first so positions changed since the last update are used. The strict
    * comparisons mean boxes that only meet at an edge do not overlap, matching the exclusive right
    * and bottom.
    */
   final boolean overlaps(Actor other) {
      updateBounds(true);
      other.updateBounds(true);
      return left < other.right && other.left < right && top < other.bottom && other.top < bottom;
   }

   /**
    * 0 restarts the idle timer; otherwise true once ms have passed since.
    */
   final boolean idleTimeout(long ms) {
      // A timeout of 0 doubles as the reset call, so it never reports a timeout.
      if (ms == 0) {
         idleStart = System.currentTimeMillis();
         return false;
      }

      return System.currentTimeMillis() - idleStart >= ms;
   }

   /**
    * The world is scripted while any event of World.events is unfinished.
    */
   final boolean isScripted() {
      // An empty events array counts as unscripted. An event whose [7] is not 99 keeps the world
      // scripted, even one not yet started.
      for(int i = 0; i < World.events.length; ++i) {
         if (World.events[i][7] != 99) {
            return true;
         }
      }

      return false;
   }

   /**
    * Active and within 32 pixels across and 24 up or down of the player.
    */
   final boolean isInteractable() {
      Actor player = World.actors[0];
      // Uses posY, the feet, for both actors and compares fixed-point distances against 32 << 8
      // and 24 << 8.
      return flags[3] && Math.abs(posX - player.posX) <= 32 << 8 && Math.abs(posY - player.posY) <= 24 << 8;
   }

   final boolean isMovementBlocked() {
      return hurtTimer > 0;
   }

   final int getBottomY() {
      return posY;
   }

   /**
    * The floor tile under the feet once altitude is back to 0, else -1.
    */
   final int getLandingTile() {
      // Samples one pixel above the feet at posX, without facingOffset.
      return altitude < 0 ? -1 : TileMap.tileAt(posX >> 8, (posY >> 8) - 1);
   }

   final boolean checkGround() {
      return bottomContact >= 0;
   }

   /**
    * True when the side dir (-1 left, 1 right) touches a wall; records the tile in that side's
    * contact and, unless probe, moves the actor back out to the wall's edge.
    */
   final boolean collideHorizontal(int dir, boolean probe) {
      updateBounds(true);
      // x is the first pixel column outside the box. right is exclusive, so right >> 8 itself is
      // used; left is inclusive, so the column one less is used.
      int x = dir > 0 ? right >> 8 : (left >> 8) - 1;
      // The scan covers the box's full height; bottom - 1 is its last pixel row.
      int tile = wallIn(x, top >> 8, x, (bottom - 1) >> 8);
      if (tile < 0) {
         return false;
      }

      if (dir > 0) {
         rightContact = tile;
      } else {
         leftContact = tile;
      }

      if (!probe) {
         // floorDiv keeps negative pixel columns on the correct tile. Example with 16-pixel tiles:
         // moving right with right at 161 << 8 hits column 10 (pixels 160–175), so posX moves by
         // (160 << 8) - (161 << 8) = -256 and right lands on the wall's left edge.
         int column = Math.floorDiv(x, TileMap.tileWidth);
         posX += dir > 0 ? (column * TileMap.tileWidth << 8) - right : ((column + 1) * TileMap.tileWidth << 8) - left;
         updateBounds(true);
      }

      return true;
   }

   /**
    * As collideHorizontal, for the top (-1) and bottom (1) sides.
    */
   final boolean collideVertical(int dir, boolean probe) {
      updateBounds(true);
      // y is the pixel row just below the feet or just above the head. On landing, bottom is moved
      // to the wall row's top edge so the actor rests on it.
      int y = dir > 0 ? bottom >> 8 : (top >> 8) - 1;
      int tile = wallIn(left >> 8, y, (right - 1) >> 8, y);
      if (tile < 0) {
         return false;
      }

      if (dir > 0) {
         bottomContact = tile;
      } else {
         topContact = tile;
      }

      if (!probe) {
         int row = Math.floorDiv(y, TileMap.tileHeight);
         posY += dir > 0 ? (row * TileMap.tileHeight << 8) - bottom : ((row + 1) * TileMap.tileHeight << 8) - top;
         updateBounds(true);
      }

      return true;
   }

   /**
    * The first wall tile in the pixel rectangle from (x0, y0) to (x1, y1) inclusive, or -1.
    */
   private static int wallIn(int x0, int y0, int x1, int y1) {
      // Steps one tile at a time, and the min clamp makes sure the far edge is always sampled.
      // Example: x0 40 and x1 55 sample x 40 and then min(56, 55) = 55. Only tiles above 0 count,
      // and outside the map tileAt gives 1.
      for(int y = y0; y < y1 + TileMap.tileHeight; y += TileMap.tileHeight) {
         for(int x = x0; x < x1 + TileMap.tileWidth; x += TileMap.tileWidth) {
            int tile = TileMap.tileAt(Math.min(x, x1), Math.min(y, y1));
            if (tile > 0) {
               return tile;
            }
         }
      }

      return -1;
   }

   /**
    * x, y: pixels from the owner (x mirrored by faceLeft), or world pixels when owner is -1.
    */
   final int spawnProjectile(int owner, int group, int state, boolean faceLeft, int x, int y) {
      if (owner >= 0) {
         // The owner's position is turned into whole pixels before the offset is added, and the
         // sum is shifted back only when stored.
         x = (World.actors[owner].posX >> 8) + (faceLeft ? -x : x);
         y = (World.actors[owner].posY >> 8) + y;
      }

      Actor actor = new Actor();
      actor.spawned = true;
      actor.flags[0] = faceLeft;
      actor.posX = x << 8;
      actor.posY = y << 8;
      // Called after flags[0] is set so the row's x-velocity takes the faceLeft sign.
      actor.setState(group, state);
      // World.add may reuse an inactive slot, so the id can be one a finished effect held before.
      return World.add(actor);
   }

   /**
    * An effect n pixels ahead of the owner. flag is false in every call and nothing reads it.
    */
   final int spawnEffect(int owner, boolean flag, int group, int state, int n) {
      // The effect faces as the owner does, and n is mirrored with that facing.
      return spawnProjectile(owner, group, state, World.actors[owner].flags[0], n, 0);
   }

   /**
    * An effect that keeps its place beside the owner. flag is as in spawnEffect.
    */
   final int spawnAttachedEffect(int owner, boolean flag, int group, int state, boolean faceLeft, int dx, int dy) {
      int id = spawnProjectile(owner, group, state, faceLeft, dx, dy);
      Actor actor = World.actors[id];
      actor.attachedTo = owner;
      // The offsets are kept in fixed point from the spawned position, so update copies the
      // owner's movement exactly.
      actor.offsetX = actor.posX - World.actors[owner].posX;
      actor.offsetY = actor.posY - World.actors[owner].posY;
      return id;
   }

   /**
    * Non-player actors move by their velocity, or with the actor they are attached to. A spawned
    * one is removed once its animation has ended, and the camera returns to the player if it
    * followed it.
    */
   boolean update() {
      // Checked before moving. A spawned actor whose animation is done is deactivated without
      // moving, which frees its slot for World.add, and false is returned.
      if (spawned && isAnimationDone()) {
         flags[3] = false;
         if (Camera.target == actorId) {
            Camera.release();
         }

         return false;
      }

      // An attached actor ignores its own velocity.
      if (attachedTo >= 0) {
         posX = World.actors[attachedTo].posX + offsetX;
         posY = World.actors[attachedTo].posY + offsetY;
      } else {
         posX += velocityX;
         posY += velocityY;
      }

      // Keeps the box in step with the new position for drawing and overlap checks.
      updateBase();
      return true;
   }
}
