/*
 * One flag shared between World's overlap check and the player's combo states.
 */
package main;

/**
 * Set by World when the player, in a combo state, overlaps another actor of the level; the combo
 * states clear it at each animation end.
 */
final class ComboState {
   static boolean hitConfirmed = false;
}
