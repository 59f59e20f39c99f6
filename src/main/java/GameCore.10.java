/*
 * Runs the game's screen state machine. Once per tick, updateState reads input, works out a next
 * state and hands any nonzero one to enterState. render draws whatever currentState2 names. States
 * 100 and above go to processState and render2. Lower states cover boot, loading, splash screens
 * and menus, driven by per-state fields: lifeLost as a timer, hudPulse and hudPulseMax as draw
 * coordinates, debugTimer and badNextState as the two exits of the confirmation dialog. Every
 * member is static, so one copy of this state is shared by all callers, and pushState saves
 * screens on the debugCounts stack so they can be returned to.
 */
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCore 
{

	private static int state;

	private static int kbdTimer;

	private static ShapeDataReader[] csM;

	private static int[] ghostMarks;

	private static int[] levelStartDist;

	private static int pendingAction = -1;

	private static int keyMask = 56320;

	private static int[][] cheatCodes;

	private static int db;

	private static String menuLabelOptions;

	private static String menuLabelBack;

	private static String expectedTitle;

	private static int kbdTimerSaved;

	private static int cursorX;

	private static int ammoCount;

	private static String helpStr;

	private static String statusText;

	private static boolean isPaused;

	private static boolean musicOn;

	private static boolean isReady;

	public static Graphics graphics;

	public static Graphics keyboardGraphics;

	private static int screenMode;

	public static int kmin;

	private static char[] charsA;

	private static char[] charsC;

	private static char[] keyChars;

	private static char[] charsE;

	public static int[] colorTable;

	private static int gameMode;

	public static boolean isDemo;

	private static boolean wasPaused;

	private static int exitCountdown;

	private static int classicScoreBase;

	private static FrameSequencer bulletSprite;

	private static int pendingState;

	private static int hudX;

	private static int[] bufferSizes;

	private static BitmapFont bonusRecord;

	private static int gameMode2;

	private static int menuPage;

	private static int lastKey;

	private static int animTicks;

	private static int clickX;

	private static int classicScore;

	private static int classicDayCount;

	private static int maxUnlockedStory;

	private static int musicIndex;

	private static int endState;

	private static int columnCount;

	private static int difficulty;

	private static int[] cursorPositions;

	private static int[] colOffsets;

	private static boolean[] lifePickupSlots;

	private static int[] subscriberNow;

	private static int[] heightTable;

	private static BitmapFont fontNormal;

	private static int[][] cellTable;

	private static int[] collisionBox;

	public static boolean hasFocus;

	public static boolean needInit;

	private static int currentState;

	private static boolean cacheReadOnly;

	private static String[] fileNames;

	private static int[] columnOffsets;

	private static int[] indexIds;

	private static int resourceCount;

	private static int stateParam;

	private static String[] menuItems1;

	private static String[] menuItems2;

	private static String[] menuItems3;

	private static String[] menuItems4;

	private static String[] menuItems5;

	private static String[] confirmOptions;

	private static String[] citiesStr;

	private static String[] gotoMenu;

	/**
	 * Flipped in state 36 when cheats are enabled.
	 */
	private static boolean showHitboxes;

	/**
	 * The state that updateState and render switch on; any value of 100 or more is handled by
	 * processState and render2.
	 */
	public static int currentState2;

	private static BitmapFont activeFont;

	private static BitmapFont defaultFont;

	private static BitmapFont settingsLayer;

	private static BitmapFont fontRef;

	private static boolean confirmed;

	/**
	 * Despite its name, this holds the state entered when the confirmation dialog (state 40) is
	 * answered with the matching string; state 40 also checks it against 18, 20 and 23 for side
	 * effects.
	 */
	private static int debugTimer;

	/**
	 * State entered when the dialog gets any other answer; only state 22 sets it here, so
	 * otherwise it keeps its previous value.
	 */
	private static int badNextState;

	private static String debugText;

	/**
	 * Stack of saved states, each packed by pushState; debugCounter is the next free slot and so
	 * the current depth.
	 */
	private static int[] debugCounts;

	private static int debugCounter;

	/**
	 * Draw x for splash layers; each tick resets it to levelCleared before the splash states
	 * offset it.
	 */
	private static int hudPulse;

	private static int hudPulseMax;

	private static int ammoPickup;

	private static int healthPickup;

	/**
	 * Reused by the splash states: milliseconds elapsed in states 9 and 13, and a layer index in
	 * state 10.
	 */
	private static int lifeLost;

	private static int levelCleared;

	private static int mapOffsetY;

	private static SpriteImage currentSprite;

	private static SpriteImage currentLayer;

	private static SpriteImage currentImage;

	private static SpriteImage[] layers;

	/**
	 * Goes up by one per sprite built in loadLevels, so it equals the number of layers loaded so
	 * far.
	 */
	private static int introStep;

	private static int outroStep;

	private static boolean isTutorialOn;

	private static boolean inMenu;

	private static boolean isSlowMotion;

	/**
	 * Acts as the sound-on flag: toggleSound flips it, buildPopupMenu picks its label from it, and
	 * stopMusic restarts music only while it is set.
	 */
	private static boolean finished;

	private static boolean isDebugOn;

	public static String __lang;

	private static boolean isEasyMode;

	private static boolean isHardMode;

	private static boolean isInvincible;

	private static int elapsedTicks;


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
		if (inMenu && currentState2 == 18 && finished)
		{
			AbstractSound.stopAll();
			AbstractSound.playLooped(184549902, false);
			inMenu = false;
		}
		elapsedTicks += elapsed;

		int nextState = 0;
		// In these three states the soft key always aims at 101, but stepState, processState or
		// the easy-mode block further down can still override it.
		if (currentState2 == 39 || currentState2 == 36 || currentState2 == 50)
		{
			if(GameController.cheatsEnabled)
			tickKeys();
			if(softKey != 0)
			{
				nextState = 101;
			}
		}
		if (hasFocus)
		{
			if(currentState2 == 36)
			{
				if(isInputSet(524288))
				{
					nextState = 24;
				}
			}
		}

		// Splash states 9 to 11 move the draw position from this base every tick.
		hudPulse = levelCleared;
		hudPulseMax = mapOffsetY;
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
			if(currentState2>= 100)
			{
				nextState = processState(elapsed);
			}
			else
			{
				if (softKey != 0)
				{
					// With saved states on the stack, the soft key yields 1; the push check
					// further down skips both 0 and 1.
					if(debugCounter>0)
					{
						nextState = 1;
					}

					else if(currentState2 == 18)
					{
						// The push happens here because the soft key has zeroed pressed2, so the
						// push inside the select block never runs on this path.
						menuItems1[0] = getString(570360123);
						debugTimer = 49;
						nextState = 40;
						pushState();
					}
					else if (GameController.featureFlags[2] && softKey != 0 && (currentState2 == 42 || currentState2 == 43))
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
					switch (currentState2)
					{
					case 18:
						if (sItem.equals(getString(570360108)) || sItem.equals(getString(570360142)))
						{
							setMode(1);
							// The level is reset first when there is no next street index or the
							// classic lives have gone negative.
							if (nextStreetIndex() == -1 || getClassicLives() < 0)
								resetLevel();
							// Saved progress normally leads to 22, but with featureFlags[2] set
							// both branches end in 23.
							if (getProgressCount() > 0)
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
							statusText = menuLabelOptions;
							nextState = 42;
						}
						else
						{
							menuItems1[0] = getString(570360123);
							debugTimer = 49;
							nextState = 40;
						}
						break;
					case 19:
						setMode(0);
						setState(si);
						nextState = 20;
						break;
					case 20:
						if (isFinished())
						{
							nextState = 37;
						}
						else
						{
							addClassicScore();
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
									statusText = menuLabelBack;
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
							debugTimer = 32;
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
							debugTimer = 23;
							badNextState = 22;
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
						resetLevel();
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
							debugTimer = 30;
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
							debugTimer = 31;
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
							debugTimer = 20;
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
							debugTimer = 18;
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
					switch (currentState2)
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
						// confirmation dialog: yes leads to debugTimer, anything else to badNextState
						nextState = sItem.equals(getString(570360317)) ? debugTimer : badNextState;
						confirmed = sItem.equals(getString(570360317));
						// A yes with target 18 resets the game first if slow motion was on, and
						// sets inMenu so the menu music restarts at the top of the next tick.
						if (confirmed && debugTimer == 18)
						{
							if(isSlowMotion)
							{
								isSlowMotion = false;

								resetGame();
							}

							inMenu = true;
						}
						else
						if (confirmed && debugTimer == 23)
							{
								// Writes 18 straight onto the stack, under whatever is pushed
								// later.
								debugCounts[debugCounter++] = 18;
								resetLevel();
								saveState();

							}
							else if (confirmed && debugTimer == 20)
							{
								debugCounts[debugCounter++] = 18;
							}
						break;
					}
					if (GameController.featureFlags[2] && isEasyMode)
					{
						isHardMode = true;
					}
				}
				// Runs every tick whatever the input, and drives the boot and splash sequence.
				switch (currentState2)
				{
				case 2:
					// Moves to 3 directly instead of through enterState, and loads the font the
					// loading screen uses.
					currentState2 = 3;
					(activeFont = new BitmapFont(-65536L)).load();
					break;
				case 3:
					loadSettings();
					GameController.loadSettings(false);
					GameController.updateViewport(((Displayable) GameController.canvas).getWidth(), ((Displayable) GameController.canvas).getHeight());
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

					settingsLayer = defaultFont = new BitmapFont(144117387149443562L);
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
					resetHighScores();
					nextState = 6;
					break;
				case 7:
				case 8:
					if (currentImage == null)
					{
						// Used only when state 4 chose no image; a language not listed leaves
						// currentImage null.
						if (__lang.compareTo("fr") == 0)
							currentImage = new SpriteImage(loadBytes(571015654));
						else if (__lang.compareTo("it") == 0)
							currentImage = new SpriteImage(loadBytes(571015655));
						else if (__lang.compareTo("es") == 0 || __lang.compareTo("pt") == 0 || __lang.compareTo("ptbr") == 0)
							currentImage = new SpriteImage(loadBytes(571015661));
						else if (__lang.compareTo("en") == 0 || __lang.compareTo("de") == 0)
							currentImage = new SpriteImage(loadBytes(571015682));
					}
					// The last dialog answer decides the initial sound flag.
					finished = isDebugOn = confirmed;
					nextState = 9;
					break;
				case 9:
					// first splash screen: the logo bounces in from the right
					lifeLost += Math.min(elapsed, 200);
					if (pressed != 0)
					{
						nextState = 12;
					}
					else
					{
						if (lifeLost > 1500)
						{
							nextState = 10;
						}
						else
						{
							// jj runs from -250 to 249 in each 500 ms cycle, so jj*jj/62500 is 1
							// at the ends and 0 in the middle; at lifeLost 0 the height is
							// healthPickup, and at 250 it is 0.
							int jj = lifeLost % 500 - 250;

							hudPulseMax = healthPickup * (jj * jj) / 62500;
							// x slides from screenWidth to screenWidth - ammoPickup over 1500 ms;
							// with width 240, ammoPickup 120 and lifeLost 750 it is 240 - 120 + 60
							// = 180.
							hudPulse = GameController.screenWidth - ammoPickup + ammoPickup * (1500 - lifeLost) / 1500;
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
					else if (tickTimer(1, elapsed))
					{
						lifeLost++;
					}

					// State 11 follows once the index passes the last layer.
					if (lifeLost < layers.length)
					{
						currentLayer = layers[lifeLost];
					}
					else
					{
						nextState = 11;
					}
					break;
				case 11:
					if (pressed != 0 || tickTimer(1, elapsed))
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
					if (pressed != 0 || tickTimer(1, elapsed))
					{
						currentSprite = null;
						nextState = 14;
					}
					else
					{
						lifeLost += elapsed;
					}
					break;
				case 14:
				case 15:
					// The first tick starts a 3000 ms timer; later ticks re-enter the current
					// state when it expires or on a press.
					if (!isSlotActive())
					{
						startTimer(0, 3000);
					}
					else
					{
						if (tickTimer(0, elapsed) || pressed != 0)
						{
							nextState = currentState2;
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
					GameController.resetView();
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
			enterState(nextState);
		}
	}


	public static void render()
	{
		if (currentState2 >= 100)
		{
			// Note this tests currentState, a separate field from currentState2.
			if (currentState != 107)
				render2();
		}
		else
		switch (currentState2)
		{
		case 2:
		case 3:
		case 5:
			// The loading screen is black with white dots centred, drawn only once a font exists.
			resetClip();
			clearWithColor(0);
			graphics.setColor(0xffffff);
			if (activeFont != null)
				activeFont.drawString("...", GameController.halfWidth, GameController.screenHeight / 2, Graphics.HCENTER | Graphics.TOP);

			break;
		case 9:
		case 10:
		case 11:
			// Requesting a repaint every frame keeps the splash animation running.
			GameController.needsRepaint = true;
			if(currentLayer!= null)
				currentLayer.drawAt(hudPulse, hudPulseMax);
			break;
		case 12:
			GameController.needsRepaint = true;
			currentSprite.drawAt(levelCleared, mapOffsetY);
			break;
		case 13:
			GameController.needsRepaint = true;
			graphics.setColor(0);
			currentSprite.drawAt(levelCleared, mapOffsetY);
			// For example, with height 120 and lifeLost 750: 120*750 shifted left by 2 is 360000,
			// then /1000/10/3 gives 12, plus 1 makes 13 lines; each band is 12 px, so it is fully
			// covered.
			int aa = (currentSprite.getHeight() * lifeLost << 2) / 1000 / 10 / 3 + 1; // lines drawn per band, growing with time
			int jj;
			for(int i = 0;i<10;i++)
			{
				jj = currentSprite.getWidth();
				int ll = hudPulseMax + currentSprite.getHeight()*i/10;
				for(int j=0;j<aa; j++)
					drawLine(hudPulse, ll+j, hudPulse + jj, ll+j);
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

				fontRef.drawString(getString(570360292), GameController.halfWidth, GameController.screenHeight - (GameController.screenHeight >> 3), Graphics.HCENTER | Graphics.TOP);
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
		// the state goes in the low 16 bits, its parameter in the high bits
		debugCounts[debugCounter++] = currentState2 | stateParam<<16;
	}


	/**
	 * Flips the sound flag and starts or stops the looped track to match; inMenu is set as in the
	 * menu-return path.
	 */
	private static void toggleSound()
	{
		finished = isDebugOn = !finished;
		isDebugOn = false;
		if (!finished)
		{
			AbstractSound.stopAll();
		}
		else
		{
			AbstractSound.playLooped(184549889, false);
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
		AbstractSound.playSound(184549889);
		AbstractSound.playSound(184549902);
		AbstractSound.playSound(184549879);
		AbstractSound.playSound(184549876);
		AbstractSound.playSound(184549873);
		AbstractSound.playSound(184549872);
	int ii;

		charsE = getString(570360323).toCharArray();
		keyChars = getString(570360319).toCharArray();
		charsC = getString(570360332).toCharArray();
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

		menuItems2 = vectorToArray(l);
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
		menuItems3 = vectorToArray(l);
		menuItems4 = new String[3];
		menuItems4[0] = getString(570360136);
		menuItems4[1] = getString(570360130);
		menuItems4[2] = getString(570360133);

		// The second entry is the one state 40 treats as yes.
		confirmOptions = new String[]{
				getString(570360318),
				getString(570360317),};

		// The same fonts are built as in boot state 3.
		settingsLayer = defaultFont =  new BitmapFont(144117387149443562L);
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
		// The first item is the sound prefix plus its on or off text, chosen from finished; the
		// tutorial item is added only when isTutorialOn is set.
		Vector v = new Vector(4);
		v.addElement(new StringBuffer().append(getString(570360110)).append(" ").
				append(finished ? getString(570360106) : getString(570360107)).toString());

		if (isTutorialOn)
			v.addElement(getString(570360120));
		menuItems5 = vectorToArray(v);
	}


	private static void stopMusic()
	{
		// Always stops everything; music resumes only while the sound flag is set, with a separate
		// loop when menuPage is 4.
		AbstractSound.stopAll();
		if (finished)
		{
			isDebugOn = true;

			if (menuPage==4)
			{
				AbstractSound.playLooped(184549876, true);
				return;
			}
			AbstractSound.playLooped(184549879, true);
		}
	}

}
