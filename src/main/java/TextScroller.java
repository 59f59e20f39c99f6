/**
 * Scrollable text box below the title bar.
 */
public final class TextScroller {

    public static boolean active;
    public static String text;
    public static String label;
    public static BitmapFont source;
    public static int startX;
    public static int lineY;
    public static int lineWidth;
    public static int boxHeight;
    public static int linesPerPage;
    public static int firstLine;
    public static int lineCount;
    public static char[][] lines;

    public static void startScroll(String text_, String label_, BitmapFont font_) {
        int x = 20;
        // The box is inset 20 pixels from each side and starts 20 pixels below the title bar. Its
        // height is the screen height minus the panel and 40.
        int y = TitleBar.panelWidth + 20;
        int screenWidth = Screen.width;
        int panelHeight = TitleBar.panelWidth;
        int screenHeight = Screen.height;
        int border = 20;

        int width = screenWidth - border * 2;
        int startY = y;
        int textWidth = width;
        int height = screenHeight - panelHeight - border * 2;

        GameLoop.resetFlags();
        active = true;
        text = text_;
        label = label_;
        source = font_;
        startX = x;
        lineY = startY;
        lineWidth = textWidth;
        boxHeight = height;

        lines = source.wrap(text, lineWidth);
        lineCount = lines[1].length;

        int h = boxHeight - 20;
        // With a 240-pixel box and 20-pixel lines, (240 - 20) / 20 gives 11 lines. The cap below
        // keeps this within lineCount, so the maximum scroll in GameLoop is never negative.
        linesPerPage = h / source.getLineHeight();
        
        linesPerPage = Math.min(linesPerPage, lineCount);

        firstLine = 0;
    }
}
