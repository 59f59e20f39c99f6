/*
 * Runs one frame of play: updateFrame advances objects, effects and actors, then checks the
 * player's distance against the bonus and finish thresholds, moves the camera onto the player,
 * reloads world objects when the visible segment range widens, and counts down the stage timer.
 * All state is in static fields shared by these routines. moveCamera writes viewX, viewY and
 * viewSegment, which the visible-segment finders and activateNearbyItems then read, so the camera
 * must move before those run in a frame. Slot 0 of actors is always treated as the Player, and
 * spawnProjectile hands out the remaining slots in turn. A pending cheat is timed by cheatTimer,
 * which updateFrame checks and advances at the end of each frame.
 */
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Static game state, the static initializer and the per-frame update, camera and segment lookup routines.
public final class GameCore {
    /**
     * Sum of every elapsed value passed to updateFrame; it never resets here.
     */
    private static int totalTime;
    // x, y, width, height of the visible area
    private static int[] viewBounds = {0, 0, GameController.screenWidth, GameController.screenHeight};
    /**
     * Camera position in fixed point with 10 fractional bits, derived in moveCamera from the view
     * position and the anchor percentages.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Share of the view width, in percent, kept to the left of viewX; moveCamera subtracts it so
     * the focus point sits at that fraction of the screen.
     */
    private static int anchorXPercent;
    private static int anchorYPercent;
    private static ShapeDataReader[] segmentShapes;
    private static int[] segmentOffsets;
    private static int[] segmentHeights;
    /**
     * Start coordinate of each segment along the axis passed to toScreenY; consecutive differences
     * give segment lengths in activateNearbyItems.
     */
    private static int[] segmentStarts;
    private static int viewX;
    private static int viewY;
    /**
     * Segment holding viewY, recomputed by findSegment on every camera move; it is the starting
     * point for both visible-segment searches.
     */
    private static int viewSegment;
    private static int edgeMargin = 35;
    private static FrameSequencer mainSequencer;
    private static WorldItem[] items;
    private static Actor[] actors;
    /**
     * Next actors slot that spawnProjectile reuses; after a spawn it wraps back to 1, never 0,
     * because slot 0 is the player.
     */
    private static int nextProjectile;
    /**
     * Visible segment range from the last reload; updateFrame reloads objects only when a fresh
     * search goes past either end.
     */
    private static int lastVisibleSegment;
    private static int firstVisibleSegment;
    // Time since a cheat was entered, -1 when none is pending
    private static int cheatTimer = -1;
    /**
     * Fixed-point angle with 10 fractional bits: 56320 is 55 << 10, so spawnProjectile passes 55
     * to sinLookup after shifting.
     */
    private static int projectileAngle = 56320;
    private static int[] questMedals;
    /**
     * One row of ids per cheat; updateFrame feeds every id in row selectedCheat to addMenuEntry,
     * duplicates included.
     */
    private static int[][] cheatCodes;
    public static int[][] extraCodes;
    /**
     * Distance thresholds compared with the player's getDistance. The two bonus thresholds only
     * take effect when positive. finishDistance has no such guard.
     */
    private static int finishDistance;
    private static int bonusStartDistance;
    private static int bonusEndDistance;
    private static String labelOptions;
    private static String labelScores;
    private static String labelBack;
    private static String infoText;
    private static String titleText;
    private static String footerLabel;
    private static int bonusCount;
    private static int cursorX;
    private static int frameCount;
    private static int ammoCount;
    private static int gameLimit;
    private static int coinCount;
    private static String cachedLabel;
    private static String statusText;
    private static boolean isPaused;
    private static int menuIndex;
    private static String titleLine;
    private static String subtitleLine;
    private static String promptLine;
    private static String confirmLine;
    private static String errorLine;
    private static boolean focusLost;
    private static boolean fadeActive;
    private static int fadeAlpha;
    public static Graphics graphics;
    public static Image backBuffer;
    public static Graphics offscreenGraphics;
    private static byte[] tempBytes;
    private static Random random;
    private static boolean[] buttonHeld;
    private static int[] buttonTimers;
    private static int[] buttonReleaseTimes;
    private static int[] keyQueue;
    private static int keyQueueLength;
    private static int keyQueueRead;
    private static int lastKeyCode;
    private static int keyRepeatTimer;
    private static boolean firstFrame;
    public static int currentScreenId;
    public static int keyHoldCount;
    public static int screenMode;
    private static boolean commandsVisible;
    private static Command leftCommand;
    private static Command okCommand;
    private static char[] digitChars;
    private static char[] spaceChars;
    private static char[] numberChars;
    private static char[] labelChars;
    private static char[] symbolChars;
    private static SpriteImage currentMenu;
    private static int touchX;
    private static int touchY;
    public static int pointerX;
    public static int pointerY;
    private static int pointerStartX;
    private static int pointerStartY;
    private static boolean repaintNeeded;
    public static int[] colorTable;
    private static final char[] blankChars;
    private static int blinkCounter;
    public static boolean isLabelShown;
    private static boolean soundAvailable;
    private static int soundVolume;
    private static boolean musicPlaying;
    private static BitmapFont hudFont;
    private static int hudX;
    private static int hudY;
    private static FrameSequencer hudSequencer;
    private static FrameSequencer iconSequencer;
    private static int[] laneTargets;
    private static char[][] highScoreChars;
    private static int listX;
    private static int listY;
    private static String lastMessage;
    private static BitmapFont messageFont;
    private static int messageX;
    private static int messageY;
    private static BitmapFont hintFont;
    private static int[] layerXs;
    private static int[] layerYs;
    private static int[] layerWidths;
    private static int[] layerHeights;
    private static int[] layerSpeeds;
    private static FrameSequencer[] chunks;
    private static BitmapFont bonusFont;
    private static int cheatRound;
    // 1 = normal day, 4 = bonus stage
    private static int stageMode;
    private static int maxScore;
    private static int maxBonus;
    private static int lives;
    private static int score;
    private static int combo;
    /**
     * Counts down by elapsed while timerRunning is set; entering the bonus stage sets it to 30000.
     */
    private static int stageTimer;
    /**
     * Gates the countdown, so the timer can be shown while still frozen.
     */
    private static boolean timerRunning;
    private static boolean bonusReached;
    private static int bonusMultiplier;
    private static boolean timerShown;
    private static int bonusScore;
    private static int papersLeft;
    private static int papersThrown;
    private static int deliveries;
    private static int misses;
    private static boolean[] lifePickupSlots;
    private static int[] pickupXs;
    private static int[] pickupYs;
    private static int selectedCheat;
    private static int cheatKeyIndex;
    private static int cheatKeyCount;
    private static int streetIndex;
    private static int dayLimit;
    private static boolean[] streetsCompleted;
    private static boolean classicMode;
    private static int classicDay;
    private static int[] streetScores;
    private static int segmentCount;
    private static int segmentWidth;
    private static int[] obstacleXs;
    private static int[] obstacleYs;
    private static boolean[] obstacleHit;
    private static boolean[] obstacleActive;
    private static int[] houseXs;
    private static int[] houseYs;
    private static BitmapFont scoreFont;
    private static BitmapFont timerFont;
    private static int playTime;
    private static FrameSequencer playerSequencer;
    private static FrameSequencer paperSequencer;
    private static FrameSequencer splashSequencer;
    private static FrameSequencer targetSequencer;
    private static FrameSequencer arrowSequencer;
    private static FrameSequencer bannerSequencer;
    private static int scrollX;
    private static int barHeight;
    private static int groundY;
    private static int horizonY;
    private static int skyOffset;
    private static int cloudOffset;
    private static int hudTop;
    private static int hudBottom;
    private static int timeBarWidth;
    private static int timeBarX;
    private static int scoreX;
    private static int scoreY;
    private static int livesX;
    private static int livesY;
    private static int iconSpacing;
    private static int iconOffsetY;
    private static int centerX;
    private static int centerY;
    private static int physicsOriginX;
    private static int physicsOriginY;
    private static int prevPhysicsOriginX;
    private static int prevPhysicsOriginY;
    private static int physicsRange;
    private static int[][] cellTable;
    private static int[][] collisionY;
    private static int[][] collisionFlags;
    private static int[] cursorPositions;
    private static int flashTimer;
    private static FrameSequencer leftIconSequencer;
    private static FrameSequencer rightIconSequencer;
    private static FrameSequencer bonusIconSequencer;
    private static int shakeX;
    private static int shakeY;
    public static boolean cheatsEnabled;
    private static boolean debugVisible;
    public static boolean isFullscreen;
    private static boolean cheatUsed;
    private static boolean lowMemory;
    /**
     * updateFrame treats 103 and 104 as ending states: the timer stops counting, and the finish
     * and bonus-end checks are skipped.
     */
    private static int screenState;
    private static final int[] menuKeyMasks;
    private static int selectedKey;
    private static int keyCounter;
    public static boolean cacheReadOnly;
    private static boolean resourcesLoaded;
    private static int loadProgress;
    public static boolean isHighQuality;
    private static int currentFileId;
    private static int fileOffset;
    private static int[] fileOffsets;
    private static int[] fileSizes;
    private static DataInputStream currentFileStream;
    private static byte[] compressedData;
    private static byte[] copyBuffer;
    private static Hashtable cache;
    private static String[] resourceNames;
    private static String[] resourcePaths;
    private static int[] resourceIds;
    private static int[] resourceSizes;
    private static int resourceCount;
    private static short[] levelSizes;
    private static SpriteImage[] spriteImages;
    private static byte[] spriteFlags;
    private static short[] frameOffsets;
    static int[] frameColors;
    private static short[] frameWidths;
    private static short[] frameHeights;
    private static short[] moduleCounts;
    static short[][] groupFirsts;
    static short[][] groupSeconds;
    private static boolean[] groupLoaded;
    private static short[] animationCounts;
    static byte[][] byteGrid;
    static short[][][] groupIndices;
    static int[][][] groupValues;
    private static short[] groupCounts;
    private static short[][] animationFrames;
    static short[][][] frameModules;
    static int[][][] frameModuleOffsets;
    private static byte[] paletteFlags;
    private static boolean[][] paletteLoaded;
    private static byte[][][] paletteData;
    static byte[][] moduleData;
    private static int[][][] paletteColors;
    private static int[] messageTimers;
    private static String[] messageQueue;
    private static int messageCount;
    private static SpriteImage softKeyLeftImage;
    private static SpriteImage softKeyRightImage;
    private static boolean softKeysVisible;
    private static String[] dialogLines;
    private static String dialogTitle;
    private static char[][] dialogChars;
    private static BitmapFont dialogFont;
    private static BitmapFont titleFont;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogScroll;
    private static int dialogLineCount;
    private static int dialogPage;
    private static int blinkInterval;
    private static boolean blinkVisible;
    private static long currentTime;
    private static long lastBlinkTime;
    private static String inputText;
    private static boolean inputActive;
    private static String inputPrompt;
    private static boolean inputConfirmed;
    private static BitmapFont inputFont;
    private static int inputCursor;
    private static boolean inputNumeric;
    private static int inputMaxLength;
    private static int inputKeyIndex;
    private static char[] dotChars;
    private static BitmapFont listFont;
    private static String[] listItems;
    private static String listTitle;
    private static boolean listWrap;
    private static int listSelection;
    private static int listTop;
    private static FrameSequencer listCursorSequencer;
    private static int listRowHeight;
    private static int listScroll;
    private static int listScrollMax;
    private static BitmapFont creditsFont;
    private static FrameSequencer creditsSequencer;
    private static int creditsOffset;
    private static boolean creditsRunning;
    private static int creditsSpeed;
    private static int creditsStart;
    private static int creditsStep;
    private static BitmapFont menuFont;
    private static BitmapFont menuTitleFont;
    private static String[] menuItems;
    private static boolean menuWrap;
    private static int menuSelection;
    private static int menuTop;
    private static FrameSequencer menuArrowSequencer;
    private static FrameSequencer menuHighlightSequencer;
    private static boolean menuChanged;
    private static String[] menuLabels;
    private static int[] menuActions;
    private static BitmapFont settingsFont;
    private static BitmapFont settingsValueFont;
    private static String settingsTitle;
    private static char[][] settingsLines;
    private static int settingsX;
    private static int settingsY;
    private static int settingsWidth;
    private static int settingsHeight;
    private static int settingsSelection;
    private static int settingsTop;
    private static int settingsCount;
    private static boolean settingsChanged;
    private static String aboutText;
    private static BitmapFont aboutFont;
    private static int aboutX;
    private static int aboutY;
    private static int aboutWidth;
    private static int aboutHeight;
    private static int aboutScroll;
    private static int aboutLineCount;
    private static int aboutPage;
    private static char[][] aboutLines;
    private static String[] mainMenuItems;
    private static String[] settingsItems;
    private static String[] pauseItems;
    private static String[] confirmItems;
    private static String[] helpItems;
    private static String[] scoreItems;
    private static String[] languageItems;
    private static String[] upsellItems;
    private static String[] resetItems;
    private static String[] cheatItems;
    private static boolean menuLocked;
    public static int currentLanguage;
    private static BitmapFont pauseFont;
    private static BitmapFont confirmFont;
    private static BitmapFont helpFont;
    private static BitmapFont highScoreFont;
    public static BitmapFont rootFont;
    private static boolean scoresLoaded;
    private static int scoreRank;
    private static int scorePage;
    private static String playerName;
    private static int[] debugCounts;
    private static int debugIndex;
    private static int statLivesLost;
    private static int statLevelsCleared;
    private static int statPapersThrown;
    private static int statPapersDelivered;
    private static int statWindowsBroken;
    private static int statBonusPoints;
    private static int statTimePlayed;
    private static SpriteImage leftArrowImage;
    private static SpriteImage rightArrowImage;
    private static SpriteImage logoImage;
    private static SpriteImage[] layers;
    private static int logoX;
    private static int logoY;
    private static int logoTimer;
    private static boolean tutorialEnabled;
    private static boolean tutorialShown;
    private static boolean vibrationEnabled;
    private static boolean soundEnabled;
    private static boolean feedbackEnabled;
    public static String languageCode;
    private static boolean demoMode;
    private static boolean demoExpired;
    private static boolean upsellShown;
    private static int demoPlays;

    static {
        // Created first, before any other static field is set.
        new Bootstrap();
        // Each medal slot starts as -1, read as unset.
        questMedals = new int[]{-1, -1, -1, -1};
        int[] storyMedals = {-1, -1, -1, -1};
        int[] classicMedals = {-1, -1, -1, -1};
        cheatCodes = new int[][]{{570360175, 570360176}, {570360177, 570360178, 570360180}, {570360183, 570360184},
                {570360185, 570360186, 570360187, 570360188}, {570360189, 570360190, 570360191, 570360192},
                {570360193, 570360194}, {570360195, 570360196, 570360197, 570360198, 570360198},
                {570360199, 570360200, 570360201, 570360202, 570360203}, {570360204},
                {570360205, 570360206, 570360207, 570360208}};
        extraCodes = new int[][]{{570360209}, {570360210}, {570360211}, {570360212, 570360213, 570360214}, {570360215},
                {570360217, 570360218}};
        new StringBuffer();
        new Hashtable<>();
        System.currentTimeMillis();
        isPaused = false;
        menuIndex = 0;
        fadeActive = false;
        fadeAlpha = 0;
        backBuffer = null;
        offscreenGraphics = null;
        int[] bounceOffsets = {0, 1, 2, 3, 3, 3, 2, 1, 0};
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        buttonHeld = new boolean[5];
        buttonTimers = new int[5];
        buttonReleaseTimes = new int[5];
        keyQueue = new int[40];
        keyQueueLength = 0;
        pointerX = 0;
        pointerY = 0;
        repaintNeeded = true;
        colorTable = null;
        blankChars = new char[]{' '};
        blinkCounter = 0;
        isLabelShown = false;
        int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
                524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
                536870912, 1073741824, Integer.MIN_VALUE};
        soundAvailable = true;
        String[] profileLabels = {"PAINT", "TICK", "T CHARS", "P WORLD", "P MISC", "P ELEMS", "P EL_DRAW", "P CHARS", "P HUD",
                "P GROUND", "P ALL ELEMS"};
        dayLimit = 7;
        classicDay = 0;
        physicsOriginX = 0;
        physicsOriginY = 0;
        prevPhysicsOriginX = 0;
        prevPhysicsOriginY = 0;
        // How far, in either axis, the view may drift from the physics origin before updateFrame
        // moves the origin onto the view.
        physicsRange = 250;
        int[] unsetPairA = {-1, -1};
        int[] unsetPairB = {-1, -1};
        cellTable = new int[][]{{-1, -1}, {-1, -1}};
        collisionY = new int[][]{{-1, -1}, {-1, -1}};
        collisionFlags = new int[][]{{-1, -1}, {-1, -1}};
        int[] unsetPairC = {-1, -1};
        int[] unsetPairD = {-1, -1};
        cursorPositions = new int[]{-1, -1, -1, -1};
        new ScratchBuffer();
        int[] unsetTripleA = {-1, -1, -1};
        int[] unsetTripleB = {-1, -1, -1};
        int[] unsetQuad = {-1, -1, -1, -1};
        new FrameSequencer();
        cheatsEnabled = false;
        lowMemory = false;
        // Input masks, one per entry, kept in a fixed order.
        menuKeyMasks = new int[]{4096, 16384, 262144};
        selectedKey = 0;
        copyBuffer = new byte[128];
        cache = new Hashtable<>();
        messageTimers = new int[5];
        messageQueue = new String[5];
        messageCount = 0;
        String[][] keypadLabels = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"*", "0", "#"}};
        blinkInterval = 750;
        blinkVisible = true;
        currentTime = 0L;
        lastBlinkTime = 0L;
        dotChars = new char[]{'.'};
        listRowHeight = 10;
        creditsStart = -5;
        creditsStep = 10;
        mainMenuItems = new String[7];
        menuLocked = false;
        String[] stateNames = {"ST_UNDEF", "ST_POPBACK", "ST_START", "ST_INITIALIZE", "ST_LANGUAGE", "ST_INIT_RESOURCES",
                "ST_ENABLE_SOUNDS", "ST_ENABLE_SOUNDS_YES", "ST_ENABLE_SOUNDS_NO", "ST_LOGO_BOUNCE", "ST_LOGO_SPELL",
                "ST_LOGO_PAUSE", "ST_RESOURCE_PRELOAD", "ST_LOGO_FADE", "ST_SPLASH", "ST_SPLASH_EXTRA",
                "ST_CANCEL_LICENSE", "ST_SHELL_INIT", "ST_MAIN_MENU", "ST_PB_LEVELSELECT", "ST_PB_LEVELPREVIEW",
                "ST_PB_LEVELPOSTVIEW", "ST_PB_CLASSIC", "ST_PB_STREETSELECT", "ST_PB_TEST", "ST_SCORES_MENU",
                "ST_SCORES_LOCAL", "ST_SCORES_ONLINE", "ST_SCORES_ERROR", "ST_SETTINGS", "ST_RESET_STORY_DATA",
                "ST_RESET_CLASSIC_DATA", "ST_RESET_STORY_AT_END", "ST_INSTRUCTIONS", "ST_CONTROLS", "ST_HOW_TO_PLAY",
                "ST_ABOUT", "ST_PLAY_INIT", "ST_HIGHSCORE", "ST_PAUSE_MENU", "ST_CONFIRM", "ST_DEMO_INFO",
                "ST_DEMO_UPGRADE", "ST_DEMO_EXPIRED", "ST_DEMO_UNAVAILAIBLE", "ST_UPSELL", "ST_UPSELL_TEXT",
                "ST_WAP_EXIT", "ST_DEBUG_LOG", "ST_DESTROY", "ST_CHEAT_KEYBOARD", "ST_PA_UPGRADE_OPTIONS",
                "ST_PA_ENTER_PHONE", "ST_PA_UPGRADE", "ST_PA_PHONE_NUMBER_ERROR", "ST_COUNT"};
        currentLanguage = 2;
        scorePage = 1;
        debugCounts = new int[10];
        debugIndex = 0;
        tutorialEnabled = true;
        vibrationEnabled = false;
        demoMode = false;
        demoExpired = false;
        upsellShown = false;
        demoPlays = 0;
        new Hashtable<>();
        new Vector<>(0, 1);
    }

    /**
     * Step order matters: timers and actors update first, then the threshold checks read the new
     * player distance, and the camera follows the moved player. Only then are the visible segments
     * searched, since they depend on the camera.
     */
    private static void updateFrame(int elapsed) {
        int focusX = viewX;
        int focusY = viewY;
        int originX = focusX;
        // Saved every frame, so the previous origin equals the current one unless recentering
        // happens in this same frame.
        prevPhysicsOriginX = physicsOriginX;
        prevPhysicsOriginY = physicsOriginY;
        // Recenter the physics origin once the view has moved too far from it
        if (physicsOriginX - originX < -physicsRange || physicsOriginX - originX > physicsRange
                || physicsOriginY - focusY < -physicsRange || physicsOriginY - focusY > physicsRange) {
            new StringBuffer().append("moving physics zero to (").append(originX).append(",").append(focusY).append(")")
                    .toString();
            // Example with range 250: origin x 0 and view x 300 give 0 - 300 = -300 < -250, so the
            // origin jumps to (300, viewY). View x 240 leaves it in place.
            physicsOriginX = originX;
            physicsOriginY = focusY;
        }
        // Objects, play time and effects advance before the actors, so actors see this frame's
        // object state.
        updateObjects(elapsed);
        playTime += elapsed;
        totalTime += elapsed;
        updateEffects(elapsed);
        updateActors(elapsed);
        // Fires once, because it also needs stageMode to differ from 4. It sets a 30000 timer and
        // shows it, but leaves timerRunning false, so the countdown stays frozen until something
        // else starts it.
        if (actors[0].getDistance() > bonusStartDistance && bonusStartDistance > 0 && stageMode != 4) {
            stageMode = 4;
            stageTimer = 30000;
            timerShown = true;
            timerRunning = false;
            // One sound is stopped and another started only if sound is enabled; the mode switch
            // happens either way.
            if (soundEnabled) {
                SoundManager.stop(184549879);
                SoundManager.play(184549876, true);
            }
        }
        // Bonus end needs the bonus stage active, no menu open, and state not 103. bonusReached is
        // set before allowRetry runs.
        if (!isMenuActive() && actors[0].getDistance() > bonusEndDistance && bonusEndDistance > 0 && stageMode == 4
                && screenState != 103) {
            bonusReached = true;
            allowRetry();
        }
        // Excluding both 103 and 104 makes this run once per stage and never after a failure. The
        // player is stopped before the screen changes, and then the ending matches the stage mode.
        if (actors[0].getDistance() > finishDistance && screenState != 104 && screenState != 103) {
            ((Player) actors[0]).stop();
            runScreen(104);
            if (stageMode == 4) {
                endBonusStage(false);
            } else {
                finishDay();
            }
        }
        // Cheat keys: mask 8192 forces a maximum result and state 104, and mask 2048 zeroes score,
        // bonus and timer and forces state 103. Both mark cheatUsed.
        if (cheatsEnabled) {
            if (isInputSet(8192)) {
                score = maxScore;
                bonusScore = maxBonus;
                timerShown = true;
                runScreen(104);
                cheatUsed = true;
            } else if (isInputSet(2048)) {
                score = 0;
                bonusScore = 0;
                stageTimer = 0;
                timerShown = true;
                runScreen(103);
                cheatUsed = true;
            }
        }
        // Sends the player to the segment the camera is in.
        if (cheatsEnabled && isInputSet(1048576)) {
            ((Player) actors[0]).jumpToSegment(viewSegment);
        }
        // The camera tracks the player's projected screen position, except while a menu is open or
        // in state 103, when the view stays where it was.
        if (!isMenuActive() && screenState != 103) {
            moveCamera(computeScreenX(actors[0].x, actors[0].y, 0), computeScreenY(actors[0].x, actors[0].y, 0));
        }
        // The range is checked at both ends, but only objects for the new last segment are loaded;
        // objects outside the new range are removed first. Each finder is called again for every
        // use rather than cached.
        if (findLastVisibleSegment() > lastVisibleSegment || findFirstVisibleSegment() < firstVisibleSegment) {
            removeObjects(findFirstVisibleSegment(), findLastVisibleSegment());
            loadObjectsForSegment(findLastVisibleSegment());
            lastVisibleSegment = findLastVisibleSegment();
            firstVisibleSegment = findFirstVisibleSegment();
        }
        // Runs after the camera move, so it measures from this frame's viewSegment.
        activateNearbyItems();
        if (screenState != 103 && screenState != 104) {
            // The countdown also stops once state is 103 or 104, so a finished stage keeps its
            // remaining time.
            if ((stageMode == 1 || stageMode == 4) && timerRunning) {
                stageTimer -= elapsed;
            }
            // In the bonus stage a timeout ends the bonus. In mode 1 it finishes the day and opens
            // the pause menu. Other modes ignore a timer at or below zero.
            if (stageTimer <= 0) {
                if (stageMode == 4) {
                    endBonusStage(false);
                    runScreen(103);
                } else if (stageMode == 1) {
                    finishDay();
                    showPauseMenu();
                    runScreen(103);
                }
            }
        }
        if (isGameOver()) {
            runScreen(103);
        }
        // In round 0 a pending cheat waits until cheatTimer reaches 500, then adds the selected
        // row's ids. In any other round it switches menu state to 6 on the first pending frame.
        // Both paths reset the timer to -1.
        if (cheatRound == 0) {
            if (cheatTimer >= 500) {
                int cheat = selectedCheat;
                for (int index = 0; index < cheatCodes[cheat].length; index++) {
                    addMenuEntry(cheatCodes[cheat][index]);
                }
                advanceMenu();
                cheatTimer = -1;
            }
        } else if (cheatTimer >= 0) {
            setMenuState(6);
            advanceMenu();
            cheatTimer = -1;
        }
        // Advanced after the check, so the 500 threshold is compared against time accumulated in
        // earlier frames. Example: set to 0, then frames of 100 give 100, 200 and so on, and it
        // fires on the frame after it reaches 500.
        if (cheatTimer >= 0) {
            cheatTimer += elapsed;
        }
        updateMenuTimer(elapsed);
        // The viewport is rebuilt only when its height is neither the full screen nor the screen
        // minus barHeight.
        if (viewBounds[3] != GameController.screenHeight && viewBounds[3] != GameController.screenHeight - barHeight) {
            updateViewport();
        }
    }

    /**
     * Measures the current segment's length from segmentStarts, then activates every item closer
     * ahead than that length whose cell has a count at layer 1. For the last segment it reuses the
     * previous gap, so segmentStarts needs at least two entries when the view is in the final
     * segment.
     */
    private static void activateNearbyItems() {
        int segment;
        int segmentLength;
        // Example: starts {0, 100, 250}. viewSegment 1 gives 250 - 100 = 150. viewSegment 2 is
        // last and gives 250 - 100 = 150 again.
        if ((segment = viewSegment) < segmentStarts.length - 1) {
            segmentLength = segmentStarts[segment + 1] - segmentStarts[segment];
        } else {
            segmentLength = segmentStarts[segment] - segmentStarts[segment - 1];
        }
        for (int index = 0; index < items.length; index++) {
            // The length is shifted into the actors' fixed point: 150 becomes 153600. The
            // difference is signed, so items behind the player always pass this test. Null slots
            // are skipped.
            if (items[index] != null && items[index].x - actors[0].x < segmentLength << 10
                    && getSegment(items[index].segment).countAt(items[index].cellX, items[index].cellY, 1) > 0) {
                items[index].activate();
            }
        }
    }

    /**
     * Sets the view focus and its segment, then places the camera so the focus lands at the anchor
     * percentages of the view size.
     */
    private static void moveCamera(int x, int y) {
        viewX = x;
        viewY = y;
        viewSegment = findSegment(y);
        // The shift binds last, so the whole difference is scaled. Example: width 240 and anchor
        // 50 with viewX 500 give (500 - 120) << 10 = 389120.
        cameraX = viewX - viewBounds[2] * anchorXPercent / 100 << 10;
        // Here the height share is added rather than subtracted, so the y anchor runs the other
        // way.
        cameraY = viewY + viewBounds[3] * anchorYPercent / 100 << 10;
    }

    /**
     * Reuses the actors slot at nextProjectile: it places it at (x, y, z), clears its target and
     * impact markers, and launches it at the fixed projectileAngle.
     */
    public static void spawnProjectile(int x, int y, int z) {
        // Both assignments run on every call, so each projectile launches at 56320 whatever
        // earlier calls set.
        projectileAngle = 55;
        projectileAngle = 56320;
        if (feedbackEnabled) {
            if (!soundEnabled) {
                SoundManager.play(0, false);
            }
            System.currentTimeMillis();
        }
        Projectile projectile = (Projectile) actors[nextProjectile];
        int angle = projectileAngle;
        int posZ = z;
        int posY = y;
        int posX = x;
        Projectile target = projectile;
        projectile.setPosition(posX, posY, posZ);
        target.targetIndex = -1;
        target.impactX = -1;
        target.impactY = -1;
        target.angle = angle;
        target.travelled = 0;
        // The speed constant 71680 is 70 << 10, so each component is 70 times the trig result in
        // the same fixed point. cos takes the full fixed angle, and sinLookup takes the whole part
        // 55.
        target.velocityX = 71680 * cos(angle) >> 10;
        target.velocityY = 71680 * sinLookup(angle >> 10) >> 10;
        // A slot that is already in state 1 keeps its stage and frame; only the position, velocity
        // and markers restart.
        if (target.state != 1) {
            target.state = 1;
            target.stage = 2;
            target.frame = -1;
        }
        // Slot 0 holds the player, so projectiles cycle through the rest
        if (++nextProjectile == actors.length) {
            nextProjectile = 1;
        }
    }

    /**
     * Freezes every actor while a menu is open or in state 103. Instead of updating, it clears
     * moving so nothing is drawn or treated as in motion.
     */
    private static void updateActors(int elapsed) {
        for (int index = 0; index < actors.length; index++) {
            if (!isMenuActive() && screenState != 103) {
                actors[index].update(elapsed);
            } else {
                actors[index].moving = false;
            }
        }
    }

    /**
     * Returns viewSegment, or the one before it when the screen y of that earlier segment's start
     * is still above the view's bottom edge, viewBounds[1] + viewBounds[3]. Segment 0 has no
     * predecessor and is returned as is. It never steps back more than one segment.
     */
    private static int findFirstVisibleSegment() {
        int segment;
        if ((segment = viewSegment) == 0) {
            return 0;
        }
        if (toScreenY(segmentStarts[segment - 1]) < viewBounds[1] + viewBounds[3]) {
            segment--;
        }
        return segment;
    }

    /**
     * Walks forward from viewSegment while each segment's start projects at or below the view's
     * top edge, and stops at segmentCount - 1. Example: with starts projecting to 80, 20 and -40
     * and top 0, the walk from segment 0 passes 0 and 1 and stops at 2.
     */
    private static int findLastVisibleSegment() {
        int segment;
        if ((segment = viewSegment) >= segmentCount - 1) {
            return segmentCount - 1;
        }
        for (; segment < segmentCount - 1 && toScreenY(segmentStarts[segment]) >= viewBounds[1]; segment++) {}
        return segment;
    }
}
