/**
 * Holds all state for a level picker in static fields. load calls init to create the sprites,
 * fills the level names and count, and starts the selection at the current classic street.
 * handleKeys then moves the selection, and paint draws one sprite frame per level across the
 * screen, with a highlight and a label under each. paint does nothing until load has set loaded.
 */
public class LevelSelectMenu {

    private static BitmapFont font;
    private static BitmapFont titleFont;
    private static String[] levelNames;
    public static boolean loaded;
    private static int selectedIndex;
    private static int levelCount;
    public static FrameAnimator selectorSprite;
    public static FrameAnimator backgroundSprite;

    public static void init() {
        SpriteArchive.loadArchetypeCharacter2(11, 0);
        selectorSprite = new FrameAnimator(11, 0);
        backgroundSprite = new FrameAnimator(4, 0);
        backgroundSprite.start(1);
    }

    /**
     * Undoes init and clears the cached font, so the next load fetches it again from GameFlow.
     */
    public static void release() {
        font = null;
        SpriteArchive.dumpArchetypeCharacter2(11, 0);
        selectorSprite = null;
        backgroundSprite = null;
    }

    public static void load() {
        init();
        Modules.clearFlags();

        loaded = true;
        if (font == null) {
            font = GameFlow.splashBackdrop;
        }

        levelCount = GameData.countStreets(1);
        // The names array is made on the first load only and reused by later loads.
        if (levelNames == null) {
            levelNames = new String[levelCount];
        }

        for (int i = 0; i < levelCount; i++) {
            // Names come from consecutive string ids, one per level, starting at a fixed base.
            levelNames[i] = ResourceLoader.getString(570360084 + i);
        }

        selectedIndex = GameData.getCurrentClassicStreet();
    }

    public static void onShow() {
    }

    /**
     * The selection stops at the first and last level instead of wrapping.
     */
    public static void handleKeys(int timeSinceLastFrame) {
        // move selection left
        if (KeyInput.wasDown(64) && selectedIndex > 0) {
            selectedIndex--;
        }
        // move selection right
        if (KeyInput.wasDown(32) && selectedIndex < levelCount - 1) {
            selectedIndex++;
        }
    }

    public static void paint() {
        if (!loaded) {
            return;
        }

        ClipStack.resetClip();
        Graphics.setColor(255, 255, 255);
        Graphics.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);

        GameGraphics.drawFrame();

        backgroundSprite.drawAt(ScreenSize.screenWidth / 2, 0);

        if (titleFont == null) {
            titleFont = GameFlow.alertBackdrop;
        }

        titleFont.draw(ResourceLoader.getString(570360194), ScreenSize.screenWidth / 2, 36, 0x11);

        for (int i = 0; i < levelCount; i++) {
            selectorSprite.start(i);
            selectorSprite.measureBounds();

            // Gaps between sprites and to the screen edges are equal, and startX is each sprite's
            // centre; e.g. width 240, three levels and sprite width 40 give gap (240 - 120) / 4 =
            // 30 and centres at 50, 120 and 190.
            int gap = (ScreenSize.screenWidth - levelCount * (selectorSprite.bounds[4] + 0)) / (levelCount + 1);
            int startX = gap + i * (selectorSprite.bounds[4] + 0 + gap) + (selectorSprite.bounds[4] + 0) / 2;

            int startY = ScreenSize.screenHeight / 2 - selectorSprite.bounds[5] / 2;

            // The selected level gets a white box 6 pixels larger on each side, outlined in black,
            // drawn before the sprite so it sits behind it.
            if (i == selectedIndex) {
                int selectionMargin = 6;
                Graphics.setColor(16777215);
                Graphics.fillRect(startX + selectorSprite.bounds[0] - selectionMargin, startY + selectorSprite.bounds[1] - selectionMargin, selectorSprite.bounds[4] + 2 * selectionMargin, selectorSprite.bounds[5] + 2 * selectionMargin);
                Graphics.setColor(0);
                Graphics.drawRect(startX + selectorSprite.bounds[0] - selectionMargin, startY + selectorSprite.bounds[1] - selectionMargin, selectorSprite.bounds[4] + 2 * selectionMargin, selectorSprite.bounds[5] + 2 * selectionMargin);
            }

            selectorSprite.drawAt(startX, startY);

            // Two green outlines, one on the sprite bounds and one a pixel inside them, give a
            // two-pixel border.
            if (i == selectedIndex) {
                Graphics.setColor(65280);
                int markerInset = 0;
                Graphics.drawRect(startX + selectorSprite.bounds[0] - markerInset, startY + selectorSprite.bounds[1] - markerInset, selectorSprite.bounds[4] + 2 * markerInset, selectorSprite.bounds[5] + 2 * markerInset);

                markerInset = -1;
                Graphics.drawRect(startX + selectorSprite.bounds[0] - markerInset, startY + selectorSprite.bounds[1] - markerInset, selectorSprite.bounds[4] + 2 * markerInset, selectorSprite.bounds[5] + 2 * markerInset);
            }

            // The label sits two font heights below startY plus the sprite's height, and its box
            // is highlighted for the selected level.
            int textTop = startY + selectorSprite.bounds[5];
            int textWidth = font.stringWidth(levelNames[i]);
            int textHeight = font.getHeight();
            textTop += 2 * textHeight;

            GameGraphics.drawLabelBox(startX - textWidth / 2, textTop, textWidth, textHeight, i == selectedIndex);

            font.draw(levelNames[i], startX, textTop, 0x11);
        }
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }
}
