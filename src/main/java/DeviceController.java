/*
 * Hosts the game's device layer. It reads application properties, saves and loads settings, tracks
 * the screen size against a forced orientation, and drives a frame loop on a thread started by
 * startControlLoop2. run updates and renders under the midlet lock. pause2, resume, the global
 * event callback and the backlight check change the shared paused, loopThread and pauseRequested
 * state that the loop reads on every iteration. Replacing or clearing loopThread ends the current
 * loop, and a newly started thread waits until runningThread is released before it takes over.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.Backlight;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.ui.UiApplication;

public class DeviceController implements GlobalEventListener {
	/**
	 * Feature switches read in loadProperties: index 0 is upsell, 1 is MRC, 2 is demo.
	 */
	public static final boolean enabledFeatures[] = new boolean[3];
	public static GameCanvas canvas;
	public static PAPERBOY midlet;
	/**
	 * Longest frame gap in milliseconds that run tolerates before pausing the game; 0 disables the
	 * check.
	 */
	public static int idleThreshold = 0;
	public static int minDelay = 0;
	/**
	 * Slots indexed by actionId; runAction clears its own slot when it finishes.
	 */
	public static Thread[] workers = new Thread[6];
	public static int actionId;
	public static Object[] actionArgs;
	public static boolean repaintPending = true;
	public static boolean paused = true;
	public static boolean pauseRequested = false;
	public static int screenHeight;
	public static int screenWidth;
	public static int bgc = 0x00000000;
	public static int halfHeight;
	public static int halfWidth;
	public static boolean useDoubleBuffer;
	public static int soundVolume = 70;
	public static boolean sfxDisabled;
	public static boolean soundNoLooping;
	public static String orientation;
	/**
	 * Last canvas size that matched the forced orientation. A height of 0 means none has been seen
	 * yet, so updateLayout swaps the current size instead.
	 */
	public static int savedHeight = 0;
	public static int savedWidth = 0;
	public static String controlTable[] = new String[5];
	public static String exitUrl = null;
	private static long lastTick;
	/**
	 * Delta used for the previous frame, reused when a gap exceeds one second; startControlLoop2
	 * seeds it with 1000.
	 */
	private static long lastDelta;
	private static long totalTime;
	private static boolean suspended;
	/**
	 * Count of runAction calls in progress; while it is non-zero, run sleeps a fixed 100 ms per
	 * frame.
	 */
	public static int activeActions = 0;
	/**
	 * loopThread is the thread that should own the loop and runningThread is the one that does.
	 * They differ after a new start or after a pause clears loopThread, and that difference makes
	 * the running loop exit.
	 */
	public static Thread loopThread;
	public static Thread runningThread;
	public static String defaultProfileName;
	public static String wapType;
	public static String upsellUrl;
	public static char[] charBuffer = new char[10];
	public static String carrierDeviceId;
	public static String mrcServer;
	public static String defaultVersion = "1.0";
	public static byte carrierId;
	public static int mrcGameId;
	public static boolean cheatsEnabled;
	public static boolean vibrationDisabled = false;
	public static boolean ignoreNotify = true;
	public static int nokiaGOffset = 0;
	public static int canvasVariance;
	public static String version;
	public static boolean canvasDirty = true;
	private static long idleSince = 0L;
	private static boolean wasPortrait = false;
	public static boolean showingOverlay = false;
	public static DeviceController instance;
	public static boolean bigheap = false;
	public static int languageMenuOffset;
	public static boolean noArrowMenu;
	public static int mainMenuYOffset;
	public static int titleMenuYOffset;
	public static int postviewOffset;
	public static int confirmScreenYOffset;
	public static int confirmTextboxYOffset;
	
	DeviceController() {}
	
	
	/**
	 * Must run before anything that reads canvas, orientation or canvasVariance, since
	 * updateLayout and isPortrait use them. wasPortrait is seeded here so the first frame of run
	 * does not see a rotation that never happened.
	 */
	public static GameCanvas initDevice2() {
		log("initDevice()");
		canvas = new GameCanvas();
		instance = new DeviceController();
		
		orientation = getProperty("Glu-Force-Orientation", null);
		
		canvasVariance = Integer.parseInt(getProperty("Glu-Canvas-Variance", "0"));
		
		updateLayout(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
		
		wasPortrait = (((Displayable)canvas).getWidth() < ((Displayable)canvas).getHeight());
		
		noArrowMenu = GameCore.parseBoolean(getProperty("Glu-No-Arrow-Menu", null));
		
		return canvas;
	}


	public static void collectGarbage() {
		System.gc();
	}
	
	/**
	 * Executes the action chosen by actionId with actionArgs, counting itself in activeActions so
	 * run drops to 100 ms frames meanwhile. Exceptions are swallowed, and the finally block always
	 * undoes the count and clears the worker slot. Action 2 opens the URL in actionArgs[0] and
	 * waits 100 ms before the midlet destroys itself.
	 */
	public static void runAction() {
		activeActions++;
		try {
			switch(actionId) {
			case 0:
				GameCore.loadLevels();
				break;
			case 2:
				midlet.platformRequest(((String)actionArgs[0]));
				GameCore.pause(100);
				midlet.notifyDestroyed();
				break;
			case 3:
				midlet.notifyDestroyed();
				break;
			case 4:
				GameCore.loadWorld();
				break;
			}
		} catch(Exception e) {
		} finally {
			activeActions--;
			workers[actionId] = null;
		}
	}
	
	/**
	 * Runs in two phases: with midletInit true it reads menu offsets and the demo and MRC
	 * switches; with false it reads locale, keys, control labels and timing. The false phase tests
	 * enabledFeatures[2] for loadConfig, so demo config loads only if the true phase ran earlier.
	 * Numeric properties go through Integer.parseInt, so a malformed value throws out of this
	 * method.
	 */
	public static void loadProperties(boolean midletInit) {
		if(midletInit) {
			languageMenuOffset = Integer.parseInt(getProperty("Glu-Menu-Offset-Language", "0"));

			mainMenuYOffset = Integer.parseInt(getProperty("Glu-Main-Menu-Y-Offset", "0"));
			titleMenuYOffset = Integer.parseInt(getProperty("Glu-Title-Menu-Y-Offset", "0"));
			postviewOffset = Integer.parseInt(getProperty("Glu-Postview-Offset-Correction", "0"));
			
			enabledFeatures[2] = GameCore.parseBoolean(getProperty("Glu-Demo-Enabled", null));
			enabledFeatures[1] = GameCore.parseBoolean(getProperty("Glu-Mrc-Enabled", null));
			
			if(enabledFeatures[1]) {
				carrierDeviceId = getProperty("CarrierDeviceId", null);
				carrierId = Byte.parseByte(getProperty("CarrierId", "0"));
				mrcServer = getProperty("MRC-Server", null);
				// With MRC enabled this property must be present, because parseInt throws on the
				// null default.
				mrcGameId = Integer.parseInt(getProperty("Glu-Mrc-Game-Id", null));
			}
		} else {
			version = getProperty("MIDlet-Version", "1.0.0");
			GameCore.selectFile(getProperty("Glu-Locale", null));
			GameCore.localeName = getProperty("Glu-Locale", null);
			
			GameCore.leftSoftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code", (-6) + ""));
			GameCore.rightSoftKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code", (-7) + ""));
			GameCore.backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code", (8) + ""));
			GameCore.initSoftKeys(GameCore.parseBoolean(getProperty("Glu-Softkey-Reverse", null)));
			GameCore.leftSoftKeyOffset = Integer.parseInt(getProperty("Glu-Left-Key-Offset", "0"));
			GameCore.rightSoftKeyOffset = Integer.parseInt(getProperty("Glu-Right-Key-Offset", "0"));
			
			String keystrings = getProperty("Glu-Key-Trans", null);
			if(keystrings != null && !keystrings.equals("")) {
				try {
					String ints[] = GameCore.splitString(keystrings, ' ');
					// Entries are taken as pairs, so an odd count is ignored and the previous
					// table stays; a non-numeric entry reaches the catch with the same result.
					if((ints.length & 1) == 0) {
						int table[] = new int[ints.length];
						for(int i = 0; i < table.length; i++) {
							table[i] = Integer.parseInt(ints[i]);
						}
						GameCore.keyTranslationTable = table;
					}
				} catch(Exception e) {
					System.out.println("JADKEY__KEY_TRANSLATE_TABLE EXCEPTION");
				}
			}
			
			
			String controlTableString = getProperty("Glu-Control-Table", null);
			if(controlTableString == null || controlTableString.equals("")) {
				// Without the property, all five labels come from localized strings.
				controlTable[0] = GameCore.getString(570360304);
				controlTable[1] = GameCore.getString(570360335);
				controlTable[2] = GameCore.getString(570360308);
				controlTable[3] = GameCore.getString(570360300);
				controlTable[4] = GameCore.getString(570360337);
			} else {
				try {
					String parts[] = GameCore.splitString(controlTableString, '~');
					// Splitting on '~' fills at most five labels; extra parts are dropped and
					// missing ones keep their earlier values.
					for(int i = 0; i < parts.length && i < controlTable.length; i++) {
						controlTable[i] = parts[i];
					}
				} catch(Exception e) {
				}
			}
			GameCore.releaseAllKeys = GameCore.parseBoolean(getProperty("Glu-Release-All-Keys", null));
			
			if(enabledFeatures[2]) {
				GameCore.loadConfig();
			}
			
			nokiaGOffset = Integer.parseInt(getProperty("Glu-Nokia-G-Offset", "0"));
			
			ignoreNotify = GameCore.parseBoolean(getProperty("Glu-Ignore-Notify", null));
			
			wapType = getProperty("Glu-Wap-Type", "0");
			
			// Type 2 is handled exactly like type 1.
			if(wapType.equals("2")) {
				wapType = "1";
			}
			
			enabledFeatures[0] = GameCore.parseBoolean(getProperty("Glu-Upsell-Enabled", null));
			if(enabledFeatures[0]) {
				upsellUrl = getProperty("Glu-Upsell-URL", "http://upsell.example/getmoregames");
			}
			vibrationDisabled = GameCore.parseBoolean(getProperty("Glu-No-Vibration", null));
			
			useDoubleBuffer = GameCore.parseBoolean(getProperty("Glu-Use-Double-Buffer", null));

			cheatsEnabled = GameCore.parseBoolean(getProperty("Glu-Cheats-Enable", null));
			GameCore.testLocalisation = GameCore.parseBoolean(getProperty("Glu-Test-Localisation", null));
			
			idleThreshold = Integer.parseInt(getProperty("Glu-Idle-Threshold", "0"));
			minDelay = Integer.parseInt(getProperty("Glu-Minimum-Delay", "20"));
			
			sfxDisabled = GameCore.parseBoolean(getProperty("Glu-No-SFX", "false"));
			
			soundNoLooping = GameCore.parseBoolean(getProperty("Glu-Sound-No-Looping", "false"));
			
			soundVolume = Integer.parseInt(getProperty("Glu-Sound-Volume", "70"));
		}
	}
	
	/**
	 * Record 0 holds the music flag followed by the high-score block that saveSettings writes, and
	 * it must be read in that order. An IOException deletes the record and falls back to defaults:
	 * music off and reset scores. In demo mode the remaining plays are restored whichever path
	 * ran.
	 */
	public static void loadSettings2() {
		boolean loaded = false;
		if(GameCore.hasStore(0)) {
			ByteArrayInputStream buffer = null;
			DataInputStream data = null;
			try {
				log("loadSettings() Loading...");
				byte[] buf = GameCore.readStore(0);
				buffer = new ByteArrayInputStream(buf);
				data = new DataInputStream(buffer);
				
				AbstractSound.musicEnabled = data.readBoolean();
				
				GameCore.loadHighScores(data);
				
				loaded = true;
			} catch(IOException e) {
				GameCore.deleteStore(0);
			} finally {
				try {
					if(buffer != null) buffer.close();
					if(data != null) data.close();
				} catch(IOException e) {
				}
			}
		}
		
		if(!loaded) {
			log("loadSettings() Using default settings...");
			AbstractSound.musicEnabled = false;
			GameCore.resetHighScores();
		}
		if(enabledFeatures[2]) {
			GameCore.restorePlaysLeft();
		}
	}
	
	/**
	 * Writes the layout that loadSettings2 reads. An IOException before writeStore is swallowed
	 * and leaves the stored record as it was.
	 */
	public static void saveSettings() {
		ByteArrayOutputStream buffer = null;
		DataOutputStream data = null;
		try {
			log("saveSettings() Saving settings...");
			buffer = new ByteArrayOutputStream(512);
			data = new DataOutputStream(buffer);
			
			data.writeBoolean(AbstractSound.musicEnabled);
			
	
			GameCore.saveHighScores(data);
			// pad the record to a fixed size
			int size = 512 - buffer.size();
			// DataOutputStream passes bytes straight to buffer, so buffer.size() counts everything
			// written. For example, 137 bytes of data get 375 zero bytes. A record already over
			// 512 bytes gets no padding.
			while(size-- > 0) {
				buffer.write(0);
			}	
			buffer.close();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the full
			// record.
			GameCore.writeStore(0, buffer.toByteArray());
		} catch(IOException e) {
		} finally {
			try {
				if(buffer != null) buffer.close();
				if(data != null) data.close();
			} catch(IOException e) {
			}
		}
	}
	
	
	/**
	 * Computes the logical screen size, adding canvasVariance to the height first. With a forced
	 * orientation, a size that matches it is remembered. A mismatched size is replaced by the
	 * remembered one or, if none exists yet, swapped: forcing landscape on a 240x320 canvas with
	 * variance 0 yields width 320 and height 240. Input is cleared because coordinates may have
	 * changed.
	 */
	public static void updateLayout(int width, int height) {
		height = height+canvasVariance;
		if (   orientation != null) {
			if(	(   orientation.equals("landscape")&&height<width) 
					||
					(orientation.equals("portrait")&&height>width) 
			) {
				savedHeight = height;
				savedWidth = width;
			} else {
				if(savedHeight==0) {
					int tmp = height;
					height = width;
					width = tmp;
				} else {
					height = savedHeight;
					width = savedWidth;
				}
			}
			
			if(useDoubleBuffer) {
				// In the forced case the back buffer is rebuilt at the raw canvas size on every
				// call, not at the adjusted size.
				GameCore.createBackBuffer(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
			}
		} else {
			if(useDoubleBuffer) {
				// Compares against the previous screenWidth and screenHeight, so this has to run
				// before they are overwritten below.
				if(GameCore.backBuffer == null || height != screenHeight || width != screenWidth) {
					GameCore.createBackBuffer(width, height);
				}
			}
		}
		screenWidth = width;
		halfWidth = width >>> 1;
		screenHeight = height;
		halfHeight = height >>> 1;
		GameCore.clearAllInput();
	}
	
	/**
	 * Seeding lastDelta with 1000 means a first gap over one second yields a 1000 ms delta. The
	 * new thread becomes loopThread at once, which tells any running loop to exit at the end of
	 * its iteration.
	 */
	public static void startControlLoop2() {
		lastTick = System.currentTimeMillis();
		lastDelta = 1000;
		
		log("startControlLoop() starting thread loop");
		
		loopThread = new Thread(canvas);
		loopThread.start();	
	}
	
	
	/**
	 * Frame loop. It registers the instance for global events, then claims the loop: while another
	 * thread holds runningThread, this one sleeps in 50 ms steps under the canvas lock and quits
	 * if it is no longer loopThread. Each iteration measures the frame gap, applies the idle,
	 * orientation and backlight pauses, updates, renders and sleeps.
	 */
	public static void run() {
		exitUrl = null;
		((Application)UiApplication.getUiApplication()).addGlobalEventListener(instance);
		
		long lastFrameTime;
		long realDeltaMs;
		long deltaMs;
		
		Thread current = Thread.currentThread();
		synchronized(canvas) {
			while(runningThread != null) {
				if(loopThread != current) {
					return;
				}
				GameCore.pause(50);
			}
			runningThread = current;
		}
		
		log("run() started");
		
		while(true) {
			pauseRequested = false;
			// wait until at least 10 ms have passed to absorb floods of input events
			do {
				// get current time
				lastFrameTime = System.currentTimeMillis();
				// calculate delta in ms
				realDeltaMs = lastFrameTime - lastTick;
			} while(realDeltaMs < 10);
			
			// store current sample as 'last'
			lastTick = lastFrameTime;
			
			// check for inactivity time
			if(idleThreshold > 0 && realDeltaMs > idleThreshold) {
				log("run() Trying to pause due to inactivity.");
				pause2(false);
			}

			// adjust delta to prevent huge jumps
			deltaMs = ((realDeltaMs > 1000)? lastDelta : realDeltaMs);
			
			// store delta
			lastDelta = deltaMs;

			// Holding the device against the forced orientation pauses the game, but only once
			// GameCore.screenState is 6 or more.
			if(    orientation != null &&
			      (orientation.equals("landscape") &&
					   ((Displayable)canvas).getHeight() > ((Displayable)canvas).getWidth()
				    ||
			       orientation.equals("portrait") && 
				       ((Displayable)canvas).getHeight() < ((Displayable)canvas).getWidth())
				       &&
				       GameCore.screenState >= 6) {
				pause2(false);
			}
			
			if(!paused && !suspended) {
				
				// The midlet lock keeps this update from interleaving with render, which takes the
				// same lock.
				synchronized(midlet) {

					GameFlags.ignore((int)deltaMs);
	
					GameCore.swapInputState();
	
					GameCore.updateState((int)deltaMs);

				}
				
				// Pauses once the backlight is off.
				if(!Backlight.isEnabled()) {
					pause2(false);
				}
				
				// On a portrait/landscape flip, the game re-lays itself out.
				if(wasPortrait != isPortrait()) {
					// Waits 20 ms after a rotation before reading the canvas size again.
					GameCore.pause(20);
					updateLayout(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
				}
				wasPortrait = isPortrait();
				
				// State 49 ends the program; clearing loopThread also makes this loop stop at its
				// end-of-iteration check.
				if(GameCore.screenState == 49) {
					log("run() Ending program execution now.");
					
					// terminate program
					loopThread = null;
					
					AbstractSound.stopAll();
					if(exitUrl != null) {
						log("run() Pushing URL )");
						log(exitUrl);
						AbstractSound.openUrl(midlet, exitUrl);
						// The midlet destroys itself after opening the exit URL only for the dor2
						// request type; otherwise it keeps running.
						if(PAPERBOY.platformRequestType.equals("dor2")) {
							midlet.notifyDestroyed();
						}
					} else {
						log("run() Exitting application here.");
						midlet.notifyDestroyed();
					}
				}
			} else {
				GameCore.pause(50);
			}
				
			if(!paused) {
				repaintPending = true;
				// With double buffering, the frame is drawn into the offscreen graphics here, so a
				// render call made with other graphics only has to copy the back buffer.
				if(useDoubleBuffer && GameCore.offscreenGraphics != null) {
					GameCore.setGraphics(GameCore.offscreenGraphics);
					render();
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
			
			// During actions each frame sleeps 100 ms. Otherwise deltaMs is at least 10, so 0 -
			// deltaMs is negative and the sleep equals minDelay; a minDelay of 0 or less skips the
			// sleep.
			long sleepTime = 100;
			if(activeActions == 0) {
				sleepTime = Math.max(0 - deltaMs, minDelay);
			}
			totalTime += deltaMs;
			if(sleepTime > 0) {
				GameCore.pause(sleepTime);
			}
			
			// Ends when another start has replaced loopThread or a forced pause or exit has
			// cleared it.
			if(loopThread != runningThread) {
				log("run() Thread ending.");
				break;
			}
		}
		
		// Releasing runningThread lets a newer loop thread waiting at the top of run take over.
		runningThread = null;
		
		((Application)UiApplication.getUiApplication()).removeGlobalEventListener(DeviceController.instance);
	}
	
	/**
	 * Draws one frame under the midlet lock. Offsets are re-read from properties on every frame:
	 * the postview correction only in state 21, and the confirmation offsets only in state 40 when
	 * menuTitle is the same String object as the localized title. Other states zero them.
	 * Exceptions are swallowed, which leaves repaintPending set.
	 */
	public static void render() {
		try {
			synchronized(midlet) {
				if(GameCore.screenState != 21) {
					postviewOffset = 0;
				} else {
					postviewOffset = Integer.parseInt(getProperty("Glu-Postview-Offset-Correction", "0"));
				}
				if(GameCore.screenState != 40) {
					confirmScreenYOffset = 0;
					confirmTextboxYOffset = 0;
				} else if(GameCore.menuTitle == GameCore.getString(570360174)) {
					confirmScreenYOffset = Integer.parseInt(getProperty("Glu-Confirmation-Screen-Y-Offset", "0"));
					confirmTextboxYOffset = Integer.parseInt(getProperty("Glu-Confirm-Textbox-Y-Offset", "0"));
				}
					
				
				// When double buffered and not drawing into the offscreen graphics, run has
				// already drawn the frame, so the back buffer is just copied.
				if(useDoubleBuffer && GameCore.graphics != GameCore.offscreenGraphics) {
					GameCore.drawImage(GameCore.backBuffer, 0, 0, 0);
				} else {
					// canvasDirty, set by pause2, makes the next frame start from a full clear.
					if(canvasDirty) {
						GameCore.resetClip();
						GameCore.drawClear(bgc);
						canvasDirty = false;
					}
					
					
					// While the device is held against the forced orientation, the game is not
					// drawn. A rotate message is shown on black, and sound is stopped on every
					// such frame.
					if(     orientation != null &&
						      (   (orientation.equals("landscape") &&
								       ((Displayable)canvas).getHeight() > ((Displayable)canvas).getWidth()
								    ||
							       orientation.equals("portrait") && 
							       ((Displayable)canvas).getHeight() < ((Displayable)canvas).getWidth())
							    
					)) {
						// Show a message telling the user to rotate the device
						GameCore.setClip(0, 0, ((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
						GameCore.setColor(0);
						GameCore.fillRect(0, 0, ((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());

						int bloxk = (((Displayable)canvas).getWidth() * 3/4);
						if(GameCore.rootFont == null) {
							GameCore.rootFont = new BitmapFont(0xFFFF0000);
						}
						AbstractSound.stopAll();
						String mess = GameCore.getString(570360292);
						{	
							// wrap returns three arrays. The length of the second gives the line
							// count, and each line passes its entries from the second and third
							// arrays along with the shared character array.
							char[][] lines = GameCore.rootFont.wrap(mess,bloxk);
							char[] line = lines[0];
							char[] line2 = lines[1];
							char[] line3 = lines[2];

							int lineCount = lines[1].length;

							int xpos = ((Displayable)canvas).getWidth() / 2;

							// Centers the text block: 3 lines of a 16-pixel font on a 320-pixel
							// canvas start at (320 - 48) / 2 = 136.
							int ypos = (((Displayable)canvas).getHeight()  - (lineCount * GameCore.rootFont.getHeight()) ) / 2;
							
							for(int i = 0; i < lineCount; i++) {									
									GameCore.rootFont.drawClipped(
											line,
											line2[i],
											line3[i],
											xpos,
											ypos,
											0,
											0,
											((Displayable)canvas).getWidth(),
											((Displayable)canvas).getHeight(),
											Graphics.HCENTER | Graphics.TOP);

									ypos += GameCore.rootFont.getHeight();
							}

							// Returning here skips the game render and leaves repaintPending set.
							return;
						}
					}
					
					
					GameCore.render();
					
					GameCore.drawSoftKeys();
					GameFlags.ignoreVoid();
					
					// After a pause request, the drawn frame is wiped with the background color.
					if(pauseRequested) {
						GameCore.resetClip();
						GameCore.drawClear(bgc);
					}
				}
				repaintPending = false;
			}
		} catch(Exception e) {
		}
	}
	
	
	/**
	 * With force, loopThread is cleared so the loop thread exits, and paused blocks updates and
	 * repaints until resume. Without force, paused stays false and the loop keeps running; only
	 * sound, input and the game's pause flag change. In debug mode any pause destroys the midlet.
	 * pauseRequested is always set, and run clears it at the start of the next iteration.
	 */
	protected static void pause2(boolean force) {
		log("pause()");
		if(PAPERBOY.debugMode) {
			midlet.notifyDestroyed();
			return;
		} else if(!paused) {
			if(force) {
				loopThread = null;
				paused = true;
				GameCore.hostPaused = true;
			}
			AbstractSound.stopAll();
			GameCore.pauseRequested = true;
			GameCore.clearInputFlags();
			canvasDirty = true;
		}
		pauseRequested = true;
	}
	
	
	/**
	 * Acts only when paused: it starts a fresh loop thread and refreshes the layout for any size
	 * change made while paused.
	 */
	protected static void resume() {
		log("resume()");
		if(paused) {
			paused = false;
			GameCore.hostPaused = false;
			startControlLoop2();
			updateLayout(((Displayable)canvas).getWidth(), ((Displayable)canvas).getHeight());
		}
	}

	
	/**
	 * A present value is trimmed; the default is returned as given.
	 */
	public static String getProperty(String property, String defaultValue) {
		String prop = midlet.getAppProperty(property);
		if(prop == null) {
			return defaultValue;
		}
		return prop.trim();
	}
	
	private static void log(String string) {
	}

	public static boolean isPortrait() {
		return ((Displayable)canvas).getWidth() < ((Displayable)canvas).getHeight();
	}
	
	 /**
	  * The same test run uses to pause and render uses to show the rotate message. It is true only
	  * when the canvas contradicts a forced orientation; a square canvas never counts.
	  */
	 public static boolean needsOrientationSwap() {
		 if(    orientation != null &&
			      (   (orientation.equals("landscape") &&
					       ((Displayable)canvas).getHeight() > ((Displayable)canvas).getWidth()
					    ||
				       orientation.equals("portrait") && 
				       ((Displayable)canvas).getHeight() < ((Displayable)canvas).getWidth()))) {
			 return true;
		 }
		 return false;
	 }

	/**
	 * Pauses, without force, for four data0/data1 combinations of one event GUID; every other
	 * event is ignored.
	 */
	public void eventOccurred(long guid, int data0, int data1, Object data2, Object data3) {
		if(   (guid == 5961289116197897667L && data0 == 1 && data1 == 0)
		   || (guid == 5961289116197897667L && data0 == 1 && data1 == 4)
		   || (guid == 5961289116197897667L && data0 == 0 && data1 == 0)
		   || (guid == 5961289116197897667L && data0 == 3 && data1 == 0)
		) {
			pause2(false);
		}
	}

}
