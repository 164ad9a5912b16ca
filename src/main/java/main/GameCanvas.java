/*
 * Runs the game on its own thread. run calls World.update and draws into an off-screen image while
 * holding the class lock, then repaints; key() takes the same lock, so input never changes in the
 * middle of a frame. Key events map to eleven slots, and a first press stays latched until
 * endFrame drops it. The Pressed methods let game code read a press and optionally consume it.
 * draw shows either the talk or game-over text, or the map, the actors as coloured boxes with a
 * facing mark and animation number, the energy line, the message and the dialogue box.
 */
package main;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import unnamed.Stats;
import unnamed.TileMap;
import unnamed.Triggers;

/**
 * The window's canvas: key and pointer input, the frame loop and the drawing, with boxes for
 * sprites.
 */
final class GameCanvas extends Canvas implements Runnable {
   static final int width = 240;
   static final int height = 320;
   static int difficulty = 0;
   static Sound sound = new Sound();
   /**
    * Set by every key press and release; Player resets it at the end of each frame it handles.
    */
   static boolean keysChanged = false;
   /**
    * Raised by showPrompt within a frame; the prompt stays drawn until Player clears it.
    */
   static boolean promptShown = false;
   /**
    * The icon passed to showPrompt; draw checks only for 5.
    */
   static int prompt = -1;
   /**
    * The row of Script.TEXTS drawn on the talk screen. draw indexes it directly, so it must be a
    * valid row while screen is 14.
    */
   static int talkTarget;
   static int talkIndex;
   static String message = null;
   /**
    * The frames the message stays drawn; endFrame counts it down to 0.
    */
   static int messageFrames = 0;
   /**
    * Per key (up, down, left, right, fire, skills 1–6): held down, a press latched, and a latched
    * press read with consume.
    */
   static final boolean[] down = new boolean[11];
   static final boolean[] latched = new boolean[11];
   static final boolean[] consumed = new boolean[11];
   static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
   /**
    * Each frame is drawn here in full, so paint only ever copies a finished frame.
    */
   private final BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

   GameCanvas() {
      setPreferredSize(new Dimension(width, height));
      setFocusable(true);
      addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent event) {
            key(event.getKeyCode(), true);
         }

         public void keyReleased(KeyEvent event) {
            key(event.getKeyCode(), false);
         }
      });
      addMouseListener(new MouseAdapter() {
         public void mousePressed(MouseEvent event) {
            World.pointerX = event.getX();
            World.pointerY = event.getY();
         }
      });
   }

   /**
    * A key press or release. A press of a key already down is the key's auto-repeat, not a new
    * press. Fire closes the dialogue box, the talk screen and the game-over screen.
    */
   static synchronized void key(int code, boolean pressed) {
      int key = keyIndex(code);
      if (key < 0) {
         return;
      }

      // repeat is decided before down is updated. The Keys flags are refreshed on every event,
      // releases and repeats included.
      boolean repeat = pressed && down[key];
      down[key] = pressed;
      Keys.upReleased = !down[0];
      Keys.downReleased = !down[1];
      Keys.leftReleased = !down[2];
      Keys.rightReleased = !down[3];
      Keys.fireReleased = !down[4];
      keysChanged = true;
      // Releases and auto-repeats stop here, so only a first press can change screens or latch.
      if (!pressed || repeat) {
         return;
      }

      // On these screens fire is spent on leaving them (a new game, back to play, or closing the
      // dialogue) and is not latched, so game code never sees that press.
      if (key == 4 && World.screen == 1) {
         World.load();
      } else if (key == 4 && World.screen == 14) {
         World.screen = 0;
      } else if (key == 4 && World.paused) {
         World.paused = false;
         Script.text = null;
      } else {
         latched[key] = true;
      }
   }

   private static int keyIndex(int code) {
      switch(code) {
         case KeyEvent.VK_UP:
            return 0;
         case KeyEvent.VK_DOWN:
            return 1;
         case KeyEvent.VK_LEFT:
            return 2;
         case KeyEvent.VK_RIGHT:
            return 3;
         case KeyEvent.VK_SPACE:
         case KeyEvent.VK_ENTER:
            return 4;
         default:
            // VK_1 to VK_6 are consecutive codes, so VK_3 maps to 5 + 2 = 7, the third skill.
            return code >= KeyEvent.VK_1 && code <= KeyEvent.VK_6 ? 5 + code - KeyEvent.VK_1 : -1;
      }
   }

   /**
    * A press stays visible to every check in its frame, even one that consumes it.
    */
   private static boolean pressed(int key, boolean consume) {
      // Both conditions are needed: once keysChanged has been reset, latched presses stay hidden
      // until the next key event.
      if (!latched[key] || !keysChanged) {
         return false;
      }

      // The OR keeps a consume made by an earlier check in the same frame.
      consumed[key] |= consume;
      return true;
   }

   static boolean upPressed(boolean consume) {
      return pressed(0, consume);
   }

   static boolean downPressed(boolean consume) {
      return pressed(1, consume);
   }

   static boolean leftPressed(boolean consume) {
      return pressed(2, consume);
   }

   static boolean rightPressed(boolean consume) {
      return pressed(3, consume);
   }

   static boolean firePressed(boolean consume) {
      return pressed(4, consume);
   }

   static boolean firstSkillPressed(boolean consume) {
      return pressed(5, consume);
   }

   static boolean secondSkillPressed(boolean consume) {
      return pressed(6, consume);
   }

   static boolean thirdSkillPressed(boolean consume) {
      return pressed(7, consume);
   }

   static boolean fourthSkillPressed(boolean consume) {
      return pressed(8, consume);
   }

   static boolean fifthSkillPressed(boolean consume) {
      return pressed(9, consume);
   }

   static boolean sixthSkillPressed(boolean consume) {
      return pressed(10, consume);
   }

   /**
    * The end of a play frame: latched presses end once Player has reset keysChanged, and consumed
    * ones end anyway; the message counts down.
    */
   static void endFrame() {
      for(int key = 0; key < latched.length; ++key) {
         // Example: an unconsumed press stays latched while keysChanged is still true here, which
         // gives game code another frame to read it. Once keysChanged is false, the press is
         // dropped.
         if (!keysChanged || consumed[key]) {
            latched[key] = false;
         }

         consumed[key] = false;
      }

      // promptShown lasts one frame; prompt itself is left for Player to clear.
      promptShown = false;
      if (messageFrames > 0) {
         messageFrames--;
      }
   }

   static void showMessage(String text, int kind, int frames) {
      // A later call replaces the current message and restarts its count.
      message = text;
      messageFrames = frames;
   }

   /**
    * -1 clears the prompt; 5 is the talk prompt, drawn over the actor to talk to.
    */
   static void showPrompt(int icon, int arg) {
      prompt = icon;
      // Any icon 0 or above raises promptShown.
      promptShown = icon >= 0;
   }

   static void gameOver() {
      World.screen = 1;
   }

   /**
    * The frame loop, about 15 frames a second.
    */
   public void run() {
      while(true) {
         // World.update and draw share the class lock with key(), so each frame sees one
         // consistent key state.
         synchronized(GameCanvas.class) {
            World.update();
            draw(buffer.getGraphics());
         }

         repaint();
         try {
            // 66 ms per frame gives about 15 frames a second. An interrupt ends the loop and the
            // thread.
            Thread.sleep(66L);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /**
    * Overridden so AWT does not clear the canvas before paint, which only copies the finished
    * buffer.
    */
   public void update(Graphics g) {
      paint(g);
   }

   public void paint(Graphics g) {
      g.drawImage(buffer, 0, 0, null);
   }

   static void draw(Graphics g) {
      g.setFont(FONT);
      g.setColor(Color.BLACK);
      g.fillRect(0, 0, width, height);
      g.setColor(Color.WHITE);
      // Screens 14 and 1 replace the whole play view and return early.
      if (World.screen == 14) {
         for(int line = 0; line < Script.TEXTS[talkTarget].length; ++line) {
            g.drawString(Script.TEXTS[talkTarget][line], 10, 40 + line * 16);
         }

         g.drawString("Bấm bắn để quay lại.", 10, height - 20);
         return;
      } else if (World.screen == 1) {
         g.drawString("Hết ma lực. Trò chơi kết thúc.", 10, height / 2);
         g.drawString("Bấm bắn để chơi lại.", 10, height / 2 + 16);
         return;
      }

      // The shake moves only the x offset. Subtracting the camera turns world pixels into screen
      // pixels.
      int offsetX = ScreenShake.offset() - World.cameraX;
      int offsetY = -World.cameraY;
      g.setColor(Color.GRAY);
      // Each tile is tested at its top-left pixel, and only walls are filled.
      for(int y = 0; y < TileMap.height(); y += TileMap.tileHeight) {
         for(int x = 0; x < TileMap.width(); x += TileMap.tileWidth) {
            if (TileMap.tileAt(x, y) > 0) {
               g.fillRect(x + offsetX, y + offsetY, TileMap.tileWidth, TileMap.tileHeight);
            }
         }
      }

      // The player is drawn last, over the others.
      for(int i = World.actorCount - 1; i >= 0; --i) {
         Actor actor = World.actors[i];
         if (!actor.flags[3] || actor.spriteIndex == -1) {
            continue;
         }

         // The box is rebuilt because positions may have changed since the last update. altitude,
         // in fixed point, shifts only the drawn y.
         actor.updateBounds(true);
         int x = (actor.left >> 8) + offsetX;
         int y = (actor.top + actor.altitude >> 8) + offsetY;
         // The hue comes from the group, 13 groups per full turn, so group 13 gets the same hue as
         // group 0.
         g.setColor(Color.getHSBColor(actor.group / 13.0F, 0.7F, 0.9F));
         g.fillRect(x, y, 16, 24);
         g.setColor(Color.BLACK);
         // The 4 × 4 mark sits on the left edge when facing left, and at x + 12 otherwise.
         g.fillRect(actor.flags[0] ? x : x + 12, y + 4, 4, 4);
         g.drawString(String.valueOf(actor.animation), x + 1, y + 20);
         // Only non-player actors (i > 0) whose group has a trigger row and who are near the
         // player get the mark, and only while prompt is 5.
         for(int t = 0; prompt == 5 && i > 0 && t < Triggers.count(); ++t) {
            if (Triggers.get(t)[0] == actor.group && actor.isInteractable()) {
               g.setColor(Color.YELLOW);
               g.drawString("...", x + 3, y - 4);
            }
         }
      }

      g.setColor(Color.WHITE);
      g.drawString("Ma lực " + Stats.get(0) + "/" + Stats.getMax(0), 4, 12);
      if (messageFrames > 0) {
         g.drawString(message, 10, 30);
      }

      if (Script.text != null) {
         g.setColor(Color.DARK_GRAY);
         g.fillRect(4, height - 50, width - 8, 46);
         g.setColor(Color.WHITE);
         g.drawString(Script.text, 10, height - 30);
      }
   }
}
