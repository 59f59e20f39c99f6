/*
 * Holds the device-wide screen and runtime state. It reads the application properties (layout
 * offsets, key codes, feature switches) and runs the timed update and repaint loop. It stores
 * saved progress in record slot 0 and handles pausing, resuming and size or forced-orientation
 * changes. midlet must be set before init(), because every property read goes through it. The loop
 * is driven by gameThread and loopOwner: resumeGame starts a thread on the canvas, and a loop
 * keeps running only while gameThread is still the thread that owns it. pauseGame(true) or a new
 * resume ends the loop by replacing gameThread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Screen {

    /**
     * Index 0 is set from the upsell switch and index 2 from the demo switch; index 2 is filled
     * only by loadSettings(true).
     */
    public static final boolean[] featureFlags = new boolean[3];
    public static MainCanvas canvas;
    public static PAPERBOY midlet;
    /**
     * Frame gaps longer than this many milliseconds pause the game; 0 turns the check off.
     */
    private static int idleThreshold = 0;
    private static int minimumDelay = 0;
    /**
     * Indexed by pendingAction; runAction clears its own slot when it finishes.
     */
    public static Thread[] threads = new Thread[6];
    public static int pendingAction;
    public static Object[] actionArgs;
    private static boolean needsRedraw = true;
    /**
     * Starts true, so the loop does no updates until resumeGame runs; only pauseGame(true) sets it
     * again.
     */
    private static boolean paused = true;
    /**
     * Set by pauseGame and cleared at the top of each frame; while set, rendering resets the clip
     * and transform after drawing.
     */
    private static boolean frameDirty = false;
    public static int screenHeight;
    public static int screenWidth;
    public static int halfWidth;
    private static boolean useDoubleBuffer;
    public static boolean soundNoLooping;
    public static String orientation;
    /**
     * The last canvas size that matched the forced orientation, stored height-first, so later
     * mismatched reports can reuse it; 0 means none yet.
     */
    private static int lockedWidth = 0;
    private static int lockedHeight = 0;
    public static String[] controlTable = new String[5];
    public static String nextScreen = null;
    private static long lastFrameTime;
    private static long frameDelta;
    private static long elapsedTotal;
    /**
     * Greater than 0 while runAction is working; the game loop then waits a fixed 100 ms per
     * frame.
     */
    public static int busyDepth = 0;
    public static Thread gameThread;
    private static Thread loopOwner;
    public static String wapType;
    public static String upsellUrl;
    public static boolean cheatsEnabled;
    public static boolean ignoreNotify = true;
    public static int nokiaGOffset = 0;
    private static int canvasVariance;
    public static String appVersion;
    public static boolean noArrowMenu;
    public static boolean needsInit = true;
    private static boolean portraitMode = false;
    public static int menuLanguageOffset;
    public static int mainMenuYOffset;
    public static int titleMenuYOffset;
    public static int postviewOffset;
    public static int confirmYOffset;
    public static int confirmTextboxYOffset;

    Screen() {
    }

    public static MainCanvas init() {
        canvas = new MainCanvas();
        new Screen();
        orientation = getAppProperty2("Glu-Force-Orientation", null);
        canvasVariance = Integer.parseInt(getAppProperty2("Glu-Canvas-Variance", "0"));
        onSizeChanged(canvas.getWidth(), canvas.getHeight());
        portraitMode = isPortrait();
        noArrowMenu = StringUtil.parseBoolean(getAppProperty2("Glu-No-Arrow-Menu", null));
        return canvas;
    }

    public static void runGc() {
        System.gc();
    }

    /**
     * Runs the job chosen by pendingAction, on whatever thread calls it; codes without a case do
     * nothing, and any exception is swallowed. The finally block always restores busyDepth and
     * frees the thread slot, even when the job fails.
     */
    public static void runAction() {
        busyDepth++;
        try {
            switch (pendingAction) {
                case 0:
                    GameFlow.loadResources();
                    break;
                case 2:
                    // Opens the URL from actionArgs[0], waits 100 ms, then ends the application.
                    midlet.platformRequest((String) actionArgs[0]);
                    MathUtil.sleep(100L);
                    midlet.notifyDestroyed();
                    break;
                case 3:
                    midlet.notifyDestroyed();
                    break;
                case 4:
                    GameFlow2.start();
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        } finally {
            busyDepth--;
            threads[pendingAction] = null;
        }
    }

    /**
     * The numeric pass reads only layout offsets and the demo switch, then returns. The other pass
     * reads everything else, and it loads demo settings only if an earlier numeric pass turned the
     * demo on.
     */
    public static void loadSettings(boolean numeric) {
        if (numeric) {
            menuLanguageOffset = Integer.parseInt(getAppProperty2("Glu-Menu-Offset-Language", "0"));
            mainMenuYOffset = Integer.parseInt(getAppProperty2("Glu-Main-Menu-Y-Offset", "0"));
            titleMenuYOffset = Integer.parseInt(getAppProperty2("Glu-Title-Menu-Y-Offset", "0"));
            postviewOffset = Integer.parseInt(getAppProperty2("Glu-Postview-Offset-Correction", "0"));
            featureFlags[2] = StringUtil.parseBoolean(getAppProperty2("Glu-Demo-Enabled", null));
            return;
        }
        appVersion = getAppProperty2("MIDlet-Version", "1.0.0");
        Resources.selectLevel(getAppProperty2("Glu-Locale", null));
        GameFlow.languageCode = getAppProperty2("Glu-Locale", null);
        // Key codes default to -6, -7 and -8 when the properties are absent; a non-numeric value
        // throws NumberFormatException out of this method.
        KeyInput.keyLeft = Integer.parseInt(getAppProperty2("Glu-Left-Key-Code", String.valueOf(-6)));
        KeyInput.keyRight = Integer.parseInt(getAppProperty2("Glu-Right-Key-Code", String.valueOf(-7)));
        KeyInput.keyFire = Integer.parseInt(getAppProperty2("Glu-Back-Key-Code", String.valueOf(-8)));
        KeyInput.setOrientation(StringUtil.parseBoolean(getAppProperty2("Glu-Softkey-Reverse", null)));
        KeyInput.scrollX = Integer.parseInt(getAppProperty2("Glu-Left-Key-Offset", "0"));
        KeyInput.scrollY = Integer.parseInt(getAppProperty2("Glu-Right-Key-Offset", "0"));
        String keyTrans;
        if ((keyTrans = getAppProperty2("Glu-Key-Trans", null)) != null && !keyTrans.equals("")) {
            try {
                String[] parts;
                // The space-separated table is used only when it has an even number of entries,
                // e.g. "1 2 3 4" becomes {1, 2, 3, 4}, while "1 2 3" is ignored. A bad number
                // leaves the previous keyMap in place.
                if (((parts = StringUtil.split(keyTrans, 32)).length & 1) == 0) {
                    int[] keys = new int[parts.length];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = Integer.parseInt(parts[i]);
                    }
                    KeyInput.keyMap = keys;
                }
            } catch (Exception ex) {
                System.out.println("JADKEY__KEY_TRANSLATE_TABLE EXCEPTION");
            }
        }
        String controlText;
        if ((controlText = getAppProperty2("Glu-Control-Table", null)) != null && !controlText.equals("")) {
            try {
                // Entries are split on '~'; entries beyond the five slots are dropped, and slots
                // without an entry keep their old value.
                String[] parts = StringUtil.split(controlText, 126);
                for (int i = 0; i < parts.length && i < controlTable.length; i++) {
                    controlTable[i] = parts[i];
                }
            } catch (Exception ex) {
            }
        } else {
            // With no control table property, all five entries come from localized strings.
            controlTable[0] = Resources.readString(570360332);
            controlTable[1] = Resources.readString(570360347);
            controlTable[2] = Resources.readString(570360335);
            controlTable[3] = Resources.readString(570360329);
            controlTable[4] = Resources.readString(570360348);
        }
        KeyInput.resetOnIdle = StringUtil.parseBoolean(getAppProperty2("Glu-Release-All-Keys", null));
        if (featureFlags[2]) {
            DemoController.loadSettings();
        }
        nokiaGOffset = Integer.parseInt(getAppProperty2("Glu-Nokia-G-Offset", "0"));
        ignoreNotify = StringUtil.parseBoolean(getAppProperty2("Glu-Ignore-Notify", null));
        // A value of "2" is treated the same as "1".
        if ((wapType = getAppProperty2("Glu-Wap-Type", "0")).equals("2")) {
            wapType = "1";
        }
        featureFlags[0] = StringUtil.parseBoolean(getAppProperty2("Glu-Upsell-Enabled", null));
        if (featureFlags[0]) {
            upsellUrl = getAppProperty2("Glu-Upsell-URL", "http://upsell.example/getmoregames");
        }
        StringUtil.parseBoolean(getAppProperty2("Glu-No-Vibration", null));
        useDoubleBuffer = StringUtil.parseBoolean(getAppProperty2("Glu-Use-Double-Buffer", null));
        cheatsEnabled = StringUtil.parseBoolean(getAppProperty2("Glu-Cheats-Enable", null));
        Resources.useRawStrings = StringUtil.parseBoolean(getAppProperty2("Glu-Test-Localisation", null));
        idleThreshold = Integer.parseInt(getAppProperty2("Glu-Idle-Threshold", "0"));
        minimumDelay = Integer.parseInt(getAppProperty2("Glu-Minimum-Delay", "20"));
        StringUtil.parseBoolean(getAppProperty2("Glu-No-SFX", "false"));
        soundNoLooping = StringUtil.parseBoolean(getAppProperty2("Glu-Sound-No-Looping", "false"));
        Integer.parseInt(getAppProperty2("Glu-Sound-Volume", "70"));
    }

    /**
     * Slot 0 holds one boolean for Ui.enabled followed by the high-score data, in the order
     * saveState writes them. A read failure deletes the slot, and any failed or missing load falls
     * back to defaults.
     */
    public static void loadState() {
        int loaded = 0;
        if (RecordStorage.hasSlot(0)) {
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;
            try {
                byte[] bytes = RecordStorage.readSlot(0);
                byteStream = new ByteArrayInputStream(bytes);
                Ui.enabled = (dataStream = new DataInputStream(byteStream)).readBoolean();
                HighScores.load(dataStream);
                loaded = 1;
            } catch (IOException ex) {
                RecordStorage.deleteSlot(0);
            } finally {
                try {
                    if (byteStream != null) {
                        byteStream.close();
                    }
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (IOException ex1) {
                }
            }
        }
        if (loaded == 0) {
            Ui.enabled = false;
            HighScores.reset();
        }
        if (featureFlags[2]) {
            DemoController.syncPlaysLeft();
        }
    }

    /**
     * Writes the same layout loadState reads. A write failure is swallowed, and the slot is then
     * left unchanged.
     */
    public static void saveState() {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try {
            byteStream = new ByteArrayOutputStream(512);
            (dataStream = new DataOutputStream(byteStream)).writeBoolean(Ui.enabled);
            HighScores.save(dataStream);
            // pad the record to a fixed size of 512 bytes
            int remaining = 512 - byteStream.size();
            // The post-decrement loop writes exactly `remaining` zero bytes; e.g. after 100 bytes
            // of data it writes 412. When the data already reaches 512 bytes, it writes none.
            while (true) {
                int n = remaining;
                remaining = n - 1;
                if (n <= 0) {
                    break;
                }
                byteStream.write(0);
            }
            byteStream.close();
            RecordStorage.writeSlot(0, byteStream.toByteArray());
        } catch (IOException ex) {
        } finally {
            try {
                if (byteStream != null) {
                    byteStream.close();
                }
                if (dataStream != null) {
                    dataStream.close();
                }
            } catch (IOException ex1) {
            }
        }
    }

    /**
     * Height is first adjusted by the canvas variance property. With a forced orientation, a size
     * that matches is remembered, and a later mismatched size is replaced by the remembered one,
     * or simply swapped if nothing is remembered. Example: forced landscape, then 320x240 is
     * stored; a later 240x320 report still gives width 320 and height 240.
     */
    public static void onSizeChanged(int width, int height) {
        int height2 = height + canvasVariance;
        if (orientation != null) {
            if (orientation.equals("landscape") && height2 < width || orientation.equals("portrait") && height2 > width) {
                lockedWidth = height2;
                lockedHeight = width;
            } else if (lockedWidth == 0) {
                // swap the dimensions to match the forced orientation
                int swapped = height2;
                height2 = width;
                width = swapped;
            } else {
                height2 = lockedWidth;
                width = lockedHeight;
            }
            if (useDoubleBuffer) {
                // Under a forced orientation the buffer is always rebuilt at the raw canvas size.
                // Without one, it is rebuilt only when it is missing or the size changed.
                Draw.createBuffer(canvas.getWidth(), canvas.getHeight());
            }
        } else if (useDoubleBuffer && (Draw.buffer == null || height2 != screenHeight || width != screenWidth)) {
            Draw.createBuffer(width, height2);
        }
        screenWidth = width;
        halfWidth = width >>> 1;
        screenHeight = height2;
        KeyInput.resetKeys();
    }

    /**
     * Only one thread may run the loop. A thread that isn't gameThread returns at once if another
     * owner exists, while gameThread polls every 50 ms, holding the canvas lock, until the
     * previous owner lets go.
     */
    public static void runGameLoop() {
        nextScreen = null;
        Thread current = Thread.currentThread();
        synchronized (canvas) {
            while (loopOwner != null) {
                if (gameThread != current) {
                    return;
                }
                MathUtil.sleep(50L);
            }
            loopOwner = current;
        }
        do {
            frameDirty = false;
            long now;
            long elapsed;
            // Spins until at least 10 ms have passed since the previous frame.
            while ((elapsed = (now = System.currentTimeMillis()) - lastFrameTime) < 10L) {
            }
            lastFrameTime = now;
            if (idleThreshold > 0 && elapsed > idleThreshold) {
                pauseGame(false);
            }
            // Gaps over one second reuse the previous frame's delta so the game doesn't jump
            // ahead, e.g. after the device sleeps.
            if (elapsed > 1000L) {
                elapsed = frameDelta;
            }
            frameDelta = elapsed;
            // A wrong physical orientation pauses play only from state 6 onward.
            if (orientation != null && (orientation.equals("landscape") && canvas.getHeight() > canvas.getWidth() || orientation.equals("portrait") && canvas.getHeight() < canvas.getWidth()) && GameFlow.currentState >= 6) {
                pauseGame(false);
            }
            if (paused) {
                MathUtil.sleep(50L);
            } else {
                synchronized (midlet) {
                    KeyInput.latchKeys();
                    GameFlow.updateFrame((int) elapsed);
                }
                if (portraitMode != isPortrait()) {
                    MathUtil.sleep(20L);
                    GameFlow.resetLayout();
                }
                portraitMode = isPortrait();
                // State 49 ends the game: clearing gameThread makes this loop exit after the
                // current frame. It then opens nextScreen, or closes the application if no URL is
                // set.
                if (GameFlow.currentState == 49) {
                    gameThread = null;
                    if (nextScreen != null) {
                        Ui.launchUrl(midlet, nextScreen);
                        if (PAPERBOY.gameId.equals("dor2")) {
                            midlet.notifyDestroyed();
                        }
                    } else {
                        midlet.notifyDestroyed();
                    }
                }
            }
            if (!paused) {
                needsRedraw = true;
                // With double buffering, the frame is drawn into the back buffer here, and the
                // repaint then only copies it to the screen.
                if (useDoubleBuffer && Draw.bufferGraphics != null) {
                    Draw.setGraphics(Draw.bufferGraphics);
                    renderMenu();
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }
            long delay = 100L;
            if (busyDepth == 0) {
                // Because 0 - elapsed is never positive, the delay comes from minimumDelay
                // whenever that is non-negative, e.g. 20 ms by default.
                delay = Math.max(0L - elapsed, minimumDelay);
            }
            elapsedTotal += elapsed;
            if (delay > 0L) {
                MathUtil.sleep(delay);
            }
        } while (gameThread == loopOwner);
        loopOwner = null;
    }

    /**
     * Draws the full frame under the midlet lock, which the loop's update step also holds. It
     * first sets the per-screen offsets, then either copies the back buffer or renders the game.
     * Any exception is swallowed, so a failed frame is simply skipped.
     */
    public static void renderMenu() {
        try {
            synchronized (midlet) {
                if (GameFlow.currentState != 21) {
                    postviewOffset = 0;
                } else {
                    // The postview and confirmation offsets apply only in states 21 and 40, and
                    // are zeroed elsewhere so they don't carry over.
                    postviewOffset = Integer.parseInt(getAppProperty2("Glu-Postview-Offset-Correction", "0"));
                }
                if (GameFlow.currentState != 40) {
                    confirmYOffset = 0;
                    confirmTextboxYOffset = 0;
                } else if (MenuScreen2.confirmTitle == Resources.readString(570360174)) {
                    confirmYOffset = Integer.parseInt(getAppProperty2("Glu-Confirmation-Screen-Y-Offset", "0"));
                    confirmTextboxYOffset = Integer.parseInt(getAppProperty2("Glu-Confirm-Textbox-Y-Offset", "0"));
                }
                if (useDoubleBuffer && Draw.graphics != Draw.bufferGraphics) {
                    // Drawing to the real screen while a back buffer exists means only the
                    // finished buffer is copied.
                    Draw.drawImage(Draw.buffer, 0, 0, 0);
                } else {
                    if (!needsRedraw) {
                        return;
                    }
                    if (needsInit) {
                        Profiler.resetClip();
                        Profiler.applyTransform(0);
                        needsInit = false;
                    }
                    // While the device is held in the wrong orientation, sound stops and a
                    // centered, wrapped message is drawn on black. The early return leaves
                    // needsRedraw set, so the message is redrawn each frame.
                    if (orientation != null && (orientation.equals("landscape") && canvas.getHeight() > canvas.getWidth() || orientation.equals("portrait") && canvas.getHeight() < canvas.getWidth())) {
                        Draw.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                        Draw.setColor(0);
                        Draw.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
                        int wrapWidth = canvas.getWidth() * 3 / 4;
                        if (GameFlow.spareScreen == null) {
                            GameFlow.spareScreen = new Font2(-65536L);
                        }
                        Ui.stopAll();
                        char[][] wrapped;
                        char[] chars = (wrapped = GameFlow.spareScreen.wrapText(Resources.readString(570360327), wrapWidth))[0];
                        char[] offsets = wrapped[1];
                        char[] lengths = wrapped[2];
                        int lineCount = wrapped[1].length;
                        int centerX = canvas.getWidth() / 2;
                        // Vertical centering: e.g. a canvas height of 320, 4 lines and a line
                        // height of 20 give y = (320 - 80) / 2 = 120.
                        int y = (canvas.getHeight() - lineCount * GameFlow.spareScreen.lineHeight()) / 2;
                        for (int line = 0; line < lineCount; line++) {
                            GameFlow.spareScreen.drawTextLine(chars, offsets[line], lengths[line], centerX, y, 0, 0, canvas.getWidth(), canvas.getHeight(), 17);
                            y += GameFlow.spareScreen.lineHeight();
                        }
                        return;
                    }
                    GameFlow.render();
                    KeyInput.drawSoftkeys();
                    if (frameDirty) {
                        Profiler.resetClip();
                        Profiler.applyTransform(0);
                    }
                }
                needsRedraw = false;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Only a full stop clears gameThread and sets paused, which ends the running loop. A partial
     * pause stops sound, marks GameFlow2 busy, drops held keys and forces a clip reset on the next
     * draw.
     */
    protected static void pauseGame(boolean fullStop) {
        if (!paused) {
            if (fullStop) {
                gameThread = null;
                paused = true;
                Resources.loadingPaused = true;
            }
            Ui.stopAll();
            GameFlow2.busy = true;
            KeyInput.clearHeld();
            needsInit = true;
        }
        frameDirty = true;
    }

    /**
     * Resets lastFrameTime so the first frame after the pause sees a small gap. The new thread
     * replaces gameThread, so any older loop exits at its next check. Screen size is then re-read,
     * in case it changed while paused.
     */
    protected static void resumeGame() {
        if (paused) {
            paused = false;
            Resources.loadingPaused = false;
            lastFrameTime = System.currentTimeMillis();
            frameDelta = 1000L;
            (gameThread = new Thread(canvas)).start();
            onSizeChanged(canvas.getWidth(), canvas.getHeight());
        }
    }

    /**
     * Returns the trimmed property value, or the default only when the property is absent; a blank
     * value comes back as "" and not as the default.
     */
    public static String getAppProperty2(String key, String defaultValue) {
        String appProperty;
        if ((appProperty = midlet.getAppProperty(key)) == null) {
            return defaultValue;
        }
        return appProperty.trim();
    }

    private static boolean isPortrait() {
        if (canvas.getWidth() < canvas.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when a forced orientation is set and the canvas currently has the opposite
     * shape; a square canvas never counts as mismatched.
     */
    public static boolean isOrientationMismatched() {
        if (orientation != null && (orientation.equals("landscape") && canvas.getHeight() > canvas.getWidth() || orientation.equals("portrait") && canvas.getHeight() < canvas.getWidth())) {
            return true;
        }
        return false;
    }
}
