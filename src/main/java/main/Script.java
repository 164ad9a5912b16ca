/*
 * Holds the dialogue texts and the sequences that order them. show puts one line into text and can
 * pause World until fire is pressed; GameCanvas.key then clears text.
 */
package main;

/**
 * The dialogue: texts of lines, and the sequences in which a dialogue shows them.
 */
final class Script {
   /**
    * A packed text id with a nonzero last digit counts from textBase + textOffset: the level's
    * own texts start at textBase, and textOffset moves them further.
    */
   static int textBase = 1;
   static int textOffset = 0;
   static int sequenceStep = 0;
   static final String[][] TEXTS = {
      {"Một ngày mới bắt đầu.", "Trưởng làng đang đợi ở phía đông.", "Bấm bắn để đi tiếp."},
      {"Trưởng làng: Chào cháu!", "Hãy luyện các kỹ năng 1-6", "với hình nộm ở phía dưới."}
   };
   static final int[][] SEQUENCES = {{0, 1, 2}};
   /**
    * The line in the dialogue box, null when none is open.
    */
   static String text = null;

   static int[][] sequences() {
      return SEQUENCES;
   }

   /**
    * Opens the dialogue box with line `line` of text textId; with pause the world waits for fire.
    * value and owner are the event's; nothing here reads them.
    */
   static void show(int textId, int line, boolean pause, int value, int owner) {
      // textId and line index TEXTS directly, so both must be in range, or the array access
      // throws.
      text = TEXTS[textId][line];
      World.paused = pause;
   }
}
