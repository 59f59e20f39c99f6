import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Keyboard/soft-key input abstraction for the game canvas.
 * Collapses raw J2ME keyCode values into a small flag bitmask (heldKeys/pressedKeys)
 * that game logic consults. Also draws the on-screen soft-key icons at the bottom
 * of the screen while canHandleKeys() allows it.
 */
public class KeyInput {

    // Key state bitmasks. prevKeys holds the presses of the last frame for edge detection.
    public static int prevKeys;
    /**
     * heldKeys stays set from press until a release clears it, while pressedKeys lives for one
     * frame only, until endFrame.
     */
    public static int heldKeys;
    public static int pressedKeys;

    // When true, digit keys map to their own flags only; otherwise 2/4/5/6/8 also act as directions.
    public static boolean numericKeyMode;

    // Raw keycodes of the left/right soft keys and of the clear key.
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int fireKeyCode;

    // Swaps the left and right soft keys.
    public static boolean mirrored;

    // Commands bound to the left/right soft keys.
    private static Command leftCommand;
    private static Command rightCommand;

    // Current soft-key labels; emptyChars when the key is unused.
    private static char[] leftLabel;
    private static char[] rightLabel;

    /**
     * Full height of the soft-key strip, set once in init.
     */
    public static int softKeyHeight;

    // Label text for the soft keys.
    public static char[] leftIconChars;
    public static char[] rightIconChars;
    public static char[] okChars;

    // Soft-key icon strip. Half 0 and half 1 hold the two icons.
    public static Sprite softKeyImage;

    // Which half of softKeyImage to draw for left/right (-1 = suppress).
    private static int leftIconAlign;
    private static int rightIconAlign;

    // Horizontal inset of the icons from the screen edges.
    public static int leftIconX = 0;
    public static int rightIconX = 0;

    // Command priority numbers for left/right; flipped when mirrored==true.
    private static int leftPriority;
    private static int rightPriority;

    // Raw keycode remapping table of { from, to } pairs.
    private static boolean useKeyMap = true;
    public static int[] keyMap = KeyMaps.keyMap;

    /**
     * Stored after keyMap remapping, so it may differ from the raw code the canvas delivered.
     */
    public static int lastKeyCode;

    // Empty label used when a soft key should be hidden.
    private static final char[] emptyChars = new char[] { ' ' };

    public static int softKeyBarHeight = 0;

    public static long lastKeyTime;

    private static boolean unusedFlagA = false;
    private static boolean unusedFlagB = false;

    // When true, all key state gets cleared on any key release.
    public static boolean clearOnRelease = false;

    /**
     * fireCommand tells the two commands apart only by priority, so swapping the priorities here
     * swaps which press flag each soft key produces.
     */
    public static void init(boolean mirrored) {
        KeyInput.mirrored = mirrored;

        if (KeyInput.mirrored) {
            leftPriority = 2;
            rightPriority = 1;
        } else {
            leftPriority = 1;
            rightPriority = 2;
        }

        softKeyImage = new Sprite(ResourceLoader.getBytes(33554918));
        softKeyHeight = softKeyImage.getHeight();

        okChars = "OK".toCharArray();

        leftCommand = new Command("+", Command.SCREEN, leftPriority);
        rightCommand = new Command("-", Command.SCREEN, rightPriority);
    }

    public static void endFrame(int currentTick) {
        // wasDown reads prevKeys, so a press becomes visible to game logic for exactly one frame
        // after the frame it arrived in.
        prevKeys = pressedKeys;
        pressedKeys = 0;

        if (! canHandleKeys()) {
            return;
        }
    }

    /// Receives a raw keycode + press/release from the canvas.
    /// returns false when the screen orientation does not match or the key is unmapped
    public static boolean handleKey(int keyCode, boolean pressed) {
        // Keys are ignored while the canvas shape contradicts the required orientation. A square
        // canvas passes both checks.
        if (DeviceController.orientation != null) {
            if ((DeviceController.orientation.equals("landscape")
                        && ((Displayable)DeviceController.gameCanvas).getHeight() > ((Displayable)DeviceController.gameCanvas).getWidth())
                || (DeviceController.orientation.equals("portrait")
                        && ((Displayable)DeviceController.gameCanvas).getHeight() < ((Displayable)DeviceController.gameCanvas).getWidth()))
            {
                return false;
            }
        }

        if (useKeyMap) {
            if (keyMap != null) {
                // Pairs are tested in order against the current keyCode and there is no break. A
                // later pair can therefore remap the result of an earlier one. The array length
                // must be even.
                for (int i = 0; i < keyMap.length; i += 2) {
                    if (keyMap[i] == keyCode) {
                        keyCode = keyMap[i + 1];
                    }
                }
            }
        }

        lastKeyCode = keyCode;

        // Computed before the soft-key check, so press and release resolve the same raw code to
        // the same flag.
        int mapped = toKeyFlag(keyCode);
        if (pressed) {
            logKey("keyPressed", keyCode);

            // Soft-key tap: fire the matching command and suppress the rest of the pipeline.
            if (handleSoftKey(keyCode)) {
                return true;
            }

            // The clear key acts like the right soft key while that key has a label.
            if (keyCode == fireKeyCode && rightLabel != emptyChars) {
                markPressed(10485760);
                return true;
            }

            markHeld(mapped);
            markPressed(mapped);
        } else {
            logKey("keyReleased", keyCode);
            // Releasing a key drops only its own held bits.
            clearHeld(mapped);
        }

        // false when the key maps to nothing
        return mapped != 33554432;
    }

    private static void logKey(String msg, int keyCode) {
    }

    /// Translate a raw keyCode into the engine's flag bitmask.
    /// Digit keys are looked up first (numericKeyMode picks the table), then the canvas game action.
    public static int toKeyFlag(int keyCode) {
        // Digits, '#' and '*' are resolved here. In numeric mode an unlisted key falls through to
        // the game-action lookup. Otherwise the digits return early and getGameAction is never
        // consulted for them.
        if (numericKeyMode) {
            switch (keyCode) {
                case Canvas.KEY_POUND: return 1024;
                case Canvas.KEY_STAR:  return 512;
                case Canvas.KEY_NUM0:  return 1048576;
                case Canvas.KEY_NUM1:  return 524288;
                case Canvas.KEY_NUM2:  return 262144;
                case Canvas.KEY_NUM3:  return 131072;
                case Canvas.KEY_NUM4:  return 65536;
                case Canvas.KEY_NUM5:  return 32768;
                case Canvas.KEY_NUM6:  return 16384;
                case Canvas.KEY_NUM7:  return 8192;
                case Canvas.KEY_NUM8:  return 4096;
                case Canvas.KEY_NUM9:  return 2048;
                default: break;
            }
        } else {
            // 48–57, 35 and 42 are the MIDP KEY_NUM0–KEY_NUM9, KEY_POUND and KEY_STAR codes. The
            // combined values OR a digit flag with a direction: 262400 = 262144 | 256, 65600 =
            // 65536 | 64, 16810000 = 32768 | 16777232, 16416 = 16384 | 32, 4224 = 4096 | 128.
            if (48 == keyCode) return 1048576;
            if (49 == keyCode) return 524288;
            if (50 == keyCode) return 262400;   // digit 2 plus up
            if (51 == keyCode) return 131072;
            if (52 == keyCode) return 65600;    // digit 4 plus left
            if (53 == keyCode) return 16810000; // digit 5 plus fire
            if (54 == keyCode) return 16416;    // digit 6 plus right
            if (55 == keyCode) return 8192;
            if (56 == keyCode) return 4224;     // digit 8 plus down
            if (57 == keyCode) return 2048;
            if (35 == keyCode) return 1024;
            if (42 == keyCode) return 512;
        }

        int gameAction = 0;
        try {
            // getGameAction throws on an invalid keycode; gameAction then stays 0 and matches no
            // case.
            gameAction = ((Canvas)DeviceController.gameCanvas).getGameAction(keyCode);
        } catch (Exception e) {
            // an unknown keycode is treated as no game action
        }

        // Any key that reports a game action maps to that action's bit.
        if (gameAction != 0) {
            switch (gameAction) {
                case Canvas.LEFT:  return 64;
                case Canvas.RIGHT: return 32;
                case Canvas.UP:    return 256;
                case Canvas.DOWN:  return 128;
                case Canvas.FIRE:  return 16777232;
                case Canvas.GAME_A:return 8;
                case Canvas.GAME_B:return 4;
                case Canvas.GAME_C:return 2;
                case Canvas.GAME_D:return 1;
                default: break;
            }
        }
        return 33554432; // unmapped sentinel
    }

    /// If the key matches the left/right soft-key keycodes, fire that command.
    /// Handles mirrored layouts and the volume key.
    protected static boolean handleSoftKey(int keyCode) {
        // Direction 1 selects the left command and -1 the right one. Mirroring makes the left key
        // fire the right command and vice versa.
        int invertDirection = -1;
        int defaultDirection = 1;

        // When mirrored, swap which side counts as the "first" direction.
        if (mirrored) {
            invertDirection = 1;
            defaultDirection = -1;
        }

        int direction;
        if (keyCode == leftKeyCode) {
            direction = defaultDirection;
        } else if (keyCode == rightKeyCode) {
            direction = invertDirection;
        } else {
            // A keycode of Integer.MIN_VALUE raises the volume and is consumed.
            if (keyCode == Integer.MIN_VALUE) {
                SoundManager.changeVolume(true);
                return true;
            }
            if (keyCode == Integer.MIN_VALUE) { // same value as above, so never reached
                SoundManager.changeVolume(false);
                return true;
            }
            return false;
        }

        Command cmd = leftCommand;
        char[] label = leftLabel;
        if (direction == -1) {
            cmd = rightCommand;
            label = rightLabel;
        }
        // A hidden soft key still consumes the press (returns true) but fires nothing.
        if (label != emptyChars) {
            fireCommand(cmd);
        }
        return true;
    }

    public static boolean isHeld(int flags) {
        // True if any one of the given bits is held.
        return (heldKeys & flags) != 0;
    }

    public static boolean wasDown(int flags) {
        return (prevKeys & flags) != 0;
    }

    public static void markPressed(int flags) {
        pressedKeys |= flags;
    }

    public static void markHeld(int flags) {
        // these two flags are never latched as held
        if (flags != 4194304 && flags != 2097152) {
            heldKeys |= flags;
        }
    }

    public static void clearHeld(int flags) {
        heldKeys &= ~flags;
        if (clearOnRelease) {
            heldKeys = 0;
            pressedKeys = 0;
            prevKeys = 0;
        }
    }

    /// Convert a soft-key Command press into the equivalent pressedKeys bitmask so it flows
    /// through the same poll-based dispatch as a normal keyCode.
    public static void fireCommand(Command command) {
        if (command == null) {
            return;
        }
        // Commands are matched by priority alone; one with neither priority sets nothing.
        int priority = command.getPriority();
        if (priority == leftPriority) {
            markPressed(20971520);
        } else if (priority == rightPriority) {
            markPressed(10485760);
        }
    }

    /// Pick the label and icon half for each soft key:
    /// bits 0 and 2 choose the left soft key, bits 1 and 3 the right one.
    public static void setSoftKeys(int mask) {
        // Setting both bits of a pair hides that key: mask & 5 == 5 falls to default. Example:
        // mask 3 shows "OK" on the left and icon half 1 on the right. Case 8 shows the right label
        // but no icon.
        switch (mask & 5) {
            case 1:
                leftLabel = okChars;
                leftIconAlign = 0;
                break;

            case 4:
                leftLabel = leftIconChars;
                leftIconAlign = 0;
                break;

            default:
                leftLabel = emptyChars;
                leftIconAlign = -1;
                break;
        }
        switch (mask & 0xa) {
            case 2:
                rightLabel = rightIconChars;
                rightIconAlign = 1;
                break;

            case 8:
                rightLabel = rightIconChars;
                rightIconAlign = -1;
                break;

            default:
                rightLabel = emptyChars;
                rightIconAlign = -1;
                break;
        }

        // The bar always takes the strip height here, so the strip counts as visible even when
        // both keys are hidden.
        softKeyBarHeight = softKeyImage.getHeight();
    }

    /// Paint the soft-key strip along the bottom of the screen.
    /// Does nothing unless canHandleKeys() allows it, or when the bar is hidden.
    public static void drawSoftKeys() {
        if (! canHandleKeys()) {
            return;
        }

        if (softKeyBarHeight > 0) {
            ClipStack.resetClip();

            // The strip holds two icons side by side. Align 0 reads x = 0 and align 1 reads x =
            // frameWidth.
            int frameWidth = softKeyImage.getWidth() / 2;

            int align = leftIconAlign;
            // When mirrored, the right key's icon is drawn at the left edge.
            if (mirrored) {
                align = rightIconAlign;
            }
            // -1 = not used
            if (align != -1) {
                // Source x selects the 0/1 half of the strip.
                softKeyImage.drawRegion(
                        frameWidth * align,
                        0,
                        frameWidth,
                        softKeyBarHeight,
                        0,
                        leftIconX,
                        DeviceController.screenHeight - softKeyBarHeight,
                        Graphics.TOP|Graphics.LEFT);
            }

            align = rightIconAlign;
            if (mirrored) {
                align = leftIconAlign;
            }
            if (align != -1) {
                softKeyImage.drawRegion(
                        frameWidth * align,
                        0,
                        frameWidth,
                        softKeyBarHeight,
                        0,
                        DeviceController.screenWidth - frameWidth - rightIconX,
                        DeviceController.screenHeight - softKeyBarHeight,
                        Graphics.TOP|Graphics.LEFT);
            }
        }
    }

    public static void clearKeys() {
        prevKeys = 0;
        pressedKeys = 0;
        heldKeys = 0;
    }

    /// true when feature flag 2 is set and an error is shown or the state is 41 to 44
    private static boolean canHandleKeys() {
        // Soft keys are drawn only with feature flag 2 set, and then only while an error shows or
        // the state is 41–44.
        if (DeviceController.featureFlags[2]) {
            if (GameFlow.errorShown || GameFlow.state == 41 || GameFlow.state == 42
                    || GameFlow.state == 43 || GameFlow.state == 44)
            {
                return true;
            }
        }
        return false;
    }
}
