/*
 * Reads the difficulty and quickRestart system properties and loads the level. It then shows the
 * canvas in a fixed-size window and starts its frame loop on a new thread; closing the window ends
 * the process.
 */
package main;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Starts the game in a window. System properties: difficulty (0, 1, 2) and quickRestart.
 */
public final class Main {
   public static void main(String[] args) {
      // Integer.getInteger gives the default 0 when the property is missing or not a number.
      GameCanvas.difficulty = Integer.getInteger("difficulty", 0);
      World.quickRestart = Boolean.getBoolean("quickRestart");
      World.load();
      GameCanvas canvas = new GameCanvas();
      Frame frame = new Frame("Game");
      frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            System.exit(0);
         }
      });
      frame.add(canvas);
      frame.setResizable(false);
      frame.pack();
      frame.setVisible(true);
      // Focus is asked for after the frame is visible so that key events reach the canvas.
      canvas.requestFocus();
      new Thread(canvas).start();
   }
}
