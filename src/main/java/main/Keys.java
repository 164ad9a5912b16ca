/*
 * Released flags for the five movement and fire keys, copied from GameCanvas.down; all are true
 * before any key is pressed.
 */
package main;

/**
 * Whether each held key is up. GameCanvas writes these on key press and release.
 */
final class Keys {
   static boolean upReleased = true;
   static boolean downReleased = true;
   static boolean leftReleased = true;
   static boolean rightReleased = true;
   static boolean fireReleased = true;
}
