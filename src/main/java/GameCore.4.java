/*
 * Static game-screen helper that turns raw key events into bit masks, draws the soft-key labels,
 * shows a small queue of popup messages with a highlight animation, and animates short-lived score
 * effects. handleKey and dispatchCommand record presses in keyPressedMask and held keys in
 * heldKeysMask. swapInputState, called once per frame, moves the presses into previousState, where
 * isInputSet reads them. Message ids are queued with addMenuEntry, shown one at a time by
 * advanceMenu, timed by updateMenuTimer and painted by drawMenu. All state lives in static fields,
 * and graphics must be set before any drawing call.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * 核心游戏逻辑类，负责管理游戏的各种功能
 */
public final class GameCore {
	private static int stateTimer;
	/**
	 * Built at class load, so it holds whatever screen size GameController reports at that moment.
	 */
	private static int[] screenClip = {0, 0, GameController.screenWidth, GameController.screenHeight};
	private static int viewX;
	private static int viewY;
	private static int viewMode;
	private static Entity[] entities;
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
	private static String titleText;
	private static String subtitleText;
	private static String footerText;
	private static int textX;
	private static int textY;
	private static int textWidth;
	private static String infoText;
	private static boolean textVisible;
	private static int textTimer;
	public static Graphics graphics;
	/**
	 * Three parallel timer arrays indexed by slot; a period of 0 makes the slot one-shot and a
	 * positive period makes it repeat.
	 */
	private static boolean[] timerActive;
	private static int[] timerRemaining;
	private static int[] timerPeriod;
	/** clip rectangles saved by saveClip(), four values each */
	private static int[] paperCounts;
	private static int nRecordWorldMapId;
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
	public static int imageIdOffset;
	public static int frameTime;
	public static int activeMode;
	private static boolean facingLeft;
	private static Command leftCommand;
	private static Command okCommand;
	private static char[] charsA;
	private static char[] charsB;
	private static char[] charsC;
	private static char[] keyChars;
	private static char[] charsE;
	private static SpriteImage currentMenu;
	private static int pickupTotal;
	private static int lastEventTime;
	public static int currentRegion;
	public static int keyHoldCount;
	private static int okCommandCode;
	private static int leftCommandCode;
	private static boolean hasRecord;
	/** pairs of key codes: original, replacement */
	public static int[] colorTable;
	/**
	 * Used only as a reference marker for "no label": handleKey and setSoftKeyLabels compare label
	 * arrays against it with != rather than by content.
	 */
	private static char[] hexChars;
	private static int gameMode;
	public static boolean hasFocus;
	private static boolean menuLocked;
	private static int menuState;
	private static boolean isBackgroundShown;
	private static BitmapFont activeRenderer;
	/**
	 * Width of the highlight animation taken from its computed bounds; drawMenu places the state 0
	 * and 1 box to the right of it.
	 */
	private static int classicScoreBase;
	/**
	 * Width in pixels of the message box, set by advanceMenu.
	 */
	private static int currentScore;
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
	private static int menuSelection;
	private static String lastMessage;
	private static BitmapFont hintRenderer;
	private static int textIndent;
	/**
	 * Time accumulated since the current message was shown; updateMenuTimer closes state 6
	 * messages once it reaches 2000.
	 */
	private static int hudY;
	private static BitmapFont hudLayer;
	/**
	 * Ten parallel effect slots; a type of -1 marks a free slot, and positions are stored shifted
	 * left by 10 bits.
	 */
	private static int[] effectTypes;
	private static int[] effectX;
	private static int[] effectY;
	private static int[] effectTime;
	private static int[] effectValue;
	private static FrameSequencer[] effectAnimations;
	private static BitmapFont effectFont;
	private static int challengeMode;
	private static int playMode;
	private static int roundScore;
	private static int highScore;
	private static int baseScore;
	private static boolean retryAllowed;
	private static int bonusPending;
	private static int levelScore;
	private static int resultStatus;
	private static boolean[] levelFlags;
	private static int lastGameState;
	private static int maxRecordStage2;
	private static int defaultMapType;
	private static int maxUnlockedStory;
	private static FrameSequencer cursorAnimation;
	private static int hudTop;
	private static int bottomMargin;
	private static int[][] gridData;
	private static FrameSequencer iconLeft;
	public static boolean useRecordCount;
	private static byte[] recordData;
	public static int currentDialogState;
	private static BitmapFont fontRef;
	private static BitmapFont settingsLayer;
	private static BitmapFont activeFont;

	/**
	 * Replaces every occurrence by rebuilding the string and searching again from index 0; a null
	 * replacement deletes the matches. Example: ("a-b-c", "-", "+") takes two passes and returns
	 * "a+b+c".
	 */
	private static String replaceAll(String text, String target, String replacement) {
		if (replacement == null) {
			replacement = "";
		}
		int index;
		while ((index = text.indexOf(target)) != -1) {
			text = new StringBuffer().append(text.substring(0, index)).append(replacement)
					.append(text.substring(index + target.length())).toString();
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
	 * Pushes the current clip onto paperCounts, with nRecordWorldMapId as the stack top. Each call
	 * must be matched by one restoreClip, and nesting deeper than the array allows throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void saveClip() {
		paperCounts[nRecordWorldMapId] = graphics.getClipX();
		paperCounts[nRecordWorldMapId + 1] = graphics.getClipY();
		paperCounts[nRecordWorldMapId + 2] = graphics.getClipWidth();
		paperCounts[nRecordWorldMapId + 3] = graphics.getClipHeight();
		nRecordWorldMapId += 4;
	}

	/**
	 * Pops the most recent saveClip entry, so saves and restores must nest in last-in, first-out
	 * order.
	 */
	public static void restoreClip() {
		nRecordWorldMapId -= 4;
		setClip(paperCounts[nRecordWorldMapId], paperCounts[nRecordWorldMapId + 1],
				paperCounts[nRecordWorldMapId + 2], paperCounts[nRecordWorldMapId + 3]);
	}

	public static void resetClip() {
		setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
	}

	/**
	 * left swaps the two priorities, but dispatchCommand maps a command to a flag by priority
	 * alone. "+" (leftCommand, priority okCommandCode) therefore always yields 20971520, and "-"
	 * always yields 10485760, whichever way left is set.
	 */
	public static void initMenus(boolean left) {
		facingLeft = left;
		if (left) {
			okCommandCode = 2;
			leftCommandCode = 1;
		} else {
			okCommandCode = 1;
			leftCommandCode = 2;
		}
		currentMenu = new SpriteImage(loadBytes(33554917));
		charsE = "OK".toCharArray();
		leftCommand = new Command("+", Command.SCREEN, okCommandCode);
		okCommand = new Command("-", Command.SCREEN, leftCommandCode);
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
				&& ((Displayable) GameController.canvas).getHeight() > ((Displayable) GameController.canvas).getWidth()
				|| GameController.forceOrientation.equals("portrait")
						&& ((Displayable) GameController.canvas).getHeight() < ((Displayable) GameController.canvas).getWidth())) {
			return false;
		}

		if (hasRecord && colorTable != null) {
			// Every pair is checked in order and the loop does not stop at a match, so remaps
			// chain: with pairs (1,2) and (2,3), key 1 becomes 2 and then 3.
			for (int i = 0; i < colorTable.length; i += 2) {
				if (colorTable[i] == keyCode) {
					keyCode = colorTable[i + 1];
				}
			}
		}

		final int keymap = mapKeyToFlag(keyCode);
		if (pressed) {
			int leftDirection = 1;
			int rightDirection = -1;
			if (facingLeft) {
				leftDirection = -1;
				rightDirection = 1;
			}
			int direction = 0;
			// The two soft keys are recognised by their code or its negation; facingLeft swaps
			// which one sends leftCommand and which sends okCommand.
			if (keyCode == imageIdOffset || keyCode == -imageIdOffset) {
				direction = leftDirection;
			} else if (keyCode == frameTime || keyCode == -frameTime) {
				direction = rightDirection;
			}
			if (direction != 0) {
				Command c = leftCommand;
				char[] label = charsA;
				if (direction == -1) {
					c = okCommand;
					label = charsB;
				}
				// A soft key whose label is the hexChars marker is hidden: the key is swallowed
				// and true is returned without dispatching a command.
				if (label != hexChars) {
					dispatchCommand(c);
				}
				return true;
			}
			// The activeMode key produces the same flag as the "-" command, but only while the
			// right-hand label is set.
			if (keyCode == activeMode && charsB != hexChars) {
				addInputFlag(10485760);
				return true;
			}
			// Keymaps of exactly 4194304 or 2097152 count only as presses, never as held keys.
			if (keymap != 4194304 && keymap != 2097152) {
				heldKeysMask |= keymap;
			}
			addInputFlag(keymap);
		} else {
			// Any release clears all held keys, and with hasFocus it also clears all pending and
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
			action = ((Canvas) GameController.canvas).getGameAction(keyCode);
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
	 * Without focus only the held mask is cleared, so presses waiting for the next swap survive.
	 */
	public static void clearInputFlags() {
		heldKeysMask = 0;
		if (hasFocus) {
			heldKeysMask = 0;
			keyPressedMask = 0;
			previousState = 0;
		}
	}

	public static void dispatchCommand(Command cmd) {
		if (cmd != null) {
			int pri;
			if ((pri = cmd.getPriority()) == okCommandCode) {
				addInputFlag(20971520);
				return;
			}
			if (pri == leftCommandCode) {
				addInputFlag(10485760);
			}
		}
	}

	/**
	 * Bits 1 and 4 choose the left label, and bits 2 and 8 choose the right; setting both bits of
	 * a pair, or neither, hides that side. pickupTotal and lastEventTime hold the frame tag that
	 * drawSoftKeys draws (0, 1, or -1 for none). Bit 8 keeps the right key working but draws
	 * nothing. gameMode takes the sprite height, which drawSoftKeys needs to be above 0.
	 */
	private static void setSoftKeyLabels(int state) {
		switch (state & 5) {
		case 1:
			charsA = charsE;
			pickupTotal = 0;
			break;
		case 4:
			charsA = charsC;
			pickupTotal = 0;
			break;
		default:
			charsA = hexChars;
			pickupTotal = -1;
			break;
		}
		switch (state & 0xa) {
		case 2:
			charsB = keyChars;
			lastEventTime = 1;
			break;
		case 8:
			charsB = keyChars;
			lastEventTime = -1;
			break;
		default:
			charsB = hexChars;
			lastEventTime = -1;
			break;
		}
		gameMode = currentMenu.getHeight();
	}

	/**
	 * The sprite is used as two halves side by side: the tag times half its width is passed as the
	 * first drawFrame argument, so a 40-pixel sprite with tag 1 passes 20. Both labels sit on the
	 * bottom edge, one at currentRegion from the left and the other keyHoldCount in from the
	 * right; facingLeft swaps which tag goes to which side.
	 */
	public static void drawSoftKeys() {
		if (gameMode > 0) {
			resetClip();
			int halfWidth = currentMenu.getWidth() / 2;
			int tag;
			if ((tag = facingLeft ? lastEventTime : pickupTotal) != -1) {
				currentMenu.drawFrame(halfWidth * tag, halfWidth, gameMode, currentRegion,
						GameController.screenHeight - gameMode);
			}
			if ((tag = facingLeft ? pickupTotal : lastEventTime) != -1) {
				currentMenu.drawFrame(halfWidth * tag, halfWidth, gameMode,
						GameController.screenWidth - halfWidth - keyHoldCount,
						GameController.screenHeight - gameMode);
			}
		}
	}

	public static void clearAllInput() {
		previousState = 0;
		keyPressedMask = 0;
		heldKeysMask = 0;
	}

	/**
	 * The menu objects are created once and kept across calls; hintRenderer and hudLayer take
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
		hintRenderer = fontRef;
		isBackgroundShown = false;
		hudY = 0;
		classicScoreBase = 0;
		hudLayer = activeFont;

		resetMenuStack();
	}

	/**
	 * Only one entry is queued. For a playMode other than 0, 1, 2 or 4 nothing is queued, and
	 * advanceMenu closes the message at once.
	 */
	private static void showStartMenu() {
		setMenuState(4);
		switch (playMode) {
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
	 * A negative resultStatus overrides playMode and queues a single message.
	 */
	private static void showPauseMenu() {
		setMenuState(5);
		if (resultStatus < 0) {
			addMenuEntry(570360252);
		} else {
			switch (playMode) {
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

		if (playMode == 1) {
			allowRetry();
		}
	}

	/**
	 * Shows the next queued entry and rebuilds every layout value drawMenu uses; retryAllowed
	 * stays set only in state 6.
	 */
	public static void advanceMenu() {
		if (menuState != 6) {
			retryAllowed = false;
		} else {
			allowRetry();
		}
		menuRow++;
		menuSelection = 0;

		if (menuState != 4 && menuState != 5 && menuState != 6) {
			if (menuState == 7) {
				activeRenderer = fontRef;
			} else {
				activeRenderer = settingsLayer;
			}
		} else {
			activeRenderer = activeFont;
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
				if (challengeMode == 1) {
					if (resultStatus < 0) {
						lblist[0] = String.valueOf(levelScore);
					} else {
						lblist[0] = String.valueOf(baseScore);
						lblist[1] = String.valueOf(bonusPending);
						lblist[2] = String.valueOf(levelScore);
					}
				} else {
					switch (playMode) {
					case 0:
						if (menuState == 4) {
							lblist[0] = String.valueOf(roundScore);
							break;
						}
						lblist[0] = String.valueOf(baseScore);
						lblist[1] = String.valueOf(roundScore);
						break;
					case 1:
						if (menuState == 4) {
							lblist[0] = formatTime();
						}
						break;
					case 2:
						if (menuState == 4) {
							lblist[0] = String.valueOf(highScore);
							break;
						}
						lblist[0] = String.valueOf(bonusPending);
						lblist[1] = String.valueOf(highScore);
						break;
					case 4:
						if (menuState == 4) {
							lblist[0] = String.valueOf(formatTime());
							lblist[1] = String.valueOf(highScore);
							break;
						}
						lblist[0] = String.valueOf(bonusPending);
						lblist[1] = String.valueOf(highScore);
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
			highlightAnimation.computeBounds();
			classicScoreBase = FrameSequencer.bounds[4];
			// The box takes five sixths of the width the highlight leaves: screenWidth 240 with
			// highlight width 60 gives (240 - 60) * 5 / 6 = 150.
			currentScore = (GameController.screenWidth - classicScoreBase) * 5 / 6;
			// Wrapping two 'a' widths narrower than the box and indenting by one 'a' leaves a
			// one-character margin on each side of left-aligned text.
			wrappedText = activeRenderer.wrapText(actualTxt,
					currentScore - activeRenderer.charsWidth(new char[]{'a', 'a'}));
			textIndent = activeRenderer.charsWidth(new char[]{'a'});
			isBackgroundShown = true;
		} else if (challengeMode == 0 && menuState == 0 && lastGameState != 0) {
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
		// While currentDialogState is 40, undoing the increment after an entry was shown makes the
		// next advanceMenu show that entry again.
		if (currentDialogState == 40) {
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
			if (challengeMode == 0) {
				// State 6 queues its own message: outside challenge mode an id offset by
				// lastGameState, otherwise the id getMessageId gives for defaultMapType.
				addMenuEntry(570360156 + lastGameState);
			} else {
				addMenuEntry(getMessageId(defaultMapType));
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
			int mW = hintRenderer.stringWidth(lastMessage);
			int mH = GameController.screenHeight / 5;

			int xL = GameController.screenWidth / 2 - mW / 2;
			int xR = GameController.screenWidth / 2 + mW / 2;

			iconLeft.setIndices(6, 0);
			// The track behind the title spans exactly the title's width, at one fifth of the
			// screen height.
			drawTrack(xL, xR, mH);

			hintRenderer.drawString(lastMessage, GameController.screenWidth / 2 - mW / 2, mH, 20);
		}

		if (menuState != 2) {
			if (menuState == 6) {
				int centerX = GameController.screenWidth / 2;
				int nextY = GameController.screenHeight / 2;
				// State 6 lines have no box; each is anchored 33 (BOTTOM | HCENTER) at mid-screen
				// and then moved down, so the first line's bottom sits on the vertical centre.
				for (int i = 0; i < wrappedText[1].length; i++) {
					activeRenderer.drawText(wrappedText[0], wrappedText[1][i], wrappedText[2][i],
							centerX, nextY,
							0, 0, GameController.screenWidth, GameController.screenHeight,
							33);
					nextY += activeRenderer.getHeight();
				}
			} else {
				int dbx;
				int dby;
				if (menuState != 3 && menuState != 4 && menuState != 5) {
					if (menuState == 7) {
						dbx = GameController.screenWidth / 2 - currentScore / 2;
						dby = GameController.screenHeight * 3 / 8;
					} else {
						dbx = classicScoreBase + (GameController.screenWidth - classicScoreBase) / 2
								- currentScore / 2;
						// States 0 and 1 place the box right of the highlight, standing above one
						// and a half bottom margins. Height 320, margin 20 and three 16-pixel
						// lines give 320 - 20 - 10 - 48 = 242.
						dby = GameController.screenHeight - bottomMargin - bottomMargin / 2
								- wrappedText[1].length * activeRenderer.getHeight();
					}
				} else {
					dbx = GameController.screenWidth / 2 - currentScore / 2;
					if (menuState == 3) {
						dby = 10;
					} else {
						dby = GameController.screenHeight / 3;
					}
				}

				int dbh = wrappedText[1].length * activeRenderer.getHeight();
				// the box
				graphics.setColor(0xFFFFFF);
				// The filled box gets three outlines, each one pixel further out than the last;
				// only the outermost changes colour for state 7.
				graphics.fillRoundRect(dbx, dby, currentScore, dbh, 20, 20);
				graphics.setColor(0x000000);
				drawOutline(dbx, dby, currentScore, dbh);
				graphics.setColor(0x9C9C9C);
				drawOutline(dbx - 1, dby - 1, currentScore + 2, dbh + 2);
				if (menuState == 7) {
					graphics.setColor(0x888888);
				} else {
					graphics.setColor(0x004ED3);
				}
				drawOutline(dbx - 2, dby - 2, currentScore + 4, dbh + 4);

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
					clipX = anchorX - currentScore / 2;
				}

				for (int i = 0; i < wrappedText[1].length; i++) {
					activeRenderer.drawText(wrappedText[0], wrappedText[1][i], wrappedText[2][i],
							anchorX, dby,
							clipX, dby,
							currentScore, dbh,
							anchor);
					dby += activeRenderer.getHeight();
				}

				if (menuState != 3 && menuState != 4 && menuState != 5 && menuState != 7) {
					int softKeyDrawY = GameController.screenHeight;
					highlightAnimation.paint(0, softKeyDrawY);
				}
			}
		}

		// The footer hint string is drawn only in states 0, 4 and 5.
		if (menuState == 0 || menuState == 4 || menuState == 5) {
			hudLayer.drawString(getString(570360281), GameController.screenWidth / 2, hudTop, 17);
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
		return maxRecordStage2;
	}

	private static int getMenuCount() {
		return defaultMapType;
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
}
