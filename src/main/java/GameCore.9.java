/*
 * Holds the game's shared static state and drives its screens. showScreen is the one transition
 * routine. It runs exit actions for the state in currentState2 and may rewrite the requested
 * state: popping the back stack, redirecting to confirm dialog 40, or stepping through outro
 * layers. It then builds the target screen's menu, panel or list, sets the soft keys and only then
 * stores the new state. Overlay builders such as beginLayer, openFlashScreen, showScoreMenu and
 * showPanel set a flag and fill fields that their paint routines read later. drawStack animates a
 * diagonal column of cells against elapsedFrames, with phase boundaries at 400, 2000 and 4000
 * frames.
 */
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCore
{
    private static int tick;
    /**
     * Rectangle as x, y, width, height covering the whole screen, taken from the GameController
     * sizes when the class is initialised.
     */
    private static int[] screenRect = new int[] {
        0, 0, GameController.screenWidth, GameController.screenHeight
    };
    private static int stateCounter;
    private static int stateFlags;
    private static int stateParam;
    private static Entity[] entities;
    private static int[] valueTable;
    private static int[] offsetTable;
    private static int activeCount;
    private static FrameSequencer sprite;
    private static int randomSeed = 56320;
    private static int[][] cheatCodes;
    private static int cursorX;
    private static int cursorY;
    private static String labelOptions;
    private static String labelSelect;
    private static String labelBack;
    private static String expectedTitle;
    private static int score;
    private static int menuSelection;
    private static int gameLimit;
    private static int dragX;
    private static String statusText;
    private static String titleText;
    private static String footerText;
    public static Graphics graphics;
    private static Random random;
    private static int[] routeMarks;
    private static int[] counterTable;
    private static int idleTicks;
    private static int pausedTicks;
    public static int frameCount;
    private static boolean keyLocked;
    private static Command okCommand;
    private static char[] inputChars;
    private static SpriteImage iconSprite;
    private static int messageIndex;
    public static int[] colorTable;
    private static int pendingRow;
    private static boolean paused;
    private static boolean dirty;
    private static int camX;
    private static int[] streetStates;
    private static int camY;
    private static int scrollY;
    private static int scrollX;
    private static BitmapFont hintRenderer;
    private static int[] houseStates;
    private static int[] houseTypes;
    private static int lapCount;
    private static int difficulty;
    private static int bonusPoints;
    private static int timerStart;
    private static int timerLength;
    private static int timerMode;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeColor;
    private static int[] dayScores;
    private static int dayCount;
    private static int currentClassicStreet;
    private static int classicDayCount;
    private static int endState;
    private static int columnCount;
    private static int[] streetOrder;
    /**
     * A value of -1 sends a column into the second, later reveal branch of drawStack.
     */
    private static int[] columnHeights;
    private static boolean[] streetDone;
    private static int[] subscriberNow;
    private static BitmapFont statusFont;
    private static int[] streetIds;
    private static int maxPoints;
    public static boolean hasFocus;
    private static boolean resetPending;
    private static int[] pointTable;
    private static byte[] saveData;
    private static String[] fileTypes;
    private static int[] scoreBuffer;
    private static int[] highScoreScores;
    private static String[] highScoreNames;
    private static boolean isMenuOpen;
    private static BitmapFont ammoLayer;
    private static FrameSequencer ammoSprite;
    /**
     * Clock for the drawStack timeline; beginLayer resets it to 0 and forceEndgame jumps it to
     * 4001.
     */
    private static int elapsedFrames;
    private static boolean isHintOpen;
    /**
     * 0 selects the staged reveal in drawStack, 1 selects the blinking highlight of changes; only
     * beginLayer sets it.
     */
    private static int reloadStep;
    /**
     * Together with recoilMax, the x and y step between consecutive columns drawn by drawStack and
     * drawDivider.
     */
    private static int recoilX;
    private static int recoilMax;
    private static BitmapFont flashLayer;
    private static BitmapFont flashTitleFont;
    private static String[] flashLabels;
    private static boolean isFlashing;
    /**
     * Index of the highlighted item on the flash screen; openFlashScreen starts it at
     * currentClassicStreet.
     */
    private static int flashFrame;
    private static int flashDuration;
    private static FrameSequencer flashSprite;
    private static FrameSequencer flashSprite2;
    private static boolean isAutoFire;
    private static String[] autoFireLabels;
    private static int[] autoFireDelays;
    private static BitmapFont autoFireLayer;
    private static BitmapFont listTitleFont;
    private static String listTitle;
    private static char[][] listLines;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int listVisibleRows;
    private static int listFirstRow;
    private static int listRowCount;
    /**
     * Marks the text panel built by showPanel as open; scoreMultiplier, comboTimer, comboLimit and
     * comboStep hold its x, y, width and height.
     */
    private static boolean isShieldUp;
    private static String shieldLabel;
    private static BitmapFont shieldSubLayer;
    private static int scoreMultiplier;
    private static int comboTimer;
    private static int comboLimit;
    private static int comboStep;
    private static int highScoreTemp;
    private static int highScoreDelta;
    private static int comboBonus;
    private static char[][] highScoreChars;
    /**
     * Slot 0 holds the raw message for dialog 40, slot 1 the part before a '|' and slot 2 the part
     * after it, or null.
     */
    private static String[] menuItems1;
    private static String[] menuItems2;
    private static String[] menuItems3;
    private static String[] menuItems4;
    private static String[] menuItems5;
    private static String[] helpLabels;
    private static String[] menuItems7;
    private static String[] aboutLabels;
    private static String[] menuItems10;
    private static boolean blinkOn;
    /**
     * Screen state currently shown; showScreen reads it as the state being left and writes the new
     * state only at its very end.
     */
    public static int currentState2;
    private static BitmapFont activeFont;
    private static BitmapFont defaultFont;
    private static BitmapFont smallFont;
    private static BitmapFont fontRef;
    /**
     * Target states for the two answers of confirm dialog 40; leaving state 40 restores them to 0
     * and 1.
     */
    private static int goodNextState;
    private static int badNextState;
    private static String debugText;
    /**
     * Back stack of packed entries, with the state in the low 16 bits and a row to scroll to in
     * the high 16 bits; debugCounter is its depth.
     */
    private static int[] debugCounts;
    private static int debugCounter;
    private static int hudPulseMax;
    private static int mapOffsetY;
    private static int ammoPickup;
    private static int healthPickup;
    private static int hudPulse;
    private static int lifeLost;
    private static int levelCleared;
    private static SpriteImage currentSprite;
    private static SpriteImage currentLayer;
    private static SpriteImage[] layers;
    /**
     * Index of the next entry of layers that state 14 will show.
     */
    private static int outroStep;
    private static int exitCode;
    private static boolean isSlowMotion;
    private static boolean isSoundOn;
    private static boolean isMusicOn;
    private static boolean isEasyMode;

    /**
     * Opens the drawStack overlay with the given font for its messages and restarts its timeline.
     * The mode is 0 when difficulty is 0, or when difficulty is 3 and classicDayCount is 0; every
     * other case gets mode 1.
     */
    private static void beginLayer(final BitmapFont bitmapFont) {
        GameCore.ammoLayer = bitmapFont;
        GameCore.isHintOpen = true;
        if (GameCore.difficulty == 0 || (GameCore.difficulty == 3 && GameCore.classicDayCount == 0)) {
            GameCore.reloadStep = 0;
        }
        else {
            GameCore.reloadStep = 1;
        }
        // Starting again from 0 replays every timed phase of drawStack, including the blinking and
        // the message sequence.
        GameCore.elapsedFrames = 0;
        seedTimer();
    }

    /**
     * Paints columnCount cells along a diagonal, each one offset by recoilX and recoilMax from the
     * previous one. The first pass paints the base cell, sequence 0, and the dividers for every
     * column. The second pass overlays a per-column sequence chosen from selection, position and
     * elapsedFrames. A status message is placed last.
     */
    private static void drawStack() {
        final int columnCount = GameCore.columnCount;
        // n is the block's horizontal extent and n3 the x of the first cell. Example: screenWidth
        // 240, recoilX -10, five columns gives n = 62 and n3 = 240 - 178/2 = 151. Cells then sit
        // at 151, 141, down to 111, so the block is centred.
        final int n = 22 - GameCore.recoilX * (columnCount - 1);
        final int n2 = 22 + GameCore.recoilMax * (columnCount - 1);
        final int n3 = GameController.screenWidth - (GameController.screenWidth - n) / 2;
        // Vertical start that centres the block. Example: screenHeight 320, recoilMax 20, five
        // columns gives n2 = 102 and n4 = 109.
        final int n4 = (GameController.screenHeight - n2) / 2;
        int n5 = n3;
        int n6 = n4;
        for (int i = columnCount - 1; i >= 0; --i) {
            GameCore.ammoSprite.setSequence(0);
            GameCore.ammoSprite.paint(n5, n6);
            drawDivider(n5, n6);
            n5 += GameCore.recoilX;
            n6 += GameCore.recoilMax;
        }
        int x = n3;
        int y = n4;
        // The second pass walks the same positions in the same order, so each overlay lands on its
        // own base cell.
        for (int j = columnCount - 1; j >= 0; --j) {
            int n7 = y;
            int n8 = x;
            int n11;
            // -1 means nothing is overlaid; a selected street shows sequence 5 unless a later
            // branch replaces it.
            if (isSelectedStreet(j)) {
                n11 = 5;
            }
            else {
                n11 = -1;
            }
            // The column at index columnCount-1 always shows sequence 1 and index 0 always shows
            // 2, whatever its selection or route state.
            if (j == GameCore.columnCount - 1) {
                n11 = 1;
            }
            else if (j == 0) {
                n11 = 2;
            }
            else if (hasPaperRoute(j)) {
                // Gained subscribers appear one by one during the first 2000 frames
                if (GameCore.reloadStep == 0) {
                    // Reveal grows from index 0 upward. Example: columnCount 10 and elapsedFrames
                    // 1000 gives a threshold of 10*1000/2000 = 5, so indices up to 5 show sequence
                    // 3 and higher ones stay hidden.
                    if (j > GameCore.columnCount * GameCore.elapsedFrames / 2000) {
                        n11 = -1;
                    }
                    else {
                        n11 = 3;
                    }
                }
                else {
                    n11 = 3;
                    if (isNewSubscriber(j)) {
                        // Sequence 4 shows solidly for the first 400 frames. It then alternates
                        // with 3 every 250 frames, shown while elapsedFrames % 500 is below 250,
                        // until frame 4000, after which sequence 3 stays.
                        if (GameCore.elapsedFrames < 400) {
                            n11 = 4;
                        }
                        else if (GameCore.elapsedFrames < 4000 && GameCore.elapsedFrames % 500 < 250) {
                            n11 = 4;
                        }
                    }
                }
            }
            else if (GameCore.columnHeights[j] == -1) {
                // Lost subscribers appear one by one during the next 2000 frames
                if (GameCore.reloadStep == 0) {
                    // Before frame 2000 the numerator is negative, so the threshold is 0 or below
                    // and these columns stay hidden. At 3000 with ten columns the threshold is
                    // 10*1000/2000 = 5.
                    if (j > GameCore.columnCount * (GameCore.elapsedFrames - 2000) / 2000) {
                        n11 = -1;
                    }
                    else {
                        n11 = 4;
                    }
                }
                else {
                    n11 = 4;
                    // Mirror of the blink above, with sequences 3 and 4 swapped.
                    if (isLostSubscriber(j)) {
                        if (GameCore.elapsedFrames < 400) {
                            n11 = 3;
                        }
                        else if (GameCore.elapsedFrames < 4000 && GameCore.elapsedFrames % 500 < 250) {
                            n11 = 3;
                        }
                    }
                }
            }
            if (n11 != -1) {
                // The two end sequences keep their exact spot; the others are shifted by
                // randomValue results computed from the cell position.
                if (n11 != 1 && n11 != 2) {
                    n8 -= randomValue(n8, n7, 1);
                    n7 -= randomValue(n7, n8, 1);
                }
                GameCore.ammoSprite.setSequence(n11);
                GameCore.ammoSprite.paint(n8, n7);
            }
            // Dividers are painted after the overlay, so they appear above the cell art.
            drawDivider(x, y);
            x += GameCore.recoilX;
            y += GameCore.recoilMax;
        }
        int n17;
        // Text y is halfway between the end of the stack and the screen bottom, clamped so one
        // font line still fits. Example: screenHeight 320, final y 209 and font height 20 give
        // 264, which is under the 300 limit.
        if ((n17 = (GameController.screenHeight + y) / 2) > GameController.screenHeight - GameCore.ammoLayer.getHeight()) {
            n17 = GameController.screenHeight - GameCore.ammoLayer.getHeight();
        }
        // x is halfway between the end of the stack and the point one icon width short of the
        // right edge.
        final int n18 = (GameController.screenWidth - GameCore.iconSprite.getWidth() + x) / 2;
        // Mode 0 timeline: the first message shows up to frame 1800 and the second from 2001 to
        // 3600. After 4000 a centred prompt shows for 1000 of every 1500 frames. The gaps 1801 to
        // 2000 and 3601 to 4000 show no text.
        if (GameCore.reloadStep == 0) {
            if (GameCore.elapsedFrames <= 1800) {
                GameCore.ammoLayer.drawString(getString(570360271), n18, n17, 3);
                return;
            }
            if (GameCore.elapsedFrames > 2000 && GameCore.elapsedFrames <= 3600) {
                GameCore.ammoLayer.drawString(getString(570360272), n18, n17, 3);
                return;
            }
            if (GameCore.elapsedFrames > 4000 && GameCore.elapsedFrames % 1500 > 500) {
                GameCore.ammoLayer.drawString(getString(570360281), GameController.screenWidth / 2, n17, 17);
                return;
            }
        }
        else if (GameCore.elapsedFrames > 400) {
            // Mode 1 shows one message between frames 401 and 3600. A lost subscriber anywhere
            // takes priority over a new one, and nothing shows if neither exists. These loops scan
            // subscriberNow.length entries, not columnCount.
            if (GameCore.elapsedFrames <= 3600) {
                boolean anyLost = false;
                for (int l = 0; l < GameCore.subscriberNow.length; ++l) {
                    if (isLostSubscriber(l)) {
                        anyLost = true;
                        break;
                    }
                }
                if (anyLost) {
                    GameCore.ammoLayer.drawString(getString(570360273), n18, n17, 3);
                    return;
                }
                boolean anyNew = false;
                for (int l = 0; l < GameCore.subscriberNow.length; ++l) {
                    if (isNewSubscriber(l)) {
                        anyNew = true;
                        break;
                    }
                }
                if (anyNew) {
                    GameCore.ammoLayer.drawString(getString(570360274), n18, n17, 3);
                    return;
                }
                return;
            }
            if (GameCore.elapsedFrames > 4000 && GameCore.elapsedFrames % 1500 > 500) {
                GameCore.ammoLayer.drawString(getString(570360281), GameController.screenWidth / 2, n17, 17);
            }
        }
    }

    /**
     * Paints sequence 6 tiles on a 33-pixel grid in the row below the given cell. The first span
     * runs from x 11 to the cell's left (n - recoilX - 44) and the second from n + 11 to
     * screenWidth - 11. The tile count is the span length divided by 33, truncated, so a short or
     * negative span paints nothing. Example: a span from 11 to 150 gives 139/33 = 4 tiles based at
     * 22, 55, 88 and 121, each then shifted by randomValue.
     */
    private static void drawDivider(final int n, final int n2) {
        int n3 = 11;
        int n4 = n - GameCore.recoilX - 44;
        // Fills the space to the left, then to the right of the column
        for (int i = 0; i < 2; ++i) {
            for (int j = (n4 - n3) / 33, k = 0; k < j; ++k) {
                final int n5 = n3 + 11 + k * 33;
                final int n6 = n2 + GameCore.recoilMax;
                final int n7 = n5 + randomValue(n5, n6, 33);
                final int n8 = n6 + randomValue(n7, n6, GameCore.recoilMax);
                GameCore.ammoSprite.setSequence(6);
                GameCore.ammoSprite.paint(n7, n8);
            }
            // The second pass switches to the span right of the column.
            n3 = n + 11;
            n4 = GameController.screenWidth - 11;
        }
    }

    /**
     * True once drawStack has passed its blink phases and shows only the final blinking prompt.
     */
    private static boolean isEndgame() {
        return GameCore.elapsedFrames > 4000;
    }

    /**
     * 4001 is the first value for which isEndgame holds, so drawStack skips straight to its final
     * phase.
     */
    private static void forceEndgame() {
        GameCore.elapsedFrames = 4001;
    }

    /**
     * The group load with arguments 10 and 0 comes before the FrameSequencer built from the same
     * pair; flashSprite2 is built for 4, 0 and fixed at sequence 1.
     */
    private static void loadFlashSprites() {
        loadGroup(10, 0);
        GameCore.flashSprite = new FrameSequencer(10, 0);
        (GameCore.flashSprite2 = new FrameSequencer(4, 0)).setSequence(1);
    }

    /**
     * After this, paintFlashScreen must not run with isFlashing set, because both sequencers are
     * null; state 18 in showScreen reloads them when either is null.
     */
    private static void unloadFlashSprites() {
        GameCore.flashLayer = null;
        unloadGroupEntry(10, 0);
        GameCore.flashSprite = null;
        GameCore.flashSprite2 = null;
    }

    /**
     * Builds the flash selection screen. The item count comes from countStreets(1), and labels
     * come from consecutive message ids beginning at 570360166. The label array is allocated on
     * first use and reused afterwards.
     */
    private static void openFlashScreen() {
        loadFlashSprites();
        clearState();
        GameCore.isFlashing = true;
        if (GameCore.flashLayer == null) {
            GameCore.flashLayer = GameCore.smallFont;
        }
        GameCore.flashDuration = countStreets(1);
        if (GameCore.flashLabels == null) {
            GameCore.flashLabels = new String[GameCore.flashDuration];
        }
        for (int i = 0; i < GameCore.flashDuration; ++i) {
            GameCore.flashLabels[i] = getString(i + 570360166);
        }
        GameCore.flashFrame = GameCore.currentClassicStreet;
    }

    /**
     * Lays the items out in one row with equal gaps. Each is painted at centre n2 and fixed y n3,
     * with its label framed two font heights under the sprite.
     */
    private static void paintFlashScreen() {
        if (!GameCore.isFlashing) {
            return;
        }
        resetClip();
        updateScroll();
        GameCore.flashSprite2.paint(GameController.screenWidth / 2, 0);
        if (GameCore.flashTitleFont == null) {
            GameCore.flashTitleFont = GameCore.defaultFont;
        }
        GameCore.flashTitleFont.drawString(getString(570360275), GameController.screenWidth / 2, 29, 17);
        for (int i = 0; i < GameCore.flashDuration; ++i) {
            GameCore.flashSprite.setSequence(i);
            GameCore.flashSprite.updateBounds();
            // Spacing depends on the bounds of the frame just selected
            final int n = (GameController.screenWidth - GameCore.flashDuration * FrameSequencer.bounds[4]) / (GameCore.flashDuration + 1);
            final int n2 = n + i * (FrameSequencer.bounds[4] + n) + FrameSequencer.bounds[4] / 2;
            // Row y is the title's y of 29 plus two title-font heights.
            final int n3 = 29 + 2 * GameCore.flashTitleFont.getHeight();
            if (i == GameCore.flashFrame) {
                // The highlighted item gets a white box with a black outline reaching 6 pixels
                // beyond its frame bounds. Two green outlines are drawn inside the bounds after
                // the sprite.
                GameCore.graphics.setColor(16777215);
                fillRect(n2 + FrameSequencer.bounds[0] - 6, n3 + FrameSequencer.bounds[1] - 6, FrameSequencer.bounds[4] + 12, FrameSequencer.bounds[5] + 12);
                GameCore.graphics.setColor(0);
                drawRect(n2 + FrameSequencer.bounds[0] - 6, n3 + FrameSequencer.bounds[1] - 6, FrameSequencer.bounds[4] + 12, FrameSequencer.bounds[5] + 12);
            }
            GameCore.flashSprite.paint(n2, n3);
            if (i == GameCore.flashFrame) {
                GameCore.graphics.setColor(65280);
                drawRect(n2 + FrameSequencer.bounds[0], n3 + FrameSequencer.bounds[1], FrameSequencer.bounds[4], FrameSequencer.bounds[5]);
                drawRect(n2 + FrameSequencer.bounds[0] - -1, n3 + FrameSequencer.bounds[1] - -1, FrameSequencer.bounds[4] - 2, FrameSequencer.bounds[5] - 2);
            }
            final int n4 = n3 + FrameSequencer.bounds[5];
            final int stringWidth = GameCore.flashLayer.stringWidth(GameCore.flashLabels[i]);
            final int height = GameCore.flashLayer.getHeight();
            final int n5 = n4 + (height << 1);
            drawFramedBox(n2 - stringWidth / 2, n5, stringWidth, height, i == GameCore.flashFrame);
            GameCore.flashLayer.drawString(GameCore.flashLabels[i], n2, n5, 17);
        }
    }

    private static int restorePlaysLeft() {
        return GameCore.flashFrame;
    }

    /**
     * Opens the list overlay. labels and values come in as parallel arrays. The overlay sits at x
     * 16 and y maxPoints + 12, is screenWidth - 32 wide and screenHeight - maxPoints - 24 tall,
     * and shows from row 0.
     */
    private static void showScoreMenu(final String[] array, final int[] array2, final String s, final BitmapFont bitmapFont) {
        final int n = GameCore.maxPoints + 12;
        final int n2 = GameController.screenWidth - 12;
        final int n3 = GameController.screenHeight - GameCore.maxPoints - 24;
        final int n4 = n2;
        final int n5 = n;
        final BitmapFont layer = bitmapFont;
        final String title = s;
        final int[] items = array2;
        final String[] labels = array;
        clearState();
        GameCore.isAutoFire = true;
        GameCore.autoFireLabels = labels;
        GameCore.autoFireDelays = items;
        GameCore.listTitle = title;
        GameCore.autoFireLayer = layer;
        GameCore.listX = 16;
        GameCore.listY = n5;
        GameCore.listWidth = n4 - 20;
        GameCore.listHeight = n3;
        final int rowCount = GameCore.autoFireLabels.length;
        GameCore.listRowCount = rowCount;
        int visibleHeight = GameCore.listHeight;
        if (GameCore.listTitle != null) {
            visibleHeight -= GameCore.autoFireLayer.getHeight();
        }
        GameCore.listTitleFont = GameCore.defaultFont;
        GameCore.listLines = null;
        if (GameCore.listTitle != null) {
            // A title wider than the screen switches to activeFont and is wrapped to the screen
            // width minus the width of "aa".
            if (GameCore.listTitleFont.stringWidth(GameCore.listTitle) > GameController.screenWidth) {
                GameCore.listTitleFont = GameCore.activeFont;
                GameCore.listLines = GameCore.listTitleFont.wrapText(GameCore.listTitle, GameController.screenWidth - GameCore.listTitleFont.stringWidth(new char[] { 'a', 'a' }));
            }
            else {
                GameCore.listLines = null;
            }
        }
        // Visible rows equal the height, less the title line and 16, divided by a row pitch of
        // font height + 5, and capped by the row count. Example: height 260 and font 15 give (260
        // - 15 - 16) / 20 = 11.
        GameCore.listVisibleRows = (visibleHeight -= 16) / (GameCore.autoFireLayer.getHeight() + 5);
        GameCore.listVisibleRows = Math.min(GameCore.listVisibleRows, rowCount);
        GameCore.listFirstRow = 0;
    }

    /**
     * Opens a wrapped text panel. The first argument is the body and the second the title, which
     * callers may pass as null. The panel sits at x 12 and y maxPoints + 12 and is screenWidth -
     * 24 wide, and the body is wrapped to that width.
     */
    private static void showPanel(final String s, final String s2, final BitmapFont bitmapFont) {
        final int n = GameCore.maxPoints + 12;
        final int n2 = GameController.screenWidth - 24;
        final int n3 = GameController.screenHeight - GameCore.maxPoints - 24;
        final int n4 = n2;
        final int n5 = n;
        final BitmapFont layer = bitmapFont;
        final String title = s2;
        final String s3 = s;
        clearState();
        GameCore.isShieldUp = true;
        GameCore.shieldLabel = title;
        GameCore.shieldSubLayer = layer;
        GameCore.scoreMultiplier = 12;
        GameCore.comboTimer = n5;
        GameCore.comboLimit = n4;
        GameCore.comboStep = n3;
        GameCore.highScoreChars = GameCore.shieldSubLayer.wrapText(s3, GameCore.comboLimit);
        GameCore.comboBonus = GameCore.highScoreChars[1].length;
        int visibleHeight = GameCore.comboStep;
        visibleHeight -= 16;
        // Lines that fit are (height - 16) / font height, capped by comboBonus. Example: height
        // 260 and font 12 give 244 / 12 = 20 lines.
        GameCore.highScoreTemp = visibleHeight / GameCore.shieldSubLayer.getHeight();
        GameCore.highScoreTemp = Math.min(GameCore.highScoreTemp, GameCore.comboBonus);
        GameCore.highScoreDelta = 0;
    }

    /**
     * Only the low three bits of n survive, while every bit of n2 passes through the xor. With n2
     * >> 2 equal to 1, bits 0 and 1 swap. Example: n = 5 and n2 = 4 give (2 | 0 | 4) ^ 4 = 2. With
     * n2 = 0, n = 5 comes back unchanged.
     */
    public static int scrambleBits(final int n, final int n2) {
        // Bits 0 and 1 of n are shifted by (n2 >> 2), bit 2 is kept, the result is xored with n2
        return (n2 ^ ((n << (n2 >> 2) & 0x2) | (n >> (n2 >> 2) & 0x1) | (n & 0x4)));
    }

    /**
     * Central screen transition. It applies a pending reset, leaves the current screen and runs
     * exit actions keyed by currentState2. It then rewrites the requested state, lets runState
     * override it when featureFlags[2] is set, and builds the target screen. Last it stores the
     * state and restores a scroll row popped from the back stack.
     */
    private static void showScreen(int nextState) {
        // The pending reset runs before leaveScreen and before any exit action.
        if (GameCore.resetPending) {
            resetGame();
        }
        if (GameCore.currentState2 == 39) {
            GameCore.isSlowMotion = true;
        }
        leaveScreen();
        System.currentTimeMillis();
        int n = -1;
        // Exit actions depend on the state being left: leaving 29 saves through GameController,
        // and leaving 40 clears the dialog message and restores the default answers.
        switch (GameCore.currentState2) {
            case 29: {
                GameController.saveState();
                break;
            }
            case 40: {
                GameCore.menuItems1[0] = null;
                GameCore.goodNextState = 0;
                GameCore.badNextState = 1;
                break;
            }
        }
        switch (nextState) {
            case 1: {
                // Pop the previous state; the high half holds the row to scroll to
                GameCore.debugCounter--;
                final int n2 = GameCore.debugCounts[GameCore.debugCounter];
                nextState = (n2 & 0xFFFF);
                n = n2 >>> 16;
                break;
            }
            // State 6 becomes confirm dialog 40, whose answers lead to 7 or 8.
            case 6: {
                GameCore.goodNextState = 7;
                GameCore.badNextState = 8;
                GameCore.menuItems1[0] = getString(570360307);
                nextState = 40;
                break;
            }
            // Both reset progress and save; 32 then opens menu 18, while 30 goes back through the
            // stack via state 1.
            case 30:
            case 32: {
                resetProgress();
                saveState();
                if (nextState == 32) {
                    nextState = 18;
                    break;
                }
                nextState = 1;
                break;
            }
            // Deletes store 1 and clears the selection and high scores before saving, then goes
            // back through the stack.
            case 31: {
                deleteStore(1);
                clearSelection();
                resetHighScores();
                saveState();
                nextState = 1;
                break;
            }
            // When wapType is "1" a dialog is shown first and its positive answer leads to 47;
            // otherwise state 46 is opened directly, and it builds its panel from debugText.
            case 45: {
                if ("1".equals(GameController.wapType)) {
                    GameCore.debugText = GameController.upsellUrl;
                    GameCore.menuItems1[0] = getString(570360325);
                    GameCore.goodNextState = 47;
                    nextState = 40;
                    break;
                }
                nextState = 46;
                break;
            }
            case 101: {
                stopMusic();
                break;
            }
            // Each entry into 14 shows the next prepared layer and stays in 14. Example: with
            // three layers, three calls show layers 0, 1 and 2, and the fourth frees them and
            // moves to 17, which clears currentLayer.
            case 14: {
                if (GameCore.outroStep < GameCore.layers.length) {
                    GameCore.currentLayer = GameCore.layers[GameCore.outroStep];
                    ++GameCore.outroStep;
                    break;
                }
                GameCore.layers = null;
                GameCore.outroStep = 0;
                nextState = 17;
                break;
            }
        }
        boolean handled = false;
        // A nonzero runState result replaces the target and skips the built-in setup, except for
        // 40, which still gets the dialog setup below.
        if (GameController.featureFlags[2]) {
            final int runState = runState(nextState);
            if (runState != 0) {
                nextState = runState;
                if (nextState != 40) {
                    handled = true;
                }
                else {
                    handled = false;
                }
            }
        }
        if (!handled) {
            // States of 100 and above are built by runScreen and always empty the back stack.
            if (nextState >= 100) {
                GameCore.debugCounter = 0;
                runScreen(nextState);
            }
            else {
                // Bit mask for setSoftKeyLabels; bit value 2 is added below whenever the back
                // stack is not empty.
                int softKeys = 0;
                switch (nextState) {
                    case 4: {
                        showMenu(GameCore.fileTypes, null, GameCore.activeFont);
                        softKeys = 1;
                        break;
                    }
                    // Main menu: the back stack is emptied, and flash sprites unloaded by state 20
                    // are loaded again.
                    case 18: {
                        showMenu(GameCore.menuItems2, getString(570360113), GameCore.activeFont);
                        GameCore.debugText = null;
                        initMenuState();
                        if (GameCore.flashSprite == null || GameCore.flashSprite2 == null) {
                            loadFlashSprites();
                        }
                        GameCore.debugCounter = 0;
                        softKeys = 3;
                        break;
                    }
                    case 11: {
                        GameCore.currentLayer = GameCore.currentSprite;
                        startTimer(1, 800);
                        break;
                    }
                    case 13: {
                        GameCore.hudPulse = 0;
                        clearState();
                        startTimer(1, 1000);
                        AbstractSound.stopAll();
                        AbstractSound.pauseSound(184549889);
                        if (GameCore.isSoundOn) {
                            AbstractSound.playLooped(184549902, false);
                            break;
                        }
                        break;
                    }
                    // Prepares the intro: two SpriteImage views built from the sprite with 60 and
                    // 79 as arguments, plus the full sprite, form the layers that state 14 steps
                    // through. ammoPickup is the right edge of the centred sprite and lifeLost its
                    // left edge. Example: screen 240 and sprite 100 give 170 and 70.
                    case 9: {
                        clearState();
                        final int height = GameCore.currentSprite.getHeight();
                        GameCore.layers = new SpriteImage[3];
                        GameCore.layers[0] = new SpriteImage(GameCore.currentSprite, 60, height);
                        GameCore.layers[1] = new SpriteImage(GameCore.currentSprite, 79, height);
                        GameCore.layers[2] = GameCore.currentSprite;
                        GameCore.hudPulse = 0;
                        GameCore.ammoPickup = GameController.screenWidth + GameCore.currentSprite.getWidth() >> 1;
                        GameCore.healthPickup = (GameController.screenHeight - height) / 2;
                        GameCore.lifeLost = (GameController.screenWidth - GameCore.currentSprite.getWidth()) / 2;
                        GameCore.levelCleared = GameCore.healthPickup;
                        if (GameCore.isSoundOn) {
                            AbstractSound.playLooped(184549889, false);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        GameCore.hudPulse = 0;
                        GameCore.hudPulseMax = GameCore.lifeLost;
                        GameCore.mapOffsetY = GameCore.levelCleared;
                        initTimers();
                        break;
                    }
                    // Text y sits 10 pixels plus one activeFont height below the sprite's bottom.
                    case 12: {
                        showText(getString(570360115), GameCore.fontRef, GameCore.levelCleared + GameCore.currentSprite.getHeight() + GameCore.activeFont.getHeight() + 10, false);
                        PAPERBOY.startWorker(0, null);
                        break;
                    }
                    case 47:
                    case 49: {
                        clearState();
                        GameCore.debugCounter = 0;
                        break;
                    }
                    case 33: {
                        GameCore.menuItems10 = new String[2];
                        GameCore.menuItems10[0] = getString(570360132);
                        GameCore.menuItems10[1] = getString(570360131);
                        showMenu(GameCore.menuItems10, getString(570360133), GameCore.activeFont);
                        break;
                    }
                    case 34: {
                        showPanel(formatMessage(getString(570360280), GameController.controlTable), getString(570360132), GameCore.defaultFont);
                        break;
                    }
                    case 35: {
                        showPanel(getString(570360129), getString(570360131), GameCore.defaultFont);
                        break;
                    }
                    case 36: {
                        String s;
                        if (GameCore.blinkOn && GameController.cheatsEnabled) {
                            s = getString(570360141);
                        }
                        else if (GameController.cheatsEnabled) {
                            s = formatMessage(getString(570360331), new String[] { getString(570360138), GameController.appVersion, getString(570360121), getString(570360111), getString(570360112), "$Name: PAPERBOY_20110126-0424_J $" });
                        }
                        else {
                            s = formatMessage(getString(570360331), new String[] { getString(570360138), GameController.appVersion, getString(570360121), getString(570360111), getString(570360112), " " });
                        }
                        showPanel(s, getString(570360134), GameCore.defaultFont);
                        break;
                    }
                    case 22: {
                        showMenu(GameCore.aboutLabels, getString(570360254), GameCore.activeFont);
                        break;
                    }
                    case 29: {
                        buildPopupMenu();
                        showMenu(GameCore.menuItems5, getString(570360130), GameCore.activeFont);
                        softKeys = 4;
                        break;
                    }
                    case 17: {
                        GameCore.currentLayer = null;
                        break;
                    }
                    // With endState above zero, the ending actions for that state run first and
                    // menuItems4 is used; otherwise menuItems3 is used.
                    case 39: {
                        if (GameCore.endState > 0) {
                            switch (GameCore.endState) {
                                case 1: {
                                    finishDay();
                                    break;
                                }
                                case 2: {
                                    endLevelLost();
                                    endLevelLost();
                                    break;
                                }
                            }
                            showMenu(GameCore.menuItems4, getString(570360114), GameCore.activeFont);
                        }
                        else {
                            showMenu(GameCore.menuItems3, getString(570360114), GameCore.activeFont);
                        }
                        softKeys = 3;
                        break;
                    }
                    // Builds i + 1 entries, indices 0 to i. When featureFlags[2] is set and
                    // gameLimit is positive, i is capped at gameLimit. Example: i = 5 gives six
                    // entries.
                    case 19: {
                        int i = 0;
                        if (hasFocus) {
                            i = countStreets(0) - 1;
                        }
                        else {
                            i = getMaxItems();
                        }
                        if (GameController.featureFlags[2] && GameCore.gameLimit > 0 && i > GameCore.gameLimit) {
                            i = GameCore.gameLimit;
                        }
                        GameCore.menuItems7 = new String[i + 1];
                        for (int j = 0; j <= i; ++j) {
                            GameCore.menuItems7[j] = getString(getMessageOffset(0, j));
                        }
                        showMenu(GameCore.menuItems7, getString(570360253), GameCore.activeFont);
                        break;
                    }
                    case 21: {
                        // Mode 2 goes straight back to menu 18 without any result handling.
                        if (getMode() == 2) {
                            nextState = 18;
                            break;
                        }
                        // A score is offered to the high-score table only for end reasons 8 or 9,
                        // and only when the level is incomplete or no next street exists. The
                        // name's message index is getMenuCount(), less one while lives remain, and
                        // both save paths run afterwards.
                        if ((getEndReason() == 8 || getEndReason() == 9) && (!isLevelComplete() || nextStreetIndex() == -1)) {
                            if (isHighScore(getClassicScore())) {
                                int n3;
                                if (getLives() <= 0) {
                                    n3 = getMenuCount();
                                }
                                else {
                                    n3 = getMenuCount() - 1;
                                }
                                insertHighScore(getClassicScore(), getString(getMessageId(n3)));
                            }
                            GameController.saveState();
                            saveState();
                        }
                        clearState();
                        AbstractSound.stopAll();
                        if (isLevelComplete()) {
                            if (GameCore.isMusicOn) {
                                AbstractSound.playLooped(184549872, false);
                            }
                        }
                        else if (GameCore.isMusicOn) {
                            AbstractSound.playLooped(184549873, false);
                        }
                        buildMenu();
                        break;
                    }
                    // Street start. Types 0 and 3 open the drawStack overlay, reseeding the timer
                    // first only when the next street index differs from exitCode. Other types
                    // redirect to 37 with an empty stack and idle count 0.
                    case 20: {
                        clearCache();
                        initStreet();
                        if (getStreetType() == 0 || getStreetType() == 3) {
                            clearState();
                            if (GameCore.exitCode != nextStreetIndex()) {
                                seedTimer();
                            }
                            GameCore.exitCode = nextStreetIndex();
                            beginLayer(GameCore.fontRef);
                        }
                        else {
                            nextState = 37;
                            GameCore.debugCounter = 0;
                            GameCore.idleTicks = 0;
                        }
                        // Coming from 21, the top back-stack entry becomes plain 18, with row 0,
                        // so going back lands on the main menu.
                        if (GameCore.currentState2 == 21 && GameCore.debugCounter > 0) {
                            GameCore.debugCounts[GameCore.debugCounter - 1] = 18;
                        }
                        unloadFlashSprites();
                        break;
                    }
                    case 23: {
                        openFlashScreen();
                        break;
                    }
                    // When entered from 38, the list starts with an empty back stack and soft-key
                    // mask 1.
                    case 26: {
                        GameController.loadState();
                        showScoreMenu(GameCore.highScoreNames, GameCore.highScoreScores, getString(570360109), GameCore.activeFont);
                        if (GameCore.currentState2 == 38) {
                            GameCore.debugCounter = 0;
                            softKeys = 1;
                            break;
                        }
                        break;
                    }
                    case 37: {
                        GameCore.debugCounter = 0;
                        GameCore.idleTicks = 0;
                        break;
                    }
                    // The 39-entry test list is built only when hasFocus is set; otherwise the
                    // state is entered with nothing shown.
                    case 24: {
                        if (hasFocus) {
                            final String[] array = new String[39];
                            for (int k = 0; k < array.length; ++k) {
                                array[k] = new StringBuffer().append("Seg ").append(k + 1).toString();
                            }
                            showMenu(array, "TEST", GameCore.activeFont);
                            break;
                        }
                        break;
                    }
                    case 46: {
                        // '|' in the message becomes a line break and "%0s" is replaced by
                        // debugText.
                        showPanel(replaceAll(replaceAll(getString(570360335), "|", "\n"), "%0s", GameCore.debugText), null, GameCore.defaultFont);
                        break;
                    }
                    // Splits at the first '|' (character 124). The comparisons use ==, so the
                    // panel branch is taken only when slot 1 is the very same String object as one
                    // of the three stored labels.
                    case 40: {
                        // The message may hold a title and a second part split by '|'
                        String substring = GameCore.menuItems1[0];
                        String substring2 = null;
                        if (substring != null) {
                            final int index = substring.indexOf(124);
                            if (index != -1) {
                                substring = substring.substring(0, index);
                                substring2 = GameCore.menuItems1[0].substring(index + 1);
                            }
                        }
                        GameCore.menuItems1[1] = substring;
                        GameCore.menuItems1[2] = substring2;
                        if (GameController.featureFlags[2] && (GameCore.menuItems1[1] == GameCore.labelBack || GameCore.menuItems1[1] == GameCore.expectedTitle || GameCore.menuItems1[1] == GameCore.labelOptions)) {
                            GameCore.isEasyMode = true;
                            showPanel(GameCore.menuItems1[1], null, GameCore.activeFont);
                            softKeys = 3;
                            break;
                        }
                        showMenu(GameCore.helpLabels, GameCore.menuItems1[1], GameCore.activeFont);
                        softKeys = 1;
                        break;
                    }
                }
                if (GameCore.debugCounter > 0) {
                    softKeys |= 0x2;
                }
                // These states force mask 3 and state 21 forces mask 1, so the back-stack bit
                // computed above is dropped for them.
                if (nextState == 33 || nextState == 23 || nextState == 22 || nextState == 19) {
                    setSoftKeyLabels(3);
                }
                else if (nextState == 21) {
                    setSoftKeyLabels(1);
                }
                else {
                    setSoftKeyLabels(softKeys);
                }
                GameController.needInit = true;
            }
        }
        // Reaching 1 here means the popped entry or runState yielded 1 again; the recursion pops
        // another entry, and currentState2 is set by that inner call.
        if (nextState == 1) {
            showScreen(nextState);
        }
        else {
            GameCore.currentState2 = nextState;
        }
        // n is -1 unless a back-stack entry was popped, so scrolling happens only when returning
        // to an open menu.
        if (GameCore.isMenuOpen && n != -1) {
            scrollTo(n);
        }
    }
}
