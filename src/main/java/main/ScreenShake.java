/*
 * Shared shake state. start overwrites any shake in progress, and a start with 0 frames ends it.
 */
package main;

/**
 * Shakes the view: GameCanvas offsets the drawing by the amplitude, alternating sides, for the
 * given number of frames; World counts them down.
 */
final class ScreenShake {
   static int amplitude = 0;
   static int frames = 0;

   static void start(int amplitude, int frames) {
      ScreenShake.amplitude = amplitude;
      ScreenShake.frames = frames;
   }

   /**
    * The horizontal offset of this frame, 0 once the shake is over.
    */
   static int offset() {
      // Example: amplitude 3 gives 3 on even counts and -3 on odd ones.
      return frames <= 0 ? 0 : (frames % 2 == 0 ? amplitude : -amplitude);
   }
}
