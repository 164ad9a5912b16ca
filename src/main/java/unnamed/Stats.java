/*
 * Keeps energy and the per-slot cooldowns in static arrays. A caller checks isReady and
 * hasAtLeast, use then subtracts the cost and starts the cooldown, and tick counts the cooldowns
 * down once a frame.
 */
package unnamed;

/**
 * Stat 0 is energy: skills spend it, and 0 or less is death. Slots 0–5 are the skills, 6 is fire
 * and 7 the jump; each has a cost in energy and a cooldown in frames.
 */
public final class Stats {
   static final int[] MAX = {150};
   static final int[] COST = {20, 25, 30, 20, 30, 40, 2, 5};
   static final int[] COOLDOWN = {45, 60, 75, 45, 60, 120, 8, 15};
   /**
    * Cloned so that MAX itself is never changed.
    */
   static int[] values = MAX.clone();
   static int[] cooldowns = new int[COST.length];

   /**
    * A new game: full stats, every slot ready.
    */
   public static void reset() {
      values = MAX.clone();
      cooldowns = new int[COST.length];
   }

   public static int get(int stat) {
      return values[stat];
   }

   public static int getMax(int stat) {
      return MAX[stat];
   }

   public static void add(int stat, int amount) {
      // Capped at the maximum but not at 0; a negative amount can take the value below zero.
      // Example: 140 + 20 gives 150.
      values[stat] = Math.min(values[stat] + amount, MAX[stat]);
   }

   public static boolean hasAtLeast(int stat, int amount) {
      return values[stat] >= amount;
   }

   public static int getCost(int slot) {
      return COST[slot];
   }

   public static boolean isReady(int slot) {
      return cooldowns[slot] <= 0;
   }

   public static void use(int slot) {
      // No check is made here. Callers test hasAtLeast first, or energy can drop below 0.
      values[0] -= COST[slot];
      cooldowns[slot] = COOLDOWN[slot];
   }

   /**
    * One frame of cooldown for every slot.
    */
   public static void tick() {
      for(int slot = 0; slot < cooldowns.length; ++slot) {
         if (cooldowns[slot] > 0) {
            cooldowns[slot]--;
         }
      }
   }
}
