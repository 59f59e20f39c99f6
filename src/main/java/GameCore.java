import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import java.io.DataOutputStream;
import java.util.Enumeration;

/*
 * Runs one frame of play: updateFrame advances objects, effects and actors, then checks the
 * player's distance against the bonus and finish thresholds, moves the camera onto the player,
 * reloads world objects when the visible segment range widens, and counts down the stage timer.
 * All state is in static fields shared by these routines. moveCamera writes viewX, viewY and
 * cameraSegment, which the visible-segment finders and activateNearbyItems then read, so the camera
 * must move before those run in a frame. Slot 0 of actors is always treated as the PlayerController, and
 * spawnProjectile hands out the remaining slots in turn. A pending cheat is timed by cheatTimer,
 * which updateFrame checks and advances at the end of each frame.
 */
// Static game state, the static initializer and the per-frame update, camera and segment lookup routines.
/*
 * Renders and manages a scrolling street level built from segments, each read through a
 * ShapeDataReader that getSegment picks via documentIndex. getCellX and getCellY turn a segment's
 * part cells into world coordinates, and toScreenX and toScreenY map those through the camera
 * (camX and camY shifted right by 10) into the street rectangle. render2 paints, from back to
 * front, the background, the street edge, tiles, waypoint objects, actors and the HUD. The objects
 * slots are filled per segment by loadObjectsForSegment, trimmed by removeObjects and
 * updateDynamicObjects, and looked up by drawTile. buildLayer loads sprite groups; unloadAll
 * releases them and nulls segmentDocuments, documentIndex and objects, so getSegment fails until they are set
 * again.
 */
/*
 * Static game-screen helper that turns raw key events into bit masks, draws the soft-key labels,
 * shows a small queue of popup messages with a highlight animation, and animates short-lived score
 * effects. handleKey and dispatchCommand record presses in keyPressedMask and held keys in
 * heldKeysMask. swapInputState, called once per frame, moves the presses into previousState, where
 * isInputSet reads them. Message ids are queued with addMenuEntry, shown one at a time by
 * advanceMenu, timed by updateMenuTimer and painted by drawMenu. All state lives in static fields,
 * and graphics must be set before any drawing call.
 */
/*
 * Holds one game session as static state. It builds each street from the /streets.txt table, then
 * tracks lives, the countdown, the clock, deliveries and subscribers while the street is played.
 * It also decides how a street or day ends and hands saved progress to writeStore under id 1.
 * allocateArrays must run before loadState or initStreet; after play, finishDay or endLevelLost
 * closes the street and sets endState. Classic mode carries subscriberNow, heightTable,
 * classicLives and classicScore from day to day, and saveState and loadState must use the same
 * field order. The last methods map world points to screen points and back with fixed-point axis
 * values.
 */
/*
 * Holds the shared static state of a street run and the routines that set it up, test collisions
 * and draw parts of the screen. loadWorld resets the camera and projection values and measures the
 * HUD. It loads one shape document per distinct street resource, computes where each segment
 * starts, then creates the player and vehicle actors and the objects near the camera.
 * collideSprite predicts where an actor will be after a number of milliseconds and, for kind 1 or
 * kind 2 probes, checks overlaps against the active segment's waypoint objects, updating scores,
 * quotas and object states. The drawing helpers all use the single graphics reference, which must
 * be set before any of them runs, and runScreen steps through screen ids until one returns.
 */
/*
 * Loads and caches game resources and keeps a few pieces of game state. A resource id resolves
 * either to a jar resource named by its hex value or to an entry inside a packed file. For packed
 * files, openFileIndex reads the header so that openResource can skip forward to an entry.
 * loadBytes, openStream and getString build on this and share one Hashtable cache keyed by the low
 * 15 bits of the id. loadTables reads the global sprite and group tables once; loadGroup and
 * unloadGroupEntry then load and release the sprite images a group's sub-entries use, keeping an
 * image while another loaded sub-entry still uses it. processState and tickKeys turn input into
 * state changes.
 */
/*
 * Keeps the shared static state of a game's front end and drives its on-screen widgets. These are
 * a five-entry high-score table saved through data streams, a wrapping selection menu, a scrolling
 * text box, a score table, a label with animated dots, a message screen and an end-of-game result
 * screen. Each show method calls clearState first and then fills the layout fields that
 * updateInput changes on key presses and drawScreen reads every frame. buildMenu picks a result
 * title, picture sequence and option list from getEndReason and the mode fields. The graphics
 * field must be set before drawScreen runs, because its fill and colour calls go through it.
 */
/*
 * Holds the game's shared static state and drives its screens. showScreen is the one transition
 * routine. It runs exit actions for the state in screenState and may rewrite the requested
 * state: popping the back stack, redirecting to confirm dialog 40, or stepping through outro
 * layers. It then builds the target screen's menu, panel or list, sets the soft keys and only then
 * stores the new state. Overlay builders such as beginLayer, openFlashScreen, showScoreMenu and
 * showPanel set a flag and fill fields that their paint routines read later. drawStack animates a
 * diagonal column of cells against elapsedFrames, with phase boundaries at 400, 2000 and 4000
 * frames.
 */
/*
 * Runs the game's screen state machine. Once per tick, updateState reads input, works out a next
 * state and hands any nonzero one to enterState. render draws whatever screenState names. States
 * 100 and above go to processState and render2. Lower states cover boot, loading, splash screens
 * and menus, driven by per-state fields: splashTime as a timer, splashX and splashY as draw
 * coordinates, confirmYesState and confirmNoState as the two exits of the confirmation dialog. Every
 * member is static, so one copy of this state is shared by all callers, and pushState saves
 * screens on stateStack so they can be returned to.
 */
public final class GameCore {
    /**
     * Sum of every elapsed value passed to updateFrame; it never resets here.
     */
    private static int totalTime;
    // x, y, width, height of the visible area
    /**
     * Camera position in fixed point with 10 fractional bits, derived in moveCamera from the view
     * position and the anchor percentages.
     */
    private static int camY;
    /**
     * Share of the view width, in percent, kept to the left of viewX; moveCamera subtracts it so
     * the focus point sits at that fraction of the screen.
     */
    private static int horizonHeight;
    private static int groundHeight;
    private static ShapeDataReader[] segmentShapes;
    private static int[] segmentOffsets;
    private static int[] segmentHeights;
    /**
     * Start coordinate of each segment along the axis passed to toScreenY; consecutive differences
     * give segment lengths in activateNearbyItems.
     */
    private static int viewX;
    private static int viewY;
    /**
     * Segment holding viewY, recomputed by findSegment on every camera move; it is the starting
     * point for both visible-segment searches.
     */
    private static int cameraSegment;
    private static int edgeMargin = 35;
    private static FrameSequencer mainSequencer;
    private static WaypointObject[] objects;
    private static GameObject[] actors;
    /**
     * Next actors slot that spawnProjectile reuses; after a spawn it wraps back to 1, never 0,
     * because slot 0 is the player.
     */
    private static int currentLevel;
    /**
     * Visible segment range from the last reload; updateFrame reloads objects only when a fresh
     * search goes past either end.
     */
    private static int lastVisibleSegment;
    private static int firstVisibleSegment;
    // Time since a cheat was entered, -1 when none is pending
    /**
     * Fixed-point angle with 10 fractional bits: 56320 is 55 << 10, so spawnProjectile passes 55
     * to sinLookup after shifting.
     */
    private static int projectileAngle = 56320;
    /**
     * One row of ids per cheat; updateFrame feeds every id in row lastGameState to addMenuEntry,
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
    public static int frameCount;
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
    private static int keyQueueRead;
    private static int lastKeyCode;
    private static int keyRepeatTimer;
    private static boolean firstFrame;
    public static int currentScreenId;
    public static int rightSoftKeyOffset;
    public static int screenMode;
    private static boolean commandsVisible;
    private static Command leftCommand;
    private static Command rightCommand;
    private static char[] digitChars;
    private static char[] spaceChars;
    private static char[] numberChars;
    private static char[] labelChars;
    private static char[] symbolChars;
    private static SpriteImage softKeySprite;
    private static int touchX;
    private static int touchY;
    public static int leftSoftKeyOffset;
    private static int pointerStartX;
    private static int pointerStartY;
    private static boolean hasRecord;
    public static int[] keyTranslationTable;
    private static int softKeyHeight;
    public static boolean releaseAllKeys;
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
    private static int gameMode;
    // 1 = normal day, 4 = bonus stage
    private static int streetType;
    private static int deliveryQuota;
    private static int scoreTarget;
    private static int lives;
    private static int deliveryCount;
    private static int combo;
    /**
     * Counts down by elapsed while isTimerActive is set; entering the bonus stage sets it to 30000.
     */
    /**
     * Gates the countdown, so the timer can be shown while still frozen.
     */
    private static boolean isTimerActive;
    private static boolean hasRetry;
    private static int bonusMultiplier;
    private static boolean streetEnded;
    private static int streetScore;
    private static int papersLeft;
    private static int papersThrown;
    private static int deliveries;
    private static int misses;
    private static boolean[] lifePickupSlots;
    private static int[] pickupXs;
    private static int[] pickupYs;
    private static int lastGameState;
    private static int cheatKeyIndex;
    private static int cheatKeyCount;
    private static int streetIndex;
    private static int musicIndex;
    private static boolean[] streetsCompleted;
    private static boolean classicMode;
    private static int classicDayCount;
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
    private static int hudBandHeight;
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
    private static int prevPhysicsOriginY;
    private static int physicsRange;
    private static int[][] cellTable;
    private static int[][] collisionY;
    private static int[][] collisionFlags;
    private static int[] cursorPositions;
    private static int longReadoutWidth;
    private static FrameSequencer leftIconSequencer;
    private static FrameSequencer rightIconSequencer;
    private static FrameSequencer bonusIconSequencer;
    private static int shakeX;
    private static int shakeY;
    public static boolean cheatsEnabled;
    private static boolean debugVisible;
    public static boolean isFullscreen;
    private static boolean gameOver;
    private static boolean lowMemory;
    /**
     * updateFrame treats 103 and 104 as ending states: the timer stops counting, and the finish
     * and bonus-end checks are skipped.
     */
    public static int playState;
    private static final int[] menuKeyMasks;
    private static int keyCounter;
    public static boolean cacheReadOnly;
    private static boolean resourcesLoaded;
    private static int loadProgress;
    public static boolean hostPaused;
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
    static byte[][] frameModuleCounts;
    static short[][][] groupIndices;
    static int[][][] groupValues;
    private static short[] sequenceCounts;
    private static short[][] animationFrames;
    static short[][][] frameModules;
    static int[][][] frameModuleOffsets;
    private static byte[] paletteFlags;
    private static boolean[][] paletteLoaded;
    private static byte[][][] paletteData;
    static byte[][] moduleData;
    private static int[][][] paletteColors;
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
    private static boolean isBlinkOn;
    private static long blinkNow;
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
    private static int resultBorder;
    private static int listScroll;
    private static int listScrollMax;
    private static BitmapFont creditsFont;
    private static FrameSequencer creditsSequencer;
    private static int creditsOffset;
    private static boolean creditsRunning;
    private static int creditsSpeed;
    private static int recoilMax;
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
    private static String[] menuItems1;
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
    public static int screenState;
    private static BitmapFont pauseFont;
    private static BitmapFont confirmFont;
    private static BitmapFont helpFont;
    private static BitmapFont highScoreFont;
    public static BitmapFont rootFont;
    private static boolean scoresLoaded;
    private static int scoreRank;
    private static int confirmNoState;
    private static String playerName;
    private static int[] stateStack;
    private static int stateStackSize;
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
    private static boolean isTutorialOn;
    private static boolean tutorialShown;
    private static boolean isSlowMotion;
    private static boolean soundOn;
    public static String localeName;
    private static boolean isEasyMode;
    private static boolean isHardMode;
    private static boolean isInvincible;
    private static int demoPlays;

    static {
        // Created first, before any other static field is set.
        new AnchorPoint();
        // Each medal slot starts as -1, read as unset.
        segmentBoundsBuffer = new int[]{-1, -1, -1, -1};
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
        timerActive = new boolean[5];
        timerRemaining = new int[5];
        timerPeriod = new int[5];
        clipStack = new int[40];
        clipStackSize = 0;
        leftSoftKeyOffset = 0;
        rightSoftKeyOffset = 0;
        hasRecord = true;
        keyTranslationTable = null;
        noLabel = new char[]{' '};
        softKeyHeight = 0;
        releaseAllKeys = false;
        int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144,
                524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
                536870912, 1073741824, Integer.MIN_VALUE};
        soundAvailable = true;
        String[] profileLabels = {"PAINT", "TICK", "T CHARS", "P WORLD", "P MISC", "P ELEMS", "P EL_DRAW", "P CHARS", "P HUD",
                "P GROUND", "P ALL ELEMS"};
        musicIndex = 7;
        classicDayCount = 0;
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
        collisionBox = new int[]{-1, -1, -1, -1};
        new BoundsBox();
        int[] unsetTripleA = {-1, -1, -1};
        int[] unsetTripleB = {-1, -1, -1};
        int[] unsetQuad = {-1, -1, -1, -1};
        new FrameSequencer();
        cheatsEnabled = false;
        lowMemory = false;
        // Input masks, one per entry, kept in a fixed order.
        menuKeyMasks = new int[]{4096, 16384, 262144};
        keyIndex = 0;
        copyBuffer = new byte[128];
        cache = new Hashtable<>();
        highScores = new int[5];
        highScoreNames = new String[5];
        highscoreCount = 0;
        String[][] keypadLabels = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"*", "0", "#"}};
        blinkInterval = 750;
        isBlinkOn = true;
        blinkNow = 0L;
        lastBlinkTime = 0L;
        dotChars = new char[]{'.'};
        resultBorder = 10;
        recoilX = -5;
        recoilMax = 10;
        menuItems1 = new String[7];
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
        screenState = 2;
        confirmNoState = 1;
        stateStack = new int[10];
        stateStackSize = 0;
        isTutorialOn = true;
        isSlowMotion = false;
        isEasyMode = false;
        isHardMode = false;
        isInvincible = false;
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
        // Fires once, because it also needs streetType to differ from 4. It sets a 30000 timer and
        // shows it, but leaves isTimerActive false, so the countdown stays frozen until something
        // else starts it.
        if (actors[0].getScreenY() > bonusStartDistance && bonusStartDistance > 0 && streetType != 4) {
            streetType = 4;
            timeLeft = 30000;
            streetEnded = true;
            isTimerActive = false;
            // One sound is stopped and another started only if sound is enabled; the mode switch
            // happens either way.
            if (AbstractSound.musicEnabled) {
                AbstractSound.stopSound(184549879);
                AbstractSound.playSound(184549876, true);
            }
        }
        // Bonus end needs the bonus stage active, no menu open, and state not 103. hasRetry is
        // set before allowRetry runs.
        if (!isMenuActive() && actors[0].getScreenY() > bonusEndDistance && bonusEndDistance > 0 && streetType == 4
                && playState != 103) {
            hasRetry = true;
            allowRetry();
        }
        // Excluding both 103 and 104 makes this run once per stage and never after a failure. The
        // player is stopped before the screen changes, and then the ending matches the stage mode.
        if (actors[0].getScreenY() > finishDistance && playState != 104 && playState != 103) {
            ((PlayerController) actors[0]).startFinish();
            runScreen(104);
            if (streetType == 4) {
                endDay(false);
            } else {
                finishDay();
            }
        }
        // Cheat keys: mask 8192 forces a maximum result and state 104, and mask 2048 zeroes deliveryCount,
        // bonus and timer and forces state 103. Both mark gameOver.
        if (cheatsEnabled) {
            if (isInputSet(8192)) {
                deliveryCount = deliveryQuota;
                streetScore = scoreTarget;
                streetEnded = true;
                runScreen(104);
                gameOver = true;
            } else if (isInputSet(2048)) {
                deliveryCount = 0;
                streetScore = 0;
                timeLeft = 0;
                streetEnded = true;
                runScreen(103);
                gameOver = true;
            }
        }
        // Sends the player to the segment the camera is in.
        if (cheatsEnabled && isInputSet(1048576)) {
            ((PlayerController) actors[0]).initialize(cameraSegment);
        }
        // The camera tracks the player's projected screen position, except while a menu is open or
        // in state 103, when the view stays where it was.
        if (!isMenuActive() && playState != 103) {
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
        // Runs after the camera move, so it measures from this frame's cameraSegment.
        activateNearbyItems();
        if (playState != 103 && playState != 104) {
            // The countdown also stops once state is 103 or 104, so a finished stage keeps its
            // remaining time.
            if ((streetType == 1 || streetType == 4) && isTimerActive) {
                timeLeft -= elapsed;
            }
            // In the bonus stage a timeout ends the bonus. In mode 1 it finishes the day and opens
            // the pause menu. Other modes ignore a timer at or below zero.
            if (timeLeft <= 0) {
                if (streetType == 4) {
                    endDay(false);
                    runScreen(103);
                } else if (streetType == 1) {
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
        if (gameMode == 0) {
            if (cheatTimer >= 500) {
                int cheat = lastGameState;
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
        // minus hudBandHeight.
        if (streetBounds[3] != GameController.screenHeight && streetBounds[3] != GameController.screenHeight - hudBandHeight) {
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
        // Example: starts {0, 100, 250}. cameraSegment 1 gives 250 - 100 = 150. cameraSegment 2 is
        // last and gives 250 - 100 = 150 again.
        if ((segment = cameraSegment) < segmentStarts.length - 1) {
            segmentLength = segmentStarts[segment + 1] - segmentStarts[segment];
        } else {
            segmentLength = segmentStarts[segment] - segmentStarts[segment - 1];
        }
        for (int index = 0; index < objects.length; index++) {
            // The length is shifted into the actors' fixed point: 150 becomes 153600. The
            // difference is signed, so objects behind the player always pass this test. Null slots
            // are skipped.
            if (objects[index] != null && objects[index].x - actors[0].x < segmentLength << 10
                    && getSegment(objects[index].type).getMappedValue(objects[index].level, objects[index].pathId, 1) > 0) {
                objects[index].activate();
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
        cameraSegment = findSegment(y);
        // The shift binds last, so the whole difference is scaled. Example: width 240 and anchor
        // 50 with viewX 500 give (500 - 120) << 10 = 389120.
        camX = viewX - streetBounds[2] * horizonHeight / 100 << 10;
        // Here the height share is added rather than subtracted, so the y anchor runs the other
        // way.
        camY = viewY + streetBounds[3] * groundHeight / 100 << 10;
    }

    /**
     * Reuses the actors slot at currentLevel: it places it at (x, y, z), clears its target and
     * impact markers, and launches it at the fixed projectileAngle.
     */
    public static void spawnProjectile(int x, int y, int z) {
        // Both assignments run on every call, so each projectile launches at 56320 whatever
        // earlier calls set.
        projectileAngle = 55;
        projectileAngle = 56320;
        if (soundOn) {
            if (!AbstractSound.musicEnabled) {
                AbstractSound.playSound(0, false);
            }
            System.currentTimeMillis();
        }
        ((Vehicle) actors[currentLevel]).launch(x, y, z, -1, -1, -1, projectileAngle);
        // Slot 0 holds the player, so projectiles cycle through the rest
        if (++currentLevel == actors.length) {
            currentLevel = 1;
        }
    }

    /**
     * Freezes every actor while a menu is open or in state 103. Instead of updating, it clears
     * moving so nothing is drawn or treated as in motion.
     */
    private static void updateActors(int elapsed) {
        for (int index = 0; index < actors.length; index++) {
            if (!isMenuActive() && playState != 103) {
                actors[index].update(elapsed);
            } else {
                actors[index].changed = false;
            }
        }
    }

    /**
     * Returns cameraSegment, or the one before it when the screen y of that earlier segment's start
     * is still above the view's bottom edge, streetBounds[1] + streetBounds[3]. Segment 0 has no
     * predecessor and is returned as is. It never steps back more than one segment.
     */
    private static int findFirstVisibleSegment() {
        int segment;
        if ((segment = cameraSegment) == 0) {
            return 0;
        }
        if (toScreenY(segmentStarts[segment - 1]) < streetBounds[1] + streetBounds[3]) {
            segment--;
        }
        return segment;
    }

    /**
     * Walks forward from cameraSegment while each segment's start projects at or below the view's
     * top edge, and stops at segmentCount - 1. Example: with starts projecting to 80, 20 and -40
     * and top 0, the walk from segment 0 passes 0 and 1 and stops at 2.
     */
    private static int findLastVisibleSegment() {
        int segment;
        if ((segment = cameraSegment) >= segmentCount - 1) {
            return segmentCount - 1;
        }
        for (; segment < segmentCount - 1 && toScreenY(segmentStarts[segment]) >= streetBounds[1]; segment++) {}
        return segment;
    }
	private static int elapsedTicks;
	/**
	 * Play area as x, y, width, height. updateViewport replaces the full-screen default with the
	 * band between hudTop and the bottom panel.
	 */
	 private static int[] streetBounds = {0, 0, GameController.screenWidth, GameController.screenHeight};
	/**
	 * Camera position in fixed point; every use shifts it right by 10 to get pixel-scale world
	 * units.
	 */
	 public static int camX;
	/**
	 * Shape data shared by segments; several segment indices may map to the same entry through
	 * documentIndex.
	 */
	private static ShapeDataReader[] segmentDocuments;
	private static int[] documentIndex;
	private static int[] levelStartDist;
	/**
	 * Base world Y of each segment: getCellY subtracts cell offsets from it, and findSegment
	 * treats it as the top of the segment's Y range.
	 */
	 private static int[] segmentStarts;
	private static int hudCounter;
	private static FrameSequencer tileSequencer;
	private static int frameTick;
	private static String demoUrl;
	private static int cursorY;
	private static String footerText;
	private static int pauseTicks;
	private static boolean softKeysReversed;
	private static char[][] menuLines;
	/**
	 * Kind of each of the ten floating labels drawn by render2: -1 means empty, 0 a number, and 1
	 * to 5 a sprite from effectAnimations.
	 */
	private static int[] effectX;
	private static int[] effectY;
	private static BitmapFont effectFont;
	private static int animTicks;
	private static int livesLeft;
	private static int endState;
	private static boolean[] paperPickupSlots;
	private static BitmapFont fontNormal;
	private static BitmapFont hudAlertFont;
	private static FrameSequencer iconLeft;
	private static FrameSequencer iconBonus;
	private static FrameSequencer iconCounter;
	private static FrameSequencer iconBonus2;
	private static FrameSequencer iconLives;
	private static int iconHeight;
	private static int hudTextHeight;
	private static int hudIconWidth;
	private static int shortReadoutWidth;
	private static int hudMargin;
	private static int facingState;

	/**
	 * Clips to the street so the scene cannot paint over the HUD bands, then draws layers in order
	 * so later ones cover earlier ones. The clip is reset to the full screen before the HUD icons.
	 */
	private static void render2() {
		setClip(streetBounds[0], streetBounds[1], streetBounds[2], streetBounds[3]);
		int activeSegment = cameraSegment;
		// Columns are drawn from endColumn down to startColumn, so lower-index segments are
		// painted last and lie on top.
		int endColumn = findLastVisibleSegment();
		int startColumn = findFirstVisibleSegment();
		graphics.setColor(0x45a325);
		fillRect(streetBounds[0], streetBounds[1], streetBounds[2], streetBounds[3]);
		// The edge line is sampled at the camera's top row and at the bottom of the street;
		// toScreenX of each sample gives where the line crosses the top and bottom of the view.
		int tileX = camX >> 10;
		int tileXAlt = tileX;
		int left = tileX - interpolateX(tileX, camY >> 10);
		int right = tileXAlt - interpolateX(tileXAlt, (camY >> 10) - streetBounds[3]);
		int screenLeft = toScreenX(left);
		int screenRight = toScreenX(right);
		graphics.setColor(0xaaaaaa);
		// Grey stripes 4 pixels wide fill the area right of the lower edge point. Each stripe's
		// top follows lineY - lx, so stripe heights grow by one pixel per pixel to the right and
		// form a diagonal.
		int lineY = streetBounds[1] + streetBounds[3] + (screenRight - 4);
		for (int lx = screenRight + 1; lx < streetBounds[0] + streetBounds[2]; lx += 4) {
			fillRect(lx, lineY - lx, 4, lx - (screenRight - 4));
		}
		graphics.setColor(0x3333ff);
		// One dark blue line plus four light lines shifted 1 to 4 pixels left give a 5-pixel wide
		// edge.
		drawLine(screenLeft, streetBounds[1], screenRight, streetBounds[1] + streetBounds[3]);
		graphics.setColor(0xbbbbff);
		drawLine(screenLeft - 1, streetBounds[1], screenRight - 1, streetBounds[1] + streetBounds[3]);
		drawLine(screenLeft - 2, streetBounds[1], screenRight - 2, streetBounds[1] + streetBounds[3]);
		drawLine(screenLeft - 3, streetBounds[1], screenRight - 3, streetBounds[1] + streetBounds[3]);
		drawLine(screenLeft - 4, streetBounds[1], screenRight - 4, streetBounds[1] + streetBounds[3]);
		// The active segment and the next one get an edge bar only when selected or when they are
		// the last entry in documentIndex.
		if (isSelectedStreet(cameraSegment) || cameraSegment == documentIndex.length - 1) {
			drawSegmentEdge(cameraSegment);
		}
		if (cameraSegment < segmentCount - 1 && (isSelectedStreet(cameraSegment + 1) || cameraSegment + 1 == documentIndex.length - 1)) {
			drawSegmentEdge(cameraSegment + 1);
		}
		// Part 1 tiles are a flat layer drawn for every visible column before any actor.
		for (int col = endColumn; col >= startColumn; col--) {
			int frameSize1 = getSegment(col).getFrameSize(1);
			for (int f = 0; f < frameSize1; f++) {
				drawTile(col, 1, f);
			}
		}
		for (int col = endColumn; col >= startColumn; col--) {
			int frameSize3 = getSegment(col).getFrameSize(3);
			// Starts at 1, so the player (actor 0) is skipped. Vehicles with nonzero state lying
			// more than 120 units left of the edge line are painted before this column's part 3
			// tiles, so those tiles cover them.
			for (int ai = actors.length - 1; ai > 0; ai--) {
				if (!((Vehicle) actors[ai]).isHidden() && interpolateX(actors[ai].getScreenX(), actors[ai].getScreenY()) < -120) {
					actors[ai].paint();
				}
			}
			for (int f = 0; f < frameSize3; f++) {
				drawTile(col, 3, f);
			}
			// The player is slotted in after the tiles of the active segment, and only if its
			// needsRedraw flag is still false.
			if (col == activeSegment && !actors[0].changed) {
				actors[0].paint();
			}
		}
		if (effectTypes != null) {
			for (int slot = 0; slot < 10; slot++) {
				if (effectTypes[slot] != -1) {
					int labelX = toScreenX(effectX[slot] >> 10);
					int labelY = toScreenY(effectY[slot] >> 10);
					switch (effectTypes[slot]) {
						case 0:
							// Anchor 33 is HCENTER plus BOTTOM in MIDP Graphics, so the number is
							// centred above its point.
							effectFont.draw(new StringBuffer().append("").append(effectValue[slot]).toString(), labelX, labelY, Graphics.HCENTER | Graphics.BOTTOM);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							effectAnimations[slot].paint(labelX, labelY);
							break;
						default:
							break;
					}
				}
			}
		}
		// Any actor whose needsRedraw is still false is painted here, on top of all tiles.
		for (int ai = actors.length - 1; ai >= 0; ai--) {
			if (!actors[ai].changed) {
				actors[ai].paint();
			}
		}
		setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
		setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
		iconLeft.setSequence(5);
		iconLeft.paint(0, 0);
		iconLeft.setSequence(6);
		int panelX = GameController.screenWidth;
		int panelY = GameController.screenHeight - hudBandHeight;
		iconLeft.paint(panelX, panelY);
		// facingState is reset on every call, and softKeysReversed flips it from 0 to 1. The chosen
		// state picks the corner sprite and offsets the HUD items that sit next to it.
		facingState = 0;
		if (softKeysReversed) {
			if (facingState == 0) {
				facingState = 1;
			} else if (facingState == 1) {
				facingState = 0;
			} else if (facingState == 2) {
				facingState = 3;
			} else if (facingState == 3) {
				facingState = 2;
			}
		}
		if (facingState == 0) {
			iconLeft.setSequence(7);
			panelX = GameController.screenWidth - iconSpacing;
			panelY = GameController.screenHeight - iconOffsetY;
		} else if (facingState == 1) {
			iconLeft.setSequence(8);
			panelX = 0;
			panelY = GameController.screenHeight - iconOffsetY;
		} else if (facingState == 2) {
			iconLeft.setSequence(10);
			panelX = GameController.screenWidth - iconSpacing;
			panelY = 0;
		} else if (facingState == 3) {
			iconLeft.setSequence(9);
			panelX = 0;
			panelY = 0;
		}
		// States 103 and 104 hide the corner sprite, and the whole HUD block below.
		if (playState != 103 && playState != 104) {
			iconLeft.paint(panelX, panelY);
		}
		if (playState != 103 && playState != 104 && endState == 0) {
			int xPos = 0;
			// A positive livesLeft draws with fontNormal, otherwise hudAlertFont. The
			// value shown is clamped at 0, so it always reads "+0" or higher.
			BitmapFont hudFont = livesLeft > 0 ? fontNormal : hudAlertFont;
			switch (streetType) {
				case 0:
				case 2:
				case 3:
				case 4: {
					// The bottom band is split into three slots. For example, width 176,
					// hudMargin 4, shortReadoutWidth 30 and iconSpacing 20 give (176-8-60-20)/3 = 29, so
					// the first icon sits at x = 33.
					int slotWidth = (GameController.screenWidth - 2 * hudMargin - 2 * shortReadoutWidth - iconSpacing) / 3;
					xPos = hudMargin + slotWidth;
					break;
				}
				case 1:
					xPos = (GameController.screenWidth - shortReadoutWidth) / 2;
					break;
				default:
					break;
			}
			if (facingState == 1) {
				xPos += iconSpacing;
			}
			int iconY = GameController.screenHeight - hudBandHeight / 2 - iconHeight / 2;
			iconBonus.paint(xPos, iconY);
			int textX = xPos + hudIconWidth;
			int textY = GameController.screenHeight - hudBandHeight / 2 - hudTextHeight / 2;
			int shown;
			if ((shown = livesLeft) < 0) {
				shown = 0;
			}
			// Anchor 20 is TOP plus LEFT, so text starts at textX on the row derived from
			// hudTextHeight.
			hudFont.draw(new StringBuffer().append("+").append(shown).toString(), textX, textY, Graphics.LEFT | Graphics.TOP);
			xPos = 0;
			hudFont = animTicks > 0 ? fontNormal : hudAlertFont;
			switch (streetType) {
				case 0:
				case 2:
				case 3:
				case 4: {
					int slotWidth = (GameController.screenWidth - 2 * hudMargin - 2 * shortReadoutWidth - iconSpacing) / 3;
					// With the numbers above, the second icon sits at 4 + 58 + 30 = 92. Street type
					// 1 draws no second icon, and values outside 0 to 4 draw it at x = 0.
					xPos = hudMargin + (slotWidth << 1) + shortReadoutWidth;
				}
				// falls through to draw the second bonus icon
				default: {
					if (facingState == 1) {
						xPos += iconSpacing;
					}
					iconY = GameController.screenHeight - hudBandHeight / 2 - iconHeight / 2;
					iconBonus2.paint(xPos, iconY);
					textX = xPos + hudIconWidth;
					textY = GameController.screenHeight - hudBandHeight / 2 - hudTextHeight / 2;
					hudFont.draw(new StringBuffer().append("+").append(animTicks).toString(), textX, textY, Graphics.LEFT | Graphics.TOP);
					break;
				}
				case 1:
					break;
			}
			xPos = 0;
			// The labelled block lets street types 1, 2 and 4 skip the lives readout. Street type 0
			// centres it and 3 puts it at the left margin. It shows deliveryCount over deliveryQuota.
			livesBlock: {
				switch (streetType) {
					case 0: {
						int span = (GameController.screenWidth - 2 * hudMargin - shortReadoutWidth) / 2;
						xPos = hudMargin + span;
						break;
					}
					case 1:
					case 2:
					case 4:
						break livesBlock;
					case 3:
						xPos = hudMargin;
						break;
					default:
						break;
				}
				if (facingState == 3) {
					xPos += iconSpacing;
				}
				iconY = hudBandHeight / 2 - iconHeight / 2;
				iconLives.paint(xPos + GameController.nokiaGOffset, iconY);
				textX = xPos + hudIconWidth;
				textY = hudBandHeight / 2 - hudTextHeight / 2;
				fontNormal.draw(new StringBuffer().append("").append(deliveryCount).append("/").append(deliveryQuota).toString(), textX + GameController.nokiaGOffset,
									  textY, Graphics.LEFT | Graphics.TOP);
			}
			// The clock shows on timed streets (types 1 and 4) while time is left: centred on type
			// 1, at the left margin on type 4. Under 5000 ms it takes the small font and blinks.
			if (timeLeft > 0 && (streetType == 1 || streetType == 4)) {
				xPos = streetType == 1 ? hudMargin + (GameController.screenWidth - 2 * hudMargin - longReadoutWidth) / 2 : hudMargin;
				iconY = hudBandHeight / 2 - iconHeight / 2;
				iconClock.paint(xPos + GameController.nokiaGOffset, iconY);
				if (timeLeft >= 5000 || timeLeft % 500 > 100) {
					(timeLeft < 5000 ? hudAlertFont : fontNormal).draw(formatTime(), xPos + hudIconWidth + GameController.nokiaGOffset,
										  hudBandHeight / 2 - hudTextHeight / 2, Graphics.LEFT | Graphics.TOP);
				}
			}
			xPos = 0;
			// Street types 0 and 1 end with the menu and no counter. Street type 2 centres a streetScore
			// over scoreTarget readout, and 3 and 4 right-align streetScore alone.
			switch (streetType) {
				case 0:
				case 1:
					drawMenu();
					return;
				case 2: {
					int half = (GameController.screenWidth - 2 * hudMargin - longReadoutWidth) / 2;
					xPos = hudMargin + half;
					break;
				}
				case 3:
				case 4:
					xPos = GameController.screenWidth - hudMargin - longReadoutWidth;
					break;
				default:
					break;
			}
			if (facingState == 3) {
				xPos += iconSpacing;
			}
			iconY = hudBandHeight / 2 - iconHeight / 2;
			iconCounter.paint(xPos + GameController.nokiaGOffset, iconY);
			textX = xPos + hudIconWidth;
			textY = hudBandHeight / 2 - hudTextHeight / 2;
			if (streetType == 2) {
				fontNormal.draw(new StringBuffer().append("").append(streetScore).append("/").append(scoreTarget).toString(), textX + GameController.nokiaGOffset,
									  textY, Graphics.LEFT | Graphics.TOP);
			} else {
				fontNormal.draw(new StringBuffer().append("").append(streetScore).toString(), textX + GameController.nokiaGOffset, textY, Graphics.LEFT | Graphics.TOP);
			}
		}
		drawMenu();
	}

	/**
	 * Draws one cell of a column. Cells of type 2 stand for live WaypointObjects and are drawn
	 * through the matching object; all other cells are painted directly with the shared
	 * tileSequencer.
	 */
	private static void drawTile(int segment, int rowIndex, int colIndex) {
		int cellType;
		// The cell type comes from mapped field 22 of the cell's part entry.
		if ((cellType = getSegment(segment).getMappedValue(rowIndex, colIndex, 22)) == 2) {
			WaypointObject waypoint;
			int wpY;
			int wpX;
			// A waypoint cell with no live object, or with mapped field 24 above 0, draws nothing,
			// because the else branch is not taken.
			if ((waypoint = findObject(segment, rowIndex, colIndex)) != null &&
				getSegment(waypoint.type).getMappedValue(waypoint.level, waypoint.pathId, 24) <= 0) {
				// Culls objects above the top of the view (world Y greater than camY >> 10) or
				// more than 32 units left of it.
				if ((wpY = waypoint.getScreenY()) <= camY >> 10 && (wpX = waypoint.getScreenX()) >= (camX >> 10) - 32) {
					// The player is painted just before this waypoint when it is in the active
					// segment, is not height 26, and the player is further along both axes. This
					// way the waypoint overlaps the player.
					if (waypoint.type == cameraSegment &&
						getSegment(waypoint.type).getPartHeight(waypoint.level, waypoint.pathId) != 26 &&
						!actors[0].changed && (actors[0].x > waypoint.x) && (actors[0].y > waypoint.y)) {
						actors[0].paint();
					}
					waypoint.paintAt(toScreenX(wpX), toScreenY(wpY));
				}
				return;
			}
		} else {
			int seg = segment;
			int cellY;
			int cellX;
			// Static cells use a wider left margin of 65 units than waypoints (32) before culling.
			if ((cellY = getCellY(segment, rowIndex, colIndex)) <= camY >> 10 &&
				(cellX = getCellX(seg, rowIndex, colIndex)) >= (camX >> 10) - 65 &&
				getSegment(seg).getMappedValue(rowIndex, colIndex, 24) <= 0) {
				int segIndex = seg;
				ShapeDataReader shape;
				int flag = (shape = getSegment(seg)).getPartRef(rowIndex, colIndex);
				// Type 3 cells in segments without a paper route switch to sprite variant 2,
				// matching what buildLayer loads for them.
				if (cellType == 3) {
					if (!hasPaperRoute(segIndex)) {
						flag = 2;
					}
				}
				tileSequencer.setIndices(shape.getPartHeight(rowIndex, colIndex), flag);
				// The sequence id is the short at offset 5 of the cell's part data, and the low
				// four bits of its first byte are passed as the last argument.
				tileSequencer.startSequence(shape.readShort(shape.getPartPosition(rowIndex, colIndex) + 5), true, shape.data[shape.getPartPosition(rowIndex, colIndex)] & 15);
				tileSequencer.paint(toScreenX(cellX), toScreenY(cellY));
			}
		}
		return;
	}

	/**
	 * Returns the first segment whose Y range contains worldX, or the last column if none does.
	 * The range runs from segmentStarts[seg] minus the shape's bounds[3] up to
	 * segmentStarts[seg]; for example, offset 1000 and height 300 match 700 to 1000 inclusive.
	 */
	public static int findSegment(int worldX) {
		int segment = segmentCount - 1;
		// Allocated on every call, so frequent calls add garbage.
		int[] bounds = new int[4];
		for (int seg = 0; seg < segmentStarts.length; seg++) {
			getSegment(seg).readBounds(bounds);
			if (worldX <= segmentStarts[seg] && worldX >= segmentStarts[seg] - bounds[3]) {
				segment = seg;
				break;
			}
		}
		return segment;
	}

	public static ShapeDataReader getSegment(int index) {
		// Two-level lookup: a segment index picks a shape slot in documentIndex, which picks the
		// shape in segmentDocuments.
		return segmentDocuments[documentIndex[index]];
	}

	public static int getPlayerX () {
		return actors[0].x;
	}

	public static int getPlayerY () {
		return actors[0].y;
	}

	public static int getPlayerZ () {
		return actors[0].z;
	}

	/**
	 * World X grows to the right on screen.
	 */
	public static int toScreenX(int x) {
		return x - (camX >> 10) + streetBounds[0];
	}

	/**
	 * World Y is inverted: a larger Y is higher on screen, and y = camY >> 10 lands on the top
	 * edge of the street.
	 */
	public static int toScreenY(int y) {
		return (camY >> 10) - y + streetBounds[1];
	}

	/**
	 * Accepts points up to half the street width beyond the left edge and half a width below the
	 * bottom, but none above the top or right of the right edge. With width 176 and x origin 0,
	 * screenX from -88 to 176 passes.
	 */
	public static boolean isOnScreen(int worldX, int worldY) {
		int margin = streetBounds[2] / 2;
		int screenX = toScreenX(worldX);
		int screenY = toScreenY(worldY);
		if (streetBounds[0] - margin <= screenX && screenX <= streetBounds[0] + streetBounds[2] && streetBounds[1] <= screenY &&
			screenY <= streetBounds[1] + streetBounds[3] + margin) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, screen height 208, hudTop 20 and hudBandHeight 30 give a street 158 pixels
	 * high, starting at y = 20.
	 */
	private static void updateViewport() {
		streetBounds[0] = 0;
		streetBounds[1] = hudTop;
		streetBounds[2] = GameController.screenWidth;
		streetBounds[3] = GameController.screenHeight - hudBandHeight - hudTop;
		return;
	}

	/**
	 * Mirrors buildLayer: it unloads the groups of every part except part 0, then the four fixed
	 * groups, then drops each shape's data and tables. Only shapes that are not null are touched,
	 * and segmentDocuments is nulled even when it was already null.
	 */
	private static void unloadAll() {
		int seg, partIdx, partEntry;
		ShapeDataReader shape;
		if (segmentDocuments != null) {
			for (seg = 0; seg < segmentCount; seg++) {
				// Collection runs before each segment to free memory between unloads.
				GameController.collectGarbage();
				shape = getSegment(seg);
				for (partIdx = 0; partIdx < shape.getPartCount(); partIdx++) {
					for (partEntry = 0; partEntry < shape.getFrameSize(partIdx); partEntry++) {
						if (partIdx != 0) {
							int flag = shape.getPartRef(partIdx, partEntry);
							// The variant buildLayer loaded: 2 for type 3 cells without a paper route.
							if (shape.getMappedValue(partIdx, partEntry, 22) == 3 && !hasPaperRoute(seg)) {
								flag = 2;
							}
							unloadGroupEntry(shape.getPartHeight(partIdx, partEntry), flag);
						}
					}
				}
			}
			unloadGroupEntry(25, 1);
			unloadGroupEntry(25, 2);
			unloadGroupEntry(26, 2);
			unloadGroupEntry(26, 1);
			for (seg = 0; seg < segmentDocuments.length; seg++) {
				if (segmentDocuments[seg] != null) {
					shape = segmentDocuments[seg];
					int[] ids = {
							shape.resourceId
					};
					shape.data = null;
					// The shape's resourceId is passed as a one-element array.
					removeAll(ids);
					shape.offsets = null;
					shape.partOffsets = null;
					shape.partIndexBase = null;
					shape.partPositions = null;
					shape.partSizes = null;
				}
			}
		}
		segmentDocuments = null;
		documentIndex = null;
		if (objects != null) {
			for (seg = 0; seg < objects.length; seg++) {
				objects[seg] = null;
			}
		}
		objects = null;
		return;
	}

	/**
	 * World X of a cell is its part value shifted by the segment's start distance.
	 */
	public static int getCellX(int segment, int rowIndex, int colIndex) {
		return getSegment(segment).getPartValue(rowIndex, colIndex) +
			   levelStartDist[segment];
	}

	/**
	 * World Y of a cell is the segment's base Y minus the short at offset 2 of the cell's part
	 * data, so cells with larger offsets lie lower.
	 */
	public static int getCellY(int segment, int rowIndex, int colIndex) {
		int baseY = segmentStarts[segment];
		ShapeDataReader shape = getSegment(segment);
		return baseY - shape.readShort(shape.getPartOffset(rowIndex, colIndex) + 2);
	}

	/**
	 * Loads the sprite group of every part entry in every segment, plus fixed groups 25 and 26 in
	 * two variants each. For part 0, only the first entry met across all segments is loaded,
	 * because hasFirst stays at 1 afterwards.
	 */
	private static void buildLayer() {
		int seg, partIdx, partEntry, hasFirst = 0;
		int flag;
		ShapeDataReader shape;
		for (seg = 0; seg < segmentCount; seg++) {
			GameController.collectGarbage();
			new StringBuffer().append("seg ").append(seg).append(":").append(Runtime.getRuntime().freeMemory() >> 10).append(" K free").toString();
			shape = getSegment(seg);
			for (partIdx = 0; partIdx < shape.getPartCount(); partIdx++) {
				for (partEntry = 0; partEntry < shape.getFrameSize(partIdx); partEntry++) {
					flag = shape.getPartRef(partIdx, partEntry);
					// Same variant rule as drawTile: type 3 cells without a paper route load
					// variant 2.
					if (shape.getMappedValue(partIdx, partEntry, 22) == 3 && !hasPaperRoute(seg)) {
						flag = 2;
					}
					if (partIdx != 0 || hasFirst == 0) {
						loadGroup(shape.getPartHeight(partIdx, partEntry), flag);
					}
					if (partIdx == 0) {
						hasFirst = 1;
					}
				}
			}
		}
		loadGroup(25, 1);
		loadGroup(25, 2);
		loadGroup(26, 2);
		loadGroup(26, 1);
		return;
	}

	/**
	 * Creates WaypointObjects for the type 2 parts of one segment. Cells are filtered by day
	 * variant, pickup quotas and segment flags, and cells that already have an object are skipped.
	 */
	private static void loadObjectsForSegment(int seg) {
		new StringBuffer().append("loadObjectsForNextSegment(").append(seg).append(")").toString();
		int row, col, slot = 0;
		int keyCount = 0;
		for (row = 0; row < getSegment(seg).getPartCount(); row++) {
			for (col = 0; col < getSegment(seg).getFrameSize(row); col++) {
				if (getSegment(seg).getPartType(row, col) == 2) {
					int kind;
					int variant;
					ShapeDataReader shape = getSegment(seg);
					int row2 = row;
					int col2 = col;
					// Outside gameMode 0 the flag field depends on classicDayCount: days 0 to 5 map to
					// fields 12, 11, 17, 16, 15 and 14, and later days use 13. In gameMode 0,
					// field 13 is always used.
					if (gameMode != 0) {
						switch (classicDayCount) {
							case 0:
								variant = 12;
								break;
							case 1:
								variant = 11;
								break;
							case 2:
								variant = 17;
								break;
							case 3:
								variant = 16;
								break;
							case 4:
								variant = 15;
								break;
							case 5:
								variant = 14;
								break;
							default:
								variant = 13;
								break;
						}
					} else {
						variant = 13;
					}
					if (shape.getMappedValue(row2, col2, variant) == 1) {
						// Cells with a kind in field 18 appear only at streetType 3. Kinds 2 and 3
						// are dropped while their quota is above 0, and kind 5 cells stop once
						// keyCount passes getQuota(1).
						if ((kind = getSegment(seg).getMappedValue(row, col, 18)) > 0) {
							if (streetType != 3) {
								continue;
							}
							switch (kind) {
								case 2:
								case 3:
									if (getQuota(kind) > 0) {
										continue;
									}
									break;
								case 5:
									keyCount++;
									if (keyCount > getQuota(1)) {
										continue;
									}
									break;
								default:
									break;
							}
						}
						if (getSegment(seg).getMappedValue(row, col, 22) == 2) {
							int subKind = getSegment(seg).getMappedValue(row, col, 7);
							int subType;
							// Subtype 4 needs lifePickupSlots and subtype 3 needs paperPickupSlots. An
							// index outside 0 to segmentCount - 1 counts as unset and drops the
							// cell.
							if ((subType = getSegment(seg).getMappedValue(row, col, 0)) == 4) {
								if (!(seg >= 0 && seg < segmentCount ? lifePickupSlots[seg] : false)) {
									continue;
								}
							}
							if (subType == 3) {
								if (!(seg >= 0 && seg < segmentCount ? paperPickupSlots[seg] : false)) {
									continue;
								}
							}
							int found = 0;
							int free = -1;
							// The scan runs over every slot, past the holes that removeObjects
							// leaves, for an object already made for this segment, row and
							// column, which prevents duplicates; a new one takes the first empty
							// slot, and none is made when every slot is taken.
							for (slot = 0; slot < objects.length; slot++) {
								if (objects[slot] == null) {
									if (free < 0) {
										free = slot;
									}
								} else if (objects[slot].type == seg && objects[slot].level == row && objects[slot].pathId == col) {
									found = 1;
									break;
								}
							}
							if (found == 0 && free >= 0) {
								slot = free;
								int flag = getSegment(seg).getPartRef(row, col);
								if (subKind == 3) {
									if (!hasPaperRoute(seg)) {
										flag = 2;
									}
								}
								// Subkind 2 always overrides the flag: variant 1 without a paper
								// route, 0 with one.
								if (subKind == 2) {
									if (!hasPaperRoute(seg)) {
										flag = 1;
									} else {
										flag = 0;
									}
								}
								objects[slot] = new WaypointObject(getSegment(seg).getPartHeight(row, col), flag, seg, row, col);
							}
						}
					}
				}
			}
		}
		return;
	}

	/**
	 * Clears objects for which isType matches first - 1 or last + 1, the segments just outside the
	 * given range.
	 */
	private static void removeObjects(int first, int last) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && (objects[i].isType(first - 1) || objects[i].isType(last + 1))) {
				objects[i] = null;
			}
		}
		return;
	}

	private static void updateObjects(int ticks) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				// While a menu is active, objects are frozen and their needsRedraw flag is cleared
				// instead of being updated.
				if (isMenuActive() == false) {
					objects[i].update(ticks);
				} else {
					objects[i].changed = false;
				}
			}
		}
		return;
	}

	/**
	 * Uses fixed-point X, with the screen height scaled by 1024 as the distance unit. The window
	 * reaches a full screen height ahead of the player and a quarter behind, bounds excluded; for
	 * height 208 that is 212992 ahead and 53248 behind.
	 */
	public static boolean isNearPlayer(int worldX) {
		if (worldX < actors[0].x + (GameController.screenHeight << 10) &&
			worldX > actors[0].x - (GameController.screenHeight << 10) / 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Linear search by segment, row and column; returns null when no live object matches.
	 */
	private static WaypointObject findObject(int seg, int row, int col) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				GameObject candidate;
				if (((seg == (candidate = objects[i]).type) && row == candidate.level && col == candidate.pathId) != false) {
					return objects[i];
				}
			}
		}
		return null;
	}

	/**
	 * Writes the world point of the part 2 entry whose field 10 is 3. If several match the last
	 * wins, and point is left untouched when none does.
	 */
	public static void getSegmentPoint(int seg, int[] point) {
		ShapeDataReader shape = getSegment(seg);
		for (int part = 0; part < shape.getFrameSize(2); part++) {
			if (shape.getMappedValue(2, part, 10) == 3) {
				point[0] = getCellX(seg, 2, part);
				point[1] = getCellY(seg, 2, part);
			}
		}
	}

	/**
	 * Returns the Y of the field 10 type 4 marker in the last column, or that column's base Y when
	 * it has none.
	 */
	private static int findExitX() {
		ShapeDataReader shape = getSegment(segmentCount - 1);
		for (int i = 0; i < shape.getFrameSize(2); i++) {
			if (shape.getMappedValue(2, i, 10) == 4) {
				return getCellY(segmentCount - 1, 2, i);
			}
		}
		return segmentStarts[segmentCount - 1];
	}

	/**
	 * Scans segments in order and returns the Y of the first type 5 marker, or -1 if there is
	 * none.
	 */
	private static int findStartX() {
		for (int seg = 0; seg < segmentCount; seg++) {
			ShapeDataReader shape = getSegment(seg);
			for (int part = 0; part < shape.getFrameSize(2); part++) {
				if (shape.getMappedValue(2, part, 10) == 5) {
					return getCellY(seg, 2, part);
				}
			}
		}
		return -1;
	}

	/**
	 * Like findStartX but for type 6 markers. The -1 result is what drawSegmentEdge tests for
	 * through bonusEndDistance.
	 */
	private static int findCheckpointX() {
		for (int seg = 0; seg < segmentCount; seg++) {
			ShapeDataReader shape = getSegment(seg);
			for (int part = 0; part < shape.getFrameSize(2); part++) {
				if (shape.getMappedValue(2, part, 10) == 6) {
					return getCellY(seg, 2, part);
				}
			}
		}
		return -1;
	}

	// Horizontal offset of a point from the street edge line of the active segment
	public static int interpolateX(int x, int y) {
		int x1 = 1;
		int y1 = 1;
		int x0 = 0;
		int y0 = 0;
		int part;
		ShapeDataReader shape = getSegment(cameraSegment);
		for (part = 0; part < shape.getFrameSize(2); part++) {
			int partType;
			if ((partType = shape.getMappedValue(2, part, 10)) == 1) {
				x1 = getCellX(cameraSegment, 2, part);
				y1 = getCellY(cameraSegment, 2, part);
			}
			if (partType == 2) {
				x0 = getCellX(cameraSegment, 2, part);
				y0 = getCellY(cameraSegment, 2, part);
			}
		}
		return x - x0 - ((x1 - x0) * (y - y0)) / (y1 - y0);
	}

	/**
	 * Segment 0 gets no edge. Middle segments get an 80-unit bar placed 147 units above the
	 * previous segment's base Y. The last segment greys everything above finishDistance, and adds a
	 * checkpoint bar and fill when bonusEndDistance is not -1.
	 */
	private static void drawSegmentEdge(int seg) {
		int edgeX;
		int barH;
		int barY;
		if (seg > 0) {
			if (seg != segmentCount - 1) {
				edgeX = segmentStarts[seg - 1] + 147;
				// -interpolateX(0, y) is the edge line's X at height y, so the bar ends where it
				// meets the street edge.
				drawBar(toScreenX(-interpolateX(0, edgeX)), toScreenY(edgeX), 80, false);
			} else {
				int bestPos = finishDistance;
				edgeX = -interpolateX(0, bestPos);
				graphics.setColor(0xaaaaaa);
				fillRect(streetBounds[0], streetBounds[1], streetBounds[2], toScreenY(bestPos) - streetBounds[1]);
				graphics.setColor(0xbbbbff);
				fillRect(streetBounds[0], toScreenY(bestPos) - 3, toScreenX(edgeX), 2);
				if (bonusEndDistance != -1) {
					drawBar(toScreenX(-interpolateX(0, bonusEndDistance)), toScreenY(bonusEndDistance), bonusEndDistance - bonusStartDistance, true);
					barH = toScreenY(bonusEndDistance) - streetBounds[1];
					// The fill starts at the finishDistance line but never above the street top. Its
					// height is capped at the street height.
					barY = toScreenY(bestPos) < streetBounds[1] ? streetBounds[1] : toScreenY(bestPos);
					if (barH > streetBounds[3]) {
						barH = streetBounds[3];
					}
					graphics.setColor(0x997788);
					fillRect(streetBounds[0], barY, streetBounds[2], barH);
				}
			}
		}
		return;
	}

	/**
	 * Grey body below a 2-pixel light top strip and a 1-pixel dark line. With toRight the top
	 * strip spans the full width; otherwise it stops 2 pixels short of endX.
	 */
	private static void drawBar(int endX, int barY, int barH, boolean toRight) {
		graphics.setColor(0xaaaaaa);
		fillRect(streetBounds[0], barY + 2, streetBounds[2], barH - 2);
		graphics.setColor(0xbbbbff);
		int rightX = toRight ? streetBounds[0] + streetBounds[2] : endX;
		fillRect(streetBounds[0], barY, rightX - 2, 2);
		fillRect(streetBounds[0], barY + barH, endX - barH, 2);
		graphics.setColor(0x3333ff);
		fillRect(streetBounds[0], barY, rightX, 1);
		return;
	}

	/**
	 * Type 1 objects in state 5 or 3 are removed. Type 2 objects in state 5 are put back at their
	 * cell (WaypointObject.reset), and their state, timer and activation flag
	 * are reset so they can be used again.
	 */
	public static void updateDynamicObjects() {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				if (objects[i].isExpired()) {
					objects[i] = null;
				} else if (objects[i].getObjectAttribute(0) == 2 && objects[i].state == 5) {
					objects[i].reset();
				}
			}
		}
		return;
	}

	// Flag bits start after a four-byte header
	private static boolean isBitSet(byte[] bytes, int bit) {
		// For example, bit 11 reads byte 4 + 1 = 5 with mask 1 << 3 = 8.
		if ((bytes[4 + bit / 8] & 1 << bit % 8) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static int readShort(byte[] bytes) {
		// Big-endian, unsigned: bytes 2 and 3 holding 0x01 and 0x02 give 258, and the mask keeps
		// results in 0 to 65535.
		return 0xffff & (short) (bytes[2] << 8 & 0xff00 | bytes[3] & 0xff);
	}

    private static int runState(int state) {
        int next = 0;
        switch (state) {
            case 41: {
                String info = replaceAll(infoText, "|", "\n");
                String[] fillArgs = {String.valueOf(cursorX), String.valueOf(frameCount / 1000)};
                info = formatMessage(info, fillArgs);
                String t_time = "";
                String t_left = "";
                String t_games = "";
                String msg;
                if (gameLimit == 0 && cursorX == 0 && frameCount == 0) {
                    gameLimit = 1;
                    t_games = gameLimit + getString(570360145);
                    msg = info + "\n" + t_games;
                } else {
                    if (frameCount != 0) {
                        t_time = frameCount / 1000 + getString(570360143);
                    }
                    if (cursorX != 0) {
                        t_left = getString(570360144) + cursorX;
                    }
                    if (gameLimit != 0) {
                        t_games = gameLimit + getString(570360145);
                    }
                    msg = info + "\n" + t_left + "\n" + t_time + "\n" + t_games;
                }
                showPanel(msg, null, activeFont);
                setSoftKeyLabels(3);
                next = 41;
                break;
            }
            case 20: {
                if (screenState != 23 && screenState != 19) {
                    break;
                }
                // all demo plays used up: show the expiry text
                if (bonusCount > 0 && cursorX <= 0 && !isPaused) {
                    cachedLabel = labelBack;
                    next = runState(43);
                } else {
                    next = runState(41);
                }
                break;
            }
            case 43: {
                if (cachedLabel == null) {
                    cachedLabel = infoText;
                }
                statusText = cachedLabel;
                menuIndex = screenState;
                next = runState(42);
                break;
            }
            case 42: {
                hasFocus2 = "1".equals(GameController.wapType);
                if (hasFocus2) {
                    if (GameController.featureFlags[1]) {
                        confirmYesState = 52;
                    } else {
                        confirmYesState = 47;
                    }
                    menuItems1[0] = statusText;
                    if (menuIndex >= 100 && screenState != 18) {
                        confirmNoState = 49;
                    } else {
                        confirmNoState = 18;
                    }
                    debugText = demoUrl;
                    next = 40;
                } else {
                    showPanel(statusText, null, activeFont);
                    if (menuIndex >= 100) {
                        setSoftKeyLabels(1);
                    } else {
                        setSoftKeyLabels(2);
                    }
                    next = 42;
                }
                break;
            }
            case 44: {
                showPanel(labelScores, null, activeFont);
                setSoftKeyLabels(2);
                next = 44;
                break;
            }
            case 52: {
                isPaused2 = true;
                String msg = replaceAll(footerText, "|", "\n");
                String[] np = {demoUrl};
                msg = formatMessage(msg, np);
                showPanel(msg + "\n\n" + formatPhoneNumber(), null, activeFont);
                setSoftKeyLabels(3);
                next = 52;
                break;
            }
            case 53: {
                String msg = musicOn ? infoText2 : phoneNumberFail;
                showPanel(msg, null, activeFont);
                setSoftKeyLabels(1);
                next = 53;
                break;
            }
            case 54: {
                showPanel(helpText, null, activeFont);
                setSoftKeyLabels(2);
                next = 54;
                break;
            }
        }
        return next;
    }

    public static void loadConfig()
    {
        isPaused = false;
        demoUrl = GameController.getProperty("Glu-Demo-URL", (String) null);
        menuItems1[3] = GameController.getProperty("Glu-Demo-Menu", getString(570360336));
        String playLimit = GameController.getProperty("Glu-Demo-Play-Limit", "0");
        bonusCount = Integer.parseInt(playLimit);
        String gameTimeLimit = GameController.getProperty("Glu-Demo-Time-Limit", "0");
        frameCount = Integer.parseInt(gameTimeLimit);
        String playLimit2 = GameController.getProperty("Glu-Demo-Game-Limit", "0");
        gameLimit = Integer.parseInt(playLimit2);
        String text = GameController.getProperty("Glu-Demo-Info-Text", getString(570360296));
        infoText = text;
        String playExp = GameController.getProperty("Glu-Demo-Play-Exp", getString(570360328));
        labelBack = playExp;
        String timeExpPrompt = GameController.getProperty("Glu-Demo-Time-Exp-Prompt", getString(570360333));
        expectedTitle = timeExpPrompt;
        String upgradePrompt = GameController.getProperty("Glu-Demo-Upgrade-Prompt", getString(570360326));
        labelOptions = upgradePrompt;
        String unavailableText = GameController.getProperty("Glu-Demo-Unavailable-Txt", getString(570360324));
        labelScores = unavailableText;
        GameController.getProperty("Glu-AP-Subscribe", (String) null);
        GameController.getProperty("Glu-AP-Unlimited", (String) null);
        String apUrl = GameController.getProperty("Glu-AP-URL", (String) null);
        hintText = apUrl;
        String phoneText = GameController.getProperty("Glu-AP-Phone-Number-Text", (String) null);
        footerText = phoneText;
        String phoneError = GameController.getProperty("Glu-AP-Phone-Number-Error", (String) null);
        helpText = phoneError;
        String phoneSucceed = GameController.getProperty("Glu-AP-Phone-Number-Succeed", (String) null);
        infoText2 = phoneSucceed;
        String phoneFail = GameController.getProperty("Glu-AP-Phone-Number-Fail", (String) null);
        phoneNumberFail = phoneFail;
        String pricePoint = GameController.getProperty("Glu-Price-Point", "0");
        coinCount = Integer.parseInt(pricePoint);
    }

    public static void restorePlaysLeft()
    {
        if (hasStore(2)) {
            byte[] record = readStore(2);
            cursorX = record[0];
        } else {
            cursorX = bonusCount;
        }
    }

    private static int stepState(int delta) {
        boolean keyB = isInputSet(8388608) || isInputSet(2097152);
        boolean keyA = isInputSet(16) || isInputSet(4194304);
        int next = 0;
        if (screenState >= 100 && playState == 101 && frameCount > 0) {
            idleTicks += delta;
            boolean timeUp = false;
            if (GameController.busyCount == 0 && idleTicks > frameCount) {
                timeUp = true;
            }
            boolean popupDone = false;
            if (timeUp) {
                cachedLabel = expectedTitle;
                popupDone = true;
            }
            if (popupDone) {
                cachedLabel = expectedTitle;
                next = 43;
            }
            return next;
        }
        switch (screenState) {
            case 41:
                if (keyA) {
                    stateStackSize = 0;
                    elapsedTicks2 = 0;
                    AbstractSound.stopAll();
                    if (!isPaused && cursorX > 0) { --cursorX; byte[] one = { (byte) cursorX }; writeStore(2, one); isPaused = true; }
                    next = 20;
                }
                break;
            case 42:
                if ((menuIndex >= 100) ? keyA : keyB) {
                    boolean skipUpgrade = !hasFocus2 && menuIndex >= 100;
                    next = skipUpgrade ? 49 : 18;
                }
                break;
            case 43:
                if (keyA) {
                    if (!GameController.featureFlags[1]) next = 42;
                    else next = 52;
                }
                break;
            case 53:
                if (keyA) next = 49;
                break;
            case 54:
                if (keyB) next = 52;
                break;
            case 52:
                // The 5 key also carries the fire bit; here it types its digit.
                if (keyA && !isInputSet(32768)) {
                    if (new String(GameController.charBuffer).trim().length() == 10) {
                        String phone = new String(GameController.charBuffer);
                        String cfgCheckUrl = hintText + "type=" + "non_mrc" + "&" + "gid" + "=" + String.valueOf(GameController.mrcGameId)
                            + (coinCount != 0 ? "&" + "did" + "=" + coinCount : "");
                        if (phone != "") cfgCheckUrl = cfgCheckUrl + "&" + "phNo" + "=" + phone;
                        if (!GameController.wapType.equals("1")) cfgCheckUrl = cfgCheckUrl + "&" + "placeHolder" + "=" + null;
                        musicOn = queryFlag(cfgCheckUrl);
                        next = 53;
                    } else {
                        next = 54;
                    }
                } else if (keyB) {
                    next = 18;
                } else {
                    // phone number entry; fadeAlpha is the cursor into the ten-digit buffer
                    char digit = ' ';
                    if (isInputSet(512)) {
                        if (fadeAlpha != 9 && fadeAlpha > 0 || fadeAlpha == 9 && GameController.charBuffer[fadeAlpha] == ' ') fadeAlpha--;
                        GameController.charBuffer[fadeAlpha] = ' ';
                    } else {
                        if      (isInputSet(1048576)) digit = '0';
                        else if (isInputSet(524288))  digit = '1';
                        else if (isInputSet(262144))  digit = '2';
                        else if (isInputSet(131072))  digit = '3';
                        else if (isInputSet(65536))   digit = '4';
                        else if (isInputSet(32768))   digit = '5';
                        else if (isInputSet(16384))   digit = '6';
                        else if (isInputSet(8192))    digit = '7';
                        else if (isInputSet(4096))    digit = '8';
                        else if (isInputSet(2048))    digit = '9';
                        if (digit != ' ') {
                            GameController.charBuffer[fadeAlpha++] = digit;
                            if (fadeAlpha > 9) fadeAlpha = 9;
                        }
                    }
                    next = 52;
                }
                break;
        }
        return next;
    }

    // Tries the request up to three times; a reply starting with '0' means success, '1' failure.
    private static boolean queryFlag(String cfgCheckUrl) {
        DataInputStream urlCfgInput = null;
        int retryCount = 0;
        while (true) {
            try {
                String[][] headers = {
                    { "User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0" },
                    { "Content-Type", "application/octet-stream" },
                    { "Connection", "close" }
                };
                urlCfgInput = openHttpStream(cfgCheckUrl, headers);
                if (urlCfgInput == null) {
                    retryCount++;
                    if (retryCount > 2) {
                        return false;
                    }
                } else {
                    byte[] buffer = new byte[6];
                    urlCfgInput.read(buffer);
                    switch (buffer[0]) {
                    case 48:
                        return true;
                    case 49:
                        return false;
                    }
                    retryCount++;
                    if (retryCount <= 2) continue;
                    return false;
                }

            } catch (Exception e) {
                retryCount++;
                if (retryCount > 2) {
                    return false;
                }
            } finally {
                try {
                    if (urlCfgInput != null) {
                        urlCfgInput.close();
                    }
                } catch (Exception e) { return false; }
            }
        }
    }

    private static String formatPhoneNumber() {
        String msg = "1 - (";
        try {
            for (int i = 0; i < 3; i++) msg = msg + GameController.charBuffer[i];
            msg = msg + ") ";
            for (int i = 3; i < 6; i++) msg = msg + GameController.charBuffer[i];
            msg = msg + " - ";
            for (int i = 6; i < 10; i++) msg = msg + GameController.charBuffer[i];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return msg;
    }


    public static void setGraphics(Graphics pixelBuffer) { GameCore.graphics = pixelBuffer; }

    public static void createBackBuffer(int width, int height)
    {
        backBuffer = null;
        backBuffer = Image.createImage(width, height);
        offscreenGraphics = backBuffer.getGraphics();
    }

    public static int getColor()
    {
        return graphics.getColor();
    }

    public static void setColor(int color)
    {
        graphics.setColor(color);
    }

    public static void setFont(Font font)
    {
        graphics.setFont(font);
    }

    public static int getClipX()
    {
        return graphics.getClipX();
    }

    public static int getClipY()
    {
        return graphics.getClipY();
    }

    public static int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public static int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public static void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    private static void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    private static void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    private static void drawRoundRect(int x, int y, int w, int h)
    {
        graphics.drawRoundRect(x, y, w, h, 20, 20);
    }

    public static void drawChars(char[] data, int offset, int length, int x, int y)
    {
        graphics.drawChars(data, offset, length, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public static void drawImage(Image img, int x, int y, int anchor)
    {
        graphics.drawImage(img, x, y, anchor);
    }

    public static void drawRegion(Image img, int x_src, int width, int height, int transform, int x_dest, int y_dest)
    {
        graphics.drawRegion(img, x_src, 0, width, height, transform, x_dest, y_dest, Graphics.LEFT | Graphics.TOP);
    }

    private static DataInputStream openHttpStream(String url, String[][] headers)
    {
        DataInputStream stream = null;

        try
        {
            HttpConnection connection =
                (HttpConnection) Connector.open(url);
            connection.setRequestMethod("GET");

            for (int i = 0; i < headers.length; i++)
            {
                if (headers[i] != null)
                {
                    connection.setRequestProperty(headers[i][0], headers[i][1]);
                }
            }

            int status = connection.getResponseCode();

            if (status == HttpConnection.HTTP_OK)
            {
                InputConnection avatarConnection = (InputConnection) connection;
                DataInputStream tempStream = avatarConnection.openDataInputStream();
                ByteArrayOutputStream bublBuffer = new ByteArrayOutputStream();
                int ch;

                while ((ch = tempStream.read()) != -1)
                {
                    bublBuffer.write(ch);
                }

                byte[] data = bublBuffer.toByteArray();
                bublBuffer.close();
                tempStream.close();

                ByteArrayInputStream bublBuffStream = new ByteArrayInputStream(data);
                stream = new DataInputStream(bublBuffStream);
            }

            if (connection != null)
            {
                connection.close();
            }
        }
        catch (Exception e)
        {
        }

        return stream;
    }

    public static DataInputStream openUrl(String url, String[][] headers)
    {
        return openHttpStream(url, headers);
    }

    private static byte[] readBytes(DataInputStream stream, int size) throws IOException
    {
        byte[] data = new byte[size];
        stream.readFully(data);
        return data;
    }

    private static short writeShort(byte[] to, int offset, short value)
    {
        to[offset]     = (byte)(value >> 8);
        to[offset + 1] = (byte) value;
        return value;
    }

    // reads "key:value" lines from a resource into the table
    private static void loadProperties(Hashtable properties, String path)
    {
        InputStream stream = properties.getClass().getResourceAsStream(path);

        if (stream == null)
        {
            return;
        }

        InputStreamReader reader = new InputStreamReader(stream);
        StringBuffer lineBuffer = new StringBuffer();
        int ch;

        while (true)
        {
            try
            {
                if ((ch = reader.read()) == -1)
                {
                    reader.close();
                    return;
                }

                if (ch == 10)
                {
                    String line = lineBuffer.toString().trim();
                    lineBuffer.setLength(0);
                    int index = line.indexOf(58);
                    properties.put(line.substring(0, index), line.substring(index + 1));
                }
                else
                {
                    lineBuffer.append((char) ch);
                }
            }
            catch (IOException ex)
            {
                return;
            }
            catch (Exception ex)
            {
            }
        }
    }

    public static byte[] loadResource(int reference)
    {
        if ((reference & 0x1F000000) == 0x06000000)
        {
            int referenceLow15 = reference & 0x7FFF;
            if ((reference & 0xFF0000) == 0)
            {
                // composite resource: a base resource with a patch copied in at offset 41
                int baseId = indexIds[referenceLow15];
                int patchId = indexIds[referenceLow15 + 2];
                byte[] baseRes = loadResource(baseId);
                byte[] patchRes = loadBytes(patchId);

                if (patchRes == null)
                {
                    return baseRes;
                }

                byte[] mergedRes = new byte[baseRes.length];
                System.arraycopy(baseRes, 0, mergedRes, 0, baseRes.length);
                System.arraycopy(patchRes, 0, mergedRes, 41, patchRes.length);

                return mergedRes;
            }
        }

        return loadBytes(reference);
    }

    /* sine of an angle in degrees, scaled so that 1.0 is 1024
     * (table values range from 0 to 256, shifted left by 2)
     */
    static int sinLookup(int i)
    {
        boolean negative = false;
        boolean bigone = false;
        if (i < 0)
        {
            negative = true;
            i = -i;
        }

        // fold i into 0..90
        while (i >= 360)
            i -= 360;

        if (i > 180)
        {
            bigone = true;
            i = 360 - i;
        }

        if (i > 90 && i <= 180)
        {
            i = 180 - i;
        }

        int result;

        i = (i * 90)/90;

        if (i < 90)
        {
            if (sinx == null)
            {
                sinx = new byte[91];
                sinx[0] = 0;
                sinx[1] = 4;
                sinx[2] = 8;
                sinx[3] = 13;
                sinx[4] = 17;
                sinx[5] = 22;
                sinx[6] = 26;
                sinx[7] = 31;
                sinx[8] = 35;
                sinx[9] = 40;
                sinx[10] = 44;
                sinx[11] = 48;
                sinx[12] = 53;
                sinx[13] = 57;
                sinx[14] = 61;
                sinx[15] = 66;
                sinx[16] = 70;
                sinx[17] = 74;
                sinx[18] = 79;
                sinx[19] = 83;
                sinx[20] = 87;
                sinx[21] = 91;
                sinx[22] = 95;
                sinx[23] = 100;
                sinx[24] = 104;
                sinx[25] = 108;
                sinx[26] = 112;
                sinx[27] = 116;
                sinx[28] = 120;
                sinx[29] = 124;
                sinx[30] = -128;
                sinx[31] = -125;
                sinx[32] = -121;
                sinx[33] = -117;
                sinx[34] = -113;
                sinx[35] = -110;
                sinx[36] = -106;
                sinx[37] = -102;
                sinx[38] = -99;
                sinx[39] = -95;
                sinx[40] = -92;
                sinx[41] = -89;
                sinx[42] = -85;
                sinx[43] = -82;
                sinx[44] = -79;
                sinx[45] = -75;
                sinx[46] = -72;
                sinx[47] = -69;
                sinx[48] = -66;
                sinx[49] = -63;
                sinx[50] = -60;
                sinx[51] = -58;
                sinx[52] = -55;
                sinx[53] = -52;
                sinx[54] = -49;
                sinx[55] = -47;
                sinx[56] = -44;
                sinx[57] = -42;
                sinx[58] = -39;
                sinx[59] = -37;
                sinx[60] = -35;
                sinx[61] = -33;
                sinx[62] = -30;
                sinx[63] = -28;
                sinx[64] = -26;
                sinx[65] = -24;
                sinx[66] = -23;
                sinx[67] = -21;
                sinx[68] = -19;
                sinx[69] = -18;
                sinx[70] = -16;
                sinx[71] = -14;
                sinx[72] = -13;
                sinx[73] = -12;
                sinx[74] = -10;
                sinx[75] = -9;
                sinx[76] = -8;
                sinx[77] = -7;
                sinx[78] = -6;
                sinx[79] = -5;
                sinx[80] = -4;
                sinx[81] = -4;
                sinx[82] = -3;
                sinx[83] = -2;
                sinx[84] = -2;
                sinx[85] = -1;
                sinx[86] = -1;
                sinx[87] = -1;
                sinx[88] = -1;
                sinx[89] = -1;
                sinx[90] = -1;
            }

            // table bytes are unsigned
            result = sinx[i];
            result = (result < 0 ? result + 256 : result);
        }
        else
        {
            result = 256;
        }

        if (bigone)
            result = -result;

        if (negative)
            result = -result;

        return result << 2;
    }

    public static final int sin(int fp_i)
    {
        int i = fp_i >> 10;

        return sinLookup(i);
    }

    public static final int cos(int fp_i)
    {
        int i = fp_i + 90*1024;
        i = i >> 10;

        return sinLookup(i);
    }

    private static int randomRange(int i, int j)
    {
        if (i == j)
            return i;

        return (i + ((random.nextInt() >>> 1)/(Integer.MAX_VALUE/(j-i)+1)));
    }

    public static int binarySearch(int[] valArray, int val, int maxhalf)
    {
        // a negative maxhalf searches the whole array
        if (maxhalf < 0)
        {
            maxhalf = valArray.length - 1;
        }

	    int ihalf = 0;

	    while (ihalf <= maxhalf)
        {
	        int inext = (ihalf + maxhalf) >> 1;

		    int test = valArray[inext];

		    if (val < test)
            {
                maxhalf = inext - 1;
            }
            else if (val > test)
            {
                ihalf = inext + 1;
            }
            else
            {
                return (int)inext;
            }
        }

	    return -1;
    }

    public static void pause(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
            GameController.gameThread = null;
        }
    }

    private static String storeName(int id)
    {
        return new StringBuffer().append(String.valueOf("paperboy")).append("_").append(String.valueOf(id)).toString();
    }

    public static void deleteStore(int id)
    {
        try
        {
            RecordStore.deleteRecordStore(storeName(id));
        }
        catch (Exception e)
        {
        }
    }

    public static boolean hasStore(int id)
    {
        RecordStore recordstore = null;
        int records = 0;
        try
        {
            recordstore = RecordStore.openRecordStore(storeName(id), false);
            records = recordstore.getNumRecords();
        }
        catch (Exception e)
        {
        }
        closeStore(recordstore);
        return (records != 0);
    }

    public static byte[] readStore(int id)
    {
        RecordStore recordstore = null;
        byte[] bytes = null;
        try
        {
            recordstore = RecordStore.openRecordStore(storeName(id), false);
            bytes = recordstore.getRecord(1);
        }
        catch (Exception e)
        {
        }
        closeStore(recordstore);
        return bytes;
    }

    public static boolean writeStore(int id, byte[] data)
    {
        boolean result = false;
        RecordStore recordstore = null;
        String name = storeName(id);

        try
        {
            try
            {
                try
                {
                    recordstore = RecordStore.openRecordStore(name, false);
                }
                catch (Exception e)
                {
                    closeStore(null);
                    recordstore = RecordStore.openRecordStore(name, true);
                }
                recordstore.setRecord(1, data, 0, data.length);
                result = true;
            }
            catch (InvalidRecordIDException e)
            {
                // first save: the record does not exist yet
                recordstore.addRecord(data, 0, data.length);
                result = true;
            }
        }
        catch (Exception e)
        {
        }

        closeStore(recordstore);
        return result;
    }

    private static void closeStore(RecordStore recordstore)
    {
        if (recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch (Exception e)
            {
            }
        }
    }

    // replaces %0s, %1s, ... with the arguments, then "%s" with "s"
    private static String formatMessage(String formatString, String[] args)
    {
        for (int i = 0; i < args.length; i++)
        {
            formatString = replaceAll(formatString, new StringBuffer().append("%").append(i).append("s").toString(), args[i]);
        }

        formatString = replaceAll(formatString, "%s", "s");

        return formatString;
    }

    private static int idleTicks;
    private static String hintText;
    private static String expectedTitle;
    private static String debugText;
    private static boolean hasFocus2;
    private static char[] rightSoftKeyLabel;
    private static String helpText;
    private static boolean musicOn;
    private static String infoText2;
    private static char[] backLabel;
    private static String phoneNumberFail;
    private static byte[] sinx;
    private static int elapsedTicks2;
    private static boolean isPaused2;
    private static BitmapFont messageTextFont;
    private static int[] indexIds;
    private static BitmapFont activeFont;
    public static int rightSoftKeyCode;
    public static int leftSoftKeyCode;
    public static int backKeyCode;
	private static int stateTimer;
	/**
	 * Built at class load, so it holds whatever screen size GameController reports at that moment.
	 */
	private static int[] screenClip = {0, 0, GameController.screenWidth, GameController.screenHeight};
	private static int viewMode;
	private static GameObject[] entities;
	private static int[] entityState;
	private static int entityCount;
	private static int activeEntity;
	private static int spawnTimer;
	private static int spawnIndex;
	private static int selectedEntity = -1;
	private static int fixedScale = 56320;
	private static int[] valueTable;
	private static int[][] levelTable;
	private static int levelIndex;
	private static String subtitleText;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static boolean textVisible;
	private static int textTimer;
	/**
	 * Three parallel timer arrays indexed by slot; a period of 0 makes the slot one-shot and a
	 * positive period makes it repeat.
	 */
	private static boolean[] timerActive;
	private static int[] timerRemaining;
	private static int[] timerPeriod;
	/** clip rectangles saved by saveClip(), four values each */
	private static int[] clipStack;
	private static int clipStackSize;
	/**
	 * Presses latched by the last swapInputState; isInputSet reads only this, so a press becomes
	 * visible one swap after it arrives.
	 */
	private static int previousState;
	/**
	 * Keys currently held; any key release in handleKey clears the whole mask, not just the
	 * released key.
	 */
	private static int heldKeysMask;
	/**
	 * Presses collected since the last swapInputState.
	 */
	private static int keyPressedMask;
	private static boolean isNokiaSeries40;
	private static char[] leftSoftKeyLabel;
	private static char[] menuLabel;
	private static char[] okLabel;
	private static int leftSoftKeyFrame;
	private static int rightSoftKeyFrame;
	private static int leftCommandPriority;
	private static int rightCommandPriority;
	/** pairs of key codes: original, replacement */
	/**
	 * Used only as a reference marker for "no label": handleKey and setSoftKeyLabels compare label
	 * arrays against it with != rather than by content.
	 */
	private static char[] noLabel;
	public static boolean cheatActive;
	private static int menuState;
	private static boolean isBackgroundShown;
	/**
	 * Width of the highlight animation taken from its computed bounds; drawMenu places the state 0
	 * and 1 box to the right of it.
	 */
	private static int messageLeft;
	/**
	 * Width in pixels of the message box, set by advanceMenu.
	 */
	private static int messageWidth;
	private static FrameSequencer backgroundAnimation;
	private static FrameSequencer highlightAnimation;
	/**
	 * Five message-id slots; -1 marks an empty slot, and the first -1 ends the queue for
	 * advanceMenu.
	 */
	private static int[] menuEntries;
	/**
	 * Wrapped lines from the active font; drawMenu passes row 0 plus one value from rows 1 and 2
	 * per line, so the length of row 1 is the line count.
	 */
	private static char[][] wrappedText;
	private static int menuRow;
	private static BitmapFont messageTitleFont;
	private static int textIndent;
	/**
	 * Time accumulated since the current message was shown; updateMenuTimer closes state 6
	 * messages once it reaches 2000.
	 */
	private static BitmapFont messagePromptFont;
	/**
	 * Ten parallel effect slots; a type of -1 marks a free slot, and positions are stored shifted
	 * left by 10 bits.
	 */
	 private static int[] effectTypes;
	private static int[] effectTime;
	private static int[] effectValue;
	private static FrameSequencer[] effectAnimations;
	private static boolean retryAllowed;
	private static int classicScore;
	private static boolean[] levelFlags;
	private static int currentClassicStreet;
	private static int maxUnlockedStory;
	private static FrameSequencer cursorAnimation;
	private static int[][] gridData;
	public static boolean useRecordCount;
	private static byte[] recordData;
	private static BitmapFont fontRef;
	private static BitmapFont smallFont;

	/**
	 * Replaces every occurrence by rebuilding the string and searching again from index 0; a null
	 * replacement deletes the matches. Example: ("a-b-c", "-", "+") takes two passes and returns
	 * "a+b+c".
	 */
	private static String replaceAll(String text, String target, String replacement) {
		if (replacement == null) {
			replacement = "";
		}
		int index, from = 0;
		// The search goes on after each replacement, so a replacement holding the target is kept.
		while ((index = text.indexOf(target, from)) != -1) {
			text = new StringBuffer().append(text.substring(0, index)).append(replacement)
					.append(text.substring(index + target.length())).toString();
			from = index + replacement.length();
		}
		return text;
	}

	private static String[] toStringArray(Vector vector) {
		String[] result = new String[vector.size()];
		vector.copyInto(result);
		return result;
	}

	/**
	 * A case-insensitive "true" or exactly "1" gives true; null and everything else give false.
	 */
	public static boolean parseBoolean(String value) {
		if (value != null && ("true".equals(value.toLowerCase()) || "1".equals(value))) {
			return true;
		}
		return false;
	}

	/**
	 * Splits on a single character, and the part after the last separator is always added. The
	 * result therefore has at least one element, and a trailing separator gives a trailing empty
	 * string. Example: "a,,b," with ',' yields "a", "", "b", "".
	 */
	public static String[] splitString(String text, int separator) {
		Vector vector = new Vector();
		int start;
		int index;
		for (start = 0; (index = text.indexOf(separator, start)) != -1; start = index + 1) {
			vector.addElement(text.substring(start, index));
		}
		vector.addElement(text.substring(start));
		return toStringArray(vector);
	}

	private static boolean isMainTimerActive() {
		return timerActive[0];
	}

	/**
	 * Starts the slot as one-shot; callers that want a repeat set timerPeriod afterwards, as
	 * startBlinkTimer does.
	 */
	private static void startTimer(int index, int duration) {
		timerPeriod[index] = 0;
		timerRemaining[index] = duration;
		timerActive[index] = true;
	}

	private static void startBlinkTimer() {
		startTimer(1, 250);
		timerPeriod[1] = 250;
	}

	/** returns true when the timer ran out during this step; repeating timers restart */
	private static boolean updateTimer(int index, int delta) {
		boolean fired = false;
		if (timerActive[index]) {
			timerRemaining[index] -= delta;
			if (timerRemaining[index] <= 0) {
				if (timerPeriod[index] > 0) {
					// A repeating timer adds its period to the overshoot instead of resetting, so
					// drift does not build up. Remaining 30 with delta 50 gives -20, then 230 with
					// the 250 period. Only one firing is reported per call, even if delta spans
					// several periods.
					timerRemaining[index] += timerPeriod[index];
				} else {
					timerActive[index] = false;
				}
				fired = true;
			}
		}
		return fired;
	}

	public static void drawClear(int color) {
		graphics.setColor(color);
		fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
	}

	/**
	 * Pushes the current clip onto clipStack, with clipStackSize as the stack top. Each call
	 * must be matched by one restoreClip, and nesting deeper than the array allows throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void saveClip() {
		clipStack[clipStackSize] = graphics.getClipX();
		clipStack[clipStackSize + 1] = graphics.getClipY();
		clipStack[clipStackSize + 2] = graphics.getClipWidth();
		clipStack[clipStackSize + 3] = graphics.getClipHeight();
		clipStackSize += 4;
	}

	/**
	 * Pops the most recent saveClip entry, so saves and restores must nest in last-in, first-out
	 * order.
	 */
	public static void restoreClip() {
		clipStackSize -= 4;
		setClip(clipStack[clipStackSize], clipStack[clipStackSize + 1],
				clipStack[clipStackSize + 2], clipStack[clipStackSize + 3]);
	}

	public static void resetClip() {
		setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
	}

	/**
	 * reversed swaps the two priorities, but dispatchCommand maps a command to a flag by priority
	 * alone. "+" (leftCommand, priority leftCommandPriority) therefore always yields 20971520, and "-"
	 * always yields 10485760, whichever way reversed is set.
	 */
	public static void initSoftKeys(boolean reversed) {
		softKeysReversed = reversed;
		if (reversed) {
			leftCommandPriority = 2;
			rightCommandPriority = 1;
		} else {
			leftCommandPriority = 1;
			rightCommandPriority = 2;
		}
		softKeySprite = new SpriteImage(loadBytes(33554917));
		okLabel = "OK".toCharArray();
		leftCommand = new Command("+", Command.SCREEN, leftCommandPriority);
		rightCommand = new Command("-", Command.SCREEN, rightCommandPriority);
	}

	/**
	 * Must run once per frame before input is read: presses gathered since the last call become
	 * this frame's input, and the collector starts empty.
	 */
	public static void swapInputState() {
		previousState = keyPressedMask;
		keyPressedMask = 0;
	}

	public static boolean handleKey(int keyCode, boolean pressed) {
		// When the canvas shape contradicts the forced orientation, the key is ignored and false
		// is returned.
		if (GameController.forceOrientation != null && (GameController.forceOrientation.equals("landscape")
				&& GameController.canvas.getHeight() > GameController.canvas.getWidth()
				|| GameController.forceOrientation.equals("portrait")
						&& GameController.canvas.getHeight() < GameController.canvas.getWidth())) {
			return false;
		}

		if (hasRecord && keyTranslationTable != null) {
			// Every pair is checked in order and the loop does not stop at a match, so remaps
			// chain: with pairs (1,2) and (2,3), key 1 becomes 2 and then 3.
			for (int i = 0; i < keyTranslationTable.length; i += 2) {
				if (keyTranslationTable[i] == keyCode) {
					keyCode = keyTranslationTable[i + 1];
				}
			}
		}

		final int keymap = mapKeyToFlag(keyCode);
		if (pressed) {
			int leftDirection = 1;
			int rightDirection = -1;
			if (softKeysReversed) {
				leftDirection = -1;
				rightDirection = 1;
			}
			int direction = 0;
			// The two soft keys are recognised by their code or its negation; softKeysReversed swaps
			// which one sends leftCommand and which sends rightCommand.
			if (keyCode == leftSoftKeyCode || keyCode == -leftSoftKeyCode) {
				direction = leftDirection;
			} else if (keyCode == rightSoftKeyCode || keyCode == -rightSoftKeyCode) {
				direction = rightDirection;
			}
			if (direction != 0) {
				Command c = leftCommand;
				char[] label = leftSoftKeyLabel;
				if (direction == -1) {
					c = rightCommand;
					label = rightSoftKeyLabel;
				}
				// A soft key whose label is the noLabel marker is hidden: the key is swallowed
				// and true is returned without dispatching a command.
				if (label != noLabel) {
					dispatchCommand(c);
				}
				return true;
			}
			// The back key produces the same flag as the "-" command, but only while the
			// right-hand label is set.
			if (keyCode == backKeyCode && rightSoftKeyLabel != noLabel) {
				addInputFlag(10485760);
				return true;
			}
			// Keymaps of exactly 4194304 or 2097152 count only as presses, never as held keys.
			if (keymap != 4194304 && keymap != 2097152) {
				heldKeysMask |= keymap;
			}
			addInputFlag(keymap);
		} else {
			// Any release clears all held keys, and with releaseAllKeys it also clears all pending and
			// latched presses.
			clearInputFlags();
		}

		// False only for keys that mapKeyToFlag left unmapped.
		return keymap != 33554432;
	}

	private static int mapKeyToFlag(int keyCode) {
		// The first branch gives each keypad character one bit: '0' maps to 1048576, each
		// following digit halves it down to '9' at 2048, then '#' gets 1024 and '*' gets 512.
		if (isNokiaSeries40) {
			switch (keyCode) {
			case 35:
				return 1024;
			case 42:
				return 512;
			case 48:
				return 1048576;
			case 49:
				return 524288;
			case 50:
				return 262144;
			case 51:
				return 131072;
			case 52:
				return 65536;
			case 53:
				return 32768;
			case 54:
				return 16384;
			case 55:
				return 8192;
			case 56:
				return 4096;
			case 57:
				return 2048;
			default:
				break;
			}
		} else {
			// The second branch ORs the game-action bit into keys 2, 4, 5, 6 and 8 so they also
			// steer. 262400 is 262144 | 256 (UP), 65600 is 65536 | 64 (LEFT), 16416 is 16384 | 32
			// (RIGHT), 4224 is 4096 | 128 (DOWN), and 16810000 is 32768 | 16777232 (FIRE).
			if (48 == keyCode)
				return 1048576;
			if (49 == keyCode)
				return 524288;
			if (50 == keyCode)
				return 262400;
			if (51 == keyCode)
				return 131072;
			if (52 == keyCode)
				return 65600;
			if (53 == keyCode)
				return 16810000;
			if (54 == keyCode)
				return 16416;
			if (55 == keyCode)
				return 8192;
			if (56 == keyCode)
				return 4224;
			if (57 == keyCode)
				return 2048;
			if (35 == keyCode)
				return 1024;
			if (42 == keyCode)
				return 512;
		}
		int action = 0;
		// getGameAction can throw for a code it doesn't know; the action then stays 0 and the key
		// falls through to the unmapped value.
		try {
			action = GameController.canvas.getGameAction(keyCode);
		} catch (Exception e) {
		}
		// Canvas game-action constants: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8, and GAME_A to
		// GAME_D 9 to 12. Anything else returns 33554432, which handleKey treats as unmapped.
		switch (action) {
		case 1:
			return 256;
		case 2:
			return 64;
		case 5:
			return 32;
		case 6:
			return 128;
		case 8:
			return 16777232;
		case 9:
			return 8;
		case 10:
			return 4;
		case 11:
			return 2;
		case 12:
			return 1;
		default:
			return 33554432;
		}
	}

	/**
	 * True while any bit of flag is held.
	 */
	public static boolean isFlagSet(int flag) {
		if ((heldKeysMask & flag) != 0)
			return true;
		return false;
	}

	/**
	 * True if any bit of flag was pressed before the last swapInputState, so a press is seen for
	 * exactly one frame.
	 */
	public static boolean isInputSet(int flag) {
		if ((previousState & flag) != 0)
			return true;
		return false;
	}

	private static void addInputFlag(int flag) {
		keyPressedMask |= flag;
	}

	/**
	 * Without releaseAllKeys only the held mask is cleared, so presses waiting for the next swap survive.
	 */
	public static void clearInputFlags() {
		heldKeysMask = 0;
		if (releaseAllKeys) {
			heldKeysMask = 0;
			keyPressedMask = 0;
			previousState = 0;
		}
	}

	public static void dispatchCommand(Command cmd) {
		if (cmd != null) {
			int pri;
			if ((pri = cmd.getPriority()) == leftCommandPriority) {
				addInputFlag(20971520);
				return;
			}
			if (pri == rightCommandPriority) {
				addInputFlag(10485760);
			}
		}
	}

	/**
	 * Bits 1 and 4 choose the left label, and bits 2 and 8 choose the right; setting both bits of
	 * a pair, or neither, hides that side. leftSoftKeyFrame and rightSoftKeyFrame hold the frame tag that
	 * drawSoftKeys draws (0, 1, or -1 for none). Bit 8 keeps the right key working but draws
	 * nothing. softKeyHeight takes the sprite height, which drawSoftKeys needs to be above 0.
	 */
	private static void setSoftKeyLabels(int state) {
		switch (state & 5) {
		case 1:
			leftSoftKeyLabel = okLabel;
			leftSoftKeyFrame = 0;
			break;
		case 4:
			leftSoftKeyLabel = menuLabel;
			leftSoftKeyFrame = 0;
			break;
		default:
			leftSoftKeyLabel = noLabel;
			leftSoftKeyFrame = -1;
			break;
		}
		switch (state & 0xa) {
		case 2:
			rightSoftKeyLabel = backLabel;
			rightSoftKeyFrame = 1;
			break;
		case 8:
			rightSoftKeyLabel = backLabel;
			rightSoftKeyFrame = -1;
			break;
		default:
			rightSoftKeyLabel = noLabel;
			rightSoftKeyFrame = -1;
			break;
		}
		softKeyHeight = softKeySprite.getHeight();
	}

	/**
	 * The sprite is used as two halves side by side: the tag times half its width is passed as the
	 * first drawFrame argument, so a 40-pixel sprite with tag 1 passes 20. Both labels sit on the
	 * bottom edge, one at leftSoftKeyOffset from the left and the other rightSoftKeyOffset in from the
	 * right; softKeysReversed swaps which tag goes to which side.
	 */
	public static void drawSoftKeys() {
		if (softKeyHeight > 0) {
			resetClip();
			int halfWidth = softKeySprite.getWidth() / 2;
			int tag;
			if ((tag = softKeysReversed ? rightSoftKeyFrame : leftSoftKeyFrame) != -1) {
				softKeySprite.drawRegion(halfWidth * tag, halfWidth, softKeyHeight, leftSoftKeyOffset,
						GameController.screenHeight - softKeyHeight);
			}
			if ((tag = softKeysReversed ? leftSoftKeyFrame : rightSoftKeyFrame) != -1) {
				softKeySprite.drawRegion(halfWidth * tag, halfWidth, softKeyHeight,
						GameController.screenWidth - halfWidth - rightSoftKeyOffset,
						GameController.screenHeight - softKeyHeight);
			}
		}
	}

	public static void clearAllInput() {
		previousState = 0;
		keyPressedMask = 0;
		heldKeysMask = 0;
	}

	/**
	 * The menu objects are created once and kept across calls; messageTitleFont and messagePromptFont take
	 * whatever fontRef and activeFont hold at this moment.
	 */
	private static void initMenuState() {
		loadGroup(11, 0);

		if (backgroundAnimation == null) {
			backgroundAnimation = new FrameSequencer();
		}
		if (highlightAnimation == null) {
			highlightAnimation = new FrameSequencer();
		}
		if (menuEntries == null) {
			menuEntries = new int[5];
			for (int i = 0; i < menuEntries.length; i++) {
				menuEntries[i] = -1;
			}
		}
		messageTitleFont = fontRef;
		isBackgroundShown = false;
		hudY = 0;
		messageLeft = 0;
		messagePromptFont = activeFont;

		resetMenuStack();
	}

	/**
	 * Only one entry is queued. For a streetType other than 0, 1, 2 or 4 nothing is queued, and
	 * advanceMenu closes the message at once.
	 */
	private static void showStartMenu() {
		setMenuState(4);
		switch (streetType) {
		case 0:
			addMenuEntry(570360242);
			break;
		case 1:
			addMenuEntry(570360243);
			break;
		case 2:
			addMenuEntry(570360244);
			break;
		case 4:
			addMenuEntry(570360245);
			break;
		default:
			break;
		}

		advanceMenu();
	}

	private static void pushMenuItem(int pText) {
		setMenuState(5);
		addMenuEntry(pText);
		advanceMenu();
	}

	/**
	 * A negative livesLeft overrides streetType and queues a single message.
	 */
	private static void showPauseMenu() {
		setMenuState(5);
		if (livesLeft < 0) {
			addMenuEntry(570360252);
		} else {
			switch (streetType) {
			case 0:
				addMenuEntry(570360246);
				break;
			case 1:
				if (isGameOver()) {
					addMenuEntry(570360248);
					break;
				}
				addMenuEntry(570360249);
				break;
			case 2:
				addMenuEntry(570360247);
				break;
			case 4:
				addMenuEntry(570360247);
				break;
			default:
				break;
			}
		}

		advanceMenu();
	}

	/**
	 * Fills the first empty slot; when all five are used, the entry is dropped silently.
	 */
	public static void addMenuEntry(int entry) {
		for (int i = 0; i < menuEntries.length; i++) {
			if (menuEntries[i] == -1) {
				menuEntries[i] = entry;
				return;
			}
		}
	}

	private static void resetMenuStack() {
		for (int i = 0; i < menuEntries.length; i++) {
			menuEntries[i] = -1;
		}
		// Starting at -1 makes the next advanceMenu show slot 0.
		menuRow = -1;
		wrappedText = null;

		setMenuState(0);

		if (streetType == 1) {
			allowRetry();
		}
	}

	/**
	 * Shows the next queued entry and rebuilds every layout value drawMenu uses; the street timer
	 * keeps running only in state 6.
	 */
	public static void advanceMenu() {
		if (menuState != 6) {
			clearRetry();
		} else {
			allowRetry();
		}
		menuRow++;
		menuSelection = 0;

		if (menuState != 4 && menuState != 5 && menuState != 6) {
			if (menuState == 7) {
				messageTextFont = fontRef;
			} else {
				messageTextFont = smallFont;
			}
		} else {
			messageTextFont = activeFont;
		}

		if (menuRow < menuEntries.length && menuEntries[menuRow] != -1) {
			int resp = menuEntries[menuRow];
			String txt;

			// Only states 4 and 5 fill placeholders; the three parameters default to a single
			// space, so unused ones render blank.
			if (menuState != 4 && menuState != 5) {
				txt = getString(resp);
			} else {
				String[] lblist = new String[3];
				for (int i = 0; i < lblist.length; i++) {
					lblist[i] = " ";
				}

				// parameters substituted into the message text
				if (gameMode == 1) {
					if (livesLeft < 0) {
						lblist[0] = String.valueOf(classicScore);
					} else {
						lblist[0] = String.valueOf(deliveryCount);
						lblist[1] = String.valueOf(streetScore);
						lblist[2] = String.valueOf(classicScore);
					}
				} else {
					switch (streetType) {
					case 0:
						if (menuState == 4) {
							lblist[0] = String.valueOf(deliveryQuota);
							break;
						}
						lblist[0] = String.valueOf(deliveryCount);
						lblist[1] = String.valueOf(deliveryQuota);
						break;
					case 1:
						if (menuState == 4) {
							lblist[0] = formatTime();
						}
						break;
					case 2:
						if (menuState == 4) {
							lblist[0] = String.valueOf(scoreTarget);
							break;
						}
						lblist[0] = String.valueOf(streetScore);
						lblist[1] = String.valueOf(scoreTarget);
						break;
					case 4:
						if (menuState == 4) {
							lblist[0] = String.valueOf(formatTime());
							lblist[1] = String.valueOf(scoreTarget);
							break;
						}
						lblist[0] = String.valueOf(streetScore);
						lblist[1] = String.valueOf(scoreTarget);
						break;
					default:
						break;
					}
				}

				txt = formatMessage(getString(resp), lblist);
			}

			// a two-character prefix selects the highlight sequence
			String actualTxt = txt;
			// A "P:", "G:", "R:" or "S:" prefix is stripped and picks highlight sequence 0 to 3;
			// other text keeps sequence 0 from above.
			if (txt.startsWith("P:")) {
				menuSelection = 0;
				actualTxt = actualTxt.substring(2);
			} else if (actualTxt.startsWith("G:")) {
				menuSelection = 1;
				actualTxt = actualTxt.substring(2);
			} else if (actualTxt.startsWith("R:")) {
				menuSelection = 2;
				actualTxt = actualTxt.substring(2);
			} else if (actualTxt.startsWith("S:")) {
				menuSelection = 3;
				actualTxt = actualTxt.substring(2);
			}

			updateMenuHighlight();
			highlightAnimation.updateBounds();
			messageLeft = FrameSequencer.bounds[4];
			// The box takes five sixths of the width the highlight leaves: screenWidth 240 with
			// highlight width 60 gives (240 - 60) * 5 / 6 = 150.
			messageWidth = (GameController.screenWidth - messageLeft) * 5 / 6;
			// Wrapping two 'a' widths narrower than the box and indenting by one 'a' leaves a
			// one-character margin on each side of left-aligned text.
			wrappedText = messageTextFont.wrap(actualTxt,
					messageWidth - messageTextFont.arrayWidth(new char[]{'a', 'a'}));
			textIndent = messageTextFont.arrayWidth(new char[]{'a'});
			isBackgroundShown = true;
		} else if (gameMode == 0 && menuState == 0 && lastGameState != 0) {
			resetMenuStack();
			showStartMenu();
		} else {
			isBackgroundShown = false;
			resetMenuStack();
		}
		hudY = 0;
		if (menuState == 0 || menuState == 1) {
			updateMenuHighlight();
		}
		// While screenState is 40, undoing the increment after an entry was shown makes the
		// next advanceMenu show that entry again; an emptied queue keeps its -1.
		if (screenState == 40 && menuRow >= 0) {
			menuRow--;
		}
	}

	/**
	 * Changes the menu state, sets the title for it and resets the menu timer.
	 */
	private static void setMenuState(int state) {
		menuState = state;
		lastMessage = null;

		if (menuState == 1) {
			lastMessage = getString(570360231);
			return;
		}
		if (menuState == 2) {
			lastMessage = getString(570360232);
		} else {
			if (menuState != 6) {
				return;
			}
			if (gameMode == 0) {
				// State 6 queues its own message: outside challenge mode an id offset by
				// lastGameState, otherwise the id getMessageId gives for classicDayCount.
				addMenuEntry(570360156 + lastGameState);
			} else {
				addMenuEntry(getMessageId(classicDayCount));
			}
		}

		// Reached only for states 2 and 6; state 1 and all other states return earlier and leave
		// hudY unchanged.
		hudY = 0;
	}

	private static void updateMenuTimer(int delta) {
		if (isBackgroundShown) {
			hudY += delta;
			if (menuState == 0 || menuState == 1) {
				highlightAnimation.advance(delta);
			}

			// Flag 16 comes from FIRE and, in the second key mapping, from '5'; states 3 and 7
			// ignore it here.
			if (isInputSet(16) && menuState != 3 && menuState != 7) {
				advanceMenu();
			}
			// State 6 messages close themselves once the accumulated delta reaches 2000.
			if (menuState == 6 && hudY >= 2000) {
				isBackgroundShown = false;
				resetMenuStack();
			}
		}
	}

	private static void drawMenu() {
		// Draws nothing while hidden. Otherwise it draws the title, then either free-standing
		// lines (state 6) or a boxed message (every other state except 2), then the footer hint.
		if (!isBackgroundShown)
			return;

		if (lastMessage != null) {
			int mW = messageTitleFont.stringWidth(lastMessage);
			int mH = GameController.screenHeight / 5;

			int xL = GameController.screenWidth / 2 - mW / 2;
			int xR = GameController.screenWidth / 2 + mW / 2;

			iconLeft.setIndices(6, 0);
			// The track behind the title spans exactly the title's width, at one fifth of the
			// screen height.
			drawTrack(xL, xR, mH);

			messageTitleFont.draw(lastMessage, GameController.screenWidth / 2 - mW / 2, mH, Graphics.LEFT | Graphics.TOP);
		}

		if (menuState != 2) {
			if (menuState == 6) {
				int centerX = GameController.screenWidth / 2;
				int nextY = GameController.screenHeight / 2;
				// State 6 lines have no box; each is anchored 33 (BOTTOM | HCENTER) at mid-screen
				// and then moved down, so the first line's bottom sits on the vertical centre.
				for (int i = 0; i < wrappedText[1].length; i++) {
					messageTextFont.drawClipped(wrappedText[0], wrappedText[1][i], wrappedText[2][i],
							centerX, nextY,
							0, 0, GameController.screenWidth, GameController.screenHeight,
							33);
					nextY += messageTextFont.getHeight();
				}
			} else {
				int dbx;
				int dby;
				if (menuState != 3 && menuState != 4 && menuState != 5) {
					if (menuState == 7) {
						dbx = GameController.screenWidth / 2 - messageWidth / 2;
						dby = GameController.screenHeight * 3 / 8;
					} else {
						dbx = messageLeft + (GameController.screenWidth - messageLeft) / 2
								- messageWidth / 2;
						// States 0 and 1 place the box right of the highlight, standing above one
						// and a half bottom margins. Height 320, margin 20 and three 16-pixel
						// lines give 320 - 20 - 10 - 48 = 242.
						dby = GameController.screenHeight - hudBandHeight - hudBandHeight / 2
								- wrappedText[1].length * messageTextFont.getHeight();
					}
				} else {
					dbx = GameController.screenWidth / 2 - messageWidth / 2;
					if (menuState == 3) {
						dby = 10;
					} else {
						dby = GameController.screenHeight / 3;
					}
				}

				int dbh = wrappedText[1].length * messageTextFont.getHeight();
				// the box
				graphics.setColor(0xFFFFFF);
				// The filled box gets three outlines, each one pixel further out than the last;
				// only the outermost changes colour for state 7.
				graphics.fillRoundRect(dbx, dby, messageWidth, dbh, 20, 20);
				graphics.setColor(0x000000);
				drawRoundRect(dbx, dby, messageWidth, dbh);
				graphics.setColor(0x9C9C9C);
				drawRoundRect(dbx - 1, dby - 1, messageWidth + 2, dbh + 2);
				if (menuState == 7) {
					graphics.setColor(0x888888);
				} else {
					graphics.setColor(0x004ED3);
				}
				drawRoundRect(dbx - 2, dby - 2, messageWidth + 4, dbh + 4);

				int anchorX;
				int anchor;
				int clipX;
				// States 3, 4, 5 and 7 centre each line with anchor 17 (TOP | HCENTER); the others
				// left-align at the indent with anchor 20 (TOP | LEFT).
				if (menuState != 3 && menuState != 4 && menuState != 5 && menuState != 7) {
					anchor = 20;
					clipX = dbx + textIndent;
					anchorX = dbx + textIndent;
				} else {
					anchorX = GameController.screenWidth / 2;
					anchor = 17;
					clipX = anchorX - messageWidth / 2;
				}

				for (int i = 0; i < wrappedText[1].length; i++) {
					messageTextFont.drawClipped(wrappedText[0], wrappedText[1][i], wrappedText[2][i],
							anchorX, dby,
							clipX, dby,
							messageWidth, dbh,
							anchor);
					dby += messageTextFont.getHeight();
				}

				if (menuState != 3 && menuState != 4 && menuState != 5 && menuState != 7) {
					int softKeyDrawY = GameController.screenHeight;
					highlightAnimation.paint(0, softKeyDrawY);
				}
			}
		}

		// The footer hint string is drawn only in states 0, 4 and 5.
		if (menuState == 0 || menuState == 4 || menuState == 5) {
			messagePromptFont.draw(getString(570360281), GameController.screenWidth / 2, hudTop, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * A state 6 message is a passing notice, so it never counts as an active menu, even while
	 * shown.
	 */
	private static boolean isMenuActive() {
		if (menuState == 6) {
			return false;
		}
		return isBackgroundShown;
	}

	/**
	 * A menuSelection outside 0 to 3 leaves the sequence unchanged after the index reset.
	 */
	private static void updateMenuHighlight() {
		highlightAnimation.setIndices(11, 0);
		switch (menuSelection) {
		case 0:
			highlightAnimation.setSequenceLooped(0, true);
			return;
		case 1:
			highlightAnimation.setSequenceLooped(1, true);
			return;
		case 2:
			highlightAnimation.setSequenceLooped(2, true);
			return;
		case 3:
			highlightAnimation.setSequenceLooped(3, true);
			break;
		default:
			break;
		}
	}

	public static void addEffect(int type, int rx, int ry, int scoreValue) {
		new StringBuffer().append("addEffect ").append(type).append(" at (").append(rx).append(", ").append(ry)
				.append(") value=").append(scoreValue).toString();
		// Unlike updateEffects there is no null check here, so the effect arrays must exist before
		// the first call; effectFont is bound on first use.
		if (effectFont == null) {
			effectFont = activeFont;
		}
		// find a free slot among the 10 effects
		int slot;
		// Linear search for a free slot; when all ten are busy, the effect is dropped.
		for (slot = 0; slot < 10 && effectTypes[slot] != -1; slot++) {
		}
		if (slot == 10) {
			return;
		}

		effectTypes[slot] = type;
		effectTime[slot] = 0;
		// 10-bit fixed point: rx 5 is stored as 5120.
		effectX[slot] = rx << 10;
		effectY[slot] = ry << 10;
		effectValue[slot] = scoreValue;
		// Types 1 and 4 share sequence 2; type 0 has no animation and only drifts, and other types
		// get no sequence.
		switch (type) {
		case 1:
		case 4:
			effectAnimations[slot].setSequenceLooped(2, false);
			return;
		case 2:
			effectAnimations[slot].setSequenceLooped(0, false);
			return;
		case 3:
			effectAnimations[slot].setSequenceLooped(1, false);
			return;
		case 5:
			effectAnimations[slot].setSequenceLooped(3, false);
			break;
		default:
			break;
		}
	}

	private static void updateEffects(int elapsed) {
		if (effectTypes == null) {
			return;
		}
		for (int i = 0; i < 10; i++) {
			switch (effectTypes[i]) {
			case 0:
				effectTime[i] += elapsed;
				// A type 0 effect is freed once its accumulated time passes 4000.
				if (effectTime[i] > 4000) {
					effectTypes[i] = -1;
					break;
				}
				// 122880 per 1000 of elapsed time is 120 pixels per second in 10-bit fixed point:
				// an elapsed of 50 adds 6144, which is 6 pixels on each axis.
				effectY[i] += elapsed * 122880 / 1000;
				effectX[i] += elapsed * 122880 / 1000;
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// Finished is checked before advancing, so an animation's last frame stays for one
				// extra update before the slot is freed.
				if (effectAnimations[i].isFinished()) {
					effectTypes[i] = -1;
					break;
				}
				effectAnimations[i].advance(elapsed);
				break;
			default:
				break;
			}
		}
	}

	public static int getState() {
		return lastGameState;
	}

	private static int getSelectedIndex2() {
		return currentClassicStreet;
	}

	private static int getMenuCount() {
		return classicDayCount;
	}

	private static int getMaxItems() {
		// With useRecordCount the count is countStreets(0) minus one; otherwise it is
		// maxUnlockedStory.
		if (useRecordCount) {
			return countStreets(0) - 1;
		}
		return maxUnlockedStory;
	}

	private static void setState(int state) {
		lastGameState = state;
	}
    private static int playerY;
    private static int playerHealth;
    private static int[] entryOffsets;
    private static int[] streetHistogram;
    private static int frameCounter;
    private static int keyMask = 0xDc00;
    private static int sessionTime;
    private static int[] activeTargets;
    private static char[] textChars;
    private static int bestScore;
    public static int bonusThreshold;
    private static int pickupState;
    private static int playerDir;
    private static boolean advanceFlag;
    private static int exitCountdown;
    private static int hintTimer;
    private static int mainMenuX;
    private static int mainMenuY;
    private static int[] collisionBox;
    /**
     * Mode selector read throughout: 0 looks up StoryStreet records, 1 looks up ClassicStreet
     * records and carries subscribers between days, and 2 with cheatActive set builds a fixed
     * ten-house street instead.
     */
    /**
     * Street type, set by a three-letter tag in the street record (dam 2, del 0, rac 1, cla 3, tra
     * 4) or forced to 3 in mode 2; it picks the win rule in isLevelComplete and the reason code in
     * getEndReason.
     */
    /**
     * Countdown set to 20 at street start and after each lost life; tickTimer lowers it except on
     * type 1 streets, and addTime raises it.
     */
    private static int bonusValue;
    /**
     * Street clock in milliseconds, started from the record's '!' value; formatTime shows it and
     * each delivery on a type 1 street adds 2000.
     */
     private static int timeLeft;
    private static int streetProgress;
    /**
     * Lives left; the game is over only when this drops below zero, so 0 still allows play.
     */
    private static int classicLives;
    private static boolean[] keyPressedFlags;
    private static int[] keyCodes;
    private static int[] currentQuota;
    private static boolean[] enemyAlive;
    private static boolean classicDayBegun;
    /**
     * Per-house values parsed from the street record; at most 50 houses.
     */
    private static int[] streetSegments;
    /**
     * Index of the house marked with '=' in the record, or -1 when none is marked, since house
     * indices start at 0.
     */
    private static int columnStride;
    /**
     * Per-house state: 0 untouched, 1 delivered (isHit), 2 smashed (isSmashed).
     */
    /**
     * Per-house subscription: 1 subscriber, -1 non-subscriber, 0 no house; countSubscribers and
     * countActive scan it.
     */
    private static int[] colOffsets;
    /**
     * Classic-mode subscription map carried from day to day; heightTable holds the previous day's
     * copy so isNewSubscriber and isLostSubscriber can compare the two.
     */
    private static int[] subscriberNow;
    private static int[] heightTable;
    /**
     * Projection coefficients: computeScreenX/Y multiply them by world coordinates and shift the
     * sum right by 20 bits.
     */
    private static int axisXx;
    private static int axisXy;
    private static int axisYx;
    private static int axisYy;
    private static int cosHalf;
    private static int cosRight;
    /**
     * Divisor of the inverse mapping in screenToWorldX/Y; a zero value there would throw
     * ArithmeticException.
     */
    private static int determinant;
    /**
     * When the pivot equals the origin, worldToScreenX/Y return their inputs unchanged.
     */
     private static int prevPhysicsOriginX;
    private static int[] menuItemOrder;
    private static int[] spawnOffsets;
    private static int[] layerOrder;

    /**
     * Resets per-street state and builds the house list for lastGameState, either generated
     * (mode 2 with focus) or parsed from /streets.txt. It then places pickups, sets lives, applies
     * the street type's rule and copies the quotas. The 50-entry arrays from allocateArrays must
     * already exist.
     */
    private static void initStreet() {
        // Remembers the current classic street so nextStreetIndex can return it for the next day.
        if (gameMode == 1) {
            currentClassicStreet = lastGameState;
        }
        streetEnded = false;
        streetProgress = 0;
        for (int i = 0; i < 50; i++) {
            cursorPositions[i] = 0;
            colOffsets[i] = 0;
        }
        columnStride = -1;
        bonusValue = 0;
        timeLeft = 0;
        streetScore = 0;
        deliveryCount = 0;
        scoreTarget = 0;
        deliveryQuota = 0;
        hasRetry = false;
        // Generated street: ten houses, type 3, every value lastGameState + 1, with even indices
        // subscribers and odd ones non-subscribers.
        if (cheatActive && gameMode == 2) {
            segmentCount = 10;

            streetType = 3;
            for (int i = 0; i < streetSegments.length; i++) {
                streetSegments[i] = lastGameState + 1;
                if (i % 2 == 0) {
                    colOffsets[i] = 1;
                } else {
                    colOffsets[i] = -1;
                }
            }
        } else {
            for (int i = 0; i < streetSegments.length; i++) {
                streetSegments[i] = 0;
            }
            segmentCount = 0;
            // The table is reread on every call; the key is "StoryStreet N" or "ClassicStreet N"
            // with N = lastGameState + 1, so sequence 0 reads record 1.
            Hashtable streetsDb = new Hashtable();
            loadProperties(streetsDb, "/streets.txt");

            StringBuffer key = (gameMode == 0) ? new StringBuffer("StoryStreet ")
                    : new StringBuffer("ClassicStreet ");
            key.append(lastGameState + 1);

            // Every key is compared, and only the exact match is parsed.
            Enumeration keys = streetsDb.keys();
            while (keys.hasMoreElements()) {
                String record = (String) keys.nextElement();
                if (record.compareTo(key.toString()) == 0) {
                    int j = 0;
                    String data = (String) streetsDb.get(record);
                    char[] array = data.toCharArray();
                    int num = 0;
                    // digits form segment values, '$' '*' '!' prefix settings, three letters name the street type
                    for (int i2 = 0; i2 < array.length; i2++) {
                        // Digits build num. For "12 7+": the space stores 12 as house 0; the '+'
                        // stores 7 as house 1, marks it a subscriber and, being last, sets
                        // segmentCount to 2. A number that ends the string is stored at once, since
                        // no separator follows it.
                        if (Character.isDigit(array[i2])) {
                            num = num * 10 + Character.digit(array[i2], 10);
                            if (i2 == array.length - 1) {
                                streetSegments[j] = num;
                                j++;
                                segmentCount = j;
                            }
                        } else if (array[i2] == '$' || array[i2] == '*' || array[i2] == '!') {
                            char mark = array[i2];
                            int val = 0;
                            i2++;
                            while (i2 < array.length && Character.isDigit(array[i2])) {
                                val = val * 10 + Character.digit(array[i2], 10);
                                i2++;
                            }
                            // '!' sets both the stored start time and the running clock, '$' sets
                            // the score target scoreTarget, and '*' sets the delivery target
                            // deliveryQuota.
                            switch (mark) {
                                case '!':
                                    bonusValue = val;
                                    timeLeft = val;
                                    break;
                                case '$':
                                    scoreTarget = val;
                                    break;
                                case '*':
                                    deliveryQuota = val;
                                    break;
                            }
                        } else if (array[i2] == ' ' || array[i2] == '+' || array[i2] == '-' || array[i2] == '=') {
                            // A separator closes a pending number. A zero num is skipped, so
                            // repeated separators add no house. '+' and '-' set the subscription
                            // and '=' records the house in columnStride.
                            if (num != 0) {
                                streetSegments[j] = num;
                                if (array[i2] == '+') {
                                    colOffsets[j] = 1;
                                }
                                if (array[i2] == '-') {
                                    colOffsets[j] = -1;
                                }
                                if (array[i2] == '=') {
                                    columnStride = j;
                                }
                                j++;
                                num = 0;
                                if (i2 == array.length - 1) {
                                    segmentCount = j;
                                }
                            }
                        } else
                            if ((new String(array, i2, 3)).equals("dam")) {
                            streetType = 2;
                            i2 += 2;
                        } else if ((new String(array, i2, 3)).equals("del")) {
                            streetType = 0;
                            i2 += 2;
                        } else if ((new String(array, i2, 3)).equals("rac")) {
                            streetType = 1;
                            i2 += 2;
                        } else if ((new String(array, i2, 3)).equals("cla")) {
                            streetType = 3;
                            i2 += 2;
                        } else
                            if ((new String(array, i2, 3)).equals("tra")) {
                            streetType = 4;
                            i2 += 2;
                        }
                    }
                }
            }
            new StringBuffer().append(">>prepareStreetComp: ").append(segmentCount).append(" segments read from street ")
                    .append(key).toString();
        }
        // Pickups depend on segmentCount, so they are placed only after parsing.
        populatePickups();
        // On a later classic day, lives and the carried subscriber map replace the record's map.
        // On day 0 there are 3 lives, and the record's map seeds both subscriberNow and
        // heightTable, so no house counts as new or lost.
        if (gameMode == 1) {
            if (classicDayCount > 0) {
                livesLeft = classicLives;
                System.arraycopy(subscriberNow, 0, colOffsets, 0, subscriberNow.length);
            } else {
                livesLeft = 3;
                System.arraycopy(colOffsets, 0, subscriberNow, 0, colOffsets.length);
                System.arraycopy(subscriberNow, 0, heightTable, 0, subscriberNow.length);
            }
            bonusThreshold = 0;
        } else {
            livesLeft = 3;
        }
        // Type 1 enables retry; type 3 sets the delivery target to every subscriber and clears the
        // score target; type 4 sets streetEnded, which getEndReason treats as an ended street,
        // and turns the timer off.
        switch (streetType) {
            case 1:
                hasRetry = true;
                break;
            case 3:
                deliveryQuota = countSubscribers();

                scoreTarget = 0;
                break;
            case 4:
                streetEnded = true;
                isTimerActive = false;
                break;
        }
        streetScore = 0;
        deliveryCount = 0;
        animTicks = 20;
        // Marks from isMarked/setMarked start cleared on each street.
        for (int i = 0; i < enemyAlive.length; i++) {
            enemyAlive[i] = false;
        }
        // currentQuota starts from the saved keyCodes; finishDay copies it back before saving.
        for (int i = 0; i < 5; i++) {
            currentQuota[i] = keyCodes[i];
        }
    }

    /**
     * Marks about 30% of the inner houses for life pickups and 50% for paper pickups, never the
     * first or last house. Each pick takes num from randomRange(1, free count) and walks houses
     * 1..columnCount-2, counting down on free slots, so it lands on the num-th free slot. For
     * example, segmentCount 10 gives 3 life and 5 paper slots among houses 1..8, and the free count
     * drops after each pick.
     */
    private static void populatePickups() {
        int lifeCount = segmentCount * 30 / 100;

        int paperCount = segmentCount * 50 / 100;

        // All 50 slots are cleared so marks from a longer previous street do not remain.
        for (int i = 0; i < 50; i++) {
            lifePickupSlots[i] = false;
            paperPickupSlots[i] = false;
        }

        int m = segmentCount - 2;
        for (int i = 0; i < lifeCount; i++) {
            int num = randomRange(1, m);
            for (int j = 1; j < segmentCount - 1; j++) {
                if (!lifePickupSlots[j]) {
                    num--;
                }
                if (num <= 0) {
                    lifePickupSlots[j] = true;
                    m--;
                    break;
                }
            }
        }

        int k = segmentCount - 2;
        for (int i = 0; i < paperCount; i++) {
            int num = randomRange(1, k);
            for (int j = 1; j < segmentCount - 1; j++) {
                if (!paperPickupSlots[j]) {
                    num--;
                }
                if (num <= 0) {
                    paperPickupSlots[j] = true;
                    k--;
                    break;
                }
            }
        }
        new StringBuffer().append("populated pickups: life - ").append(lifeCount).append("; papers - ").append(paperCount)
                .toString();
    }

    private static int getQuota(int index) {
        // Index 0 and out-of-range indices read as 0, so only entries 1 to 4 return stored values.
        if (index <= 0 || index >= currentQuota.length) {
            return 0;
        }
        return currentQuota[index];
    }

    private static int getClassicScore() {
        return classicScore;
    }

    private static void addLife() {
        livesLeft++;
    }

    public static void addTime() {
        animTicks++;
    }

    public static void loseLife() {
        // No life is lost with focus set or on a classic type 4 street; a lost life also restarts
        // the countdown at 20.
        if (!cheatActive && (gameMode != 1 || streetType != 4)) {
            livesLeft--;
            animTicks = 20;
        }
    }

    public static int getLives() {
        return livesLeft;
    }

    private static int getClassicLives() {
        return classicLives;
    }

    private static String formatTime() {
        // Renders the clock as MM:SS with zero padding; 125000 ms gives 2 minutes and 5 seconds,
        // shown as "02:05".
        int minutes = timeLeft / 60 / 1000;
        int seconds = timeLeft / 1000 % 60;
        String m = (minutes < 10) ? "0" : "";

        String s = (seconds < 10) ? ":0" : ":";
        return (new StringBuffer()).append(m).append(minutes).append(s).append(seconds).toString();
    }

    private static void markDelivered(int index) {
        // Counts the delivery toward deliveryQuota and marks the house as hit; type 1 streets also add
        // two seconds to the clock.
        deliveryCount++;
        cursorPositions[index] = 1;
        if (streetType == 1) {
            timeLeft += 2000;
        }
    }

    public static void tickTimer() {
        if (cheatActive) {
            return;
        }
        // The countdown is frozen on type 1 streets, which run on the millisecond clock instead.
        if (streetType != 1) {
            animTicks--;
        }
    }

    public static int getTimer() {
        return animTicks;
    }

    public static void allowRetry() {
        // isTimerActive can only become true when initStreet set hasRetry, which only a type 1
        // street does.
        if (hasRetry) {
            isTimerActive = true;
        }
    }

    public static void clearRetry() {
        isTimerActive = false;
    }

    private static void setMode(int mode) {
        gameMode = mode;
    }

    public static int getMode() {
        return gameMode;
    }

    public static int getStreetType() {
        return streetType;
    }

    private static boolean isLevelComplete() {
        // A game-over state always returns false first. Story streets win by type: 0 and 3 need
        // deliveryQuota deliveries, 1 needs clock time left, and 2 and 4 need streetScore of at least
        // scoreTarget. Other modes count as complete whenever the game is not over.
        if (isGameOver()) {
            return false;
        }
        boolean b = false;
        if (gameMode == 0) {
            switch (streetType) {
                case 0:
                case 3:
                    if (deliveryCount >= deliveryQuota) {
                        b = true;
                    }
                    break;
                case 1:
                    if (timeLeft > 0) {
                        b = true;
                    }
                    break;
                case 2:
                case 4:
                    if (streetScore >= scoreTarget) {
                        b = true;
                    }
                    break;
            }
        } else {
            b = !isGameOver();
        }
        return b;
    }

    private static void addClassicScore() {
        // streetScore holds the street's score; the callers use classicDayBegun so it is added to the
        // classic total once per day.
        classicScore += streetScore;
    }

    /**
     * Closes a street that was not lost. It marks the street ended, unlocks the next story street
     * or reshuffles classic subscribers, saves, opens the end screen and sets endState to 1. Mode
     * 2 only stops the timer and returns.
     */
    private static void finishDay() {
        isTimerActive = false;
        if (gameMode == 2) {
            return;
        }
        streetEnded = true;
        if (gameMode == 0) {
            if (isLevelComplete()) {
                // Unlocking only moves forward: the next index must exist and be at least what
                // getMaxItems returns.
                if (lastGameState + 1 < countStreets(0) && lastGameState + 1 >= getMaxItems()) {
                    maxUnlockedStory = lastGameState + 1;
                }
            }
        } else {
            int j2;
            int i2;
            // classicDayBegun stops a second call on the same day from adding the score, counting
            // the day or changing the subscribers twice.
            boolean firstCall = !classicDayBegun;
            if (!classicDayBegun) {
                addClassicScore();
                classicLives = livesLeft;

                classicDayCount++;
                classicDayBegun = true;
            }
            // The previous day's map is kept before today's changes, for the new and lost
            // subscriber checks.
            if (firstCall) {
                System.arraycopy(subscriberNow, 0, heightTable, 0, subscriberNow.length);
            }
            // When deliveries exactly equal deliveryQuota, one non-subscriber becomes a subscriber: a
            // random k picks the k-th house whose entry is -1. Nothing changes when countActive()
            // equals deliveryQuota.
            if (firstCall && deliveryCount == deliveryQuota) {
                if (countActive() != deliveryQuota) {

                    i2 = randomRange(1, countActive() - deliveryQuota);
                    for (j2 = 0; j2 < segmentCount; j2++) {
                        new StringBuffer().append("houses =").append(countActive()).append(" req=").append(deliveryQuota)
                                .append(" del=").append(deliveryCount).append(" num=").append(i2).toString();

                        if (subscriberNow[j2] == -1) {
                            i2--;
                        }
                        if (i2 == 0) {
                            subscriberNow[j2] = 1;
                            new StringBuffer().append("added subscriber: ").append(j2).toString();
                            break;
                        }
                    }
                }
            } else if (firstCall) {
                // Otherwise every subscriber house left undelivered is a loss candidate. i2 counts
                // them, and i3 is capped so at least 5 subscribers remain. For example, 8
                // subscribers with 4 missed gives 8 - 4 = 4 < 5, so i3 becomes 3. With 5 or fewer
                // subscribers, none are removed.
                i2 = 0;
                for (j2 = 0; j2 < segmentCount; j2++) {
                    if (colOffsets[j2] == 1 && cursorPositions[j2] != 1) {
                        i2++;
                    }
                }
                int i3 = i2;
                if (countSubscribers() - i3 < 5) {
                    i3 = countSubscribers() - 5;
                }
                for (; i3 > 0; i3--) {
                    int i4;
                    // Each removal sets the i4-th undelivered subscriber to -1, and i2 shrinks so
                    // later draws stay within the remaining candidates.
                    for (i4 = randomRange(1, i2), j2 = 0; j2 < segmentCount; j2++) {
                        if (subscriberNow[j2] == 1) {
                            if (cursorPositions[j2] != 1) {
                                i4--;
                            }
                        }
                        if (i4 == 0) {
                            subscriberNow[j2] = -1;
                            i2--;
                            new StringBuffer().append("removed subscriber: ").append(j2).toString();
                            break;
                        }
                    }
                }
            }
        }
        // currentQuota is copied into keyCodes because saveState writes keyCodes.
        for (int i = 0; i < 5; i++) {
            keyCodes[i] = currentQuota[i];
        }
        saveState();
        if (gameMode == 1) {
            pushMenuItem(570360250);
        } else {
            showPauseMenu();
        }
        endState = 1;
    }

    /**
     * Loss path: in classic mode it still adds the day's score once, but it leaves
     * classicDayCount, the subscribers and the saved data unchanged, and it sets endState to 2.
     */
    public static void endLevelLost() {
        isTimerActive = false;
        if (gameMode == 1 && !classicDayBegun) {
            addClassicScore();
            classicDayBegun = true;
        }
        if (gameMode == 1) {
            pushMenuItem(570360251);
        } else {
            showPauseMenu();
        }
        endState = 2;
    }

    public static void resetStreetTimer() {
        // Restores the clock to the street's starting '!' value, zeroes the score, and marks the
        // street ended with the timer off.
        timeLeft = bonusValue;
        streetEnded = true;
        streetScore = 0;
        isTimerActive = false;
    }

    public static void endDay(boolean b) {
        // With b false on a classic day not yet scored, unused time becomes score before finishDay
        // adds it: 50 per whole second, so 12500 ms left adds 600.
        if (!b && gameMode == 1 && timeLeft > 0 && !classicDayBegun) {
            streetScore += timeLeft / 1000 * 50;
        }
        finishDay();
        runScreen(103);
    }

    private static int nextStreetIndex() {
        // Returns -1 when nothing follows. In story mode that happens after the last StoryStreet
        // record; in classic mode it happens once classicDayCount passes 6, so the seventh
        // finished day ends the run. Otherwise classic mode repeats the same street.
        if (gameMode == 0) {
            return (lastGameState + 1 < countStreets(0)) ? lastGameState + 1 : -1;
        }
        return (classicDayCount > 6) ? -1 : currentClassicStreet;
    }

    public static boolean isGameOver() {
        // Lives below zero end any mode, and in classic mode the negative count is copied into
        // classicLives, so this check can change saved state. Story type 1 and 4 streets also end
        // when the clock reaches zero.
        boolean b = false;
        if (livesLeft < 0) {
            b = true;
            if (gameMode == 1) {
                classicLives = livesLeft;
            }
        }
        if (gameMode == 0) {
            if (streetType == 1 || streetType == 4) {
                if (timeLeft <= 0) {
                    b = true;
                }
            }
        }
        return b;
    }

    private static void saveState() {
        // Writes a fixed layout: five ints, 50 + 50 ints, 6 booleans and 5 ints, 446 bytes in
        // total. loadState reads the same sequence, so both must change together. An IOException
        // is only printed, and nothing is stored.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(1024);
        DataOutputStream dos = new DataOutputStream(buf);
        try {
            dos.writeInt(maxUnlockedStory);
            dos.writeInt(currentClassicStreet);
            dos.writeInt(classicDayCount);
            dos.writeInt(classicLives);

            dos.writeInt(classicScore);

            for (int i = 0; i < subscriberNow.length; i++) {
                dos.writeInt(subscriberNow[i]);
            }
            for (int i = 0; i < heightTable.length; i++) {
                dos.writeInt(heightTable[i]);
            }
            for (int i = 0; i < keyPressedFlags.length; i++) {
                dos.writeBoolean(keyPressedFlags[i]);
            }
            for (int i = 0; i < keyCodes.length; i++) {
                dos.writeInt(keyCodes[i]);
            }
            buf.flush();
            byte[] bytes = buf.toByteArray();
            writeStore(1, bytes);
            buf.close();
            dos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (firstFrame) {
            new StringBuffer().append("max_unlocked_story_level = ").append(maxUnlockedStory).toString();
            new StringBuffer().append("current_classic_street = ").append(currentClassicStreet).toString();
            new StringBuffer().append("current_classic_day = ").append(classicDayCount).toString();
            new StringBuffer().append("classic_lives_left = ").append(classicLives).toString();
            new StringBuffer().append("classic_mode_total_score = ").append(classicScore).toString();
        }
    }

    /**
     * Sizes the arrays at 50 houses, 6 flags and 5 codes, and sizes enemyAlive from musicIndex's
     * current value. It then resets story progress and the classic run, so it must come before
     * loadState and initStreet.
     */
    private static void allocateArrays() {
        streetSegments = new int[50];
        keyPressedFlags = new boolean[6];
        enemyAlive = new boolean[musicIndex];
        subscriberNow = new int[50];
        heightTable = new int[50];
        cursorPositions = new int[50];
        colOffsets = new int[50];
        lifePickupSlots = new boolean[50];
        paperPickupSlots = new boolean[50];
        keyCodes = new int[5];
        currentQuota = new int[5];

        resetProgress();
        resetClassicState();
    }

    /**
     * When readStore returns null, the defaults from allocateArrays stay. A short record stops at
     * the IOException, and fields read before that point keep their new values. currentQuota is
     * kept equal to the loaded keyCodes.
     */
    private static void loadState() {
        byte[] bytes;
        if ((bytes = readStore(1)) != null) {
            ByteArrayInputStream buf = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(buf);
            try {
                maxUnlockedStory = dis.readInt();
                currentClassicStreet = dis.readInt();
                classicDayCount = dis.readInt();
                classicLives = dis.readInt();
                classicScore = dis.readInt();
                for (int i = 0; i < subscriberNow.length; i++) {
                    subscriberNow[i] = dis.readInt();
                }
                for (int i = 0; i < heightTable.length; i++) {
                    heightTable[i] = dis.readInt();
                }
                for (int i = 0; i < keyPressedFlags.length; i++) {
                    keyPressedFlags[i] = dis.readBoolean();
                }
                for (int i = 0; i < keyCodes.length; i++) {
                    keyCodes[i] = dis.readInt();
                    currentQuota[i] = keyCodes[i];
                }
                buf.close();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (firstFrame) {
            new StringBuffer().append("max_unlocked_story_level = ").append(maxUnlockedStory).toString();
            new StringBuffer().append("current_classic_street = ").append(currentClassicStreet).toString();
            new StringBuffer().append("current_classic_day = ").append(classicDayCount).toString();
            new StringBuffer().append("classic_lives_left = ").append(classicLives).toString();
            new StringBuffer().append("classic_mode_total_score = ").append(classicScore).toString();
        }
    }

    private static void resetProgress() {
        // Story progress restarts with index 1 as the highest unlocked street.
        maxUnlockedStory = 1;
        for (int i = 0; i < keyPressedFlags.length; i++) {
            keyPressedFlags[i] = false;
        }
    }

    /**
     * Starts a classic run at day 0 with 3 lives and no score. heightTable is not cleared here;
     * initStreet overwrites it on day 0.
     */
    private static void resetClassicState() {
        currentClassicStreet = 0;
        classicDayCount = 0;
        classicLives = 3;
        classicScore = 0;
        for (int i = 0; i < subscriberNow.length; i++) {
            subscriberNow[i] = 0;
        }
        for (int i = 0; i < keyCodes.length; i++) {
            keyCodes[i] = 0;
        }
    }

    public static boolean isMarked(int index) {
        // Marks are cleared by initStreet on every street.
        return enemyAlive[index];
    }

    public static void setMarked(int index) {
        enemyAlive[index] = true;
    }

    /**
     * Counts records whose key starts with "Cla" for mode 1 or "Sto" for any other mode, rereading
     * the file on each call.
     */
    private static int countStreets(int mode) {
        Hashtable streetsDb = new Hashtable();
        loadProperties(streetsDb, "/streets.txt");
        int count = 0;
        String prefix = (mode == 1) ? "Cla" : "Sto";
        Enumeration e = streetsDb.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private static boolean isSelectedStreet(int index) {
        // columnStride is -1 when no house was marked, so no valid index matches.
        if (columnStride == index) {
            return true;
        }
        return false;
    }

    public static boolean isSmashed(int index) {
        if (cursorPositions[index] == 2) {
            return true;
        }
        return false;
    }

    public static boolean isHit(int index) {
        if (cursorPositions[index] == 1) {
            return true;
        }
        return false;
    }

    public static boolean hasPaperRoute(int index) {
        if (colOffsets[index] == 1) {
            return true;
        }
        return false;
    }

    private static boolean isNewSubscriber(int index) {
        // True when the house was -1 on the previous day and is 1 now; isLostSubscriber is the
        // reverse, and 0 entries never match either check.
        if (heightTable[index] == -1 && subscriberNow[index] == 1) {
            return true;
        }
        return false;
    }

    private static boolean isLostSubscriber(int index) {
        if (heightTable[index] == 1 && subscriberNow[index] == -1) {
            return true;
        }
        return false;
    }

    /**
     * Scans all 50 entries; unused ones are 0 and are not counted.
     */
    private static int countSubscribers() {
        int count = 0;
        for (int i = 0; i < colOffsets.length; ++i) {
            if (colOffsets[i] == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts houses with any subscription status, so subscribers plus non-subscribers.
     */
    private static int countActive() {
        int count = 0;
        for (int i = 0; i < colOffsets.length; ++i) {
            if (colOffsets[i] != 0) {
                count++;
            }
        }
        return count;
    }

    private static int getMessageId(int levelId) {
        // Levels 0 to 6 map to consecutive ids, and any other value reuses the id for 6.
        switch (levelId) {
            case 0:
                return 570360149;
            case 1:
                return 570360150;
            case 2:
                return 570360151;
            case 3:
                return 570360152;
            case 4:
                return 570360153;
            case 5:
                return 570360154;
            case 6:
                return 570360155;
            default:
                return 570360155;
        }
    }

    private static int getMessageOffset(int mode, int levelId) {
        // Mode 1 and the other modes use separate blocks of consecutive ids, offset by levelId.
        if (mode == 1) {
            return levelId + 570360166;
        } else {
            return levelId + 570360156;
        }
    }

    /**
     * Returns 0 while the street is still running; the first matching check wins. Story: 1 next
     * street, 11 next street with bonus ready, 2 last street done, 3 out of lives, 4 type 1 clock
     * out, 5 type 0 too few deliveries, 6 type 2 score short, 10 type 4 short or out of time.
     * Classic: 9 out of lives, 7 next day, 11 next day with bonus, 8 run over.
     */
    private static int getEndReason() {
        if (!isGameOver() && !streetEnded) {
            return 0;
        }
        int order;
        if (gameMode == 0) {
            if (isLevelComplete()) {
                if (nextStreetIndex() != -1) {
                    if (isBonusReady()) {
                        order = 11;
                    } else {
                        order = 1;
                    }
                } else {
                    order = 2;
                }
            } else if (livesLeft < 0) {
                order = 3;
            } else if (streetType == 1 && timeLeft <= 0) {
                order = 4;
            } else if (streetType == 0 && deliveryCount < deliveryQuota) {
                order = 5;
            } else if (streetType == 2 && streetScore < scoreTarget) {
                order = 6;
            } else if (streetType == 4 && (streetScore < scoreTarget || timeLeft <= 0)) {
                order = 10;
            } else {
                order = 0;
            }
        } else if (livesLeft < 0) {
            order = 9;
        } else if (nextStreetIndex() != -1) {
            if (isBonusReady()) {
                order = 11;
            } else {
                order = 7;
            }
        } else {
            order = 8;
        }
        return order;
    }

    private static boolean isBonusReady() {
        // Needs feature flag 2 and a nonzero gameLimit. Story mode then checks whether the next
        // street index passes gameLimit; classic mode checks whether the finished days have
        // reached it.
        if (GameController.featureFlags[2]) {
            if (gameLimit != 0) {
                if (gameMode == 0) {
                    if (nextStreetIndex() > gameLimit) {
                        return true;
                    }
                } else if (classicDayCount >= gameLimit) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int computeScreenX(int x, int y, int z) {
        // The shift applies to the whole sum, since + binds tighter than >>. If axisXx is 1 << 20
        // and the other X coefficients are 0, the result is physicsOriginX + x. Each product must stay
        // within int range.
        return physicsOriginX + (axisXx * x + axisXy * y + cosHalf * z >> 20);
    }

    public static int computeScreenY(int x, int y, int z) {
        return physicsOriginY + (axisYx * x + axisYy * y + cosRight * z >> 20);
    }

    public static int screenToWorldX(int screenX, int screenY, int elevation) {
        // Removes the origin at a 10-bit scale, then subtracts the elevation's screen
        // contribution. Next it solves the 2x2 axis system by Cramer's rule, dividing by
        // determinant; screenToWorldY uses the other pair of cross products.
        screenX = screenX - physicsOriginX << 10;
        screenY = screenY - physicsOriginY << 10;
        screenX -= elevation * cosHalf >> 10;
        screenY -= elevation * cosRight >> 10;
        return (screenX * axisYy - screenY * axisXy) / determinant;
    }

    public static int screenToWorldY(int screenX, int screenY, int elevation) {
        screenX = screenX - physicsOriginX << 10;
        screenY = screenY - physicsOriginY << 10;
        screenX -= elevation * cosHalf >> 10;
        screenY -= elevation * cosRight >> 10;
        return (-screenX * axisYx + screenY * axisXx) / determinant;
    }

    public static int worldToScreenX(int x, int y, int z) {
        // Projects the point through the pivot instead of the origin, then maps it back through
        // the origin. The result is a world X, not a screen X; with pivot equal to origin the
        // round trip changes nothing, so x is returned at once.
        if (prevPhysicsOriginX == physicsOriginX && prevPhysicsOriginY == physicsOriginY) {
            return x;
        }
        int screenX = prevPhysicsOriginX + (axisXx * x + axisXy * y + cosHalf * z >> 20);
        int screenY = prevPhysicsOriginY + (axisYx * x + axisYy * y + cosRight * z >> 20);
        return screenToWorldX(screenX, screenY, z);
    }

    public static int worldToScreenY(int x, int y, int z) {
        if (prevPhysicsOriginX == physicsOriginX && prevPhysicsOriginY == physicsOriginY) {
            return y;
        }
        int screenX = prevPhysicsOriginX + (axisXx * x + axisXy * y + cosHalf * z >> 20);
        int screenY = prevPhysicsOriginY + (axisYx * x + axisYy * y + cosRight * z >> 20);
        return screenToWorldY(screenX, screenY, z);
    }
    private static int tickCount;
    /**
     * Filled when the class initialises from GameController's screen size, so those sizes must be
     * set before GameCore is first used; loadWorld rewrites it on landscape screens and otherwise
     * calls updateViewport.
     */
    /**
     * For each street column, the index into segmentDocuments of the shape document that column shares.
     */
    /**
     * Start distance of each segment along the street, computed in loadWorld from each segment's
     * start and end marker parts.
     */
    /**
     * Running total of each segment's segmentBoundsBuffer[3] value, so entry i includes every earlier
     * segment.
     */
    /**
     * Used as the capacity of the objects array when loadWorld first allocates it.
     */
    private static int jumpHeight = 35;
    /**
     * Objects loaded for nearby segments; loadWorld allocates it once and nulls every entry on
     * later loads, and collideSprite skips null slots.
     */
    /**
     * Starts at -1; loadWorld sets it to 0 at the end of a load.
     */
     private static int cheatTimer = -1;
    private static int distanceLimit = 56320;
    /**
     * Scratch array filled by readBounds in loadWorld; index 3 is read, so it needs at least four
     * entries.
     */
     private static int[] segmentBoundsBuffer;
    private static int[][] tileGrid;
    public static int[][] layerData;
    private static int savedX;
    private static int savedY;
    private static int savedValue;
    private static String messageText;
    private static int[] paletteValues;
    private static int keyCode;
    private static int marginLeft;
    private static int marginTop;
    private static int marginRight;
    /**
     * Allocated once in loadWorld with ten entries, each starting at -1, while the other
     * per-column arrays beside it start at zero.
     */
    private static int comboTimer;
    /**
     * Per-reward counters that collideSprite increments when a hit object's reward kind indexes
     * inside the array.
     */
    private static int distanceTravelled;
    private static FrameSequencer iconClock;
    /**
     * In collideSprite this table and the next two each hold two points that share one x, with row
     * 1's y 10240 greater than row 0's; they must be allocated at least 2 by 2 before that call.
     */
    /**
     * Four-entry x, y, width, height screen rectangle of the probe point, rebuilt on every
     * collideSprite call with a nonzero kind.
     */
    /**
     * Set by seedTimer to a value from 0 to 9999; randomValue mixes it in, so its results stay
     * fixed until the next seed.
     */
    private static int randomSeed = 56320;
    private static FrameSequencer decorSprite1;
    private static FrameSequencer decorSprite2;
    private static FrameSequencer bannerSprite;
    private static int pointsEarned;
    private static int maxPoints;
    private static boolean resetPending;
    public static boolean pauseRequested;
    private static boolean canResume;
    private static String hiscoreLabel;
    private static boolean inMenu2;
    private static boolean introShown;

    /**
     * Predicts where sprite will be after elapsed milliseconds and writes that into box. With kind
     * 1 (sprite must be a PlayerController) or kind 2 (sprite must be a Vehicle) it also tests a
     * small probe in front of the sprite against the active segment's waypoint objects and applies
     * the effects of a hit. box.minX stays 0 when nothing is hit and becomes 2 on a hit, with
     * maxX, maxY and offsetX naming the hit object's segment, layer and index.
     */
    public static void collideSprite(final GameObject sprite, final int elapsed, final int kind, final BoundsBox box) {
        // Reset the result so a call with no hit leaves type at 0 and the three id fields at -1;
        // angle carries the heading through unchanged.
        box.type = 0;
        box.angle = sprite.health;
        box.tileY = -1;
        box.tileX = -1;
        box.index = -1;
        final int worldX = sprite.x;
        final int worldY = sprite.y;
        final int health = sprite.health;
        final int damage = sprite.damage;
        final int offset = sprite.tag;
        final int cosVal = cos(health);
        final int sinVal = sinLookup(health >> 10);
        // Speed scale in 1/1024 units, raised for positive headings and also for negative ones,
        // because the negative quotient is subtracted; heading 5000 gives 1024 + 100 = 1124,
        // heading -5000 gives 1024 + 50 = 1074.
        final int scale = (health > 0) ? (1024 + health / 50) : (1024 - health / 100);
        // Per-second displacement: speed times scale shifted by 10, then times the cosine or sine
        // shifted by 10; scale 1124 with speed 1000 gives 1097 before the direction is applied.
        final int dx = (scale * damage >> 10) * cosVal >> 10;
        final int dy = (scale * damage >> 10) * sinVal >> 10;
        final int[] row = cellTable[1];
        // Each row pair describes a vertical span of 10240 centred on the sprite: first at its
        // current position, then at the predicted one, then pushed out by reach along the heading.
        cellTable[0][0] = worldX;
        row[0] = worldX;
        cellTable[0][1] = worldY - 5120;
        cellTable[1][1] = cellTable[0][1] + 10240;
        // elapsed is in milliseconds because the per-second displacement is divided by 1000, so
        // 500 ms moves half of dx.
        collisionY[1][0] = collisionY[0][0] = worldX + dx * elapsed / 1000;
        collisionY[0][1] = worldY + dy * elapsed / 1000 - 5120;
        collisionY[1][1] = collisionY[0][1] + 10240;
        collisionFlags[1][0] = collisionFlags[0][0] = collisionY[0][0] + offset * cosVal;
        collisionFlags[0][1] = collisionY[0][1] + offset * sinVal;
        collisionFlags[1][1] = collisionFlags[0][1] + 10240;
        // Both x entries are equal and the y span is centred, so these midpoints are simply the
        // predicted x and y.
        box.x = (collisionY[0][0] + collisionY[1][0]) / 2;
        box.y = (collisionY[0][1] + collisionY[1][1]) / 2;
        // Predicted height, clamped so the result never goes below 0.
        box.z = sprite.z + sprite.tick * elapsed / 1000;
        if (box.z < 0) {
            box.z = 0;
        }
        if (kind != 0) {
            final BoundsBox outBox = box;
            final int mode = kind;
            final GameObject sp = sprite;
            final int[] otherBox = { -1, -1, -1, -1 };
            // The probe point sits reach units ahead along the heading from the sprite's current
            // position and height, not the predicted one, and is projected to the screen as a 5 by
            // 5 box around it.
            final int baseX = sp.x + sp.tag * cos(sp.health);
            final int baseY = sp.y + sp.tag * sinLookup(sp.health >> 10);
            collisionBox[0] = computeScreenX(baseX, baseY, sp.z) - 2;
            collisionBox[1] = computeScreenY(baseX, baseY, sp.z) - 2;
            final int[] ownBox = collisionBox;
            collisionBox[3] = 5;
            ownBox[2] = 5;
            for (int idx = 0; idx < GameCore.objects.length; ++idx) {
                final WaypointObject obj;
                final ShapeDataReader shape;
                // Only objects of the active segment count, and only those whose mapped value 29
                // is zero or less.
                if ((obj = GameCore.objects[idx]) != null && obj.type == GameCore.cameraSegment
                        && (shape = getSegment(obj.type)).getMappedValue(obj.level, obj.pathId, 29) <= 0) {
                    final int frame;
                    // When mapped value 6 names a frame, its rectangle comes from the table after
                    // dataEnd: two bytes in, then eight bytes (four shorts) per frame, so frame 3
                    // starts at dataEnd + 26.
                    if ((frame = shape.getMappedValue(obj.level, obj.pathId, 6)) != -1) {
                        final int[] rect = otherBox;
                        final int frameIdx = frame;
                        final ShapeDataReader shp = shape;
                        if (rect.length == 4 && frameIdx >= 0 && frameIdx < shp.getCount()) {
                            final int base = shp.dataEnd + 2 + (frameIdx << 3);
                            rect[0] = shp.readShort(base);
                            rect[1] = shp.readShort(base + 2);
                            rect[2] = shp.readShort(base + 4);
                            rect[3] = shp.readShort(base + 6);
                        }
                        otherBox[0] += obj.getScreenX();
                        // The stored y counts upward from the object's anchor, so the box's top
                        // edge on screen is the anchor y minus that offset minus the height.
                        otherBox[1] = obj.getScreenY() - otherBox[1] - otherBox[3];
                    }
                    else {
                        // Without a frame rectangle the box comes from the object's animFrames,
                        // with entries 0, 1, 4 and 5 used as x offset, y offset, width and height.
                        final GameObject other = obj;
                        otherBox[0] = other.getScreenX() + other.bounds[0];
                        otherBox[2] = obj.bounds[4];
                        otherBox[1] = obj.getScreenY() - obj.bounds[1] - obj.bounds[5];
                        otherBox[3] = obj.bounds[5];
                        // Kind 2 probes test the lower two thirds of the box and other kinds the
                        // upper half; for height 30, kind 2 gives height 20 starting 10 lower, any
                        // other kind gives height 15 from the top.
                        if (mode == 2) {
                            otherBox[3] = (otherBox[3] << 1) / 3;
                            otherBox[1] += otherBox[3] / 2;
                        }
                        else {
                            otherBox[3] /= 2;
                        }
                    }
                    // overlap test between the probe box and the object's box
                    if (ownBox[0] < otherBox[0] + otherBox[2] && ownBox[0] + ownBox[2] > otherBox[0] && ownBox[1] < otherBox[1] + otherBox[3] && ownBox[1] + ownBox[3] > otherBox[1]) {
                        // Record the hit; the loop keeps going, so a later overlapping object in
                        // array order overwrites these fields.
                        outBox.type = 2;
                        outBox.index = obj.type;
                        outBox.tileX = obj.level;
                        outBox.tileY = obj.pathId;
                        if (mode == 1) {
                            final GameObject player = (PlayerController) sp;
                            final WaypointObject wp = obj;
                            // A player hit counts only while the object's state is 0, 1 or 2 and
                            // the player is at height 0 or below, so an airborne player passes
                            // over objects.
                            if ((wp.state == 0 || wp.state == 1 || wp.state == 2) && player.z <= 0) {
                                new StringBuffer().append(" OnCollidePlayer ").append(wp.type).append(", ").append(wp.level).append(", ").append(wp.pathId).toString();
                                int kind2;
                                // Kinds 5 and 6 keep their state, and every other kind moves to
                                // state 3, which the state check above then blocks; kind 5 is also
                                // marked triggered, kind 3 sets animTicks to 20 and kind 4
                                // grants a bonus.
                                if ((kind2 = wp.getObjectAttribute(0)) != 5 && kind2 != 6) {
                                    wp.state = 3;
                                }
                                if (kind2 == 5) {
                                    wp.dirty = true;
                                }
                                if (kind2 == 3) {
                                    GameCore.animTicks = 20;
                                }
                                if (kind2 == 4) {
                                    GameCore.addLife();
                                }
                            }
                            final int targetIdx;
                            // The link in mapped value 3 is followed on every player overlap, even
                            // when the state or height check above skipped the hit itself.
                            if ((targetIdx = getSegment(obj.type).getMappedValue(obj.level, obj.pathId, 3)) != -1) {
                                final WaypointObject waypoint = GameCore.findObject(obj.type, obj.level, targetIdx);
                                if (waypoint != null) {
                                    waypoint.activate();
                                }
                                else {
                                    new StringBuffer().append(" target ").append(targetIdx).append(" not found!!!!").toString();
                                }
                            }
                        }
                        if (mode == 2) {
                            final Vehicle vehicle = (Vehicle) sp;
                            final WaypointObject wp2 = obj;
                            // Same state gate as the player branch; queryLevel 18, 5 and 7 supply
                            // the reward kind, the point value and the action code.
                            if (wp2.state == 0 || wp2.state == 1 || wp2.state == 2) {
                                int points = 0;
                                new StringBuffer().append(" OnCollideBullet ").append(wp2.type).append(", ").append(wp2.level).append(", ").append(wp2.pathId).toString();
                                final int rewardKind = wp2.getObjectAttribute(18);
                                final int param5 = wp2.getObjectAttribute(5);
                                final int action;
                                // An action-4 object that is already triggered is passed over, so
                                // it scores only once.
                                if ((action = wp2.getObjectAttribute(7)) != 4 || !wp2.dirty) {
                                    final int cx = vehicle.getScreenX();
                                    final int cy = vehicle.getScreenY();
                                    int rIdx;
                                    // Reward kinds from 1 to currentQuota.length - 1 bump that
                                    // counter and become streetProgress; 0 and out-of-range kinds are
                                    // skipped.
                                    if (rewardKind != 0 && rewardKind > 0 && (rIdx = rewardKind) < GameCore.currentQuota.length) {
                                        GameCore.currentQuota[rIdx]++;
                                        GameCore.streetProgress = rIdx;
                                    }
                                    final int linkIdx;
                                    // A nonnegative mapped value 26 names a linked object in the
                                    // same segment and layer, and that object is marked triggered.
                                    if ((linkIdx = wp2.getObjectAttribute(26)) >= 0) {
                                        final GameObject obj2;
                                        if ((obj2 = GameCore.findObject(wp2.type, wp2.level, linkIdx)) != null) {
                                            obj2.dirty = true;
                                        }
                                    }
                                    // Under streetType 0, 1 or 3, action 3 delivers when the
                                    // segment is not smashed, has a paper route and is not hit:
                                    // effect 1 plays, the object goes to state 4 and the vehicle
                                    // to state 0, and only streetType 3 awards the points. An
                                    // unsmashed segment that fails the other checks gets effect 2,
                                    // and street types 2 and 4 do nothing here.
                                    if (action == 3) {
                                        switch (GameCore.streetType) {
                                            case 0:
                                            case 1: {
                                                if (!GameCore.isSmashed(wp2.type)) {
                                                    if (GameCore.hasPaperRoute(wp2.type) && !GameCore.isHit(wp2.type)) {
                                                        GameCore.addEffect(1, cx, cy, 0);
                                                        GameCore.markDelivered(wp2.type);
                                                        wp2.state = 4;
                                                        vehicle.state = 0;
                                                        break;
                                                    }
                                                    GameCore.addEffect(2, cx, cy, 0);
                                                    break;
                                                }
                                                break;
                                            }
                                            case 3: {
                                                if (!GameCore.isSmashed(wp2.type)) {
                                                    if (GameCore.hasPaperRoute(wp2.type) && !GameCore.isHit(wp2.type)) {
                                                        GameCore.addEffect(1, cx, cy, 0);
                                                        GameCore.markDelivered(wp2.type);
                                                        wp2.state = 4;
                                                        points = param5;
                                                        vehicle.state = 0;
                                                        break;
                                                    }
                                                    GameCore.addEffect(2, cx, cy, 0);
                                                    break;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                    // Action 2 scores only under streetType 2 or 3: with no paper
                                    // route it earns the points with effect 4; on a route that is
                                    // hit it loses a subscriber and the points; on a route not hit
                                    // it shows effect 3 and loses the points. Street type 0 shows
                                    // effect 3 or 4 without points.
                                    if (action == 2) {
                                        switch (GameCore.streetType) {
                                            case 0: {
                                                if (GameCore.hasPaperRoute(wp2.type)) {
                                                    GameCore.addEffect(3, cx, cy, 0);
                                                    break;
                                                }
                                                GameCore.addEffect(4, cx, cy, 0);
                                                break;
                                            }
                                            case 2:
                                            case 3: {
                                                if (!GameCore.hasPaperRoute(wp2.type)) {
                                                    GameCore.addEffect(4, cx, cy, 0);
                                                    points = param5;
                                                    break;
                                                }
                                                if (GameCore.isHit(wp2.type)) {
                                                    final int hitSegment = wp2.type;
                                                    GameCore.deliveryCount--;
                                                    GameCore.cursorPositions[hitSegment] = 2;
                                                    GameCore.addEffect(4, cx, cy, 0);
                                                    points = -param5;
                                                    break;
                                                }
                                                GameCore.addEffect(3, cx, cy, 0);
                                                points = -param5;
                                                break;
                                            }
                                        }
                                        // Whatever the streetType, an action-2 object ends in
                                        // state 4, its segment's cursorPositions entry becomes 2
                                        // and the vehicle goes to state 0.
                                        wp2.state = 4;
                                        final int segmentIdx = wp2.type;
                                        GameCore.cursorPositions[segmentIdx] = 2;
                                        vehicle.state = 0;
                                    }
                                    // Actions 1 and 4 earn points only under street types 2 to 4;
                                    // action 1 moves the object to state 4, while action 4 marks
                                    // it triggered, which the check above then uses to block
                                    // further scoring.
                                    if (action == 1 || action == 4) {
                                        switch (GameCore.streetType) {
                                            case 2:
                                            case 3:
                                            case 4: {
                                                GameCore.addEffect(5, cx, cy, 0);
                                                points = param5;
                                                break;
                                            }
                                        }
                                        if (action == 1) {
                                            wp2.state = 4;
                                        }
                                        if (action == 4) {
                                            wp2.dirty = true;
                                        }
                                    }
                                    // Points appear as effect 0 at the object and add to streetScore,
                                    // clamped at zero. In gameMode 1, one bonus is granted each
                                    // time streetScore passes the next 5000 step: with bonusThreshold 0,
                                    // going from 4900 to 5100 grants a bonus and moves the
                                    // threshold to 5000. A single jump past several steps still
                                    // grants only one bonus.
                                    if (points != 0) {
                                        GameCore.addEffect(0, wp2.getScreenX(), wp2.getScreenY(), points);
                                        if ((GameCore.streetScore += points) < 0) {
                                            GameCore.streetScore = 0;
                                        }
                                        if (GameCore.gameMode == 1 && GameCore.streetScore >= GameCore.bonusThreshold + 5000) {
                                            GameCore.addLife();
                                            GameCore.bonusThreshold += 5000;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Seeds the random helper from the clock, giving a seed from 0 to 9999.
     */
    private static void seedTimer() {
        GameCore.randomSeed = (int)(System.currentTimeMillis() % 10000L);
    }
    
    /**
     * Returns a value from 0 to modulus - 1 derived from the seed, turning negative remainders
     * positive; the same base and factor give the same result until the next reseed. With base 1,
     * factor 2 and seed 5 the value is (1 + 10) * 2 % 3 = 1.
     */
    private static int randomValue(final int base, final int factor, final int modulus) {
        final int value;
        if ((value = (base + factor * GameCore.randomSeed) * factor % modulus) > 0) {
            return value;
        }
        return -value;
    }
    
    /**
     * Loads the sprite groups used for decoration and creates an empty decorSprite2, decorSprite1
     * on group 4 sequence 0, and a looping banner on group 8. activeFont must already be set
     * because maxPoints is derived from its height. pointsEarned becomes half the screen width,
     * and the random seed is then refreshed.
     */
    private static void initGameObjects() {
        loadGroup(5, 0);
        loadGroup(5, 1);
        loadGroup(5, 2);
        loadGroup(6, 0);
        loadGroup(9, 0);
        loadGroup(8, 0);
        GameCore.decorSprite2 = new FrameSequencer();
        loadGroup(4, 0);
        (GameCore.decorSprite1 = new FrameSequencer(4, 0)).setSequence(0);
        loadGroup(4, 0);
        (GameCore.bannerSprite = new FrameSequencer(8, 0)).setIndices(8, 0);
        GameCore.bannerSprite.setSequenceLooped(0, true);
        GameCore.bannerSprite.updateBounds();
        GameCore.maxPoints = 29 + GameCore.activeFont.getHeight();
        GameCore.pointsEarned = GameController.screenWidth / 2;
        seedTimer();
    }
    
    /**
     * Paints decorSprite1 at x = pointsEarned and y = 0, so initGameObjects must run first.
     */
    private static void updateScroll() {
        GameCore.decorSprite1.paint(GameCore.pointsEarned, 0);
    }

    /**
     * Picks one of three frames (0 to 2) from the seed and the span and row, so a given span and y
     * draw the same frame until the next reseed, then draws the track.
     */
    private static void drawShadow(final int left, final int right, final int y) {
        final int frame = randomValue(left * y, right * y, 3);
        GameCore.decorSprite2.setIndices(5, frame);
        drawTrack(left, right, y);
    }
    
    /**
     * Highlighted form of drawFramedBox.
     */
    private static void drawFrame(final int x, final int y, final int width, final int height) {
        drawFramedBox(x, y, width, height, true);
    }
    
    /**
     * Draws a box with a narrower bar behind it that extends 8 pixels above and below; the bar is
     * 80% of the width, so width 100 gives a bar from x + 10 to x + 90. The fill is 0xFFFFFF when
     * highlighted and 0xBBBBBB otherwise, and the box keeps a 4 pixel margin around the given
     * area.
     */
    private static void drawFramedBox(final int x, final int y, final int width, final int height, final boolean highlighted) {
        final int barWidth = (width << 3) / 10;
        if (highlighted) {
            GameCore.graphics.setColor(16777215);
        }
        else {
            GameCore.graphics.setColor(12303291);
        }
        // Both fills come first so the black edge lines and outline drawn afterwards stay visible
        // on top.
        fillRect(x + (width - barWidth) / 2, y - 8, barWidth, height + 16);
        fillRect(x - 4, y - 4, width + 8, height + 8);
        GameCore.graphics.setColor(0);
        drawLine(x + (width - barWidth) / 2, y - 8, x + (width + barWidth) / 2, y - 8);
        drawLine(x + (width - barWidth) / 2, y + height + 8, x + (width + barWidth) / 2, y + height + 8);
        drawRect(x - 4, y - 4, width + 8, height + 8);
    }
    
    /**
     * Draws a horizontal track from left to right at y, with cap sequence 0 at the left, cap
     * sequence 2 at the right and sequence 1 repeated between them. The caller's clip is saved and
     * restored; the caps are drawn with the full screen as clip, and the middle is clipped to the
     * space between the caps so the last repeat is cut off at the right cap.
     */
    private static void drawTrack(int left, int right, final int y) {
        final int clipX = GameCore.graphics.getClipX();
        final int clipY = GameCore.graphics.getClipY();
        final int clipWidth = GameCore.graphics.getClipWidth();
        final int clipHeight = GameCore.graphics.getClipHeight();
        // bounds is one shared static array, so each updateBounds must come right before the read
        // that depends on it.
        setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        GameCore.decorSprite2.setSequence(0);
        GameCore.decorSprite2.updateBounds();
        int abs;
        if ((abs = FrameSequencer.bounds[2]) < 0) {
            abs = -abs;
        }
        GameCore.decorSprite2.setSequence(2);
        GameCore.decorSprite2.updateBounds();
        int abs2;
        if ((abs2 = FrameSequencer.bounds[0]) < 0) {
            abs2 = -abs2;
        }
        int overlap;
        // When the two caps are wider than the span, both ends move out by half the excess; caps
        // of 10 and 12 on a span of 16 give an excess of 6, so each end moves 3 outward. An odd
        // excess widens the span by one pixel less than the excess.
        if ((overlap = abs2 + abs - (right - left)) > 0) {
            left -= overlap / 2;
            right += overlap / 2;
        }
        GameCore.decorSprite2.setSequence(0);
        GameCore.decorSprite2.paint(left, y);
        GameCore.decorSprite2.setSequence(2);
        GameCore.decorSprite2.paint(right, y);
        final int innerLeft = left + abs;
        final int innerRight = right - abs2;
        setClip(innerLeft, 0, innerRight - innerLeft, GameController.screenHeight);
        GameCore.decorSprite2.setSequence(1);
        GameCore.decorSprite2.updateBounds();
        // Tiles advance by the middle sequence's bounds[4] from the inner left edge until they
        // pass the inner right edge.
        for (int step = FrameSequencer.bounds[4], i = innerLeft; i < innerRight; i += step) {
            GameCore.decorSprite2.paint(i, y);
        }
        setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    /**
     * Rebuilds a street run from scratch. It unloads everything, resets the camera and projection,
     * measures the HUD and loads one shape document per distinct street resource. It then works
     * out segment start distances, creates the actors, loads objects up to the far column and
     * looks up exits and checkpoints. streetSegments, segmentCount and segmentBoundsBuffer must already hold
     * the street's data.
     */
    public static void loadWorld() {
        GameCore.classicDayBegun = false;
        unloadAll();
        final int startX = 480;
        GameCore.viewX = startX;
        GameCore.prevPhysicsOriginX = startX;
        GameCore.physicsOriginX = startX;
        final int startY = 240;
        GameCore.viewY = startY;
        GameCore.prevPhysicsOriginY = startY;
        GameCore.physicsOriginY = startY;
        GameCore.lastVisibleSegment = 0;
        GameCore.firstVisibleSegment = 0;
        GameCore.endState = 0;
        GameCore.horizonHeight = 60;
        GameCore.groundHeight = 84;
        // The projection axes and their determinant are fixed-point values scaled by 1024; the
        // shift keeps the product of two such values at that same scale.
        GameCore.axisXx = sinLookup(135);
        GameCore.axisYx = sinLookup(45);
        GameCore.axisXy = sinLookup(270);
        GameCore.axisYy = sinLookup(180);
        GameCore.cosHalf = sinLookup(180);
        GameCore.cosRight = sinLookup(90);
        GameCore.determinant = GameCore.axisXx * GameCore.axisYy - GameCore.axisXy * GameCore.axisYx >> 10;
        new ShapeDataReader().load(50331944);
        // The column arrays and their ten sequencers are built only once and kept across reloads.
        if (GameCore.effectTypes == null) {
            loadGroup(12, 0);
            final int segmentCount = 10;
            GameCore.effectTypes = new int[10];
            GameCore.effectX = new int[10];
            GameCore.effectY = new int[10];
            GameCore.effectValue = new int[10];
            GameCore.effectTime = new int[10];
            GameCore.effectAnimations = new FrameSequencer[segmentCount];
            for (int idx = 0; idx < segmentCount; ++idx) {
                GameCore.effectTypes[idx] = -1;
                GameCore.effectAnimations[idx] = new FrameSequencer(12, 0);
            }
        }
        GameCore.distanceTravelled = 0;
        loadGroup(2, 0);
        GameCore.fontNormal = GameCore.fontRef;
        GameCore.hudAlertFont = GameCore.fontRef;
        (GameCore.iconLeft = new FrameSequencer(2, 0)).setSequence(5);
        GameCore.iconLeft.updateBounds();
        GameCore.hudTop = FrameSequencer.bounds[5];
        GameCore.iconLeft.setSequence(6);
        GameCore.iconLeft.updateBounds();
        GameCore.hudBandHeight = FrameSequencer.bounds[5];
        GameCore.iconLeft.setSequence(4);
        GameCore.iconLeft.updateBounds();
        GameCore.iconHeight = FrameSequencer.bounds[5];
        GameCore.iconLeft.setSequence(7);
        GameCore.iconLeft.updateBounds();
        GameCore.iconOffsetY = FrameSequencer.bounds[5];
        GameCore.hudTextHeight = GameCore.fontNormal.getHeight();
        final int iconWidth = FrameSequencer.bounds[4];
        GameCore.hudIconWidth = iconWidth;
        // The two added widths leave room for a six-digit and a three-digit number beside the
        // icon.
        GameCore.shortReadoutWidth = (GameCore.longReadoutWidth = iconWidth);
        GameCore.longReadoutWidth += GameCore.fontNormal.stringWidth("000000");
        GameCore.shortReadoutWidth += GameCore.fontNormal.stringWidth("000");
        GameCore.iconSpacing = FrameSequencer.bounds[4];
        // 8% of the screen width, e.g. 19 on a 240-pixel screen.
        GameCore.hudMargin = (GameController.screenWidth << 3) / 100;
        // The five HUD icons are created on the first load only, and their sequences are reset on
        // every load.
        if (GameCore.iconBonus == null) {
            GameCore.iconBonus = new FrameSequencer(2, 0);
        }
        GameCore.iconBonus.setSequence(0);
        if (GameCore.iconCounter == null) {
            GameCore.iconCounter = new FrameSequencer(2, 0);
        }
        GameCore.iconCounter.setSequence(1);
        if (GameCore.iconBonus2 == null) {
            GameCore.iconBonus2 = new FrameSequencer(2, 0);
        }
        GameCore.iconBonus2.setSequence(4);
        if (GameCore.iconClock == null) {
            GameCore.iconClock = new FrameSequencer(2, 0);
        }
        GameCore.iconClock.setSequence(2);
        if (GameCore.iconLives == null) {
            GameCore.iconLives = new FrameSequencer(2, 0);
        }
        GameCore.iconLives.setSequence(3);
        // Counts the distinct values among the first segmentCount entries of streetSegments, which
        // sets the size of segmentDocuments.
        int uniqueCount = 0;
        final int[] uniqueIds = new int[GameCore.segmentCount];
        int uniqueIdx = 0;
        for (int docIdx = 0; docIdx < GameCore.segmentCount; ++docIdx) {
            int isDup = 0;
            for (int k = 0; k < uniqueIds.length; ++k) {
                if (uniqueIds[k] == GameCore.streetSegments[docIdx]) {
                    isDup = 1;
                    break;
                }
            }
            if (isDup == 0) {
                uniqueIds[uniqueIdx] = GameCore.streetSegments[docIdx];
                ++uniqueIdx;
                ++uniqueCount;
            }
        }
        GameCore.segmentDocuments = new ShapeDataReader[uniqueCount];
        GameCore.documentIndex = new int[GameCore.segmentCount];
        GameCore.cameraSegment = 0;
        if (GameCore.objects == null) {
            GameCore.objects = new WaypointObject[GameCore.jumpHeight];
        }
        else {
            for (int docIdx = 0; docIdx < GameCore.objects.length; ++docIdx) {
                GameCore.objects[docIdx] = null;
            }
        }
        // share one loaded document between segments that use the same resource
        int streetCount = 0;
        // Each column searches the documents loaded so far for one with the same resource id and
        // reuses its index; otherwise it loads a new one. For example, streetSegments {3, 3, 5}
        // load two documents and give documentIndex {0, 0, 1}.
        for (int docIndex = 0; docIndex < GameCore.segmentCount; ++docIndex) {
            int found = 0;
            int m;
            for (m = 0; m < streetCount; ++m) {
                if (GameCore.segmentDocuments[m] != null) {
                    final ShapeDataReader existing = GameCore.segmentDocuments[m];
                    final int idValue = 50331904 + GameCore.streetSegments[docIndex] - 1;
                    if (existing.resourceId == idValue) {
                        found = 1;
                        break;
                    }
                }
            }
            if (found != 0) {
                GameCore.documentIndex[docIndex] = m;
            }
            else {
                GameCore.segmentDocuments[streetCount] = new ShapeDataReader();
                GameCore.segmentDocuments[streetCount].load(50331904 + GameCore.streetSegments[docIndex] - 1);
                GameCore.documentIndex[docIndex] = streetCount;
                ++streetCount;
            }
        }
        new StringBuffer().append("World.load: set up streetLevels : ").append(streetCount).append(" unique documents").toString();
        // Landscape screens keep the street between the top HUD band and the bottom band; portrait
        // screens leave the layout to updateViewport.
        if (GameController.screenWidth > GameController.screenHeight) {
            GameCore.streetBounds[0] = 0;
            GameCore.streetBounds[1] = GameCore.hudTop;
            GameCore.streetBounds[2] = GameController.screenWidth;
            GameCore.streetBounds[3] = GameController.screenHeight - GameCore.hudBandHeight - GameCore.hudTop;
        }
        else {
            updateViewport();
        }
        GameCore.levelStartDist = new int[GameCore.segmentCount];
        GameCore.segmentStarts = new int[GameCore.segmentCount];
        int endMark = 0;
        int startMark = 0;
        int running = 0;
        // For each segment, layer-2 parts whose mapped value 10 is 2 or 1 give its end and start
        // markers, and a segment lacking one keeps the previous segment's value. Segment i starts
        // at the running distance minus its end marker, and the running distance then grows by
        // start minus end. A segment 0 start of 1000 and a segment 1 end of 200 and start of 1500
        // give levelStartDist[1] = 800 and a running value of 2300.
        for (int idx2 = 0; idx2 < GameCore.segmentCount; ++idx2) {
            final int pieces = getSegment(idx2).getFrameSize(2);
            for (int p = 0; p < pieces; ++p) {
                int code;
                if ((code = getSegment(idx2).getMappedValue(2, p, 10)) == 2) {
                    endMark = getSegment(idx2).getPartValue(2, p);
                }
                if (code == 1) {
                    startMark = getSegment(idx2).getPartValue(2, p);
                }
            }
            getSegment(idx2).readBounds(GameCore.segmentBoundsBuffer);
            if (idx2 == 0) {
                running = startMark;
                GameCore.levelStartDist[idx2] = 0;
                GameCore.segmentStarts[idx2] = GameCore.segmentBoundsBuffer[3];
            }
            else {
                GameCore.levelStartDist[idx2] = running - endMark;
                running = running + startMark - endMark;
                GameCore.segmentStarts[idx2] = GameCore.segmentStarts[idx2 - 1] + GameCore.segmentBoundsBuffer[3];
            }
        }
        // GameObject slots are allocated once but refilled with new objects on every load, with the
        // player in slot 0.
        if (GameCore.actors == null) {
            GameCore.actors = new GameObject[10];
        }
        GameCore.actors[0] = new PlayerController();
        ((PlayerController)GameCore.actors[0]).initialize(0);
        for (int idx3 = 1; idx3 < 10; ++idx3) {
            GameCore.actors[idx3] = new Vehicle();
        }
        GameCore.currentLevel = 1;
        // The camera is placed on the player's projection at height 0 before objects are loaded
        // for segments 0 through findLastVisibleSegment(), which the loop calls on every pass.
        moveCamera(computeScreenX(GameCore.actors[0].x, GameCore.actors[0].y, 0), computeScreenY(GameCore.actors[0].x, GameCore.actors[0].y, 0));
        new StringBuffer().append("far: ").append(findLastVisibleSegment()).toString();
        for (int idx4 = 0; idx4 <= findLastVisibleSegment(); ++idx4) {
            loadObjectsForSegment(idx4);
        }
        if (GameCore.tileSequencer == null) {
            GameCore.tileSequencer = new FrameSequencer();
        }
        buildLayer();
        // Exit, start and checkpoint positions are looked up only after buildLayer has run.
        GameCore.finishDistance = findExitX();
        GameCore.bonusStartDistance = findStartX();
        GameCore.bonusEndDistance = findCheckpointX();
        GameCore.cheatTimer = 0;
        GameCore.gameOver = false;
        GameCore.canResume = true;
        // The loading label turns into the blinking prompt to press select.
        GameCore.textLabel = getString(570360281);
        GameCore.showDots = false;
        GameCore.inMenu2 = false;
    }
    
    /**
     * Unloads the run, turns sound off and hands the rest of the reset to GameController.
     */
    private static void resetGame() {
        unloadAll();
        GameCore.resetPending = false;
        GameController.collectGarbage();
    }
    
    /**
     * Handles screen ids in a loop: each case either continues with a new id or returns, and
     * playState and pauseRequested are set on every pass. Id 100 leads on to 107, ids 101, 102
     * and 107 return after their setup, and unknown ids return at once.
     */
    private static void runScreen(int screen) {
        while (true) {
            GameCore.pauseRequested = false;
            GameCore.playState = screen;
            switch (screen) {
                case 100: {
                    showText(getString(570360115), GameCore.fontRef, GameController.screenHeight / 4 * 3, true);
                    setMenuState(3);
                    int entry;
                    do {
                        // Draws a random entry between the two ids, and draws again while it
                        // equals 570360237 and gameMode is 0.
                        entry = randomRange(570360233, 570360239);
                    } while (entry == 570360237 && GameCore.gameMode == 0);
                    addMenuEntry(entry);
                    advanceMenu();
                    GameCore.introShown = true;
                    final String[] menu = { getString(570360148), getString(570360147), getString(570360282), getString(570360146) };
                    screen = 107;
                    continue;
                }
                case 101: {
                    clearState();
                    // The looping track starts only when finished is set, and streetType 4 selects
                    // a different track from the other street types.
                    if (AbstractSound.musicEnabled) {
                        if (GameCore.streetType == 4) {
                            AbstractSound.playSound(184549876, true);
                        }
                        else {
                            AbstractSound.playSound(184549879, true);
                        }
                    }
                    setSoftKeyLabels(8);
                    return;
                }
                case 102: {
                    // Id 102 only records 101 as the current state, without running 101's clearing
                    // and sound setup.
                    GameCore.playState = 101;
                    return;
                }
                case 107: {
                    GameCore.playState = 107;
                    // Entering 107 clears canResume and starts worker 4 through PAPERBOY.
                    GameCore.canResume = false;
                    PAPERBOY.startThread(4, null);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    /**
     * Expected input sequence for tickKeys; keyIndex is the position the match has reached in it.
     */
    private static int keyIndex;
    /**
     * Length of the data openStream last served from memory, or -1 after openResource.
     */
    private static int loadedSize;
    public static boolean testLocalisation;
    /**
     * When set, getCached hands each entry out once and then removes it, and putCached stores
     * nothing.
     */
    /**
     * Used by loadAll as its progress counter: the index of the id being loaded.
     */
    private static int loadIndex;
    /**
     * Number of the packed file whose header is open in currentFileStream.
     */
    /**
     * Byte position in currentFileStream where the next read starts; entry offsets are compared
     * with it to decide between skipping forward and reopening the file.
     */
    /**
     * Ids of the open packed file's entries, each tagged with the file number in bits 16 and up
     * and with bit 0x20000000 set.
     */
    private static int[] activeCount2;
    /**
     * Start offsets of those entries plus one extra slot for the end of the last, so entry i spans
     * entryOffsets[i] to entryOffsets[i+1].
     */
    /**
     * Bytes of the entry last read into memory; non-null tells loadBytes the data is already
     * complete.
     */
    /**
     * Keyed by id & 32767, so ids that differ only above bit 14 share a slot; it holds byte arrays
     * and Strings.
     */
    /**
     * Parallel arrays with fileTypes and columnOffsets, one slot per selectable file;
     * resourceCount picks the slot.
     */
    private static String[] fileNames;
    private static String[] fileTypes;
    private static int[] columnOffsets;
    /**
     * Ids that match the indexed pattern are replaced by indexIds[id & 32767].
     */
    /**
     * Slot chosen by selectFile, or -1 for "multi"; packed file number 255 resolves through it.
     */
    /**
     * Entry counts per level, walked by toResourceId.
     */
    /**
     * Holds 202 sprite slots, addressed through entrySlots, so several of the 227 entries can share
     * one sprite.
     */
    private static SpriteImage[] slotImages;
    /**
     * Flag byte per entry; bit 4 swaps width and height in packedPosition, and the value selects
     * sizeBits bit 24 + flag.
     */
    private static byte[] entryFlags;
    private static short[] entrySlots;
    static int[] extraEntryIds;
    private static short[] extraWidths;
    private static short[] extraHeights;
    private static short[] remapCounts;
    /**
     * One flag per group (46 of them), true once loadGroup has read that group; the array stays
     * null until loadTables succeeds, which also makes loadTables run only once.
     */
    private static boolean[] groupsRead;
    private static short[] frameCounts;
    private static short[][] sequenceLengths;
    static short[][][] sequenceFrames;
    static int[][][] sequenceDurations;
    private static byte[] variantCounts;
    /**
     * Per group, which sub-entries currently have their sprites loaded.
     */
    private static boolean[][] variantsLoaded;
    /**
     * Per group and sub-entry, a bit set of the entries it uses.
     */
    private static byte[][][] variantEntries;
    static byte[][] variantRemaps;
    private static int[][][] frameMap;
    private static boolean inMenu;

    private static int processState(int keys) {
        // Returns the next state number, or 0 to stay in the current one.
        boolean pauseKeyPressed = isInputSet(2097152);
        boolean isConfirmDown = isInputSet(4194304) || isInputSet(16);
        // An interrupt or input 2097152 stops all sound outside states 103 and 104; every state
        // except 107 then returns 39 at once.
        if ((pauseRequested || pauseKeyPressed) && playState != 103 && playState != 104) {
            AbstractSound.stopAll();
            if (playState != 107) {
                return 39;
            }
        }
        // Returns 39 while GameController reports that rotation is needed, unless screenState is
        // 100.
        if (GameController.needsRotation() && screenState != 100) {
            return 39;
        }
        int newState = 0;
        switch (playState) {
            case 101:
                updateFrame(keys);
                break;
            // In states 103 and 104, confirm or a finished game leads to state 21; finishDay runs
            // only when cheatActive and gameOver both hold.
            case 103:
            case 104:
                updateFrame(keys);
                if (isConfirmDown || gameOver) {
                    clearState();
                    resetPending = true;
                    inMenu = true;
                    newState = 21;
                    if (cheatActive && gameOver) {
                        finishDay();
                    }
                    gameOver = false;
                }
                break;
            // State 107 resumes to 101 only when canResume is set and input 16 is down.
            case 107:
                if (canResume && isInputSet(16)) {
                    resetMenuStack();
                    isBackgroundShown = false;
                    newState = 101;
                }
                break;
            default:
                break;
        }
        return newState;
    }

    private static void tickKeys() {
        boolean FOR_SLIDE;
        // No matching happens on a tick without a latched key press.
        if (previousState == 0) {
            return;
        }
        // Each expected input advances the match; after the last one the match restarts, cheatActive
        // is set and a sound plays.
        if (isInputSet(menuKeyMasks[keyIndex])) {
            keyIndex++;
            if (keyIndex >= menuKeyMasks.length) {
                keyIndex = 0;
                cheatActive = true;
                AbstractSound.playSound(184549889, false);
            }
        } else {
            // On a miss the match restarts at 1 if the current input is the first of the sequence,
            // so that press still counts, and at 0 otherwise.
            keyIndex = (((FOR_SLIDE = isInputSet(menuKeyMasks[0])) ? 1 : 0));
        }
    }

    private static void readIndex() {
        try {
            // Layout: an int count and that many int ids, then an unsigned byte file count, each
            // file being a UTF name, a UTF type and an int column offset.
            DataInputStream ins = openResource(538575330);
            indexIds = new int[ins.readInt()];
            for (int i = 0; i < indexIds.length; ++i) {
                indexIds[i] = ins.readInt();
            }
            int size = ins.readUnsignedByte();
            fileNames = new String[size];
            fileTypes = new String[size];
            columnOffsets = new int[size];
            for (int i = 0; i < size; ++i) {
                fileNames[i] = ins.readUTF();
                fileTypes[i] = ins.readUTF();
                columnOffsets[i] = ins.readInt();
            }
            ins.close();
        } catch (IOException e) {
        }
    }

    public static void selectFile(String name) {
        if ("multi".equals(name)) {
            resourceCount = -1;
        } else {
            resourceCount = fileNames.length;
            // Searches from the end down to index 1; with no match the loop stops at 0, so the
            // first file is the fallback.
            while (--resourceCount > 0) {
                if (fileNames[resourceCount].equals(name)) {
                    break;
                }
            }
        }
        // Cached data for file-255 ids came from the previous selection, so the whole cache is
        // dropped.
        cache.clear();
    }

    public static byte[] loadBytes(int id) {
        // Indexed ids are redirected through indexIds by their low 15 bits before any lookup.
        if ((id & 0x1f000000) == 100663296) {
            id = indexIds[id & 32767];
        }
        // A String cached under the same key is not a byte[], so the data is read again and
        // replaces it.
        Object r = getCached(id);
        if (r instanceof byte[]) {
            return (byte[]) r;
        }
        byte[] data = null;
        DataInputStream ins = openResource(id);
        if (ins != null) {
            try {
                // Packed entries arrive already read into compressedData and are reused as they
                // are; jar resources are copied through copyBuffer until end of stream.
                if (compressedData != null) {
                    data = compressedData;
                    ins.close();
                } else if (loadedSize >= 0) {
                    data = readBytes(ins, loadedSize);
                } else {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int n;
                    while ((n = ins.read(copyBuffer)) != -1) {
                        bout.write(copyBuffer, 0, n);
                    }
                    data = bout.toByteArray();
                    bout.close();
                    ins.close();
                }
                // On an IOException nothing is cached.
                putCached(id, data);
            } catch (IOException e) {
            }
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the original throwable is thrown as is.
        throw (T) thrown;
    }

    public static DataInputStream openStream(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = indexIds[id & 32767];
        }
        // Cached bytes are served from memory, stored in compressedData, and loadedSize is set to
        // their length.
        Object r = getCached(id);
        if (r instanceof byte[]) {
            compressedData = (byte[]) r;
            loadedSize = compressedData.length;
            return new DataInputStream(new ByteArrayInputStream(compressedData));
        }
        return openResource(id);
    }

    // Packed entries are read from an index file; everything else is a jar resource named by its hex id.
    private static DataInputStream openResource(int id) {
        try {
            // Reset first, so a packed read (compressedData set) can be told apart from a jar
            // stream (null).
            loadedSize = -1;
            compressedData = null;
            if ((id & 0x20000000) != 0) {
                // Bits 16-23 hold the packed file number and the low 15 bits the element; file 255
                // means the file chosen by selectFile, found through its column offset.
                int fileid = (id >>> 16) & 255;
                int fileElem = id & 32767;
                if (fileid == 255) {
                    fileid = columnOffsets[resourceCount] & 32767;
                }
                // Switching files reads the new file's header and moves fileOffset to its first
                // entry.
                if (fileid != currentFileId) {
                    openFileIndex(fileid);
                }
                int i = activeCount2.length;
                // Searches from the end for the element, comparing only the low 15 bits because
                // the stored ids carry tag bits.
                while (--i >= 0 && (activeCount2[i] & 32767) != fileElem) {
                }
                int idxOffset = entryOffsets[i];
                int idxSize = entryOffsets[i + 1] - idxOffset;
                // The stream only moves forward, so an entry before the current position reopens
                // the file from the start.
                if (idxOffset < fileOffset) {
                    openFileIndex(fileid);
                }
                int skip = idxOffset - fileOffset;
                // skip may return less than asked, so it repeats until the gap is covered; for
                // example, an entry at 120 with fileOffset 100 skips 20 bytes.
                if (skip > 0) {
                    long count = skip;
                    while ((count -= currentFileStream.skip(count)) > 0L) {
                    }
                }
                // An empty entry becomes a single zero byte, which getString reads back as the
                // empty string.
                if (idxSize == 0) {
                    compressedData = new byte[1];
                } else {
                    compressedData = readBytes(currentFileStream, idxSize);
                }
                DataInputStream ins = new DataInputStream(new ByteArrayInputStream(compressedData));
                // Moves the position past this entry, so reading the next entry in order needs no
                // skip.
                fileOffset = entryOffsets[i + 1];
                return ins;
            }
            // For example, id 26 becomes resource "/1a".
            String fileName = new StringBuffer().append("/").append(Integer.toHexString(id & 32767)).toString();
            InputStream bais = fileName.getClass().getResourceAsStream(fileName);
            if (bais != null) {
                return new DataInputStream(bais);
            }
            return null;
        } catch (Throwable thrown) {
            // Any failure, IOException included, is rethrown unchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    private static void openFileIndex(int id) {
        try {
            // Only one packed file is open at a time, so the old stream is closed first.
            if (currentFileStream != null) {
                currentFileStream.close();
            }
            // The file number is opened as a plain id, so its bytes come from the cache or from a
            // jar resource.
            currentFileStream = openStream(currentFileId = (id & 32767));
            // Header: a flags short, an entry count, an optional base id, then per entry an
            // optional id and an offset (short or int), then an int end offset.
            int flags = currentFileStream.readUnsignedShort();
            boolean hasIds = ((flags & 32768) != 0);
            boolean at32bit = ((flags & 16384) != 0);
            activeCount2 = new int[currentFileStream.readUnsignedShort()];
            entryOffsets = new int[activeCount2.length + 1];
            // fileOffset counts the header bytes read: 4 for flags and count, 2 per short offset
            // and 4 for the end offset; int offsets add 2 more each, a base id adds 2, and listed
            // ids add 2 per entry. For example, 3 entries with no flags give 4+6+4, then 3×2, for
            // 20.
            fileOffset = 4 + (activeCount2.length << 1) + 4;
            if (at32bit) {
                fileOffset += activeCount2.length << 1;
            }
            int ID_0 = 0;
            // With the high flag bit set, ids are not listed but run consecutively from a stored
            // base.
            if (hasIds) {
                ID_0 = currentFileStream.readUnsignedShort();
                fileOffset += 2;
            }
            for (int i = 0; i < activeCount2.length; ++i) {
                if (hasIds) {
                    activeCount2[i] = (i + ID_0);
                } else {
                    activeCount2[i] = currentFileStream.readUnsignedShort();
                    fileOffset += 2;
                }
                // Each id is tagged with the file number and bit 0x20000000 so it can be passed
                // straight back to openResource.
                activeCount2[i] |= (currentFileId << 16) | 0x20000000;
                entryOffsets[i] = at32bit ? currentFileStream.readInt() : currentFileStream.readUnsignedShort();
            }
            // The extra end offset lets the last entry's size be computed like the others.
            entryOffsets[activeCount2.length] = currentFileStream.readInt();
        } catch (IOException e) {
        }
    }

    public static String getString(int id) {
        // In demo mode, ids pointing at the selected-file slot are shown as their number.
        if (testLocalisation && (id & 0x20000000) != 0 && (id >>> 16 & 255) == 255) {
            return String.valueOf(id);
        }
        // Ids 0 and 32767 have no text and give null.
        if (id != 0 && id != 32767) {
            try {
                String s = null;
                Object r = getCached(id);
                if (r instanceof String) {
                    return (String) r;
                }
                byte[] data = (r instanceof byte[] ? (byte[]) r : loadBytes(id));
                // A single zero byte is how openResource returns an empty entry, so it maps to "";
                // anything else is decoded as UTF-8.
                s = ((data.length == 1 && data[0] == 0) ? "" : new String(data, "UTF-8"));
                // The String replaces the cached bytes under the same key.
                putCached(id, s);
                return s;
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static int[] loadIntArray(int id) {
        // For this pattern the id names a stored list: a short count followed by that many ints.
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream ins = openStream(id);
                int[] arr = new int[ins.readShort()];
                for (int i = 0; i < arr.length; ++i) {
                    arr[i] = ins.readInt();
                }
                ins.close();
                return arr;
            } catch (Exception ex) {
            }
        }
        // This pattern lists every entry id of a packed file, copied so that later file switches
        // cannot change the result.
        if ((id & 0x1f000000) == 134217728) {
            openFileIndex(id);
            int ids[] = new int[activeCount2.length];
            System.arraycopy(activeCount2, 0, ids, 0, activeCount2.length);
            return ids;
        } else {
            // Any other id, or a list that failed to read, comes back as a list holding only
            // itself.
            return new int[]{id};
        }
    }

    private static byte[][] loadAll(int[] ids) {
        byte[][] data = new byte[ids.length][];
        loadIndex = 0;
        while (loadIndex < ids.length) {
            // Loading waits in 100 ms steps while hostPaused is set.
            while (hostPaused) {
                pause(100L);
            }
            data[loadIndex] = loadBytes(ids[loadIndex]);
            // Yields after items 0, 5, 10 and so on so other threads can run.
            if (loadIndex % 5 == 0) {
                Thread.yield();
            }
            loadIndex++;
        }
        return data;
    }

    private static void removeAll(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Ids with bit 0x40000000 set stay in the cache.
            if ((ids[i] & 0x40000000) == 0) {
                removeCached(ids[i]);
            }
        }
    }

    public static void removeCached(int id) {
        cache.remove(new Integer(id & 32767));
    }

    private static void clearCache() {
        cache.clear();
    }

    private static Object getCached(int id) {
        Integer key = new Integer(id & 32767);
        Object res = cache.get(key);
        if (res != null && cacheReadOnly) {
            cache.remove(key);
        }
        return res;
    }

    private static void putCached(int id, Object res) {
        // Null results are never cached.
        if (!cacheReadOnly && res != null) {
            cache.put(new Integer(id & 32767), res);
        }
    }

    private static void loadTables() {
        if (groupsRead != null) {
            return;
        }
        try {
            DataInputStream ins = openStream(50332177);
            // The table bytes are dropped from the cache because they are parsed only once.
            removeCached(50332177);
            levelSizes = new short[16];
            for (int i = 0; i < levelSizes.length; i++) {
                levelSizes[i] = ins.readShort();
            }
            slotImages = new SpriteImage[202];
            entrySlots = new short[227];
            entryFlags = new byte[227];
            // Each of the 227 entries is a short sprite key followed by a flag byte.
            for (int i = 0; i < entrySlots.length; i++) {
                entrySlots[i] = ins.readShort();
                entryFlags[i] = ins.readByte();
            }
            extraEntryIds = new int[22];
            extraWidths = new short[22];
            extraHeights = new short[22];
            // 22 further items, each an int with a short width and height that packedPosition uses
            // for ids from 227 on.
            for (int i = 0; i < extraEntryIds.length; i++) {
                extraEntryIds[i] = ins.readInt();
                extraWidths[i] = ins.readShort();
                extraHeights[i] = ins.readShort();
            }
            remapCounts = new short[8];
            groupFirsts = new short[8][];
            groupSeconds = new short[8][];
            // 8 groups, each a short count followed by that many pairs of shorts.
            for (short i1 = 0; (i1 < remapCounts.length); i1++) {
                remapCounts[i1] = ins.readShort();
                groupFirsts[i1] = new short[remapCounts[i1]];
                groupSeconds[i1] = new short[remapCounts[i1]];
                for (int i2 = 0; i2 < remapCounts[i1]; ++i2) {
                    groupFirsts[i1][i2] = ins.readShort();
                    groupSeconds[i1][i2] = ins.readShort();
                }
            }
            groupsRead = new boolean[46];
            // Per-group arrays for the 46 groups are only allocated here; loadGroup fills them on
            // first use.
            frameMap = new int[groupsRead.length][][];
            frameCounts = new short[groupsRead.length];
            frameModuleCounts = new byte[groupsRead.length][];
            groupIndices = new short[groupsRead.length][][];
            groupValues = new int[groupsRead.length][][];
            sequenceCounts = new short[groupsRead.length];
            sequenceLengths = new short[groupsRead.length][];
            sequenceFrames = new short[groupsRead.length][][];
            sequenceDurations = new int[groupsRead.length][][];
            variantCounts = new byte[groupsRead.length];
            variantsLoaded = new boolean[groupsRead.length][];
            variantEntries = new byte[groupsRead.length][][];
            variantRemaps = new byte[groupsRead.length][];
            ins.close();
        } catch (Exception e) {
        }
    }

    public static void loadGroup(int idA, int idB) {
        try {
            // A group's data is read once, on the first call with that idA.
            if (!groupsRead[idA]) {
                groupsRead[idA] = true;
                DataInputStream idB1 = openStream(50332178 + idA);
                removeCached(50332178 + idA);
                frameCounts[idA] = idB1.readShort();
                frameModuleCounts[idA] = new byte[frameCounts[idA]];
                groupIndices[idA] = new short[frameCounts[idA]][];
                groupValues[idA] = new int[frameCounts[idA]][];
                for (int i = 0; i < frameCounts[idA]; ++i) {
                    frameModuleCounts[idA][i] = idB1.readByte();
                    groupIndices[idA][i] = new short[frameModuleCounts[idA][i]];
                    groupValues[idA][i] = new int[frameModuleCounts[idA][i]];
                    for (int i2 = 0; i2 < frameModuleCounts[idA][i]; ++i2) {
                        groupIndices[idA][i][i2] = idB1.readShort();
                        // Two shorts packed into one int with the first in the high half; the mask
                        // stops a negative second short from overwriting it. For example, -1 then
                        // 2 gives 0xFFFF0002.
                        groupValues[idA][i][i2] = idB1.readShort() << 16 | 65535 & idB1.readShort();
                    }
                }
                sequenceCounts[idA] = idB1.readShort();
                sequenceLengths[idA] = new short[sequenceCounts[idA]];
                sequenceFrames[idA] = new short[sequenceCounts[idA]][];
                sequenceDurations[idA] = new int[sequenceCounts[idA]][];
                for (int i = 0; i < sequenceCounts[idA]; ++i) {
                    byte byteCount = idB1.readByte();
                    sequenceLengths[idA][i] = byteCount;
                    sequenceFrames[idA][i] = new short[byteCount];
                    sequenceDurations[idA][i] = new int[byteCount];
                    for (int i2 = 0; i2 < byteCount; ++i2) {
                        sequenceFrames[idA][i][i2] = idB1.readShort();
                        // These values are stored ten times larger than they are read.
                        sequenceDurations[idA][i][i2] = 10 * idB1.readShort();
                    }
                }
                byte short2 = idB1.readByte();
                frameMap[idA] = new int[short2][];
                variantCounts[idA] = short2;
                variantsLoaded[idA] = new boolean[variantCounts[idA]];
                variantEntries[idA] = new byte[variantCounts[idA]][];
                variantRemaps[idA] = new byte[variantCounts[idA]];
                for (int i = 0; i < variantCounts[idA]; ++i) {
                    // bit set: count in bytes 0-1, bits from byte 4; the stored count goes to bytes 2-3
                    int bitCount = idB1.readUnsignedShort();
                    byte[] bits = new byte[4 + (bitCount + 7) / 8];
                    writeShort(bits, 0, (short) bitCount);
                    idB1.readFully(bits, 2, 2 + (bitCount + 7) / 8);
                    variantEntries[idA][i] = bits;
                    variantRemaps[idA][i] = idB1.readByte();
                }
                idB1.close();
            }
        } catch (Exception e) {
        }
        // A sub-entry's sprites load only once, until unloadGroupEntry clears this flag.
        if (!variantsLoaded[idA][idB]) {
            variantsLoaded[idA][idB] = true;
            // toLoad uses the same bit set layout: 202 in bytes 0-1, the number of marked keys in
            // bytes 2-3, and one bit per sprite key from byte 4; 30 bytes give 208 bits.
            byte[] toLoad = new byte[30];
            writeShort(toLoad, 0, (short) (202));
            int[] ids = null;
            // first pass collects the images to load, second pass hands the data to the sprites
            for (int i = 0; i < 2; i++) {
                for (int i2 = 0; i2 < 227; i2++) {
                    if (isBitSet(variantEntries[idA][idB], i2)) {
                        short l = (short) (entrySlots[i2]);
                        SpriteImage k = getEntry(i2, true);
                        int l2 = entryFlags[i2];
                        // A sprite whose sizeBits already has bit 24 + flag for this entry is
                        // skipped in both passes.
                        if ((k.sizeBits & (1 << 24 + l2)) != 0) {
                            continue;
                        }
                        if (i != 0) {
                            // loadBytes finds the bytes cached by the first pass.
                            k.load(loadBytes(toResourceId(l)), (byte) l2);
                            continue;
                        }
                        if (k.image != null) {
                            continue;
                        }
                        int j = 0;
                        int i1 = l / 8;
                        int j1 = toLoad[4 + i1];
                        // Keys shared by several entries are counted once, because the count grows
                        // only when the bit was not set yet.
                        if (!isBitSet(toLoad, l)) {
                            toLoad[4 + i1] = (byte) (j1 | (1 << l % 8));
                            j = 1;
                        }
                        writeShort(toLoad, 2, (short) (readShort(toLoad) + j));
                    }
                }

                if (i == 0) {
                    // Turns the marked keys into resource ids and reads them all, which leaves
                    // their bytes cached for the second pass.
                    ids = new int[readShort(toLoad)];
                    int l = 0;
                    for (int k1 = 0; k1 < 202; k1++) {
                        if (isBitSet(toLoad, k1)) {
                            ids[l++] = toResourceId(k1);
                        }
                    }

                    loadAll(ids);
                    continue;
                }
                // After the second pass the bytes are dropped from the cache through removeAll.
                removeAll(ids);
            }

        }
    }

    private static void unloadGroupEntry(int idA, int idB) {
        // There is nothing to release if the group's data isn't loaded.
        if (!groupsRead[idA]) {
            return;
        }
        int TilesAndIndex = idB;
        boolean NoAnims;
        // A sub-entry that is already unloaded changes nothing.
        if (!variantsLoaded[idA][idB]) {
            NoAnims = true;
        } else {
            NoAnims = false;
            // Cleared before the scan, so this sub-entry does not count as still using its
            // sprites.
            variantsLoaded[idA][idB] = false;
            for (int i = 0; i < 227; i++) {
                SpriteImage start = getEntry(i, false);
                if (start != null) {
                    // keep the image while another loaded entry still uses it
                    boolean stop = false;
                    for (int i1 = 0; i1 < groupsRead.length && !stop; i1++) {
                        if (groupsRead[i1]) {
                            for (int i2 = 0; i2 < variantCounts[i1]; i2++) {
                                if (variantsLoaded[i1][i2] && isBitSet(variantEntries[i1][i2], i)) {
                                    stop = true;
                                    break;
                                }
                            }

                        }
                    }

                    if (!stop) {
                        int j = entryFlags[i];
                        // Drops this entry's bit 24 + flag; the image is released and the slot
                        // emptied only when isLoaded then reports false.
                        start.sizeBits &= ~(1 << 24 + j);
                        if (!start.isLoaded()) {
                            start.image = null;
                        }
                        if (!start.isLoaded()) {
                            setEntry(i, null);
                        }
                    }
                }
            }

            frameMap[idA][TilesAndIndex] = null;
        }
        if (NoAnims) {
            return;
        }
        NoAnims = true;
        // Once no sub-entry of the group is loaded, the whole group's data is released and groupsRead
        // cleared, so the next loadGroup reads it again.
        for (int i = 0; i < variantCounts[idA]; i++) {
            if (!variantsLoaded[idA][i]) {
                continue;
            }
            NoAnims = false;
            break;
        }

        if (!NoAnims) {
            return;
        }
        if (!groupsRead[idA]) {
            return;
        }
        groupsRead[idA] = false;
        frameMap[idA] = null;
        frameModuleCounts[idA] = null;
        groupIndices[idA] = null;
        groupValues[idA] = null;
        sequenceLengths[idA] = null;
        sequenceFrames[idA] = null;
        sequenceDurations[idA] = null;
        variantsLoaded[idA] = null;
        variantEntries[idA] = null;
        variantRemaps[idA] = null;
    }

    static int packedPosition(int id) {
        int dim;
        int w;
        // Entries below 227 take their size from the sprite, with width and height swapped when
        // flag bit 4 is set; higher ids use extraWidths and extraHeights at id - 227.
        if (isBasic(id)) {
            SpriteImage f = getEntry(id, false);
            if ((entryFlags[id] & 4) == 0) {
                w = f.getWidth();
                dim = f.getHeight();
            } else {
                w = f.getHeight();
                dim = f.getWidth();
            }
        } else {
            int off = id - 227;
            w = extraWidths[off];
            dim = extraHeights[off];
        }
        // Width goes in the high 16 bits and height in the low; 32 by 16 gives 0x00200010.
        return w << 16 | dim;
    }

    static boolean isBasic(int id) {
        return id < 227;
    }

    private static void setEntry(int id, SpriteImage img) {
        slotImages[entrySlots[id]] = img;
    }

    static SpriteImage getEntry(int id, boolean create) {
        // The index goes through entrySlots, so entries with the same key share one sprite; create
        // makes the sprite on demand.
        SpriteImage img = slotImages[entrySlots[id]];
        if (create && img == null) {
            setEntry(id, img = new SpriteImage());
        }
        return img;
    }

    static byte getFlags(int id) {
        return entryFlags[id];
    }

    // the level is found by walking the level sizes; the id itself is added unchanged
    private static int toResourceId(int id) {
        int i = 0;
        // Subtracts level sizes while the remainder still fills the level; with sizes 100 and 50,
        // id 120 passes the first level and leaves 20 < 50, so i is 1.
        for (int rest = id; rest >= levelSizes[i]; rest -= levelSizes[i], i++) {
        }
        // i is added into bits 16 and up, the field openResource reads as the file number.
        return 571081280 + (i << 16) + id;
    }
    private static int ballCount;
    /**
     * Built once when the class initialises, from GameController's screen size at that moment, so
     * those sizes must already be set when GameCore is first used, or the rectangle stays at zero
     * size.
     */
    private static int[] scoreRegion = {0, 0, GameController.screenWidth, GameController.screenHeight};
    private static int totalBalls;
    private static int boardOffsetX;
    private static ShapeDataReader[] shapeDataArray;
    private static int[] tileColors;
    private static FrameSequencer boardSequencer;
    private static int hintCooldown;
    private static int[][] tutorialRows;
    private static int tutorialTimer;
    private static int toolLockTime;
    private static int bootState;
    private static String startLabel;
    private static boolean isRotated;
    private static boolean isInputLocked;
    private static int sessionScore;
    public static int textId;
    private static char[] tutorialChars;
    private static char[] deadlockChars;
    private static char[] comboChars;
    public static int restartState;
    public static int[] lastTileCols;
    private static BitmapFont tileFont;
    private static int scoreTimer;
    private static int[] dropIndex;
    private static int dropCount;
    private static int tutorialState;
    private static int footballCount;
    private static int animTimer;
    private static int tutorialDuration;
    private static int footballPlayable;
    private static int footballStatus;
    private static boolean[] footballOnTrack;
    private static int resultTicks;
    private static int[] fingerIn;
    private static boolean[] footballMoved;
    public static boolean isBooted;
    private static int[] fingerReach;
    private static byte[] resourceData;
    private static int[] footballMotion;
    /**
     * Scores sorted from highest at index 0 to lowest at index 4; the load, save, reset and insert
     * loops index 0 to 4 directly, so the array must hold at least five entries first.
     */
    private static int[] highScores;
    private static String[] highScoreNames;
    /**
     * Stored as the first int of the saved stream, ahead of the five name and score pairs.
     */
    private static int highscoreCount;
    private static SpriteImage upArrowImage;
    private static SpriteImage downArrowImage;
    private static boolean isMenuShown;
    static String menuTitle;
    /**
     * Row 0 holds the wrapped title's characters, and rows 1 and 2 hold each line's start and end
     * offsets into it, so the line count is the length of row 1.
     */
    private static char[][] menuTitleLines;
    private static int menuWidth;
    private static int menuHeight;
    /**
     * Number of menu rows that fit in the window, never more than itemCount; when it equals
     * itemCount the menu is drawn vertically centred and without extra rows.
     */
    private static int visibleCount;
    /**
     * Menu row drawn at the top of the window; rows are taken modulo the item count, so the window
     * can span the wrap from the last item to the first.
     */
    private static int scrollOffset;
    private static int itemCount;
    private static int selectedIndex;
    private static String currentItemText;
    private static boolean isTextShown;
    private static String textLabel;
    private static boolean showDots;
    private static BitmapFont textFont;
    private static boolean textFillsScreen;
    private static int dotCount;
    private static int dotTimer;
    private static BitmapFont resultFont;
    private static String[] resultOptions;
    private static String resultTitle;
    private static boolean isResultShown;
    private static int resultImageY;
    private static int resultMenuY;
    private static FrameSequencer resultSequencer;
    private static int resultImageWidth;
    private static int resultImageHeight;
    private static FrameSequencer ammoSprite;
    private static boolean isHintOpen;
    private static boolean isFlashing;
    private static int flashFrame;
    private static int flashDuration;
    private static boolean isScoreTableShown;
    private static String[] tableNames;
    private static int[] tableScores;
    private static BitmapFont tableFont;
    private static BitmapFont tableTitleFont;
    private static String tableTitle;
    private static char[][] tableTitleLines;
    private static int tableX;
    private static int tableY;
    private static int tableWidth;
    private static int tableHeight;
    private static int tableVisibleRows;
    private static int tableScroll;
    private static int tableRowCount;
    private static boolean isTextBoxShown;
    private static String textBoxTitle;
    private static BitmapFont textBoxFont;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textBoxVisibleLines;
    private static int textBoxScroll;
    private static int textBoxLineCount;
    /**
     * Same three-row layout as menuTitleLines: characters, then line start offsets, then line end
     * offsets.
     */
    private static char[][] textBoxLines;
    private static BitmapFont defaultFont;

    //<editor-fold defaultstate="collapsed desc="Highscore persistence">

    public static void loadHighScores(DataInputStream input) throws IOException {
        // The stream must match saveHighScores: one int count, then five pairs of a UTF name and
        // an int score, read in order.
        highscoreCount = input.readInt();
        for (int i = 0; i < 5; i++) {
            highScoreNames[i] = input.readUTF();
            highScores[i] = input.readInt();
        }

        // weekday names are mapped to the matching string id; anything else is cleared
        for (int i = 0; i < highScoreNames.length; i++) {
            String str;
            // compareTo equal to 0 is an exact, case-sensitive match. After loading, each name is
            // therefore either the current-language string for one of the seven name groups, or
            // empty.
            highScoreNames[i] = ((str = highScoreNames[i]).compareTo("Monday")    == 0
                       || str.compareTo("Montag")   == 0
                       || str.compareTo("Lunes")    == 0
                       || str.compareTo("Lundi")    == 0
                       || str.compareTo("Luned\u00ec") == 0
                       || str.compareTo("Segunda")  == 0) ? getString(570360149)
                      : (str.compareTo("Tuesday")   == 0
                         || str.compareTo("Dienstag")  == 0
                         || str.compareTo("Martes")    == 0
                         || str.compareTo("Mardi")     == 0
                         || str.compareTo("Marted\u00ec") == 0
                         || str.compareTo("Ter\u00e7a")   == 0) ? getString(570360150)
                         : (str.compareTo("Wednesday")   == 0
                            || str.compareTo("Mittwoch")    == 0
                            || str.compareTo("Mi\u00e9rcoles") == 0
                            || str.compareTo("Mercredi")    == 0
                            || str.compareTo("Mercoled\u00ec") == 0
                            || str.compareTo("Quarta")      == 0) ? getString(570360151)
                            : (str.compareTo("Thursday")   == 0
                               || str.compareTo("Donnerstag") == 0
                               || str.compareTo("Jueves")     == 0
                               || str.compareTo("Jeudi")      == 0
                               || str.compareTo("Gioved\u00ec") == 0
                               || str.compareTo("Quinta")     == 0) ? getString(570360152)
                               : (str.compareTo("Friday")  == 0
                                  || str.compareTo("Freitag")  == 0
                                  || str.compareTo("Viernes")  == 0
                                  || str.compareTo("Vendredi") == 0
                                  || str.compareTo("Venerd\u00ec") == 0
                                  || str.compareTo("Sexta")    == 0) ? getString(570360153)
                                  : (str.compareTo("Saturday") == 0
                                     || str.compareTo("Samstag")  == 0
                                     || str.compareTo("S\u00e1bado")  == 0
                                     || str.compareTo("Samedi")   == 0
                                     || str.compareTo("Sabato")   == 0
                                     || str.compareTo("S\u00e1bado")  == 0) ? getString(570360154)
                                     : (str.compareTo("Sunday")  == 0
                                        || str.compareTo("Sonntag")  == 0
                                        || str.compareTo("Domingo")  == 0
                                        || str.compareTo("Dimanche") == 0
                                        || str.compareTo("Domenica") == 0
                                        || str.compareTo("Domingo")  == 0) ? getString(570360155)
                                        : "";
        }
    }

    /**
     * Writes the same layout that loadHighScores reads. Every name must be non-null, since
     * DataOutputStream.writeUTF throws NullPointerException on null.
     */
    public static void saveHighScores(DataOutputStream output) throws IOException {
        output.writeInt(highscoreCount);
        for (int i = 0; i < 5; i++) {
            output.writeUTF(highScoreNames[i]);
            output.writeInt(highScores[i]);
        }
    }

    /**
     * Zeroes all five scores and gives every slot the string id that loadHighScores assigns to the
     * first name group.
     */
    public static void resetHighScores() {
        for (int i = 0; i < 5; i++) {
            highScores[i] = 0;
            highScoreNames[i]  = getString(570360149);
        }
    }

    private static boolean isHighScore(int s) {
        // Strictly greater only, so a tie with the fifth score does not qualify; with scores 50,
        // 40, 30, 20, 10, a score of 10 returns false and 11 returns true.
        return s > highScores[4] ? true : false;
    }

    private static void insertHighScore(int s, String n) {
        // j stays 0 when no lower slot matches, so the caller must first check the score with
        // isHighScore.
        int j = 0;
        for (int i = 4; i > 0; i--) {
            // Finds the first slot, counting up from the bottom, whose score is below s while the
            // slot above it is at least s. With 50, 40, 30, 20, 10 and s = 35, the match is at i =
            // 2; a tie such as s = 40 also gives i = 2, so it lands below the older equal score.
            if (s > highScores[i] && s <= highScores[i - 1]) {
                j = i;
                break;
            }
        }

        // Shifts from the bottom up so each entry is copied before it is overwritten; the old
        // fifth entry falls off. With j = 2 the table becomes 50, 40, 35, 30, 20.
        for (int i = 4; i > j; i--) {
            highScores[i] = highScores[i - 1];
            highScoreNames[i]  = highScoreNames[i - 1];
        }

        highScores[j] = s;
        highScoreNames[j]  = n;
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed desc="init">

    private static void initMenus() {

        // Group 3 is loaded before the FrameSequencer for group 3 is built, and removeCached runs
        // only after both arrow images are created from their resources.
        loadGroup(3, 0);
        ammoSprite = new FrameSequencer(3, 0);
        loadFlashSprites();
        upArrowImage   = new SpriteImage(loadResource(33554954));
        downArrowImage = new SpriteImage(loadResource(33554924));
        removeCached(33554954);
        removeCached(33554924);
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed desc="update">

    private static void updateInput(int dt) {
        // The menu, text box and score table each take keys only while GameController.needsRotation()
        // is false; key 256 moves toward lower indices and key 128 toward higher ones.
        if (isMenuShown && !GameController.needsRotation()) {
            if (isInputSet(256)) {
                // May pass -1 or itemCount; setSelection wraps these to the last or first item.
                setSelection(selectedIndex - 1);
            } else if (isInputSet(128)) {
                setSelection(selectedIndex + 1);
            }
            bannerSprite.advance(dt);
        }
        if (isTextBoxShown && !GameController.needsRotation()) {
            // The scroll step grows with the overflow: 80 lines with 10 visible gives 70 / 35 + 1
            // = 3 lines per press, while 30 lines with 10 visible gives 1.
            int inc = (textBoxLineCount - textBoxVisibleLines) / 35 + 1;
            if (isInputSet(256)) {
                textBoxScroll -= inc;
                // Clamps the scroll to the range 0 through line count minus visible lines, so the
                // window never runs past the last line.
                textBoxScroll = Math.max(0, textBoxScroll);
            } else if (isInputSet(128)) {
                textBoxScroll += inc;
                textBoxScroll = Math.min(textBoxScroll, textBoxLineCount - textBoxVisibleLines);
            }
        }
        if (isScoreTableShown && !GameController.needsRotation()) {
            if (isInputSet(256)) {
                tableScroll--;
                tableScroll = Math.max(0, tableScroll);
            } else if (isInputSet(128)) {
                tableScroll++;
                // Scrolls one row per press, clamped the same way as the text box.
                tableScroll = Math.min(tableScroll, tableRowCount - tableVisibleRows);
            }
        }
        if (isTextShown) {
            dotTimer += dt;
            // Every 200 ms of accumulated dt, dotCount steps through 0, 1, 2, 3 and back to 0;
            // resetting the timer to 0 drops any time left over past 200.
            if (dotTimer >= 200) {
                dotTimer = 0;
                dotCount = (dotCount + 1) % 4;
            }
            if (isMenuActive()) {
                updateMenuTimer(dt);
            }
        }
        // elapsedFrames keeps counting every update, whichever widget is showing.
        elapsedFrames += dt;
        // Keys 64 and 32 step the page back and forward, staying within 0 to flashDuration - 1.
        if (isInputSet(64) && flashFrame > 0) {
            flashFrame--;
        }
        if (isInputSet(32) && flashFrame < flashDuration - 1) {
            flashFrame++;
        }
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed desc="render">

    private static void drawScreen() {
        // Each widget block draws only when its flag is on. The blocks run in a fixed order, so
        // later widgets paint over earlier ones, and finishFrame always runs last.
        if (isMenuShown) {
            // The menu's y includes GameController.mainMenuYOffset, while a single-line title
            // subtracts it again and so sits exactly at menuTop.
            int y = menuTop + GameController.mainMenuYOffset;
            int screenCenterX = menuWidth >> 1;
            int rowH = menuFont.getHeight();
            updateScroll();
            if (menuTitleLines != null) {
                // Titles of 20 or more characters, outside state 21, are pushed down 14 pixels
                // before the wrapped frame and again by a tenth of the screen height before the
                // list.
                if (screenState != 21) {
                    if (menuTitle != null && menuTitle.length() >= 20) {
                        y += 14;
                    }
                }
                int lineY = y;
                // The frame is as tall as the wrapped line count times the title font height.
                drawFrame(5, lineY,
                          GameController.screenWidth - 10,
                          menuTitleLines[1].length * menuTitleFont.getHeight());
                for (int i = 0; i < menuTitleLines[1].length; i++) {
                    menuTitleFont.drawClipped(menuTitleLines[0], menuTitleLines[1][i],
                                        menuTitleLines[2][i], screenCenterX, lineY, 0, 0,
                                        GameController.screenWidth, GameController.screenHeight, 0x11);
                    lineY += menuTitleFont.getHeight();
                }
            } else if (menuTitle != null) {
                menuFont.stringWidth(menuTitle);
                menuTitleFont.draw(menuTitle, screenCenterX,
                               (y - GameController.mainMenuYOffset), 0x11);
                // Moves below a single-line title by one row height plus 10 pixels.
                y += rowH - 5 + 15;
            }
            if (screenState != 21) {
                if (menuTitle != null && menuTitle.length() >= 20) {
                    y += GameController.screenHeight / 10;
                }
            }
            if (visibleCount == itemCount) {
                // The whole difference is halved before 11 is subtracted, because >> binds looser
                // than minus. With menuHeight 200, rowH 20, a title and 3 items: (200 - 20 - 16 -
                // 50) >> 1 = 57, so y grows by 46.
                y += (menuHeight - (menuTitle
                                    != null ? rowH : 0) - 16
                      - (visibleCount - 1) * (rowH + 5) >> 1) - 5 - 6;
            }
            if (itemCount > 1 && !GameController.noArrowMenu) {
                upArrowImage.drawAligned(screenCenterX, y, 0x11, 0);
            }
            // Steps 8 pixels below the up arrow's position before the list starts.
            y += 8;
            boolean allVisible = visibleCount == itemCount;
            // Rows with 5-pixel gaps between them but none after the last: 4 rows of height 20
            // give 4 * 25 - 5 = 95.
            int  listHeight    = visibleCount * (rowH + 5) - 5;
            // Clips to the list window, so the extra rows drawn above and below it are cut off.
            setClip(0, y, menuWidth, listHeight);
            int listTop    = y;
            // When the list scrolls, one extra row is drawn above and below the window, starting
            // one row pitch above listTop. For example, with 7 items, 4 visible and offset 0, rows
            // -1 through 4 are drawn.
            int first      = scrollOffset - (allVisible ? 0 : 1);
            int end        = scrollOffset + visibleCount + (allVisible ? 0 : 1);
            int itemY      = y - (allVisible ? 0 : rowH + 5);
            for (int row = first; row < end; row++) {
                // Wraps negative and overflowing rows: row -1 with 7 items gives (-1 + 7) % 7 = 6.
                int index = (row + menuItems.length) % menuItems.length;
                // A null item is skipped without advancing itemY, so the next item takes its place
                // on screen.
                if (menuItems[index] == null) {
                    continue;
                }
                BitmapFont curFont = menuFont;
                // The highlight bar spans the full menu width behind the selected item, even on
                // the clipped extra rows.
                if (index == selectedIndex) {
                    graphics.setColor(0xf2b700);
                    fillRect(0, itemY,
                                 menuWidth, rowH);
                }
                int textWidth = curFont.stringWidth(menuItems[index]);
                // Shadows are drawn only for rows inside the scroll window that fit completely
                // within the list; state 4 shifts them down by GameController.menuOffset.
                if (row >= scrollOffset && row < scrollOffset + visibleCount
                    && itemY >= listTop
                    && itemY <= listTop + listHeight - rowH) {
                    if (screenState == 4) {
                        drawShadow(screenCenterX - textWidth / 2,
                                   screenCenterX + textWidth / 2, (itemY + GameController.menuOffset));
                    } else {
                        drawShadow(screenCenterX - textWidth / 2,
                                   screenCenterX + textWidth / 2, itemY);
                    }
                }
                currentItemText = menuItems[index];
                // The item matching string 570360297 blinks. The timer toggles only in state 18
                // and is checked once per drawScreen call, so in other states the item keeps
                // whichever visibility isBlinkOn last had.
                if (menuItems[index].equals(getString(570360297))) {
                    if (screenState == 18) {
                        if (((blinkNow = System.currentTimeMillis()) - lastBlinkTime) >= blinkInterval
                            && isBlinkOn) {
                            isBlinkOn      = false;
                            lastBlinkTime = System.currentTimeMillis();
                        } else if (blinkNow - lastBlinkTime >= blinkInterval && !isBlinkOn) {
                            isBlinkOn      = true;
                            lastBlinkTime = System.currentTimeMillis();
                        }
                    }
                    currentItemText = (isBlinkOn ? getString(570360297) : " ");
                }
                curFont.draw(currentItemText, screenCenterX, itemY, 0x11);
                itemY += rowH;
                // Adds the 5-pixel gap after every drawn row except the last, matching listHeight.
                if (row != end - 1) {
                    itemY += 5;
                }
            }
            // listBottom excludes the extra row below the window, so the down arrow sits right
            // under the last visible row.
            int listBottom = listTop + listHeight;
            // Restores the clip to the menu rectangle only; drawText later widens it to the full
            // screen.
            setClip(0, menuTop, menuWidth, menuHeight);
            if (itemCount > 1 && !GameController.noArrowMenu) {
                downArrowImage.drawAligned(screenCenterX, listBottom, 0x11,
                                            0);
            }
        }
        if (isTextBoxShown) {
            int lineY = textBoxY;
            int centerX = textBoxX + (textBoxWidth >> 1);
            int lineHeight = textBoxFont.getHeight();
            updateScroll();
            drawFrame(textBoxX, textBoxY,
                      textBoxWidth, textBoxHeight);
            // The title is drawn at a fixed y of 29, whatever textBoxY is.
            if (textBoxTitle != null) {
                textBoxFont.draw(textBoxTitle, centerX, 29,
                               0x11);
            }
            setClip(textBoxX, textBoxY,
                    textBoxWidth, textBoxHeight);
            // The up arrow is drawn only when the box has been scrolled away from the first line.
            if (textBoxScroll != 0) {
                upArrowImage.drawAligned(centerX, lineY,
                                   0x11, 0);
            }
            lineY += 8;
            char[] text       = textBoxLines[0];
            char[] lineStarts = textBoxLines[1];
            char[] lineEnds   = textBoxLines[2];
            // Reads offsets up to textBoxScroll + textBoxVisibleLines - 1, so the visible count
            // must not exceed the number of wrapped lines.
            for (int line = textBoxScroll; line < textBoxScroll + textBoxVisibleLines; line++) {
                textBoxFont.drawClipped(text, lineStarts[line],
                                    lineEnds[line], centerX, lineY, textBoxX,
                                    textBoxY, textBoxWidth,
                                    textBoxHeight, 0x11);
                lineY += lineHeight;
            }
            // The down arrow is drawn while lines remain below the window.
            if (textBoxVisibleLines < textBoxLineCount && textBoxScroll + textBoxVisibleLines
                != textBoxLineCount) {
                downArrowImage.drawAligned(centerX, lineY,
                                    0x11, 0);
            }
        }
        if (isScoreTableShown) {
            int    rowY      = tableY;
            int    halfWidth = tableWidth >> 1;
            int    arrowX    = GameController.screenWidth >> 1;
            int    rowH      = tableFont.getHeight();
            // Starts from a reset clip, so the menu clip set earlier does not cut off the table.
            resetClip();
            updateScroll();
            drawFrame(tableX, tableY,
                      tableWidth, tableHeight);
            if (tableTitleLines != null) {
                // Title lines are centred 20 pixels right of the table's half width, starting at y
                // 29.
                int titleX = halfWidth + 20;
                int titleY = 29;
                drawFrame(5, 29,
                          GameController.screenWidth - 10,
                          tableTitleLines[1].length * tableTitleFont.getHeight());
                for (int i = 0; i < tableTitleLines[1].length; i++) {
                    tableTitleFont.drawClipped(tableTitleLines[0], tableTitleLines[1][i],
                                       tableTitleLines[2][i], titleX, titleY, 0,
                                       0, GameController.screenWidth,
                                       GameController.screenHeight, 0x11);
                    titleY += tableTitleFont.getHeight();
                }
            } else {
                int titleX = halfWidth + 20;
                if (tableTitle != null) {
                    tableFont.stringWidth(tableTitle);
                    tableTitleFont.draw(tableTitle, titleX, 29,
                                  0x11);
                }
            }
            if (tableVisibleRows == tableRowCount) {
                // Centres the rows when they all fit, halving the whole difference as in the menu
                // but without the extra 11-pixel lift.
                rowY
                    += tableHeight - (tableTitle
                              != null
                              ? rowH : 0) - 16
                       - (tableVisibleRows - 1) * (rowH + 5) >> 1;
            }
            if (tableScroll != 0) {
                upArrowImage.drawAligned(arrowX, rowY, 0x11, 0);
            }
            rowY += 8;
            for (int row = tableScroll; row < tableScroll + tableVisibleRows; row++) {
                // Anchors 20 and 24 match the Graphics TOP|LEFT and TOP|RIGHT values, so names
                // line up at tableX and scores line up against the mirrored right margin.
                tableFont.draw(tableNames[row], tableX, rowY,
                                      20);
                tableFont.draw(tableScores[row] + "", GameController.screenWidth - tableX,
                                      rowY, 24);
                rowY += rowH;
                if (row != tableScroll + tableVisibleRows - 1) {
                    rowY += 5;
                }
            }
            if (tableVisibleRows < tableRowCount && tableScroll + tableVisibleRows != tableRowCount) {
                downArrowImage.drawAligned(arrowX, rowY, 0x11,
                                      0);
            }
        }
        // Always called: it sets a full-screen clip even when no label is shown, so later blocks
        // draw unclipped.
        drawText();
        if (isHintOpen) {
            // The message screen fills the whole frame, then prints a line chosen by gameMode
            // and lastGameState. In gameMode 1 only, a second line chosen by classicDayCount follows,
            // both inset by one font height.
            drawClear(0x32bf55);
            drawStack();
            int margin = previewFont.getHeight();
            previewFont.draw(getString(getMessageOffset(gameMode, lastGameState)), margin, margin, Graphics.LEFT | Graphics.TOP);
            if (gameMode == 1) {
                previewFont.draw(getString(getMessageId(classicDayCount)), margin, margin + previewFont.getHeight(), Graphics.LEFT | Graphics.TOP);
            }
        }
        if (isResultShown) {
            resetClip();
            int       centerX = GameController.screenWidth / 2;
            // The menu block has already called updateScroll this frame when both widgets are on,
            // so it is skipped here to run only once.
            if (!isMenuShown) {
                updateScroll();
            }
            if (resultTitle != null) {
                resultFont.stringWidth(resultTitle);
                resultFont.draw(resultTitle, centerX, 29, Graphics.HCENTER | Graphics.TOP);
            }

            int imageY = resultImageY;
            if (isMenuActive()) {
                drawMenu();
            } else {
                graphics.setColor(0);
                // Draws a black rectangle resultBorder pixels wider than the picture on every
                // side, then a white one inset by 1 pixel. For example, width 40 and border 3 give
                // a 46-pixel black box and a 44-pixel white box, both centred. The picture is
                // painted on top.
                fillRect(centerX - resultBorder - resultImageWidth / 2,
                             imageY - resultBorder,
                             resultImageWidth + (resultBorder << 1),
                             resultImageHeight + (resultBorder << 1));
                graphics.setColor(0xffffff);
                fillRect(centerX - resultBorder + 1 - resultImageWidth / 2,
                             imageY - resultBorder + 1,
                             resultImageWidth + (resultBorder << 1) -
                             2,
                             resultImageHeight + (resultBorder << 1) -
                             2);
                resultSequencer.paint(centerX, imageY);
            }
        }
        paintFlashScreen();
    }

    private static void clearState() {
        // Only the visibility flags are cleared; widget data stays in place until the next show
        // method replaces it.
        isMenuShown       = false;
        isTextBoxShown    = false;
        isScoreTableShown = false;
        isTextShown       = false;
        isHintOpen    = false;
        isResultShown     = false;
        isFlashing      = false;
    }

    private static void showMenu(String[] menu, String title, BitmapFont font) {
        // Gives the menu the full screen width and everything below the 29-pixel top band.
        showMenuAt(menu, title, font, 29, GameController.screenWidth, GameController.screenHeight - 29);
    }

    private static void showMenuAt(String[] menu, String title, BitmapFont font, int top, int width, int height) {
        clearState();
        isMenuShown   = true;
        menuItems     = menu;
        menuTitle     = title;
        menuFont      = font;
        menuTop       = top;
        menuWidth     = width;
        menuHeight    = height;
        itemCount     = menuItems.length;
        // Example: height 200, font height 20, with a title: available = 175 and (175 - 8) / 25 =
        // 6. With 10 items that is too few, so 16 more is removed and 159 / 25 = 6 rows. With 3
        // items the later min gives 3.
        int available = menuHeight;
        if (menuTitle != null) {
            available -= menuFont.getHeight() + 5;
        }
        // The width test uses defaultFont, but a title too wide for the screen is wrapped in
        // smallFont to the screen width minus the width of two 'a' characters.
        menuTitleFont = defaultFont;
        // Cleared so a wrap left from an earlier title is never reused.
        menuTitleLines = null;
        if (menuTitle != null) {
            if (menuTitleFont.stringWidth(menuTitle) > GameController.screenWidth) {
                menuTitleFont  = smallFont;
                menuTitleLines = menuTitleFont.wrap(menuTitle,
                                                  GameController.screenWidth
                                                  - (menuTitleFont.arrayWidth(
                                                      new char[] { 'a', 'a' })));
            } else {
                menuTitleLines = null;
            }
        }
        visibleCount = (available - 8) / (menuFont.getHeight() + 5);
        if (visibleCount < itemCount) {
            available -= 16;
            visibleCount = available / (menuFont.getHeight() + 5);
        }
        visibleCount = Math.min(visibleCount, itemCount);
        // Every show starts scrolled to the top with the first item selected.
        scrollOffset = 0;
        selectedIndex  = 0;
    }

    private static int getSelectedIndex() {
        return selectedIndex;
    }

    private static String getSelectedItem() {
        // Returns an empty string when no menu is shown.
        return menuItems != null && isMenuShown ? menuItems[selectedIndex] : "";
    }

    private static void scrollTo(int i) {
        setSelection(i);
    }

    private static void setSelection(int i) {
        // A jump of more than one item always rescrolls. A single step rescrolls only when the
        // list overflows and the wrapped target is outside the current window.
        boolean bool = false;
        if (Math.abs(selectedIndex - i) > 1) {
            bool = true;
        } else if (visibleCount != itemCount) {
            int wrapped = (i + menuItems.length) % menuItems.length;
            bool = true;
            for (int row = scrollOffset; row < scrollOffset + visibleCount; row++) {
                if ((row + menuItems.length) % menuItems.length == wrapped) {
                    bool = false;
                    break;
                }
            }
        }

        int delta;
        if ((delta = selectedIndex - i) != 0) {
            Math.abs(delta);
        }

        int index = (i + menuItems.length) % menuItems.length;
        if (bool) {
            // Past the first page, moving down puts the item on the bottom row and moving up puts
            // it on the top row. Example: 7 items, 4 visible, offset 0: pressing up from 0 wraps
            // to index 6 and gives offset 6 - 4 + 1 = 3. Pressing down from 6 wraps to 0, which
            // resets the offset to 0.
            if (index >= visibleCount) {
                if (index > selectedIndex) {
                    scrollOffset = index - visibleCount
                                     + 1;
                } else {
                    scrollOffset = index;
                }
            } else if (index == 0) {
                scrollOffset = 0;
            } else {
                // Otherwise, an item on the first page that is out of view pulls the window up by
                // one row, never below 0.
                int offset = scrollOffset;
                scrollOffset = Math.max(--offset, 0);
            }
        }
        selectedIndex = index;
    }

    private static void showText(String label, BitmapFont font, int y, boolean bool) {
        clearState();
        // Restarts the dot animation, so each new label begins with no dots; bool makes drawText
        // fill the screen before drawing the label.
        isTextShown     = true;
        textLabel       = label;
        textFont        = font;
        textY           = y;
        textFillsScreen = bool;
        dotTimer        = 0;
        dotCount        = 0;
        showDots        = true;
    }

    private static void drawText() {
        setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
        if (!isTextShown) {
            return;
        }
        if (textFillsScreen) {
            drawClear(0x07adde);
        }
        int labelWidth = textFont.stringWidth(textLabel);
        int dotWidth = textFont.arrayWidth(dotChars);
        // Subtraction binds tighter than >>, so this centres the label: a 100-pixel label on a
        // 240-pixel screen starts at x 70.
        int x = GameController.screenWidth - textFont.stringWidth(textLabel) >> 1;
        if (showDots) {
            textFont.draw(textLabel, x, textY, Graphics.LEFT | Graphics.TOP);
            // Draws dotCount copies of dotChars, starting 1 pixel after the label and spaced by
            // their width plus 2.
            int dotX = x + (labelWidth + 1);
            for (int i = 0; i < dotCount; i++) {
                textFont.draw(dotChars, dotX, textY, Graphics.LEFT | Graphics.TOP);
                dotX += dotWidth + 2;
            }
        } else if (dotCount >= 2) {
            textFont.draw(textLabel, x, textY, Graphics.LEFT | Graphics.TOP);
        }
        if (isMenuActive()) {
            drawMenu();
        }
    }

    private static void buildMenu() {
        resultTicks = 0;
        if (resultFont == null) {
            resultFont = defaultFont;
        }
        if (resultSequencer == null) {
            loadGroup(7, 0);
            resultSequencer = new FrameSequencer(7, 0);
        }
        // Sequence 2 is selected before measuring, so the picture size always comes from sequence
        // 2, even when the switch later picks another sequence.
        resultSequencer.setSequence(2);
        resultSequencer.updateBounds();
        // bounds is shared static data filled by updateBounds, so it is read right after that
        // call.
        resultImageWidth  = FrameSequencer.bounds[4];
        resultImageHeight = FrameSequencer.bounds[5];

        int menuSpace = 2 * resultFont.getHeight() + 20;

        int areaHeight = GameController.screenHeight - (29 + resultFont.getHeight()
                                + 5);
        // Splits the space left below the title into three equal gaps: above the picture, between
        // picture and menu, and below the menu. Example: screen 320, font 16, picture 100 gives
        // area 270, gap 39, image y 89 and menu y 228.
        int gap = (areaHeight - (menuSpace + FrameSequencer.bounds[5])) / 3;
        resultMenuY   = GameController.screenHeight - areaHeight + FrameSequencer.bounds[5] + (gap << 1);
        resultImageY  = GameController.screenHeight - areaHeight + gap;
        // Each end reason sets the title, a one- or two-option list and the picture sequence; an
        // unlisted reason changes none of these, but the result screen still turns on.
        switch (getEndReason()) {
                case 1:
                    // Game modes 1, 2 and 4 get their own titles; every other mode falls back to a
                    // general title.
                    switch (getStreetType()) {
                            case 1:
                                resultTitle = getString(570360277);
                                break;
                            case 2:
                                resultTitle = getString(570360278);
                                break;
                            case 4:
                                resultTitle = getString(570360279);
                                break;
                            default:
                                resultTitle = getString(570360265);
                                break;
                    }
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360173);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(0);
                    break;
                case 2:
                    // This reason has no title and sets no sequence, so sequence 2 from above
                    // stays. It feeds the menu-state calls with lastMessage before showing its two
                    // options.
                    resultTitle = null;

                    setMenuState(7);
                    lastMessage = getString(570360260);
                    addMenuEntry(570360261);
                    advanceMenu();
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360172);
                    resultOptions[1] = getString(570360124);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    break;
                case 3:
                    resultTitle = getString(570360266);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(2);
                    break;
                case 4:
                    resultTitle = getString(570360267);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 5:
                    resultTitle = getString(570360269);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 6:
                    resultTitle = getString(570360268);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 7:
                    // Rank levels 1 to 3 choose both a title and picture sequences 3 to 5; any
                    // other rank uses sequence 0.
                    switch (streetProgress) {
                            case 1:
                                resultTitle = getString(570360262);
                                resultSequencer.setSequence(3);
                                break;
                            case 2:
                                resultTitle = getString(570360263);
                                resultSequencer.setSequence(4);
                                break;
                            case 3:
                                resultTitle = getString(570360264);
                                resultSequencer.setSequence(5);
                                break;
                            default:
                                resultTitle = getString(570360270);
                                resultSequencer.setSequence(0);
                                break;
                    }
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360173);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    break;
                case 8:
                    resultTitle = getString(570360259);
                    resultOptions = new String[1];
                    resultOptions[0] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(0);
                    break;
                case 9:
                    resultTitle = getString(570360258);
                    resultSequencer.setSequence(2);
                    resultOptions = new String[1];
                    resultOptions[0] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    break;
                case 10:
                    resultTitle = getString(570360276);
                    resultOptions = new String[2];
                    resultOptions[0] = getString(570360171);
                    resultOptions[1] = getString(570360172);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(1);
                    break;
                case 11:
                    resultTitle = getString(570360270);
                    resultOptions = new String[1];
                    resultOptions[0] = getString(570360173);
                    showMenuAt(resultOptions, null, smallFont, resultMenuY, GameController.screenWidth, GameController.screenHeight - resultMenuY);
                    resultSequencer.setSequence(0);
                    break;
                default:
                    break;
        }

        // Set last because each showMenuAt above calls clearState, which would otherwise turn the
        // result screen off again.
        isResultShown = true;
    }

    //</editor-fold>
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
    private static int[] offsetTable;
    private static FrameSequencer sprite;
    private static String labelSelect;
    private static int[] routeMarks;
    private static int[] counterTable;
    private static int pausedTicks;
    private static boolean keyLocked;
    private static char[] inputChars;
    private static int messageIndex;
    private static int pendingRow;
    private static boolean paused;
    private static boolean dirty;
    private static int[] streetStates;
    private static int scrollY;
    private static int[] houseStates;
    private static int[] houseTypes;
    private static int lapCount;
    private static int bonusPoints;
    private static int timerStart;
    private static int timerLength;
    private static int timerMode;
    private static int fadeStep;
    private static int fadeTarget;
    private static int fadeColor;
    private static int[] dayScores;
    private static int dayCount;
    private static int[] streetOrder;
    /**
     * A value of -1 sends a column into the second, later reveal branch of drawStack.
     */
    private static boolean[] streetDone;
    private static BitmapFont statusFont;
    private static int[] streetIds;
    private static int[] pointTable;
    private static byte[] saveData;
    private static int[] scoreBuffer;
    private static BitmapFont previewFont;
    /**
     * Clock for the drawStack timeline; beginLayer resets it to 0 and forceEndgame jumps it to
     * 4001.
     */
    private static int elapsedFrames;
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
    private static BitmapFont flashFont;
    private static BitmapFont flashTitleFont;
    private static String[] flashLabels;
    /**
     * Index of the highlighted item on the flash screen; openFlashScreen starts it at
     * currentClassicStreet.
     */
    private static FrameSequencer flashSprite;
    private static FrameSequencer flashSprite2;
    /**
     * Marks the text panel built by showPanel as open; textBoxX, textBoxY, textBoxWidth and
     * textBoxHeight hold its x, y, width and height.
     */
    /**
     * Slot 0 holds the raw message for dialog 40, slot 1 the part before a '|' and slot 2 the part
     * after it, or null.
     */
    private static String[] menuItems2;
    private static String[] menuItems3;
    private static String[] menuItems4;
    private static String[] menuItems5;
    private static String[] confirmOptions;
    private static String[] menuItems7;
    private static String[] gotoMenu;
    private static String[] menuItems10;
    /**
     * Screen state currently shown; showScreen reads it as the state being left and writes the new
     * state only at its very end.
     */
    /**
     * Target states for the two answers of confirm dialog 40; leaving state 40 restores them to 0
     * and 1.
     */
     private static int confirmYesState;
    /**
     * Back stack of packed entries, with the state in the low 16 bits and a row to scroll to in
     * the high 16 bits; stateStackSize is its depth.
     */
    private static int splashX;
    private static int splashY;
    private static int splashRight;
    private static int splashBounce;
    private static int splashTime;
    private static int splashLeft;
    private static int splashTop;
    private static SpriteImage currentSprite;
    private static SpriteImage currentLayer;
    /**
     * Index of the next entry of layers that state 14 will show.
     */
    private static int outroStep;
    private static int exitCode;

    /**
     * Opens the drawStack overlay with the given font for its messages and restarts its timeline.
     * The mode is 0 when streetType is 0, or when streetType is 3 and classicDayCount is 0; every
     * other case gets mode 1.
     */
    private static void beginLayer(final BitmapFont bitmapFont) {
        GameCore.previewFont = bitmapFont;
        GameCore.isHintOpen = true;
        if (GameCore.streetType == 0 || (GameCore.streetType == 3 && GameCore.classicDayCount == 0)) {
            GameCore.reloadStep = 0;
        }
        else {
            GameCore.reloadStep = 1;
        }
        // Starting again from 0 replays every timed phase of drawStack, including the blinking and
        // the message sequence.
        GameCore.elapsedFrames = 0;
    }

    /**
     * Paints segmentCount cells along a diagonal, each one offset by recoilX and recoilMax from the
     * previous one. The first pass paints the base cell, sequence 0, and the dividers for every
     * column. The second pass overlays a per-column sequence chosen from selection, position and
     * elapsedFrames. A status message is placed last.
     */
    private static void drawStack() {
        final int segmentCount = GameCore.segmentCount;
        // n is the block's horizontal extent and n3 the x of the first cell. Example: screenWidth
        // 240, recoilX -10, five columns gives n = 62 and n3 = 240 - 178/2 = 151. Cells then sit
        // at 151, 141, down to 111, so the block is centred.
        final int n = 22 - GameCore.recoilX * (segmentCount - 1);
        final int n2 = 22 + GameCore.recoilMax * (segmentCount - 1);
        final int n3 = GameController.screenWidth - (GameController.screenWidth - n) / 2;
        // Vertical start that centres the block. Example: screenHeight 320, recoilMax 20, five
        // columns gives n2 = 102 and n4 = 109.
        final int n4 = (GameController.screenHeight - n2) / 2;
        int n5 = n3;
        int n6 = n4;
        for (int i = segmentCount - 1; i >= 0; --i) {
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
        for (int j = segmentCount - 1; j >= 0; --j) {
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
            // The column at index segmentCount-1 always shows sequence 1 and index 0 always shows
            // 2, whatever its selection or route state.
            if (j == GameCore.segmentCount - 1) {
                n11 = 1;
            }
            else if (j == 0) {
                n11 = 2;
            }
            else if (hasPaperRoute(j)) {
                // Gained subscribers appear one by one during the first 2000 frames
                if (GameCore.reloadStep == 0) {
                    // Reveal grows from index 0 upward. Example: segmentCount 10 and elapsedFrames
                    // 1000 gives a threshold of 10*1000/2000 = 5, so indices up to 5 show sequence
                    // 3 and higher ones stay hidden.
                    if (j > GameCore.segmentCount * GameCore.elapsedFrames / 2000) {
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
            else if (GameCore.colOffsets[j] == -1) {
                // Lost subscribers appear one by one during the next 2000 frames
                if (GameCore.reloadStep == 0) {
                    // Before frame 2000 the numerator is negative, so the threshold is 0 or below
                    // and these columns stay hidden. At 3000 with ten columns the threshold is
                    // 10*1000/2000 = 5.
                    if (j > GameCore.segmentCount * (GameCore.elapsedFrames - 2000) / 2000) {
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
        if ((n17 = (GameController.screenHeight + y) / 2) > GameController.screenHeight - GameCore.previewFont.getHeight()) {
            n17 = GameController.screenHeight - GameCore.previewFont.getHeight();
        }
        // x is halfway between the end of the stack and the point one icon width short of the
        // right edge.
        final int n18 = (GameController.screenWidth - GameCore.softKeySprite.getWidth() + x) / 2;
        // Mode 0 timeline: the first message shows up to frame 1800 and the second from 2001 to
        // 3600. After 4000 a centred prompt shows for 1000 of every 1500 frames. The gaps 1801 to
        // 2000 and 3601 to 4000 show no text.
        if (GameCore.reloadStep == 0) {
            if (GameCore.elapsedFrames <= 1800) {
                GameCore.previewFont.draw(getString(570360271), n18, n17, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (GameCore.elapsedFrames > 2000 && GameCore.elapsedFrames <= 3600) {
                GameCore.previewFont.draw(getString(570360272), n18, n17, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            if (GameCore.elapsedFrames > 4000 && GameCore.elapsedFrames % 1500 > 500) {
                GameCore.previewFont.draw(getString(570360281), GameController.screenWidth / 2, n17, Graphics.HCENTER | Graphics.TOP);
                return;
            }
        }
        else if (GameCore.elapsedFrames > 400) {
            // Mode 1 shows one message between frames 401 and 3600. A lost subscriber anywhere
            // takes priority over a new one, and nothing shows if neither exists. These loops scan
            // subscriberNow.length entries, not segmentCount.
            if (GameCore.elapsedFrames <= 3600) {
                boolean anyLost = false;
                for (int l = 0; l < GameCore.subscriberNow.length; ++l) {
                    if (isLostSubscriber(l)) {
                        anyLost = true;
                        break;
                    }
                }
                if (anyLost) {
                    GameCore.previewFont.draw(getString(570360273), n18, n17, Graphics.HCENTER | Graphics.VCENTER);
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
                    GameCore.previewFont.draw(getString(570360274), n18, n17, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                return;
            }
            if (GameCore.elapsedFrames > 4000 && GameCore.elapsedFrames % 1500 > 500) {
                GameCore.previewFont.draw(getString(570360281), GameController.screenWidth / 2, n17, Graphics.HCENTER | Graphics.TOP);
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
        GameCore.flashFont = null;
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
        if (GameCore.flashFont == null) {
            GameCore.flashFont = GameCore.smallFont;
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
        GameCore.flashTitleFont.draw(getString(570360275), GameController.screenWidth / 2, 29, Graphics.HCENTER | Graphics.TOP);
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
            final int stringWidth = GameCore.flashFont.stringWidth(GameCore.flashLabels[i]);
            final int height = GameCore.flashFont.getHeight();
            final int n5 = n4 + (height << 1);
            drawFramedBox(n2 - stringWidth / 2, n5, stringWidth, height, i == GameCore.flashFrame);
            GameCore.flashFont.draw(GameCore.flashLabels[i], n2, n5, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static int getIndexCount() {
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
        GameCore.isScoreTableShown = true;
        GameCore.tableNames = labels;
        GameCore.tableScores = items;
        GameCore.tableTitle = title;
        GameCore.tableFont = layer;
        GameCore.tableX = 16;
        GameCore.tableY = n5;
        GameCore.tableWidth = n4 - 20;
        GameCore.tableHeight = n3;
        final int rowCount = GameCore.tableNames.length;
        GameCore.tableRowCount = rowCount;
        int visibleHeight = GameCore.tableHeight;
        if (GameCore.tableTitle != null) {
            visibleHeight -= GameCore.tableFont.getHeight();
        }
        GameCore.tableTitleFont = GameCore.defaultFont;
        GameCore.tableTitleLines = null;
        if (GameCore.tableTitle != null) {
            // A title wider than the screen switches to activeFont and is wrapped to the screen
            // width minus the width of "aa".
            if (GameCore.tableTitleFont.stringWidth(GameCore.tableTitle) > GameController.screenWidth) {
                GameCore.tableTitleFont = GameCore.activeFont;
                GameCore.tableTitleLines = GameCore.tableTitleFont.wrap(GameCore.tableTitle, GameController.screenWidth - GameCore.tableTitleFont.arrayWidth(new char[] { 'a', 'a' }));
            }
            else {
                GameCore.tableTitleLines = null;
            }
        }
        // Visible rows equal the height, less the title line and 16, divided by a row pitch of
        // font height + 5, and capped by the row count. Example: height 260 and font 15 give (260
        // - 15 - 16) / 20 = 11.
        GameCore.tableVisibleRows = (visibleHeight -= 16) / (GameCore.tableFont.getHeight() + 5);
        GameCore.tableVisibleRows = Math.min(GameCore.tableVisibleRows, rowCount);
        GameCore.tableScroll = 0;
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
        GameCore.isTextBoxShown = true;
        GameCore.textBoxTitle = title;
        GameCore.textBoxFont = layer;
        GameCore.textBoxX = 12;
        GameCore.textBoxY = n5;
        GameCore.textBoxWidth = n4;
        GameCore.textBoxHeight = n3;
        GameCore.textBoxLines = GameCore.textBoxFont.wrap(s3, GameCore.textBoxWidth);
        GameCore.textBoxLineCount = GameCore.textBoxLines[1].length;
        int visibleHeight = GameCore.textBoxHeight;
        visibleHeight -= 16;
        // Lines that fit are (height - 16) / font height, capped by textBoxLineCount. Example: height
        // 260 and font 12 give 244 / 12 = 20 lines.
        GameCore.textBoxVisibleLines = visibleHeight / GameCore.textBoxFont.getHeight();
        GameCore.textBoxVisibleLines = Math.min(GameCore.textBoxVisibleLines, GameCore.textBoxLineCount);
        GameCore.textBoxScroll = 0;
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
     * exit actions keyed by screenState. It then rewrites the requested state, lets runState
     * override it when featureFlags[2] is set, and builds the target screen. Last it stores the
     * state and restores a scroll row popped from the back stack.
     */
    private static void showScreen(int nextState) {
        // The pending reset runs before leaveScreen and before any exit action.
        if (GameCore.resetPending) {
            resetGame();
        }
        if (GameCore.screenState == 39) {
            GameCore.isSlowMotion = true;
        }
        clearAllInput();
        System.currentTimeMillis();
        int n = -1;
        // Exit actions depend on the state being left: leaving 29 saves through GameController,
        // and leaving 40 clears the dialog message and restores the default answers.
        switch (GameCore.screenState) {
            case 29: {
                GameController.saveState();
                break;
            }
            case 40: {
                GameCore.menuItems1[0] = null;
                GameCore.confirmYesState = 0;
                GameCore.confirmNoState = 1;
                break;
            }
        }
        switch (nextState) {
            case 1: {
                // Pop the previous state; the high half holds the row to scroll to
                GameCore.stateStackSize--;
                final int n2 = GameCore.stateStack[GameCore.stateStackSize];
                nextState = (n2 & 0xFFFF);
                n = n2 >>> 16;
                break;
            }
            // State 6 becomes confirm dialog 40, whose answers lead to 7 or 8.
            case 6: {
                GameCore.confirmYesState = 7;
                GameCore.confirmNoState = 8;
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
                resetClassicState();
                resetHighScores();
                saveState();
                nextState = 1;
                break;
            }
            // When wapType is "1" a dialog is shown first and its positive answer leads to 47;
            // otherwise state 46 is opened directly, and it builds its panel from debugText.
            case 45: {
                GameCore.debugText = GameController.upsellUrl;
                if ("1".equals(GameController.wapType)) {
                    GameCore.menuItems1[0] = getString(570360325);
                    GameCore.confirmYesState = 47;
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
                GameCore.stateStackSize = 0;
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
                        GameCore.stateStackSize = 0;
                        softKeys = 3;
                        break;
                    }
                    case 11: {
                        GameCore.currentLayer = GameCore.currentSprite;
                        startTimer(1, 800);
                        break;
                    }
                    case 13: {
                        GameCore.splashTime = 0;
                        clearState();
                        startTimer(1, 1000);
                        AbstractSound.stopAll();
                        AbstractSound.unloadSound(184549889);
                        if (AbstractSound.musicEnabled) {
                            AbstractSound.playSound(184549902, false);
                            break;
                        }
                        break;
                    }
                    // Prepares the intro: two SpriteImage views built from the sprite with 60 and
                    // 79 as arguments, plus the full sprite, form the layers that state 14 steps
                    // through. splashRight is the right edge of the centred sprite and splashLeft its
                    // left edge. Example: screen 240 and sprite 100 give 170 and 70.
                    case 9: {
                        clearState();
                        final int height = GameCore.currentSprite.getHeight();
                        GameCore.layers = new SpriteImage[3];
                        GameCore.layers[0] = new SpriteImage(GameCore.currentSprite, 60, height);
                        GameCore.layers[1] = new SpriteImage(GameCore.currentSprite, 79, height);
                        GameCore.layers[2] = GameCore.currentSprite;
                        GameCore.splashTime = 0;
                        GameCore.splashRight = GameController.screenWidth + GameCore.currentSprite.getWidth() >> 1;
                        GameCore.splashBounce = (GameController.screenHeight - height) / 2;
                        GameCore.splashLeft = (GameController.screenWidth - GameCore.currentSprite.getWidth()) / 2;
                        GameCore.splashTop = GameCore.splashBounce;
                        if (AbstractSound.musicEnabled) {
                            AbstractSound.playSound(184549889, false);
                            break;
                        }
                        break;
                    }
                    case 10: {
                        GameCore.splashTime = 0;
                        GameCore.splashX = GameCore.splashLeft;
                        GameCore.splashY = GameCore.splashTop;
                        startBlinkTimer();
                        break;
                    }
                    // Text y sits 10 pixels plus one activeFont height below the sprite's bottom.
                    case 12: {
                        showText(getString(570360115), GameCore.fontRef, GameCore.splashTop + GameCore.currentSprite.getHeight() + GameCore.activeFont.getHeight() + 10, false);
                        PAPERBOY.startThread(0, null);
                        break;
                    }
                    case 47:
                    case 49: {
                        clearState();
                        GameCore.stateStackSize = 0;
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
                        if (GameCore.showHitboxes && GameController.cheatsEnabled) {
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
                        showMenu(GameCore.gotoMenu, getString(570360254), GameCore.activeFont);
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
                        if (cheatActive) {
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
                        // Mode 2 goes straight back to menu 18, with its setup, without any result
                        // handling.
                        if (getMode() == 2) {
                            showScreen(18);
                            return;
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
                            if (AbstractSound.musicEnabled) {
                                AbstractSound.playSound(184549872, false);
                            }
                        }
                        else if (AbstractSound.musicEnabled) {
                            AbstractSound.playSound(184549873, false);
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
                            GameCore.stateStackSize = 0;
                            GameCore.elapsedTicks2 = 0;
                        }
                        // Coming from 21, the top back-stack entry becomes plain 18, with row 0,
                        // so going back lands on the main menu.
                        if (GameCore.screenState == 21 && GameCore.stateStackSize > 0) {
                            GameCore.stateStack[GameCore.stateStackSize - 1] = 18;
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
                        showScoreMenu(GameCore.highScoreNames, GameCore.highScores, getString(570360109), GameCore.activeFont);
                        if (GameCore.screenState == 38) {
                            GameCore.stateStackSize = 0;
                            softKeys = 1;
                            break;
                        }
                        break;
                    }
                    case 37: {
                        GameCore.stateStackSize = 0;
                        GameCore.elapsedTicks2 = 0;
                        break;
                    }
                    // The 39-entry test list is built only when cheatActive is set; otherwise the
                    // state is entered with nothing shown.
                    case 24: {
                        if (cheatActive) {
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
                        showMenu(GameCore.confirmOptions, GameCore.menuItems1[1], GameCore.activeFont);
                        softKeys = 1;
                        break;
                    }
                }
                if (GameCore.stateStackSize > 0) {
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
                GameController.needClear = true;
            }
        }
        // Reaching 1 here means the popped entry or runState yielded 1 again; the recursion pops
        // another entry, and screenState is set by that inner call.
        if (nextState == 1) {
            showScreen(nextState);
        }
        else {
            GameCore.screenState = nextState;
        }
        // n is -1 unless a back-stack entry was popped, so scrolling happens only when returning
        // to an open menu.
        if (GameCore.isMenuShown && n != -1) {
            scrollTo(n);
        }
    }

	private static int state;

	private static int kbdTimer;

	private static ShapeDataReader[] csM;






	private static int db;

	private static String menuLabelOptions;

	private static String menuLabelBack;


	private static int kbdTimerSaved;



	private static String helpStr;




	private static boolean isReady;


	public static Graphics keyboardGraphics;


	public static int kmin;








	private static boolean wasPaused;



	private static FrameSequencer bulletSprite;

	private static int pendingState;








	private static int clickX;

















	public static boolean needInit;














	private static String[] citiesStr;


	/**
	 * Flipped in state 36 when cheats are enabled.
	 */
	private static boolean showHitboxes;
	/**
	 * The state that updateState and render switch on; any value of 100 or more is handled by
	 * processState and render2.
	 */





	private static boolean confirmed;

	/**
	 * Despite its name, this holds the state entered when the confirmation dialog (state 40) is
	 * answered with the matching string; state 40 also checks it against 18, 20 and 23 for side
	 * effects.
	 */

	/**
	 * State entered when the dialog gets any other answer; only state 22 sets it here, so
	 * otherwise it keeps its previous value.
	 */


	/**
	 * Stack of saved states, each packed by pushState; stateStackSize is the next free slot and so
	 * the current depth.
	 */


	/**
	 * Draw x for splash layers; each tick resets it to splashLeft before the splash states
	 * offset it.
	 */




	/**
	 * Reused by the splash states: milliseconds elapsed in states 9 and 13, and a layer index in
	 * state 10.
	 */





	private static SpriteImage currentImage;


	/**
	 * Goes up by one per sprite built in loadLevels, so it equals the number of layers loaded so
	 * far.
	 */
	private static int introStep;













	public static void updateState(int elapsed)
	{
		// Input must be refreshed first so every isInputSet call below sees this tick's keys.
		updateInput(elapsed);
		int pressed = isInputSet(16) ? 1 : 0;
		int softKey = (!isInputSet(8388608)&&!isInputSet(2097152))?0:1;
		int pressed2 = (!isInputSet(16)&&!isInputSet(4194304))?0:1;

		// A soft-key press clears both select flags, so one tick can never both go back and select
		// an item.
		if (softKey != 0)
			{
				pressed = 0;
				pressed2 = 0;
			}
		// When returning to state 18 with sound on, the menu loop restarts once and inMenu is
		// cleared so it is not restarted every tick.
		if (inMenu && screenState == 18 && AbstractSound.musicEnabled)
		{
			AbstractSound.stopAll();
			AbstractSound.playSound(184549902, false);
			inMenu = false;
		}
		elapsedTicks += elapsed;

		int nextState = 0;
		// In these three states the soft key always aims at 101, but stepState, processState or
		// the easy-mode block further down can still override it.
		if (screenState == 39 || screenState == 36 || screenState == 50)
		{
			if(GameController.cheatsEnabled)
			tickKeys();
			if(softKey != 0)
			{
				nextState = 101;
			}
		}
		if (cheatActive)
		{
			if(screenState == 36)
			{
				if(isInputSet(524288))
				{
					nextState = 24;
				}
			}
		}

		// Splash states 9 to 11 move the draw position from this base every tick.
		splashX = splashLeft;
		splashY = splashTop;
		int rv=0;
		// stepState runs only when featureFlags[2] is set, and its nonzero result takes priority
		// over all the menu logic below.
		if (GameController.featureFlags[2])
			rv = stepState(elapsed);
		if(rv != 0)
		{
			nextState = rv;
		}
		else
			if(screenState>= 100)
			{
				nextState = processState(elapsed);
			}
			else
			{
				if (softKey != 0)
				{
					// With saved states on the stack, the soft key yields 1; the push check
					// further down skips both 0 and 1.
					if(stateStackSize>0)
					{
						nextState = 1;
					}

					else if(screenState == 18)
					{
						// The push happens here because the soft key has zeroed pressed2, so the
						// push inside the select block never runs on this path.
						menuItems1[0] = getString(570360123);
						confirmYesState = 49;
						nextState = 40;
						pushState();
					}
					else if (GameController.featureFlags[2] && softKey != 0 && (screenState == 42 || screenState == 43))
					{
						inMenu = true;

						nextState = 18;
					}
					// The isInvincible value set here is consumed by the easy-mode block at the
					// end of the method.
					if (GameController.featureFlags[2] && isEasyMode)
					{
						isInvincible = true;
					}
				}
				if (pressed2 != 0)
				{
					String sItem;
					// Items are matched by their text against getString values, so a menu entry's
					// meaning comes from its label, not its position.
					int si = getSelectedIndex();
					sItem = getSelectedItem();
					switch (screenState)
					{
					case 18:
						if (sItem.equals(getString(570360108)) || sItem.equals(getString(570360142)))
						{
							setMode(1);
							// The level is reset first when there is no next street index or the
							// classic lives have gone negative.
							if (nextStreetIndex() == -1 || getClassicLives() < 0)
								resetClassicState();
							// Saved progress normally leads to 22, but with featureFlags[2] set
							// both branches end in 23.
							if (getMenuCount() > 0)
							{
								nextState = 22;
								if (GameController.featureFlags[2])
								{
									nextState = 23;
								}
							}
							else
								nextState = 23;
						}
						else if (sItem.equals(getString(570360109)))
						{
							nextState = 26;
						}
						else if (sItem.equals(getString(570360130)))
						{
							nextState = 29;
							isTutorialOn = true;
						}
						else if (sItem.equals(getString(570360133)))
						{
							nextState = 33;
						}
						else if (sItem.equals(getString(570360134)))
						{
							nextState = 36;
						}
						else if (sItem.equals(getString(570360297)))
						{
							nextState = 45;
						}
						else if (GameController.featureFlags[2] && sItem.equals(menuItems1[3]))
						{
							statusText = labelOptions;
							nextState = 42;
						}
						else
						{
							menuItems1[0] = getString(570360123);
							confirmYesState = 49;
							nextState = 40;
						}
						break;
					case 19:
						setMode(0);
						setState(si);
						nextState = 20;
						break;
					case 20:
						if (isEndgame())
						{
							nextState = 37;
						}
						else
						{
							forceEndgame();
						}
						break;
					case 21:
						if (sItem == getString(570360171))
						{
							nextState = 20;
						}
						else if (sItem == getString(570360172))
						{
							nextState = 18;
						}
						else if (sItem.equals(getString(570360173)))
						{
							// If nextStreetIndex is -1, nextState stays 0 and the screen does not
							// change.
							if (nextStreetIndex() != -1)
							{
								if (isBonusReady())
								{
									statusText = labelBack;
									nextState = 42;
								}
								else
								{
									setState(nextStreetIndex());
									nextState = 20;
								}
							}
						}
						else if (sItem == getString(570360124))
						{
							menuItems1[0] = getString(570360125);
							confirmYesState = 32;
							nextState = 40;
						}
						else
						{
							nextState = 18;
						}
						break;
					case 22:
						if (sItem.equals(getString(570360173)))
						{
							setMode(1);
							setState(getSelectedIndex2());
							nextState = 20;
						}
						else
						{
							// Opens the dialog with 23 as the yes target and 22 as the no target;
							// a yes also records 18 and resets and saves (see state 40 below).
							confirmYesState = 23;
							confirmNoState = 22;
							menuItems1[0] = getString(570360255);
							nextState = 40;
						}
						break;
					case 23:
						// With featureFlags[2] and a count above zero this goes to 44 without
						// resetting; otherwise a fresh level starts at index cc.
						int cc = getIndexCount();
						if (GameController.featureFlags[2])
							if (cc > 0)
							{
								nextState = 44;
								break;
							}
						setMode(1);
						resetClassicState();
						setState(cc);
						nextState = 20;
						break;
					case 24:
						setMode(2);
						setState(si);
						nextState = 20;
						break;
					case 29:
						if (sItem.equals(getString(570360118)))
						{
							menuItems1[0] = getString(570360125);
							confirmYesState = 30;
							nextState = 40;
						}
						else if (sItem.equals(getString(570360119)) || sItem.equals(getString(570360120)))
						{
							if (sItem.equals(getString(570360120)))
							{
								menuItems1[0] = getString(570360120);
							}
							else
							{
								menuItems1[0] = getString(570360126);
							}
							confirmYesState = 31;
							nextState = 40;
						}
						else
						{
							// The sound entry is recognised by its prefix, because buildPopupMenu
							// appends the on or off text to it.
							if (sItem.startsWith(getString(570360110)))
							{ // sound
								toggleSound();
							}
							// The menu is rebuilt in place and scrolled back to si so the new
							// label shows; nextState stays 0, so the state is not re-entered.
							buildPopupMenu();
							showMenu(menuItems5, getString(570360130), activeFont);
							scrollTo(si);
						}
						break;
					case 33:
						// options
						if (sItem.equals(getString(570360131)))
						{
							nextState = 35;
						}
						else if (sItem.equals(getString(570360132)))
						{
							nextState = 34;
						}
						else if (sItem.equals(getString(570360134)))
						{
							nextState = 36;
						}
						break;
					case 39:
						if (sItem.equals(getString(570360137)))
						{
							resetMenuStack();
							menuItems1[0] = getString(570360127);
							confirmYesState = 20;
							nextState = 40;
						}
						else if (sItem.equals(getString(570360133)))
						{
							nextState = 33;
						}
						else if (sItem.equals(getString(570360130)))
						{
							nextState = 29;
							isTutorialOn = false;
						}
						else if (sItem.equals(getString(570360113)))
						{ // exit
							menuItems1[0] = getString(570360122);
							confirmYesState = 18;
							nextState = 40;
						}
						else
						{
							nextState = 101;
						}
						// Clearing input here stops this tick's press from reaching the next
						// screen.
						clearInputFlags();
						break;
					}
					// The current screen is saved before leaving it; 0 means stay and 1 is
					// excluded.
					if (nextState != 0 && nextState != 1)
					{
						pushState();
					}
					// Cases 4 and 40 are not in the first switch, so nextState is still 0 at the
					// push check and these screens are never pushed.
					switch (screenState)
					{
					case 4:
						// Indices 0 to 6 each pick an image; any other index leaves currentImage
						// as it was.
						selectFile(fileNames[si]);
						switch (si)
						{
						case 0:
						case 3:
							currentImage = new SpriteImage(loadBytes(571015682));
							break;
						case 1:
							currentImage = new SpriteImage(loadBytes(571015654));
							break;
						case 2:
							currentImage = new SpriteImage(loadBytes(571015655));
							break;

						case 4:
						case 5:
						case 6:
							currentImage = new SpriteImage(loadBytes(571015661));
							break;
						}
						nextState = 5;
						break;
					case 40:
						// confirmation dialog: yes leads to confirmYesState, anything else to confirmNoState
						nextState = sItem.equals(getString(570360317)) ? confirmYesState : confirmNoState;
						confirmed = sItem.equals(getString(570360317));
						// A yes with target 18 resets the game first if slow motion was on, and
						// sets inMenu so the menu music restarts at the top of the next tick.
						if (confirmed && confirmYesState == 18)
						{
							if(isSlowMotion)
							{
								isSlowMotion = false;

								resetGame();
							}

							inMenu = true;
						}
						else
						if (confirmed && confirmYesState == 23)
							{
								// Writes 18 straight onto the stack, under whatever is pushed
								// later.
								stateStack[stateStackSize++] = 18;
								resetClassicState();
								saveState();

							}
							else if (confirmed && confirmYesState == 20)
							{
								stateStack[stateStackSize++] = 18;
							}
						break;
					}
					if (GameController.featureFlags[2] && isEasyMode)
					{
						isHardMode = true;
					}
				}
				// Runs every tick whatever the input, and drives the boot and splash sequence.
				switch (screenState)
				{
				case 2:
					// Moves to 3 directly instead of through enterState, and loads the font the
					// loading screen uses.
					screenState = 3;
					(activeFont = new BitmapFont(-65536L)).setColor(0);
					break;
				case 3:
					readIndex();
					GameController.loadSettings(false);
					GameController.updateViewport(GameController.canvas.getWidth(), GameController.canvas.getHeight());
					GameController.loadState();

					allocateArrays();

					// Exceptions from loadState are swallowed so boot continues without saved
					// data.
					try
						{
							loadState();
						} catch (Exception e)
						{}

					loadTables();
					initGameObjects();
					initMenus();

					smallFont = defaultFont = new BitmapFont(144117387149443562L);
					activeFont = defaultFont;

					fontRef = new BitmapFont(144117344199770620L);

					// A resourceCount of -1 sends boot through file selection (state 4); any other
					// value goes straight to loading (state 5).
					if (resourceCount == -1)
					{
						nextState = 4;
					}
					else
					{
						nextState = 5;
					}
					break;
				case 5:
					loadResources();
					if (GameController.featureFlags[2])
					{
						loadConfig();
						restorePlaysLeft();
					}
					// The saved table is read again now that the day names are loaded.
					GameController.loadState();
					nextState = 6;
					break;
				case 7:
				case 8:
					if (currentImage == null)
					{
						// Used only when state 4 chose no image; a language not listed leaves
						// currentImage null.
						if (localeName.compareTo("fr") == 0)
							currentImage = new SpriteImage(loadBytes(571015654));
						else if (localeName.compareTo("it") == 0)
							currentImage = new SpriteImage(loadBytes(571015655));
						else if (localeName.compareTo("es") == 0 || localeName.compareTo("pt") == 0 || localeName.compareTo("ptbr") == 0)
							currentImage = new SpriteImage(loadBytes(571015661));
						else if (localeName.compareTo("en") == 0 || localeName.compareTo("de") == 0)
							currentImage = new SpriteImage(loadBytes(571015682));
					}
					// The last dialog answer decides the initial sound flag, which record 0 keeps.
					AbstractSound.musicEnabled = soundOn = confirmed;
					GameController.saveState();
					nextState = 9;
					break;
				case 9:
					// first splash screen: the logo bounces in from the right
					splashTime += Math.min(elapsed, 200);
					if (pressed != 0)
					{
						nextState = 12;
					}
					else
					{
						if (splashTime > 1500)
						{
							nextState = 10;
						}
						else
						{
							// jj runs from -250 to 249 in each 500 ms cycle, so jj*jj/62500 is 1
							// at the ends and 0 in the middle; at splashTime 0 the height is
							// splashBounce, and at 250 it is 0.
							int jj = splashTime % 500 - 250;

							splashY = splashBounce * (jj * jj) / 62500;
							// x slides from screenWidth to screenWidth - splashRight over 1500 ms;
							// with width 240, splashRight 120 and splashTime 750 it is 240 - 120 + 60
							// = 180.
							splashX = GameController.screenWidth - splashRight + splashRight * (1500 - splashTime) / 1500;
							currentLayer = layers[0];
						}
					}
					break;
				case 10:
					if (pressed != 0)
					{
						nextState = 12;
						break;
					}
					else if (updateTimer(1, elapsed))
					{
						splashTime++;
					}

					// State 11 follows once the index passes the last layer.
					if (splashTime < layers.length)
					{
						currentLayer = layers[splashTime];
					}
					else
					{
						nextState = 11;
					}
					break;
				case 11:
					if (pressed != 0 || updateTimer(1, elapsed))
					{
						nextState = 12;
						break;
					}
					break;
				case 12:
					// Waits until the first controller thread slot is empty.
					if (GameController.threads[0] == null)
					{
						nextState = 13;
					}
					break;
				case 13:
					if (pressed != 0 || updateTimer(1, elapsed))
					{
						currentSprite = null;
						nextState = 14;
					}
					else
					{
						splashTime += elapsed;
					}
					break;
				case 14:
				case 15:
					// The first tick starts a 3000 ms timer; later ticks re-enter the current
					// state when it expires or on a press.
					if (!isMainTimerActive())
					{
						startTimer(0, 3000);
					}
					else
					{
						if (updateTimer(0, elapsed) || pressed != 0)
						{
							nextState = screenState;
						}
					}
					break;
				case 17:
					nextState = 18;
					break;
				case 36:
					if (isInputSet(512) && GameController.cheatsEnabled)
					{
						showHitboxes = !showHitboxes;
						nextState = 36;
					}
					break;
				case 37:
					AbstractSound.stopAll();
					nextState = 100;
					break;
				case 38:
					GameController.saveState();
					nextState = 26;
					break;
				case 47:
					GameController.nextScreen = debugText;
					nextState = 49;
					break;
				}
			}
		// Runs after every other branch, so it overrides any nextState chosen above.
		if (GameController.featureFlags[2] && isEasyMode)
		{
			if (isHardMode)
			{
				isHardMode = false;
				isInvincible = false;
				isEasyMode = false;
				nextState = 47;
			}
			else if (isInvincible)
			{
				isHardMode = false;
				isInvincible = false;
				isEasyMode = false;
				// Compares references, not text.
				if (menuItems1[1] == expectedTitle)
				{
					nextState = 49;
				}
				else
				{
					nextState = 18;
				}
			}
		}

		// A nextState of 0 keeps the current state, so enterState is called only on a change.
		if (nextState != 0)
		{
			showScreen(nextState);
		}
	}


	public static void render()
	{
		if (screenState >= 100)
		{
			// Note this tests playState, a separate field from screenState.
			if (playState != 107)
				render2();
		}
		else
		switch (screenState)
		{
		case 2:
		case 3:
		case 5:
			// The loading screen is black with white dots centred, drawn only once a font exists.
			resetClip();
			drawClear(0);
			graphics.setColor(0xffffff);
			if (activeFont != null)
				activeFont.draw("...", GameController.halfWidth, GameController.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

			break;
		case 9:
		case 10:
		case 11:
			// Clearing the screen before every frame keeps the moving splash layers from leaving trails.
			GameController.needClear = true;
			if(currentLayer!= null)
				currentLayer.drawAt(splashX, splashY);
			break;
		case 12:
			GameController.needClear = true;
			currentSprite.drawAt(splashLeft, splashTop);
			break;
		case 13:
			GameController.needClear = true;
			graphics.setColor(0);
			currentSprite.drawAt(splashLeft, splashTop);
			// For example, with height 120 and splashTime 750: 120*750 shifted left by 2 is 360000,
			// then /1000/10/3 gives 12, plus 1 makes 13 lines; each band is 12 px, so it is fully
			// covered.
			int aa = (currentSprite.getHeight() * splashTime << 2) / 1000 / 10 / 3 + 1; // lines drawn per band, growing with time
			int jj;
			for(int i = 0;i<10;i++)
			{
				jj = currentSprite.getWidth();
				int ll = splashY + currentSprite.getHeight()*i/10;
				for(int j=0;j<aa; j++)
					drawLine(splashX, ll+j, splashX + jj, ll+j);
			}
			break;
		case 14:
		case 15:
			// outroStep 1 centres the layer on screen; other values align it to the top, and step
			// 2 also draws currentImage at the origin.
			if (outroStep == 1)
				currentLayer.drawAligned(GameController.screenWidth >> 1, GameController.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER, 0);
			else
				currentLayer.drawAligned(GameController.screenWidth >> 1, 0, Graphics.HCENTER | Graphics.TOP, 0);
			if (outroStep == 2)
				currentImage.drawAt(0, 0);
			if (GameController.featureFlags[2])
			{

				fontRef.draw(getString(570360292), GameController.halfWidth, GameController.screenHeight - (GameController.screenHeight >> 3), Graphics.HCENTER | Graphics.TOP);
			}
			break;
		}
		// Called for every state, including those handled by render2.
		drawScreen();
	}


	/**
	 * For example, state 18 with parameter 2 packs to 18 | 131072 = 131090.
	 */
	private static void pushState()
	{
		// the state goes in the low 16 bits, its menu selection in the high bits
		stateStack[stateStackSize++] = screenState | selectedIndex<<16;
	}


	/**
	 * Flips the sound flag and starts or stops the looped track to match; inMenu is set as in the
	 * menu-return path.
	 */
	private static void toggleSound()
	{
		AbstractSound.musicEnabled = soundOn = !AbstractSound.musicEnabled;
		soundOn = false;
		if (!AbstractSound.musicEnabled)
		{
			AbstractSound.stopAll();
		}
		else
		{
			AbstractSound.playSound(184549889, false);
		}
		inMenu = true;
	}


	private static void loadResources()
	{
		// The string and data tables are loaded before any getString call below.
		loadAll(loadIntArray(622461405));

		currentSprite = new SpriteImage(loadResource(33554937));
		// The cached resource is dropped once the sprite has been built from it.
		removeCached(33554937);
		AbstractSound.loadSound(184549889);
		AbstractSound.loadSound(184549902);
		AbstractSound.loadSound(184549879);
		AbstractSound.loadSound(184549876);
		AbstractSound.loadSound(184549873);
		AbstractSound.loadSound(184549872);
	int ii;

		okLabel = getString(570360323).toCharArray();
		backLabel = getString(570360319).toCharArray();
		menuLabel = getString(570360332).toCharArray();
		// Used to build the main menu, then cleared and reused for the pause menu.
		Vector l = new Vector(20);
		if (GameController.featureFlags[2])
			l.addElement(getString(570360142));
		else
			l.addElement(getString(570360108));

		if (GameController.featureFlags[2])
		{
			if (GameController.featureFlags[2])
			{
				loadConfig();
				restorePlaysLeft();
			}

			l.addElement(menuItems1[3]);
		}
		// This entry appears only when featureFlags[0] is set and wapType is "1".
		if (GameController.featureFlags[0] && GameController.wapType.equals("1"))
		{
			l.addElement(getString(570360297));
		}
		l.addElement(getString(570360109));
		l.addElement(getString(570360130));
		l.addElement(getString(570360133));
		l.addElement(getString(570360134));
		l.addElement(getString(570360135));

		menuItems2 = toStringArray(l);
		// One city label for each street that countStreets(1) reports.
		citiesStr = new String[ii = countStreets(1)];

		for (int i = 0; i < ii; i++)
			citiesStr[i] = getString(getMessageOffset(1, i));

		gotoMenu = new String[2];
		gotoMenu[0] = getString(570360173);
		gotoMenu[1] = getString(570360256);

		l.removeAllElements();

		l.addElement((getString(570360136)));
		l.addElement((getString(570360137)));
		l.addElement(getString(570360130));
		l.addElement(getString(570360133));
		l.addElement(getString(570360113));
		menuItems3 = toStringArray(l);
		menuItems4 = new String[3];
		menuItems4[0] = getString(570360136);
		menuItems4[1] = getString(570360130);
		menuItems4[2] = getString(570360133);

		// The second entry is the one state 40 treats as yes.
		confirmOptions = new String[]{
				getString(570360318),
				getString(570360317),};

		// The same fonts are built as in boot state 3.
		smallFont = defaultFont =  new BitmapFont(144117387149443562L);
		activeFont = defaultFont;

		fontRef = new BitmapFont(144117344199770620L);

	}


	public static void loadLevels()
	{
		pause(20L);
		int[] messages = loadIntArray(622461406);
		int[] resources = loadIntArray(622461403);
		introStep = 0;

			loadAll(messages);

			// Stays true only while the layer sprites are built.
			cacheReadOnly = true;
			layers = new SpriteImage[resources.length];
			for (int j = 0; j < resources.length; j++)
			{
				layers[j] = new SpriteImage(loadResource(resources[j]));

				introStep++;
			}
			cacheReadOnly = false;
		getString(570360314);
	}

	private static void buildPopupMenu()
	{
		// The first item is the sound prefix plus its on or off text, chosen from AbstractSound.musicEnabled; the
		// tutorial item is added only when isTutorialOn is set.
		Vector v = new Vector(4);
		v.addElement(new StringBuffer().append(getString(570360110)).append(" ").
				append(AbstractSound.musicEnabled ? getString(570360106) : getString(570360107)).toString());

		if (isTutorialOn)
			v.addElement(getString(570360120));
		menuItems5 = toStringArray(v);
	}


	private static void stopMusic()
	{
		// Always stops everything; music resumes only while the sound flag is set, with a separate
		// loop on a story bonus course (street type 4).
		AbstractSound.stopAll();
		if (AbstractSound.musicEnabled)
		{
			soundOn = true;

			if (getStreetType() == 4 && getMode() != 1)
			{
				AbstractSound.playSound(184549876, true);
				return;
			}
			AbstractSound.playSound(184549879, true);
		}
	}

}
