/*
 * Shows a framed, scrollable block of wrapped text drawn by a BitmapFont. openAt wraps the title
 * into lines and sizes the window, scroll moves the offset once per frame from last frame's
 * up/down presses, and draw paints the visible slice. Border arrows appear when more lines lie
 * above or below. All state is static, so only one dialog exists at a time.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollDialog {
    public static boolean active;
    public static String title;
    public static String text;
    public static BitmapFont font;
    public static int regionX;
    public static int regionY;
    public static int regionWidth;
    public static int regionHeight;
    public static int visibleLines;
    public static int scrollOffset;
    public static int totalLines;
    public static char[][] lines;

    public static void init() {
    }

    public static void open(String title, String text, BitmapFont font) {
        // Leaves a 20-pixel margin on every side and starts below the header.
        openAt(title, text, font, 20, GameGraphics.getHeaderHeight() + 20,
                DeviceController.screenWidth - 40,
                DeviceController.screenHeight - GameGraphics.getHeaderHeight() - 40);
    }

    public static void openAt(String title, String text, BitmapFont font, int x, int y, int w, int h) {
        Modules.clearFlags();
        active = true;
        ScrollDialog.title = title;
        ScrollDialog.text = text;
        ScrollDialog.font = font;
        regionX = x;
        regionY = y;
        regionWidth = w;
        regionHeight = h;

        // wrap returns three parallel arrays: the characters, each line's start offset and each
        // line's length; draw reads them in that order.
        lines = ScrollDialog.font.wrap(title, regionWidth);
        totalLines = lines[1].length;
        // Subtracts 20 pixels of padding, 10 of them being the top offset draw adds. Example:
        // h=200 and a 12-pixel font give 180/12 = 15 rows, capped at totalLines.
        int rows = regionHeight;
        rows -= 20;
        visibleLines = rows / ScrollDialog.font.getHeight();
        visibleLines = Math.min(visibleLines, totalLines);
        scrollOffset = 0;
    }

    public static void scroll(int ms) {
        if (!active) {
            return;
        }
        if (DeviceController.needsOrientationSwap()) {
            return;
        }
        // The step grows with the overflow: 100 lines with 15 visible give 85/35+1 = 3 lines per
        // frame. When everything fits, the step is 1, but the clamp below keeps the offset at 0.
        int step = (totalLines - visibleLines) / 35 + 1;
        // Reads bit 256 (up) and bit 128 (down) from the previous frame's presses, so each tap
        // scrolls once.
        if (KeyInput.wasDown(256)) {
            scrollOffset -= step;
            scrollOffset = Math.max(0, scrollOffset);
        } else if (KeyInput.wasDown(128)) {
            scrollOffset += step;
            scrollOffset = Math.min(scrollOffset, totalLines - visibleLines);
        }
    }

    public static void draw() {
        if (!active) {
            return;
        }
        int y = regionY;
        int centerX = regionX + (regionWidth >> 1);
        int anchor = Graphics.HCENTER | Graphics.TOP;
        int lineHeight = font.getHeight();
        GameGraphics.drawBackdrop();
        GameGraphics.drawFrame(regionX, regionY, regionWidth, regionHeight);
        if (text != null) {
            font.draw(text, centerX, 36, anchor);
        }

        Renderer.setClip(regionX, regionY, regionWidth, regionHeight);
        // The top border only shows once the view has scrolled past the first line.
        if (scrollOffset != 0) {
            Modules.topBorder.drawWithAnchor(centerX, y, anchor, 0);
        }
        y += 10;
        char[] chars = lines[0];
        char[] starts = lines[1];
        char[] lengths = lines[2];
        for (int line = scrollOffset; line < scrollOffset + visibleLines; line++) {
            font.drawClipped(chars, starts[line], lengths[line], centerX, y,
                    regionX, regionY, regionWidth, regionHeight, anchor);
            y += lineHeight;
        }
        // The bottom border only shows while lines remain below the last visible row.
        if (visibleLines < totalLines && scrollOffset + visibleLines != totalLines) {
            Modules.bottomBorder.drawWithAnchor(centerX, y, anchor, 0);
        }
    }

    public static void redraw() {
        if (!active) {
            return;
        }
        // Reopening recomputes the layout for the current screen size and resets scrollOffset to
        // 0.
        open(title, text, font);
    }
}
