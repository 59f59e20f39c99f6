/**
 * Graphics clip save/restore stack and full-screen color fill utility.
 *
 * Manages a save stack (array-based) for clipping rectangle state,
 * so callers can push/pop the clip during rendering.
 *
 * Also provides a utility to fill the entire screen with a solid color.
 */
public final class Profiler {

    // Save stack: groups of 4 ints [clipX, clipY, clipW, clipH] per save level.
    // 10 levels * 4 fields = 40 ints total.
    private static int[] savedValues = new int[40];

    // Current stack pointer (increments by 4 per save, decrements by 4 per restore)
    private static int stackDepth = 0;

    /**
     * Fills the entire screen with the specified color.
     *
     * @param color The 24-bit RGB color to fill with
     */
    public static void applyTransform(int color) {
        // Leaves the draw colour set to color for later drawing.
        Draw.setColor(color);
        Draw.fillRect(0, 0, Screen.width, Screen.height);
    }

    /**
     * Saves the current clipping rectangle onto the stack.
     * Increments the stack pointer by 4 (clipX, clipY, clipW, clipH).
     */
    public static void save() {
        // There is no bound check. An 11th nested save overruns the 40-int array and throws
        // ArrayIndexOutOfBoundsException.
        savedValues[stackDepth] = Draw.getClipX();
        savedValues[stackDepth + 1] = Draw.getClipY();
        savedValues[stackDepth + 2] = Draw.getClipWidth();
        savedValues[stackDepth + 3] = Draw.getClipHeight();
        stackDepth += 4;
    }

    /**
     * Restores the most recently saved clipping rectangle from the stack.
     * Decrements the stack pointer by 4 and sets the clip region.
     */
    public static void restore() {
        // Every restore must pair with an earlier save. Otherwise stackDepth goes negative and the
        // read throws.
        stackDepth -= 4;
        Draw.setClip(savedValues[stackDepth], savedValues[stackDepth + 1], savedValues[stackDepth + 2], savedValues[stackDepth + 3]);
    }

    /**
     * Resets the clipping rectangle to the full screen dimensions.
     */
    public static void resetClip() {
        // Unlike restore(), this ignores the stack and leaves stackDepth unchanged.
        Draw.setClip(0, 0, Screen.width, Screen.height);
    }
}
