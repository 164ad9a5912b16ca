/*
 * Each play opens a new Clip from a classpath resource and closes it when it stops, so overlapping
 * sounds each get their own line.
 */
package main;

import java.io.BufferedInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Plays WAV resources. Without an audio device it stays silent.
 */
final class Sound {
   void play(String name, boolean loop) {
      try {
         final Clip clip = AudioSystem.getClip();
         clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(Sound.class.getResourceAsStream("/" + name))));
         clip.addLineListener(new LineListener() {
            public void update(LineEvent event) {
               if (event.getType() == LineEvent.Type.STOP) {
                  clip.close();
               }
            }
         });
         // A count of 0 plays the clip once; LOOP_CONTINUOUSLY repeats until it is stopped, and
         // the STOP listener then closes it.
         clip.loop(loop ? Clip.LOOP_CONTINUOUSLY : 0);
      } catch (Exception e) {
         // No audio device, or no such sound: nothing is heard.
      }
   }
}
