/*
 * Drives the player actor once per frame. update first advances any scripted event the actor is
 * bound to, then checks interaction prompts against the trigger table and applies periodic stat
 * regeneration. After that it handles input, which moveByVelocity and processState turn into
 * motion and state changes. processState is a large state machine keyed by the inherited state
 * value; in most states tryUseSkill and handleCancel are consulted first and can replace the state
 * before that state's own logic runs. Skill use goes through the Stats cooldown and cost checks
 * unless useSkills is false. Static flags such as specialAttackQueued, regenBonusQueued and
 * skipNextCheck let other code inject one-frame requests that the next update consumes.
 */
package main;

import unnamed.Stats;
import unnamed.TileMap;
import unnamed.Triggers;

/**
 * Per-frame controller for the player actor. Group 0 runs processState's combat and movement
 * states; group 66 runs a reduced directional set that returns through resetToIdleInGroup66.
 */
public final class Player extends Actor {
   /**
    * Set from outside. The next processState call jumps to state 11 instead of running the current
    * state, then clears this flag.
    */
   static boolean specialAttackQueued = false;
   /**
    * Consumed by the next update that no trigger interaction takes: it adds 1 to stat 0 once and
    * then clears.
    */
   static boolean regenBonusQueued = false;
   /**
    * Time in milliseconds of the last periodic regeneration. Starting at 0 makes the first
    * eligible update regenerate at once.
    */
   private long lastRegenTime = 0L;
   /**
    * World starts a new game when it is false. This class only ever sets it to false, when state 9
    * ends with World.quickRestart.
    */
   static boolean gameRunning = true;
   /**
    * Guards state 24 so its projectile spawns once per entry. It is cleared when the animation
    * ends and on any frame whose state is not 24.
    */
   private boolean chargeStarted = false;
   /**
    * When false, skills and the fire attack skip the Stats cooldown and cost checks and spend
    * nothing, and the spawns wrapped in useSkills checks are skipped, while the state changes
    * still happen.
    */
   public boolean useSkills = true;
   /**
    * When true, the next update skips the trigger scan once, clears this flag and takes skipResult
    * as the handled outcome instead.
    */
   static boolean skipNextCheck;
   static boolean skipResult;
   /**
    * previousTapTime and lastTapTime hold the times in milliseconds of the two most recent
    * isDoubleTap calls.
    */
   private long previousTapTime = 0L;
   private long lastTapTime = 0L;
   /**
    * Pointer position at the last tap that did not count as a double tap. It starts at the pointer
    * position when the player is created.
    */
   private int lastTapX = World.pointerX;
   private int lastTapY = World.pointerY;

   static {
      // This table is built but never stored anywhere.
      int[][][] frameTable = new int[][][]{
         {{0, 5}, {0, 0, 15, 0, 0, 0}, {0, 4}, {0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0}, {0, 3}, {0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0}, {0, 1}, {0, 0, 2, 0, 0, 0}, {0, 2}, {0, 0, 3, 0, 0, 0}},
         {{0, 5}, {0, 0, 15, 0, 0, 0}, {3, 0, 0, -3}, {0, 0, 0, 0, 0, 0}, {3, 1, 0, -4}, {0, 0, 0, 0, 0, 0}},
         {{0, -1}, {0, 0, 0, 0, 0, 0}},
         {{0, -2}, {0, 0, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{0, 5}, {0, 15, 0, 0, 0, 0}},
         {{1, 0}, {0, 0, 0, 0, 0, 0}},
         {{1, 0}, {0, 0, 16, 0, 0, 0}},
         {{1, 0}, {0, 0, 0, 0, 0, 0, 2, 4, 4, 0, 0, 0}}
      };
      skipNextCheck = false;
      skipResult = false;
   }

   /**
    * Runs one frame and returns true when the actor was processed normally. It returns false
    * without doing anything when flags[3] is clear, spriteIndex is -1 or the world is paused. It
    * also returns false when a trigger interaction consumed the frame, in which case stats,
    * movement and state logic are skipped.
    */
   @Override
   final boolean update() {
      if (!flags[3]) {
         return false;
      } else if (spriteIndex == -1) {
         return false;
      } else if (World.paused) {
         return false;
      } else {
         // The hurt timer counts down by one per frame and stops at 0.
         if (hurtTimer > 0) {
            hurtTimer--;
         }

         // While scripted, the bound row of World.events decides what happens: column 0 is the
         // event type. Once the event's goal is met, the code writes 99 to column 7 and clears
         // eventIndex. Unless updatesWhileScripted is set, the frame ends after this block.
         if (isScripted()) {
            // Acceleration is applied here only for actors that stop at this block; moveByVelocity
            // adds it itself later in the frame unless physicsDisabled is set.
            if (!updatesWhileScripted) {
               velocityX += accelX;
               velocityY += accelY;
            }

            if (eventIndex < 0) {
               if (!updatesWhileScripted) {
                  return true;
               }
            } else if (World.events[eventIndex][0] == 6) {
               moveByVelocity(false);
               if (isAnimationDone()) {
                  World.events[eventIndex][7] = 99;
                  eventIndex = -1;
               }
            } else if (World.events[eventIndex][0] == 7) {
               moveByVelocity(false);
               // Arrival is a window of plus or minus |velocityX| around targetTileX << 8, so the
               // check tolerates one frame's worth of velocity. Example: targetTileX 10 and
               // velocityX -300 accept posX from 2260 to 2860.
               if (posX >= (targetTileX << 8) - Math.abs(velocityX)
                  && posX <= (targetTileX << 8) + Math.abs(velocityX)
               ) {
                  // On arrival, states 4 to 7 map back to 0 to 3; other states are kept.
                  if (state >= 4 && state <= 7) {
                     changeState(state - 4, true);
                  }

                  World.events[eventIndex][7] = 99;
                  eventIndex = -1;
               }
            } else if (World.events[eventIndex][0] == 8) {
               moveByVelocity(false);
               // Same arrival test on the vertical axis, comparing the bottom edge from getBottomY
               // against targetTileY << 8.
               if (getBottomY() >= (targetTileY << 8) - Math.abs(velocityY)
                  && getBottomY() <= (targetTileY << 8) + Math.abs(velocityY)
               ) {
                  if (state >= 4 && state <= 7) {
                     changeState(state - 4, true);
                  }

                  World.events[eventIndex][7] = 99;
                  eventIndex = -1;
               }
            } else if (World.events[eventIndex][0] == 33 && isAnimationDone()) {
               short textId;
               // Column 1 holds a text id times ten. A value ending in 0 is used directly;
               // otherwise Script.textBase and Script.textOffset are added. Example: 120 gives id
               // 12, while 123 gives 12 plus Script.textBase plus Script.textOffset.
               if (World.events[eventIndex][1] % 10 == 0) {
                  textId = (short)(World.events[eventIndex][1] / 10);
               } else {
                  textId = (short)(World.events[eventIndex][1] / 10 + Script.textBase + Script.textOffset);
               }

               // Column 3 selects a sequence and Script.sequenceStep picks the current entry in
               // it, so each finished animation shows the next entry.
               Script.show(
                  textId, Script.sequences()[World.events[eventIndex][3]][Script.sequenceStep], true, World.events[eventIndex][4], eventIndex
               );
               // After the last entry of the sequence, the step counter in Script wraps to 0 and
               // the event is released. The counter is shared, so it is reset here before the next
               // sequence starts.
               if (++Script.sequenceStep >= Script.sequences()[World.events[eventIndex][3]].length) {
                  Script.sequenceStep = 0;
                  World.events[eventIndex][7] = 99;
                  eventIndex = -1;
               }
            }

            if (!updatesWhileScripted) {
               return true;
            }
         }

         // The base actor update runs before the trigger scan, so it still runs on frames that a
         // trigger interaction consumes.
         updateBase();
         boolean handled = false;
         // When no prompt is shown, it is set to -1, -1 before the scan. Any interactable actor
         // whose group matches a trigger's first column then sets it to 5. The scan starts at
         // index 1, so actors[0] is never tested.
         if (!skipNextCheck) {
            if (!GameCanvas.promptShown) {
               GameCanvas.showPrompt(-1, -1);
            }

            // An actor matching a trigger shows the prompt; fire then opens the trigger's screen.
            for(int actorIndex = 1; actorIndex < World.actorCount; ++actorIndex) {
               for(int triggerIndex = 0; triggerIndex < Triggers.count(); ++triggerIndex) {
                  int[] trigger = Triggers.get(triggerIndex);
                  if (trigger[0] == World.actors[actorIndex].group && World.actors[actorIndex].isInteractable()) {
                     GameCanvas.showPrompt(5, -1);
                     // Fire on a matching actor switches World.screen to 14, with the trigger's
                     // second column as the talk target and its index as the talk index. It stops
                     // both loops, so only the first match opens.
                     if (GameCanvas.firePressed(true)) {
                        World.screen = 14;
                        GameCanvas.talkTarget = trigger[1];
                        GameCanvas.talkIndex = triggerIndex;
                        handled = true;
                        break;
                     }
                  }
               }

               if (handled) {
                  break;
               }
            }
         } else {
            skipNextCheck = false;
            handled = skipResult;
         }

         // Everything below runs only when no trigger interaction took this frame.
         if (!handled) {
            Stats.tick();
            // Regeneration runs at most once every 3500 ms and adds a share of stat 0's maximum
            // chosen by difficulty: 1 percent for 0 and 2, 2 percent for 1, nothing for other
            // values. Integer division truncates, so a maximum of 250 gives 2 on difficulty 0 and
            // 5 on difficulty 1. A maximum below 100 gives 0 on difficulty 0.
            if (System.currentTimeMillis() - this.lastRegenTime > 3500L) {
               this.lastRegenTime = System.currentTimeMillis();
               switch (GameCanvas.difficulty) {
                  case 0:
                     Stats.add(0, Stats.getMax(0) / 100);
                     break;
                  case 1:
                     Stats.add(0, Stats.getMax(0) * 2 / 100);
                     break;
                  case 2:
                     Stats.add(0, Stats.getMax(0) / 100);
                     break;
               }
            }

            if (regenBonusQueued) {
               Stats.add(0, 1);
               regenBonusQueued = false;
            }

            // A camera lock on this actor or inputLocked skips movement, input handling and the
            // death check for the frame, though keysChanged is still cleared below.
            if (!Camera.isLocked(actorId) && !inputLocked) {
               moveByVelocity(false);
               // Group 0 uses the full processState machine. Group 66 only walks, with state 1 for
               // left or right, 2 for up and 3 for down, and returns to its own idle. Other groups
               // only move by velocity.
               switch(this.group) {
                  case 0:
                     this.processState();
                     break;
                  case 66:
                     switch(state) {
                        case 0:
                           // state is read again after each dispatch, so a held key alone
                           // dispatches only while earlier checks have not already moved state to
                           // the tested value. For example, a left dispatch to state 1 stops a
                           // merely held right key from dispatching.
                           if (GameCanvas.upPressed(false) || !Keys.upReleased && state != 2) {
                              dispatchMoveInGroup66(0);
                           }

                           if (GameCanvas.downPressed(false) || !Keys.downReleased && state != 3) {
                              dispatchMoveInGroup66(1);
                           }

                           if (GameCanvas.leftPressed(false) || !Keys.leftReleased && state != 1) {
                              dispatchMoveInGroup66(2);
                           }

                           if (GameCanvas.rightPressed(false) || !Keys.rightReleased && state != 1) {
                              dispatchMoveInGroup66(3);
                           }
                           break;
                        case 1:
                           // flags[0] is set true by a left turn and false by a right turn, so
                           // only releasing the key of the current facing returns to idle.
                           if (flags[0] && !GameCanvas.leftPressed(false) && Keys.leftReleased) {
                              resetToIdleInGroup66();
                           } else if (!flags[0] && !GameCanvas.rightPressed(false) && Keys.rightReleased) {
                              resetToIdleInGroup66();
                           }
                           break;
                        case 2:
                           if (!GameCanvas.upPressed(false) && Keys.upReleased) {
                              resetToIdleInGroup66();
                           }
                           break;
                        case 3:
                           if (!GameCanvas.downPressed(false) && Keys.downReleased) {
                              resetToIdleInGroup66();
                           }
                     }
                     break;
               }

               // Stat 0 at or below 0 forces group 0 state 9 whatever group the actor was in; the
               // state test makes this happen once.
               if (Stats.get(0) <= 0 && state != 9) {
                  setState(0, 9);
               }
            }

            // keysChanged is cleared at the end of each processed frame, including camera-locked
            // ones, but not on frames a trigger consumed.
            GameCanvas.keysChanged = false;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Applies acceleration and the altitude model, then moves posX and posY in equal sub-steps with
    * collision checks, and returns whether movement ran. With force false and zero velocity, it
    * returns false and leaves the contacts untouched. With force true, it still runs the contact
    * probes when velocity is zero.
    */
   final boolean moveByVelocity(boolean force) {
      if (!physicsDisabled) {
         this.velocityX += accelX;
         this.velocityY += accelY;
         // altitude changes by verticalSpeed << 8 per frame and is clamped to 0 from above, so it
         // only takes zero or negative values; gravity is added after the move. Example:
         // verticalSpeed -16 lowers altitude by 4096 on that frame.
         altitude += verticalSpeed << 8;
         verticalSpeed += gravity;
         if (altitude > 0) {
            altitude = 0;
         }
      }

      if (!force && this.velocityX == 0 && this.velocityY == 0) {
         return false;
      } else {
         int dx = this.velocityX;
         int dy = this.velocityY;
         // Being slowed divides this frame's displacement by 3 without changing the stored
         // velocity.
         if (slowed) {
            dx /= 3;
            dy /= 3;
         }

         // The sub-step count grows with distance so each step moves less than about one tile
         // times 256 units per axis. Example: tileWidth 16 and dx 9000 give 9000 / 16 = 562 and
         // 562 >> 8 = 2, so 3 steps of 3000. Any remainder of dx / steps is dropped.
         int steps = Math.max(
                  Math.abs(dx / TileMap.tileWidth) >> 8, Math.abs(dy / TileMap.tileHeight) >> 8
               )
               + 1;
         int stepX = dx / steps;
         int stepY = dy / steps;
         // Blocked movement still runs the loop and the contact probes, just with zero-sized
         // steps.
         if (isMovementBlocked()) {
            stepX = 0;
            stepY = 0;
         }

         // Contacts are reset so the collide calls in the loop can record them; -1 means none was
         // found this frame.
         leftContact = -1;
         rightContact = -1;
         topContact = -1;
         bottomContact = -1;
         int step = 0;

         while(step < steps) {
            posX += stepX;
            boolean blocked;
            if (dx != 0) {
               if (dx > 0) {
                  blocked = this.collideHorizontal(1, false);
               } else {
                  blocked = this.collideHorizontal(-1, false);
               }

               // A hit stops further motion on that axis for the remaining sub-steps, while the
               // other axis keeps moving.
               if (blocked) {
                  stepX = 0;
               }
            }

            posY += stepY;
            if (dy != 0) {
               if (dy > 0) {
                  blocked = this.collideVertical(1, false);
               } else {
                  blocked = this.collideVertical(-1, false);
               }

               if (blocked) {
                  stepY = 0;
               }
            }

            // checkGround returning true also stops vertical motion for the rest of the sub-steps.
            if (checkGround()) {
               stepY = 0;
            }

            ++step;
         }

         // Each side with no contact after the loop is probed once more, with the second argument
         // true.
         if (leftContact == -1) {
            this.collideHorizontal(-1, true);
         }

         if (rightContact == -1) {
            this.collideHorizontal(1, true);
         }

         if (topContact == -1) {
            this.collideVertical(-1, true);
         }

         if (bottomContact == -1) {
            this.collideVertical(1, true);
         }

         return true;
      }
   }

   /**
    * Runs the group 0 state machine once. Most interruptible states call tryUseSkill first and
    * skip their own logic when it returns true. States 9, 11, 12, 14, 19, 21 to 32 and 34 to 38 do
    * not call it, so skill input is ignored there. A state with no case only clears chargeStarted.
    */
   public final void processState() {
      // A queued special attack replaces the whole switch for this frame, so the current state's
      // logic does not run and chargeStarted is left as it is.
      if (specialAttackQueued) {
         setState(0, 11);
         specialAttackQueued = false;
      } else {
         switch(state) {
            case 0:
            case 10:
               // When idleTimeout(5000) returns true, the timer is reset with 0 and the actor
               // enters state 10, which runs the same idle logic.
               if (idleTimeout(5000)) {
                  idleTimeout(0);
                  setState(0, 10);
               } else {
                  // Skills come first, then fire through handleCancel, then direction keys; each
                  // later step runs only if the earlier one did nothing.
                  if (!tryUseSkill()) {
                     if (!handleCancel()) {
                        // As in group 66, state is read again after each dispatch, so once a left
                        // dispatch sets state 1, a merely held right key no longer dispatches,
                        // though a fresh right press still does.
                        if (GameCanvas.upPressed(false) || !Keys.upReleased && state != 2) {
                           dispatchMove(0);
                        }

                        if (GameCanvas.downPressed(false) || !Keys.downReleased && state != 3) {
                           dispatchMove(1);
                        }

                        if (GameCanvas.leftPressed(false) || !Keys.leftReleased && state != 1) {
                           dispatchMove(2);
                        }

                        if (GameCanvas.rightPressed(false) || !Keys.rightReleased && state != 1) {
                           dispatchMove(3);
                        }
                     }
                  }
               }
               break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
               int currentState = state;
               if (!tryUseSkill()) {
                  boolean fired = false;
                  // With fire pressed, a ready and affordable slot 6 is spent and state 14 starts.
                  // Otherwise the not-ready or cost message shows and state 15 starts instead.
                  // With useSkills off, fire always goes to 14.
                  if (GameCanvas.firePressed(true)) {
                     if (useSkills) {
                        if (!Stats.isReady(6)) {
                           GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
                           setState(0, 15);
                        } else if (!Stats.hasAtLeast(0, Stats.getCost(6))) {
                           GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
                           setState(0, 15);
                        } else {
                           Stats.use(6);
                           setState(0, 14);
                        }
                     } else {
                        setState(0, 14);
                     }

                     fired = true;
                  }

                  if (!fired) {
                     // State 1 ends on release of the facing key, 2 on up and 3 on down. Pressing
                     // up or down during 1 goes to 4 or 5, and left or right during 2 or 3 turns
                     // the actor and goes to 4 or 5.
                     switch(currentState) {
                        case 1:
                           if (GameCanvas.upPressed(false)) {
                              setState(0, 4);
                           } else if (GameCanvas.downPressed(false)) {
                              setState(0, 5);
                           } else if (flags[0]
                              && !GameCanvas.leftPressed(false)
                              && Keys.leftReleased
                           ) {
                              resetToIdle();
                           } else if (!flags[0]
                              && !GameCanvas.rightPressed(false)
                              && Keys.rightReleased
                           ) {
                              resetToIdle();
                           }
                           break;
                        case 2:
                           if (GameCanvas.leftPressed(false)) {
                              setFacing(true);
                              setState(0, 4);
                           } else if (GameCanvas.rightPressed(false)) {
                              setFacing(false);
                              setState(0, 4);
                           } else if (!GameCanvas.upPressed(false) && Keys.upReleased) {
                              resetToIdle();
                           }
                           break;
                        case 3:
                           if (GameCanvas.leftPressed(false)) {
                              setFacing(true);
                              setState(0, 5);
                           } else if (GameCanvas.rightPressed(false)) {
                              setFacing(false);
                              setState(0, 5);
                           } else if (!GameCanvas.downPressed(false) && Keys.downReleased) {
                              resetToIdle();
                           }
                           break;
                        case 4:
                           // In state 4, releasing the key of the current facing goes to state 2
                           // while up is still held and to idle otherwise. Releasing up falls back
                           // to state 1 unless the facing key is also released.
                           if (flags[0]
                              && !GameCanvas.leftPressed(false)
                              && Keys.leftReleased
                           ) {
                              if (!Keys.upReleased) {
                                 setState(0, 2);
                              } else {
                                 resetToIdle();
                              }
                           } else {
                              if (Keys.upReleased) {
                                 if (flags[0]
                                    && !GameCanvas.leftPressed(false)
                                    && Keys.leftReleased
                                 ) {
                                    resetToIdle();
                                 } else {
                                    setState(0, 1);
                                 }
                              }

                              if (!flags[0]
                                 && !GameCanvas.rightPressed(false)
                                 && Keys.rightReleased
                              ) {
                                 if (!Keys.upReleased) {
                                    setState(0, 2);
                                 } else {
                                    resetToIdle();
                                 }
                              } else if (Keys.upReleased) {
                                 if (flags[0]
                                    && !GameCanvas.rightPressed(false)
                                    && Keys.rightReleased
                                 ) {
                                    resetToIdle();
                                 } else {
                                    setState(0, 1);
                                 }
                              }
                           }
                           break;
                        case 5:
                           // State 5 follows the same rules as state 4, with down in place of up
                           // and state 3 in place of state 2.
                           if (flags[0]
                              && !GameCanvas.leftPressed(false)
                              && Keys.leftReleased
                           ) {
                              if (!Keys.downReleased) {
                                 setState(0, 3);
                              } else {
                                 resetToIdle();
                              }
                           } else {
                              if (Keys.downReleased) {
                                 if (flags[0]
                                    && !GameCanvas.leftPressed(false)
                                    && Keys.leftReleased
                                 ) {
                                    resetToIdle();
                                 } else {
                                    setState(0, 1);
                                 }
                              }

                              if (!flags[0]
                                 && !GameCanvas.rightPressed(false)
                                 && Keys.rightReleased
                              ) {
                                 if (!Keys.downReleased) {
                                    setState(0, 3);
                                 } else {
                                    resetToIdle();
                                 }
                              } else if (Keys.downReleased) {
                                 if (flags[0]
                                    && !GameCanvas.rightPressed(false)
                                    && Keys.rightReleased
                                 ) {
                                    resetToIdle();
                                 } else {
                                    setState(0, 1);
                                 }
                              }
                           }
                     }
                  }
               }
               break;
            case 6:
               // States 6 and 7 recheck stat 0 when their animation ends, so an empty stat leads
               // to state 9 instead of staying put; state 7 passes through 8 first.
               if (!tryUseSkill() && isAnimationDone()) {
                  resetToIdle();
                  if (Stats.get(0) <= 0) {
                     setState(0, 9);
                  }
               }
               break;
            case 7:
               if (!tryUseSkill() && isAnimationDone()) {
                  setState(0, 8);
                  if (Stats.get(0) <= 0) {
                     setState(0, 9);
                  }
               }
               break;
            case 8:
               if (!tryUseSkill() && isAnimationDone()) {
                  resetToIdle();
               }
               break;
            case 9:
               if (isAnimationDone()) {
                  // This branch runs on every frame after the animation ends; without
                  // quickRestart, GameCanvas.gameOver is called instead of clearing the flag.
                  if (World.quickRestart) {
                     gameRunning = false;
                  } else {
                     GameCanvas.gameOver();
                  }
               }
               break;
            case 11:
               // attackType stays 0 through states 11 and 12 and is reset to -1 only when 12 ends.
               attackType = 0;
               if (isAnimationDone()) {
                  // When 11 ends, the actor moves to 12, a shake of 4, 4 starts and, with skills
                  // on, an effect is spawned on this actor.
                  changeState(12, true);
                  ScreenShake.start(4, 4);
                  if (useSkills) {
                     spawnEffect(actorId, false, 8, 0, 50);
                  }
               }
               break;
            case 12:
               if (isAnimationDone()) {
                  resetToIdle();
                  attackType = -1;
               }
               break;
            case 14:
               // When 14 ends, a shake of 6, 6 starts, a projectile is spawned with flags[0] when
               // skills are on, and the chain continues in state 20.
               if (isAnimationDone()) {
                  if (GameCanvas.firePressed(false)) {
                     comboQueued = true;
                  }

                  if (isAnimationDone()) {
                     ScreenShake.start(6, 6);
                     if (useSkills) {
                        spawnProjectile(actorId, 7, 0, flags[0], 0, 0);
                     }

                     setState(0, 20);
                  }

                  comboQueued = false;
               }
               break;
            case 15:
               // States 15 to 18 and 20 share this frame logic. A fire press queues the next hit,
               // and a fresh left press while flags[0] is false, or right press while it is true,
               // turns the actor and restarts as state 26. The left turn returns at once; the
               // right turn does not, so the end-of-animation block can still run in that frame.
               if (!tryUseSkill()) {
                  if (GameCanvas.firePressed(false)) {
                     comboQueued = true;
                  } else {
                     if (GameCanvas.leftPressed(true) && !flags[0]) {
                        setFacing(true);
                        changeState(26, true);
                        return;
                     }

                     if (GameCanvas.rightPressed(true) && flags[0]) {
                        setFacing(false);
                        changeState(26, true);
                     }
                  }

                  // At the end of a hit, held fire or a queued press continues the chain. State 16
                  // needs a confirmed hit from ComboState unless skills are off; otherwise 15
                  // repeats, and with neither held nor queued the actor idles. Both combo flags
                  // are then cleared for the next hit.
                  if (isAnimationDone()) {
                     if (!Keys.fireReleased) {
                        if (!useSkills) {
                           setState(0, 16);
                        } else if (!ComboState.hitConfirmed) {
                           setState(0, 15);
                        } else {
                           setState(0, 16);
                        }
                     } else if (comboQueued && ComboState.hitConfirmed) {
                        setState(0, 16);
                     } else if (comboQueued) {
                        setState(0, 15);
                     } else {
                        resetToIdle();
                     }

                     comboQueued = false;
                     ComboState.hitConfirmed = false;
                  }
               }
               break;
            case 16:
               if (!tryUseSkill()) {
                  if (GameCanvas.firePressed(false)) {
                     comboQueued = true;
                  } else {
                     if (GameCanvas.leftPressed(true) && !flags[0]) {
                        setFacing(true);
                        changeState(26, true);
                        return;
                     }

                     if (GameCanvas.rightPressed(true) && flags[0]) {
                        setFacing(false);
                        changeState(26, true);
                     }
                  }

                  // State 16 idles only when fire is released with nothing queued; otherwise it
                  // advances to 17.
                  if (isAnimationDone()) {
                     if (Keys.fireReleased && !comboQueued) {
                        if (comboQueued) {
                           setState(0, 15);
                        } else {
                           resetToIdle();
                        }
                     } else {
                        setState(0, 17);
                     }

                     comboQueued = false;
                     ComboState.hitConfirmed = false;
                  }
               }
               break;
            case 17:
               if (!tryUseSkill()) {
                  if (GameCanvas.firePressed(false)) {
                     comboQueued = true;
                  } else {
                     if (GameCanvas.leftPressed(true) && !flags[0]) {
                        setFacing(true);
                        changeState(26, true);
                        return;
                     }

                     if (GameCanvas.rightPressed(true) && flags[0]) {
                        setFacing(false);
                        changeState(26, true);
                     }
                  }

                  // The last call made decides the outcome: a queued press advances to 18,
                  // otherwise resetToIdle runs after any held-fire call.
                  if (isAnimationDone()) {
                     if (!Keys.fireReleased) {
                        setState(0, 18);
                     }

                     if (comboQueued) {
                        setState(0, 18);
                     } else if (comboQueued) {
                        setState(0, 15);
                     } else {
                        resetToIdle();
                     }

                     comboQueued = false;
                     ComboState.hitConfirmed = false;
                  }
               }
               break;
            case 18:
               if (!tryUseSkill()) {
                  if (GameCanvas.firePressed(false)) {
                     comboQueued = true;
                  } else {
                     if (GameCanvas.leftPressed(true) && !flags[0]) {
                        setFacing(true);
                        changeState(26, true);
                        return;
                     }

                     if (GameCanvas.rightPressed(true) && flags[0]) {
                        setFacing(false);
                        changeState(26, true);
                     }
                  }

                  // Same rule as state 17, advancing to 19.
                  if (isAnimationDone()) {
                     if (!Keys.fireReleased) {
                        setState(0, 19);
                     }

                     if (comboQueued) {
                        setState(0, 19);
                     } else if (comboQueued) {
                        setState(0, 15);
                     } else {
                        resetToIdle();
                     }

                     comboQueued = false;
                     ComboState.hitConfirmed = false;
                  }
               }
               break;
            case 19:
               // State 19 has no input handling. When it ends, a shake starts and the chain
               // continues through 20.
               if (isAnimationDone()) {
                  ScreenShake.start(4, 4);
                  setState(0, 20);
               }
               break;
            case 20:
               if (!tryUseSkill()) {
                  if (GameCanvas.firePressed(false)) {
                     comboQueued = true;
                  } else {
                     if (GameCanvas.leftPressed(true) && !flags[0]) {
                        setFacing(true);
                        changeState(26, true);
                        return;
                     }

                     if (GameCanvas.rightPressed(true) && flags[0]) {
                        setFacing(false);
                        changeState(26, true);
                     }
                  }

                  // State 20 returns to 15, starting the chain again, unless fire is released with
                  // nothing queued, which idles.
                  if (isAnimationDone()) {
                     if (!Keys.fireReleased) {
                        setState(0, 15);
                     }

                     if (comboQueued && Keys.fireReleased) {
                        setState(0, 15);
                     } else if (!comboQueued && Keys.fireReleased) {
                        resetToIdle();
                     } else {
                        setState(0, 15);
                     }

                     comboQueued = false;
                     ComboState.hitConfirmed = false;
                  }
               }
               break;
            case 21:
               if (isAnimationDone()) {
                  // attackType is 1 only while the effect is spawned. The camera is reset and
                  // follows the effect through the id that spawnAttachedEffect returns.
                  attackType = 1;
                  if (useSkills) {
                     int effectId = spawnAttachedEffect(
                        actorId, false, 21, 3, flags[0], 30, -20
                     );
                     Camera.reset();
                     Camera.follow(effectId);
                  }

                  resetToIdle();
                  attackType = -1;
               }
               break;
            case 22:
               // State 22 acts on its first frame without waiting for an animation. It spawns at
               // the screen centre plus the camera offset, width / 2 + cameraX and height / 2 +
               // cameraY. Example: width 240 and cameraX 1000 give x 1120.
               if (useSkills) {
                  int burstId = spawnProjectile(
                     -1,
                     21,
                     14,
                     false,
                     GameCanvas.width / 2 + World.cameraX,
                     GameCanvas.height / 2 + World.cameraY
                  );
                  Camera.reset();
                  Camera.follow(burstId);
               }

               resetToIdle();
               break;
            case 23:
               // State 23 does the same as 22 with type 17, but only after its animation ends.
               if (isAnimationDone()) {
                  if (useSkills) {
                     int beamId = spawnProjectile(
                        -1,
                        21,
                        17,
                        false,
                        GameCanvas.width / 2 + World.cameraX,
                        GameCanvas.height / 2 + World.cameraY
                     );
                     Camera.reset();
                     Camera.follow(beamId);
                  }

                  resetToIdle();
               }
               break;
            case 24:
               // The spawn runs on the first frame of state 24 with attackType 3; chargeStarted
               // keeps later frames from spawning again.
               if (!chargeStarted) {
                  attackType = 3;
                  spawnProjectile(actorId, 10, 5, flags[0], 0, 0);
                  attackType = -1;
                  chargeStarted = true;
               }

               if (isAnimationDone()) {
                  chargeStarted = false;
                  resetToIdle();
               }
               break;
            case 25:
               // State 25 ends by entering 34 with verticalSpeed -16 and gravity 1. moveByVelocity
               // then lowers altitude for 16 frames before verticalSpeed reaches 0 and turns back,
               // with altitude clamped at 0.
               if (isAnimationDone()) {
                  setState(0, 34);
                  verticalSpeed = -16;
                  gravity = 1;
               }
               break;
            case 26:
               // State 26 handles input before the animation check, and both turns return at once
               // after restarting 26. At its end, held or queued fire goes back to 15, otherwise
               // the actor idles.
               if (GameCanvas.firePressed(false)) {
                  comboQueued = true;
               } else if (GameCanvas.leftPressed(true) && !flags[0]) {
                  setFacing(true);
                  changeState(26, true);
                  return;
               } else if (GameCanvas.rightPressed(true) && flags[0]) {
                  setFacing(false);
                  changeState(26, true);
                  return;
               }

               if (isAnimationDone()) {
                  if (!Keys.fireReleased) {
                     setState(0, 15);
                  }

                  if (comboQueued) {
                     setState(0, 15);
                  } else if (comboQueued) {
                     setState(0, 15);
                  } else {
                     resetToIdle();
                  }

                  comboQueued = false;
                  ComboState.hitConfirmed = false;
               }
               break;
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
               // attackType is 5 throughout, and each direction key switches the animation: 31 for
               // up, 32 for down, 27 for left or right with a turn. The combo flags are cleared on
               // every frame, not only when the animation ends.
               attackType = 5;
               if (GameCanvas.firePressed(false)) {
                  comboQueued = true;
               } else if (GameCanvas.upPressed(false)) {
                  setAnimation(31);
               } else if (GameCanvas.downPressed(false)) {
                  setAnimation(32);
               } else if (GameCanvas.leftPressed(false)) {
                  setAnimation(27);
                  setFacing(true);
               } else if (GameCanvas.rightPressed(false)) {
                  setAnimation(27);
                  setFacing(false);
               }

               if (isAnimationDone()) {
                  attackType = -1;
                  if (!Keys.fireReleased) {
                     setState(0, 15);
                  }

                  if (comboQueued) {
                     setState(0, 15);
                  } else if (comboQueued) {
                     setState(0, 15);
                  } else {
                     resetToIdle();
                  }
               }

               comboQueued = false;
               ComboState.hitConfirmed = false;
               break;
            case 28:
               // Time stays frozen on every frame of state 28. resetToIdle and resetToIdleInGroup66
               // also clear it, so leaving 28 any other way unfreezes time too.
               TileMap.timeFrozen = true;
               // Slot 5's cost is spent on frame 0, and the camera follows this actor until the
               // animation ends and the actor moves to 27.
               if (frame == 0) {
                  Stats.use(5);
                  Camera.reset();
                  Camera.follow(actorId);
               }

               if (isAnimationDone()) {
                  TileMap.timeFrozen = false;
                  Camera.release();
                  setState(0, 27);
               }
               break;
            case 33:
               // State 33 can be cut short by a skill, or by fire through handleCancel; otherwise
               // it idles when the animation ends.
               if (tryUseSkill()) {
                  return;
               } else {
                  if (handleCancel()) {
                     return;
                  }

                  if (isAnimationDone()) {
                     resetToIdle();
                  }
               }
               break;
            case 34:
               if (GameCanvas.firePressed(false)) {
                  comboQueued = true;
               }

               // State 34 only records fire presses and moves to 35 when its animation ends.
               if (isAnimationDone()) {
                  setState(0, 35);
               }
               break;
            case 35:
               if (isAnimationDone()) {
                  // State 35 ends by entering 38 with verticalSpeed 25 and gravity 5, and
                  // moveByVelocity clamps the resulting altitude to 0.
                  setState(0, 38);
                  verticalSpeed = 25;
                  gravity = 5;
               }
               break;
            case 36:
               // getLandingTile at or above 0 counts as landed. In 36, a down press instead
               // switches straight to 38.
               if (getLandingTile() >= 0) {
                  setState(0, 37);
               } else if (GameCanvas.downPressed(true)) {
                  changeState(38, true);
                  return;
               }
               break;
            case 37:
               if (GameCanvas.firePressed(false)) {
                  comboQueued = true;
               }

               if (isAnimationDone()) {
                  if (!Keys.fireReleased) {
                     setState(0, 15);
                  } else if (!comboQueued && !comboQueued) {
                     resetToIdle();
                  } else {
                     setState(0, 15);
                  }
               }
               break;
            case 38:
               // Landing from 38 enters 39 with a shake of 4, 4.
               if (getLandingTile() >= 0) {
                  setState(0, 39);
                  ScreenShake.start(4, 4);
               }
               break;
            case 39:
               if (!tryUseSkill()) {
                  if (GameCanvas.firePressed(false)) {
                     comboQueued = true;
                  }

                  if (isAnimationDone()) {
                     // Like 37, state 39 continues in 15 when fire is held or queued, and
                     // otherwise idles.
                     if (!Keys.fireReleased || comboQueued || comboQueued) {
                        setState(0, 15);
                     } else {
                        resetToIdle();
                     }
                  }
               }
         }

         // Any frame spent outside state 24 clears chargeStarted, so the next entry into 24 spawns
         // again.
         if (state != 24) {
            chargeStarted = false;
         }
      }
   }

   /**
    * A fire press cancels into state 15, plays a sound and drops any queued press. It returns
    * whether it acted, so callers can stop their own logic.
    */
   private boolean handleCancel() {
      if (GameCanvas.firePressed(true)) {
         setState(0, 15);
         GameCanvas.sound.play("a.wav", false);
         comboQueued = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Checks skill inputs in a fixed priority order and returns true when it consumed the frame.
    * Skill buttons one to five map to states 11, 21, 22, 24 and 23 and Stats slots 0 to 4. A
    * double-tapped up maps to 25 with slot 7, and a double-tapped left or right to 33 with no
    * cost. With useSkills on, a slot still cooling down or costing more than stat 0 shows a
    * message and returns true, so the frame passes without a state change.
    */
   private boolean tryUseSkill() {
      if (GameCanvas.firstSkillPressed(true)) {
         if (useSkills) {
            if (!Stats.isReady(0)) {
               GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
               return true;
            }

            if (!Stats.hasAtLeast(0, Stats.getCost(0))) {
               GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
               return true;
            }

            // The cost is spent only after both checks pass and before the state change.
            Stats.use(0);
         }

         changeState(11, true);
         return true;
      } else if (GameCanvas.secondSkillPressed(true)) {
         if (useSkills) {
            if (!Stats.isReady(1)) {
               GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
               return true;
            }

            if (!Stats.hasAtLeast(0, Stats.getCost(1))) {
               GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
               return true;
            }

            Stats.use(1);
         }

         changeState(21, true);
         return true;
      } else if (GameCanvas.thirdSkillPressed(true)) {
         if (useSkills) {
            if (!Stats.isReady(2)) {
               GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
               return true;
            }

            if (!Stats.hasAtLeast(0, Stats.getCost(2))) {
               GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
               return true;
            }

            Stats.use(2);
         }

         changeState(22, true);
         return true;
      } else if (GameCanvas.fourthSkillPressed(true)) {
         if (useSkills) {
            if (!Stats.isReady(3)) {
               GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
               return true;
            }

            if (!Stats.hasAtLeast(0, Stats.getCost(3))) {
               GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
               return true;
            }

            Stats.use(3);
         }

         changeState(24, true);
         return true;
      } else if (GameCanvas.fifthSkillPressed(true)) {
         if (useSkills) {
            if (!Stats.isReady(4)) {
               GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
               return true;
            }

            if (!Stats.hasAtLeast(0, Stats.getCost(4))) {
               GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
               return true;
            }

            Stats.use(4);
         }

         changeState(23, true);
         return true;
      } else if (GameCanvas.upPressed(true)) {
         if (isDoubleTap()) {
            if (useSkills) {
               if (!Stats.isReady(7)) {
                  GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
                  return true;
               }

               if (!Stats.hasAtLeast(0, Stats.getCost(7))) {
                  GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
                  return true;
               }

               Stats.use(7);
            }

            changeState(25, true);
            return true;
         }
      } else if (GameCanvas.leftPressed(true)) {
         if (isDoubleTap()) {
            changeState(33, true);
            // changeState runs before setFacing, so the new state starts with the old facing and
            // is then turned.
            setFacing(true);
            return true;
         }
      } else if (GameCanvas.rightPressed(true)) {
         if (isDoubleTap()) {
            changeState(33, true);
            setFacing(false);
            return true;
         }
      } else if (GameCanvas.sixthSkillPressed(true)) {
         if (useSkills) {
            if (!Stats.isReady(5)) {
               GameCanvas.showMessage("kỹ năng chưa hồi xong", 0, 10);
               return false;
            }

            if (!Stats.hasAtLeast(0, Stats.getCost(5))) {
               GameCanvas.showMessage("ma lực chưa đủ", 0, 10);
               return false;
            }
         }

         // A failed check returns false, so the caller goes on to run the current state in the
         // same frame. Slot 5 is not spent here; state 28 spends it on its frame 0.
         changeState(28, true);
         return true;
      }

      return false;
   }

   /**
    * Shared exit to group 0 idle. It unfreezes time in case state 28 was left early and resets the
    * idle timer with 0.
    */
   private void resetToIdle() {
      TileMap.timeFrozen = false;
      idleTimeout(0);
      setState(0, 0);
   }

   /**
    * Same as resetToIdle, but keeps the actor in group 66.
    */
   private void resetToIdleInGroup66() {
      TileMap.timeFrozen = false;
      idleTimeout(0);
      setState(66, 0);
   }

   /**
    * Directions 0 to 3 are up, down, left and right as passed by processState. Left and right
    * share state 1 and differ only in facing, and 4 and 5 set states 4 and 5. Other values do
    * nothing.
    */
   private void dispatchMove(int direction) {
      switch(direction) {
         case 0:
            setState(0, 2);
            break;
         case 1:
            setState(0, 3);
            break;
         case 2:
            setState(0, 1);
            this.setFacing(true);
            break;
         case 3:
            setState(0, 1);
            this.setFacing(false);
            break;
         case 4:
            setState(0, 4);
            break;
         case 5:
            setState(0, 5);
      }
   }

   /**
    * Group 66 version for directions 0 to 3; other values do nothing.
    */
   private void dispatchMoveInGroup66(int direction) {
      switch(direction) {
         case 0:
            setState(66, 2);
            break;
         case 1:
            setState(66, 3);
            break;
         case 2:
            setState(66, 1);
            this.setFacing(true);
            break;
         case 3:
            setState(66, 1);
            this.setFacing(false);
      }
   }

   /**
    * Turning acts only on a real change. It mirrors velocityX, accelX and facingOffset, then
    * refreshes the frame and the bounds.
    */
   private void setFacing(boolean facing) {
      if (flags[0] != facing) {
         flags[0] = facing;
         velocityX = -velocityX;
         accelX = -accelX;
         facingOffset = -facingOffset;
         updateFrame(false);
         updateBounds(true);
      }
   }

   /**
    * A press counts as a double tap when the pointer is at the same spot as the last recorded tap
    * and this call comes within 300 ms of the previous call. Every call shifts the timestamps, so
    * a third quick press also counts: presses at 1000, 1250 and 1400 ms at one spot give false,
    * true, true.
    */
   private boolean isDoubleTap() {
      this.previousTapTime = this.lastTapTime;
      this.lastTapTime = System.currentTimeMillis();
      if (World.pointerX == this.lastTapX
         && this.lastTapY == World.pointerY
         && this.lastTapTime - this.previousTapTime
            <= 300L) {
         return true;
      } else {
         // Only a miss records the pointer position, so a match keeps the old one.
         this.lastTapX = World.pointerX;
         this.lastTapY = World.pointerY;
         return false;
      }
   }
}
