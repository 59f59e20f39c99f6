/**
 * Holds a public debug switch that starts on, and fixed label strings.
 */
public final class DebugLabels {
   public static boolean enabled = true;

   static {
      String[] labels = new String[]{"PAINT", "TICK", "T CHARS", "P WORLD", "P MISC", "P ELEMS", "P EL_DRAW", "P CHARS", "P HUD", "P GROUND", "P ALL ELEMS"};
   }
}
