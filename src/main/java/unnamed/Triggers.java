/*
 * A static table of talk triggers. GameCanvas marks any nearby actor whose group appears in column
 * 0.
 */
package unnamed;

/**
 * Talk triggers, one row each: {group of the actor to talk to, the text the talk screen shows}.
 */
public final class Triggers {
   static final int[][] rows = {{50, 1}};

   public static int count() {
      return rows.length;
   }

   public static int[] get(int index) {
      return rows[index];
   }
}
