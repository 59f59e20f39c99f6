/**
 * Main game loop.
 */
public final class GameLoop {

    public static ImageFrame topLayer = null;
    public static ImageFrame bottomLayer = null;

    /**
     * Builds the two image frames from the images with these ids first, and only then releases the
     * resources under the same ids, so each frame is made while its image is still loaded.
     */
    public static void init() {
        Popup.init();
        ScoreBoard.initCanvas();
        Menu.loadSprites();

        topLayer = new ImageFrame(Images.get(33554992));
        bottomLayer = new ImageFrame(Images.get(33554954));
        
        Resources.release(33554992);
        Resources.release(33554954);
    }

    /**
     * logic run at each tick: updates the screen parts and scrolls
     * the active text or list with the up and down keys.
     */
    public static void update(int deltaTime) {
        Splash.update(deltaTime);
        if (TextScroller.active && !Screen.isPaused()) {
            // Scroll speed grows with how far the text can scroll: with 100 lines and 10 per page,
            // (100 - 10) / 35 + 1 = 3 lines per tick, and it is never below 1.
            int vel = (TextScroller.lineCount - TextScroller.linesPerPage) / 35 + 1;
            // Key code 256 moves toward the first line and 128 toward the end; if both are held,
            // only 256 is used.
            if (KeyInput.isPressed(256)) {
                TextScroller.firstLine -= vel;
                TextScroller.firstLine = Math.max(0, TextScroller.firstLine);
            } else if (KeyInput.isPressed(128)) {
                TextScroller.firstLine += vel;
                // The clamp keeps the last page full; startScroll caps linesPerPage at lineCount,
                // so this limit is never negative.
                TextScroller.firstLine = Math.min(TextScroller.firstLine, TextScroller.lineCount - TextScroller.linesPerPage);
            }
        }

        // The list scrolls one line per tick, with the same clamps as the text.
        if (ListView.active && !Screen.isPaused()) {
            if (KeyInput.isPressed(256)) {
                ListView.firstLine--;
                ListView.firstLine = Math.max(0, ListView.firstLine);
            } else if (KeyInput.isPressed(128)) {
                ListView.firstLine++;
                ListView.firstLine = Math.min(ListView.firstLine, ListView.lineCount - ListView.linesPerPage);
            }
        }
        
        Popup.update(deltaTime);
        ScoreBoard.addScore(deltaTime);
        
        // Both menu checks can run in one tick, and the selection stays within 0 to itemCount - 1.
        if (KeyInput.isPressed(64)
                && Menu.selectedIndex > 0) {
            Menu.selectedIndex--;
        }
        if (KeyInput.isPressed(32)
                && Menu.selectedIndex < Menu.itemCount - 1) {
            Menu.selectedIndex++;
        }
    }

    /**
     * TextScroller.startScroll calls this before setting its own flag, so the newly started screen
     * part is the only one left active.
     */
    public static void resetFlags() {
        Splash.active = false;
        TextScroller.active = false;
        ListView.active = false;
        Popup.active = false;
        ScoreBoard.active = false;
        Ticker.active = false;
        Menu.loaded = false;
    }
}
