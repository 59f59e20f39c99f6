/**
 * Saves and restores the graphics clip rectangle on a shared static stack that holds four ints per
 * entry, and offers a full-screen fill and a clip reset sized to the device screen. Each pushClip
 * must be matched by a later popClip, because popClip steps clipDepth back by four before reading.
 * The 40-int array holds at most ten nested entries.
 */
public class ClipStack {
    private static int[] clipStack = new int[40];
    private static int clipDepth = 0;

    public static void clear(int c) {
        Graphics.setColor(c);
        Graphics.fillRect(0, 0, DeviceController.screenWidth, DeviceController.screenHeight);
    }

    public static void pushClip() {
        clipStack[clipDepth + 0] = Graphics.getClipX();
        clipStack[clipDepth + 1] = Graphics.getClipY();
        clipStack[clipDepth + 2] = Graphics.getClipWidth();
        clipStack[clipDepth + 3] = Graphics.getClipHeight();
        clipDepth += 4;
    }

    public static void popClip() {
        clipDepth -= 4;
        Graphics.setClip(clipStack[clipDepth + 0], clipStack[clipDepth + 1], clipStack[clipDepth + 2], clipStack[clipDepth + 3]);
    }

    public static void resetClip() {
        Graphics.setClip(0, 0, DeviceController.screenWidth, DeviceController.screenHeight);
    }
}
