/*
 * Answers tile queries for a fixed 24 × 24 map of 16-pixel tiles, 384 pixels square. Actor's
 * collision and GameCanvas's drawing both go through tileAt.
 */
package unnamed;

/**
 * The level's tiles: '#' is a wall (tile 1), '.' is floor (tile 0). Outside the map is wall.
 */
public final class TileMap {
   public static int tileWidth = 16;
   public static int tileHeight = 16;
   /**
    * While set, only the player updates; the other actors stand still.
    */
   public static boolean timeFrozen = false;
   /**
    * Every row must have the same length, since width reads only rows[0].
    */
   static final String[] rows = {
      "########################",
      "#......................#",
      "#......................#",
      "#......................#",
      "#.........####.........#",
      "#......................#",
      "#......................#",
      "#..............#.......#",
      "#..............#.......#",
      "#..............#.......#",
      "#......................#",
      "#......................#",
      "#......................#",
      "#......................#",
      "#.........######.......#",
      "#......................#",
      "#......................#",
      "#......................#",
      "#......................#",
      "#......................#",
      "#......................#",
      "#......................#",
      "#......................#",
      "########################"
   };

   /**
    * The tile at pixel (x, y).
    */
   public static int tileAt(int x, int y) {
      // floorDiv rounds negative pixels down, so x -1 falls in column -1 and counts as wall; plain
      // division would put it in column 0.
      int column = Math.floorDiv(x, tileWidth);
      int row = Math.floorDiv(y, tileHeight);
      // The row is checked first, so rows[row] is read only when it is in range.
      if (row < 0 || row >= rows.length || column < 0 || column >= rows[row].length()) {
         return 1;
      }

      return rows[row].charAt(column) == '#' ? 1 : 0;
   }

   public static int width() {
      return rows[0].length() * tileWidth;
   }

   public static int height() {
      return rows.length * tileHeight;
   }
}
