/*
 * Static host controller for a MIDP game. createCanvas builds the canvas and reads orientation
 * settings, loadSettings copies application properties into GameCore and sound settings in two
 * passes, and loadState and saveState move the music flag and high scores through store 0.
 * startGame clears the paused flag and starts a thread on the canvas. runLoop claims loopThread
 * under the canvas lock, then each tick updates GameCore under the midlet lock and repaints
 * through paintFrame until gameThread stops matching it. pauseGame, and the idle and orientation
 * checks in runLoop, stop sound and raise GameCore's pause request.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameController
{
	/**
	 * Index 0 comes from the upsell property, 1 from the Mrc property and 2 from the demo
	 * property, all set in loadSettings.
	 */
	public static final boolean[] featureFlags = new boolean[3];
	public static GameCanvas canvas;
	public static PAPERBOY midlet;
	/**
	 * In milliseconds. When positive, runLoop calls pauseGame(false) after any longer gap between
	 * frames; 0 turns the check off.
	 */
	private static int idleThreshold = 0;
	/**
	 * Milliseconds runLoop sleeps per tick while no pending action is running; the default is 20.
	 */
	private static int minFrameDelay = 0;
	/**
	 * Indexed by pendingAction; runPendingAction clears the slot when its job ends.
	 */
	public static Thread[] threads = new Thread[6];
	public static int pendingAction;
	public static Object[] actionArgs;
	private static boolean needRepaint = true;
	private static boolean paused = true;
	private static boolean stopRequested = false;
	public static int screenHeight;
	public static int screenWidth;
	public static int halfWidth;
	private static boolean doubleBuffer;
	public static boolean noLooping;
	public static String forceOrientation;
	/**
	 * Last size seen that matched forceOrientation; 0 until one has been seen.
	 */
	private static int orientedHeight = 0;
	private static int orientedWidth = 0;
	public static String[] controlTable = new String[5];
	public static String nextScreen = null;
	private static long lastFrameTime;
	private static long frameDelta;
	private static long totalTime;
	/**
	 * Number of pending actions running; while it is nonzero runLoop sleeps 100 ms per tick.
	 */
	public static int busyCount = 0;
	/**
	 * gameThread is the thread meant to run the loop and loopThread the one inside it; runLoop
	 * keeps looping only while the two are the same.
	 */
	public static Thread gameThread;
	private static Thread loopThread;
	public static String wapType;
	public static String upsellUrl;
	public static char[] charBuffer = new char[10];
	public static String carrierDeviceId;
	public static String mrcServer;
	public static String gameVersionString = "1.0";
	public static byte carrierId;
	public static int mrcGameId;
	public static boolean cheatsEnabled;
	public static boolean ignoreNotify = true;
	public static int nokiaGOffset = 0;
	/**
	 * Added to the canvas height on every updateViewport call.
	 */
	private static int canvasVariance;
	public static String appVersion;
	public static boolean needClear = true;
	public static int menuOffset;
	public static boolean noArrowMenu;
	public static int mainMenuYOffset;

	GameController()
	{
	}

	/**
	 * getProperty reads from midlet, so midlet must be set before this runs.
	 */
	public static GameCanvas createCanvas()
	{
		canvas = new GameCanvas();
		new GameController();
		GameController.forceOrientation = GameController.getProperty("Glu-Force-Orientation", null);
		canvasVariance = Integer.parseInt(GameController.getProperty("Glu-Canvas-Variance", "0"));
		GameController.updateViewport(canvas.getWidth(), canvas.getHeight());
		noArrowMenu = GameCore.parseBoolean(GameController.getProperty("Glu-No-Arrow-Menu", null));
		return canvas;
	}

	public static void collectGarbage()
	{
		System.gc();
	}

	/**
	 * Runs the job chosen by pendingAction: 0 and 4 load data, 2 opens actionArgs[0] and exits
	 * after 100 ms, 3 exits, and other values do nothing. busyCount stays raised for the whole
	 * job; exceptions are swallowed, and the finally block always lowers the count.
	 */
	public static void runPendingAction()
	{
		++busyCount;
		try
		{
			switch( pendingAction )
			{
				case 0:
				{
					GameCore.loadLevels();
					break;
				}

				case 2:
				{
					midlet.platformRequest( (String)actionArgs[0] );
					GameCore.pause(100L);
					midlet.notifyDestroyed();
					break;
				}

				case 3:
				{
					midlet.notifyDestroyed();
					break;
				}

				case 4:
				{
					GameCore.loadWorld();
					break;
				}
			}
		}
		catch( Exception e )
		{
		}
		finally
		{
			--busyCount;
			// Uses pendingAction as it is now, so it clears the slot of the job just run only if
			// pendingAction did not change meanwhile.
			threads[pendingAction] = null;
		}
	}

	/**
	 * The first pass reads menu offsets and the demo and Mrc flags, plus carrier and server ids
	 * when Mrc is on. The second pass reads everything else and tests featureFlags[2] and
	 * featureFlags[0], so the first pass must run before it.
	 */
	public static void loadSettings(boolean firstPass)
	{
		if (firstPass)
		{
			menuOffset = Integer.parseInt(getProperty("Glu-Menu-Offset-Language", "0"));
			mainMenuYOffset = Integer.parseInt(getProperty("Glu-Main-Menu-Y-Offset", "0"));
			featureFlags[2] = GameCore.parseBoolean(getProperty("Glu-Demo-Enabled", null));
			featureFlags[1] = GameCore.parseBoolean(getProperty("Glu-Mrc-Enabled", null));
			
			if (featureFlags[1])
			{
				carrierDeviceId = getProperty("CarrierDeviceId", null);
				carrierId = Byte.parseByte(getProperty("CarrierId", "0"));
				mrcServer = getProperty("MRC-Server", null);
				// This property has no default, so with Mrc enabled a missing game id makes
				// parseInt throw.
				mrcGameId = Integer.parseInt(getProperty("Glu-Mrc-Game-Id", null));
			}
		}
		else
		{
			appVersion = getProperty("MIDlet-Version", "1.0.0");
			GameCore.selectFile(getProperty("Glu-Locale", null));
			GameCore.localeName = getProperty("Glu-Locale", null);
			// Absent properties fall back to key codes -21, -22 and -8.
			GameCore.leftSoftKeyCode = Integer.parseInt(getProperty("Glu-Left-Key-Code", String.valueOf(-21)));
			GameCore.rightSoftKeyCode = Integer.parseInt(getProperty("Glu-Right-Key-Code", String.valueOf(-22)));
			GameCore.backKeyCode = Integer.parseInt(getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
			GameCore.initSoftKeys(GameCore.parseBoolean(getProperty("Glu-Softkey-Reverse", null)));
			GameCore.leftSoftKeyOffset = Integer.parseInt(getProperty("Glu-Left-Key-Offset", "0"));
			GameCore.rightSoftKeyOffset = Integer.parseInt(getProperty("Glu-Right-Key-Offset", "0"));
			
			String s;
			if((s=GameController.getProperty("Glu-Key-Trans",null))!=null&&!s.equals(""))
			{
				try
				{
					String[] parts;
					// Splits on spaces (char 32) and accepts only an even token count. Because the
					// field is assigned only after every token parses, a bad token leaves the
					// previous table in place.
					if((((parts=GameCore.splitString(s,32)).length&1)==0))
					{
						int[] codes=new int[parts.length];
						for(int i=0;i<codes.length;++i)
						{
							codes[i]=Integer.parseInt(parts[i]);
						}
						GameCore.keyTranslationTable=codes;
					}
				}
				catch(Exception ex)
				{
					System.out.println("JADKEY__KEY_TRANSLATE_TABLE EXCEPTION");
				}
			}
			
			if((s=GameController.getProperty("Glu-Control-Table",null))!=null&&!s.equals(""))
			{
				try
				{
					// Splits on '~' (char 126). At most five entries are copied: extra tokens are
					// ignored, and slots with no token keep their earlier values.
					final String[] tokens = GameCore.splitString(s, 126);
					for( int j = 0; j < tokens.length && j < controlTable.length; ++j )
					{
						controlTable[j] = tokens[j];
					}
				}
				catch( Exception e )
				{
				}
			}
			else
			{
				// With no property set, the table is filled from localized strings.
				controlTable[0] = GameCore.getString(570360303);
				controlTable[1] = GameCore.getString(570360327);
				controlTable[2] = GameCore.getString(570360306);
				controlTable[3] = GameCore.getString(570360299);
				controlTable[4] = GameCore.getString(570360329);
			}
			
			GameCore.releaseAllKeys = GameCore.parseBoolean(getProperty("Glu-Release-All-Keys", null));
			if (featureFlags[2] == true)
			{
				GameCore.loadConfig();
			}
			
			nokiaGOffset = Integer.parseInt(getProperty("Glu-Nokia-G-Offset", "0"));
			GameController.wapType = GameController.getProperty("Glu-Wap-Type", "0");
			
			// Wap type "2" is handled exactly like "1".
			if ( GameController.wapType.equals("2" ) )
			{
				GameController.wapType = "1" ;
			}
			
			featureFlags[0] = GameCore.parseBoolean(GameController.getProperty("Glu-Upsell-Enabled", null));
			if (featureFlags[0] == true)
			{
				GameController.upsellUrl = GameController.getProperty("Glu-Upsell-URL", "http://games.example/getmoregames");
			}
			
			GameCore.parseBoolean(GameController.getProperty("Glu-No-Vibration", null));
			doubleBuffer = GameCore.parseBoolean(GameController.getProperty("Glu-Use-Double-Buffer", null));
			cheatsEnabled = GameCore.parseBoolean(GameController.getProperty("Glu-Cheats-Enable", null));
			GameCore.testLocalisation = GameCore.parseBoolean(GameController.getProperty("Glu-Test-Localisation", null));
			idleThreshold = Integer.parseInt(GameController.getProperty("Glu-Idle-Threshold", "0"));
			minFrameDelay = Integer.parseInt(GameController.getProperty("Glu-Minimum-Delay", "20"));
			String soundMgr = GameController.getProperty("Glu-Sound-Manager", "none");
		
			// "none" or any unknown name leaves the sound mode unchanged.
			if ( soundMgr.equals("midp20") )
			{
				AbstractSound.setMode(1);
			}
			else if ( soundMgr.equals("sprint") )
			{
				AbstractSound.setMode(2);
			}
			else if ( soundMgr.equals("samsung") )
			{
				AbstractSound.setMode(3);
			}
			else if ( soundMgr.equals("midp20_setexituri") )
			{
				AbstractSound.setMode(4);
			}
			// Pause and resume reach the sound, so they are heard only once a backend is chosen.
			ignoreNotify = GameCore.parseBoolean(getProperty("Glu-Ignore-Notify", null));

			GameCore.parseBoolean(GameController.getProperty("Glu-Sound-Manual-Looping", "0"));
			GameCore.parseBoolean(GameController.getProperty("Glu-No-SFX", "false"));
			noLooping = GameCore.parseBoolean(GameController.getProperty("Glu-Sound-No-Looping", "false"));
			Integer.parseInt(GameController.getProperty("Glu-Sound-Volume", "70"));
		}
	}

	/**
	 * Reads store 0 as a boolean music flag followed by the high scores. A failed read deletes the
	 * record, and whenever nothing loaded, music is turned off and the scores are reset. In demo
	 * mode the plays left are restored in every case.
	 */
	public static void loadState()
	{
		boolean loaded = false;
				
		if ( GameCore.hasStore(0) )
		{
			ByteArrayInputStream bais = null;
			DataInputStream dis = null;
				
			try
			{
				byte[] d = GameCore.readStore(0);
				bais = new ByteArrayInputStream(d);
				dis = new DataInputStream(bais);

				AbstractSound.musicEnabled = dis.readBoolean();
				GameCore.loadHighScores(dis);

				loaded = true;
			}
			catch (IOException e)
			{
				// Drops an unreadable record so later launches do not fail on it again.
				GameCore.deleteStore(0);
			}
			finally
			{
				try
				{
					if (bais != null)
					{
						bais.close();
					}

					if (dis != null)
					{
						dis.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}

		if (!loaded)
		{
			AbstractSound.musicEnabled = false;
			GameCore.resetHighScores();
		}

		if ( featureFlags[2] )
		{
			GameCore.restorePlaysLeft();
		}
	}

	/**
	 * Writes the music flag and then the high scores, padded with zero bytes to 512. An
	 * IOException thrown before writeStore means nothing is stored.
	 */
	public static void saveState()
	{
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		
		try
		{
			baos = new ByteArrayOutputStream(512);
			dos = new DataOutputStream(baos);

			dos.writeBoolean(AbstractSound.musicEnabled);

			GameCore.saveHighScores(dos);

			// For example, a 1-byte flag plus 200 bytes of scores leaves 311 zero bytes. If the
			// content is over 512 bytes, reserved is negative and no padding is added.
			int reserved = 512 - baos.size();

			while( reserved-- > 0 )
			{
				baos.write(0);
			}

			baos.close();
			GameCore.writeStore(0, baos.toByteArray());
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				if (baos != null)
				{
					baos.close();
				}

				if (dos != null)
				{
					dos.close();
				}
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * With a forced orientation, a size that matches it is remembered and used. A mismatching size
	 * seen before any match is swapped, so 240x320 under "landscape" becomes width 320 and height
	 * 240. Later mismatches reuse the remembered size. Input state is cleared on every call.
	 */
	public static void updateViewport(int width, int height)
	{
		height += canvasVariance;
		
		if (forceOrientation != null)
		{
			if ((forceOrientation.equals("landscape") && height < width) || (forceOrientation.equals("portrait") && height > width))
			{
				orientedHeight = height;
				orientedWidth = width;
			}
			else if (orientedHeight == 0)
			{
				final int swap = width;
				width = height;
				height = swap;
			}
			else
			{
				height = orientedHeight;
				width = orientedWidth;
			}

			if (doubleBuffer)
			{
				// Under forced orientation the back buffer is rebuilt at the raw canvas size on
				// every call; otherwise it is rebuilt only when missing or resized.
				GameCore.createBackBuffer(canvas.getWidth(), canvas.getHeight());
			}
		}
		else if (doubleBuffer && (GameCore.backBuffer == null || height != screenHeight || width != screenWidth))
		{
			GameCore.createBackBuffer(width, height);
		}

		screenWidth = width;
		// Unsigned shift halves the width, e.g. 240 gives 120.
		halfWidth = width >>> 1;
		screenHeight = height;
		
		GameCore.clearAllInput();
	}

	public static void runLoop()
	{
		nextScreen = null;
		final Thread currentThread = Thread.currentThread();

		// Polls every 50 ms until any earlier loop thread has left. A thread that is no longer
		// gameThread gives up, so only the newest started thread takes over.
		synchronized( canvas )
		{
			for (; GameController.loopThread != null; GameCore.pause(50L))
			{
				if (GameController.gameThread != currentThread)
				{
					return;
				}
			}

			GameController.loopThread = currentThread;
		}

		do
		{
			stopRequested = false;
			long timeDelta;
			long currentTime;

			// Spins until at least 10 ms have passed, so timeDelta is always 10 or more.
			do
			{
				currentTime = System.currentTimeMillis();
				timeDelta = currentTime - GameController.lastFrameTime;
			}
			while (timeDelta < 10L);
			
			GameController.lastFrameTime = currentTime;

			if (GameController.idleThreshold > 0 && timeDelta > GameController.idleThreshold)
			{
				pauseGame(false);
			}

			// A gap over one second reuses the previous delta, so a stall of 3000 ms does not
			// become one huge update step. Right after startGame that previous delta is 1000.
			if (timeDelta > 1000L)
			{
				timeDelta = GameController.frameDelta;
			}

			GameController.frameDelta = timeDelta;

			if ((GameController.forceOrientation != null) && (((GameController.forceOrientation.equals("landscape") && GameController.canvas.getHeight() > GameController.canvas.getWidth()) || (GameController.forceOrientation.equals("portrait") && GameController.canvas.getHeight() < GameController.canvas.getWidth())) && GameCore.screenState >= 6))
			{
				pauseGame(false);
			}

			if ( paused )
			{
				GameCore.pause(50L);
			}
			else
			{			
				// The midlet lock is shared with paintFrame, so an update never overlaps a paint.
				synchronized( midlet )
				{
					GameCore.swapInputState();
					GameCore.updateState((int) timeDelta);
				}
				
				if( GameCore.screenState == 49 ) // EXIT
				{
					// Clearing gameThread ends this loop at its bottom test. With nextScreen set,
					// that URL is opened and the app exits only for the "dor2" request type; with
					// none, it exits at once.
					gameThread = null;
					if( nextScreen != null )
					{
						AbstractSound.openUrl( midlet, nextScreen );
						if ( PAPERBOY.platformRequestType.equals( "dor2" ) )
						{
							midlet.notifyDestroyed();
						}
					}
					else
					{
						midlet.notifyDestroyed();
					}
				}
			}
			
			if( !paused )
			{
				needRepaint = true;

				// if double buffered, paint into the back buffer
				if( doubleBuffer && GameCore.offscreenGraphics != null )
				{
					GameCore.setGraphics( GameCore.offscreenGraphics );
					paintFrame();
				}

				// serviceRepaints blocks until the pending paint has run, so the frame is drawn
				// before the sleep below.
				canvas.repaint();
				canvas.serviceRepaints();
			}

			long useDelta = 100L;

			if( busyCount == 0 )
			{
				// timeDelta is at least 10, so the negated value is negative and the sleep is
				// minFrameDelay, e.g. 20 ms by default.
				useDelta = Math.max( 0L - timeDelta, minFrameDelay );
			}

			totalTime += timeDelta;

			if( useDelta > 0L )
			{
				GameCore.pause( useDelta );
			}
		}
		while( gameThread == GameController.loopThread );
		GameController.loopThread = null;
	}

	/**
	 * With double buffering and a target other than the offscreen graphics, this only copies
	 * backBuffer. Otherwise, when needRepaint is set, it clears the screen once if needClear is
	 * set, then draws the game and soft keys, or a centred rotate message when the canvas
	 * orientation contradicts the forced one. needRepaint is cleared only after a copy or a normal
	 * render, and exceptions are swallowed.
	 */
	public static void paintFrame()
	{
		try
		{
			synchronized( midlet )
			{
				// if double buffered and not painted into backing buffer
				if( doubleBuffer && GameCore.graphics != GameCore.offscreenGraphics )
				{
					GameCore.drawImage( GameCore.backBuffer, 0, 0, 0 );
				}
				else if( needRepaint )
				{
					if ( needClear )
					{
						GameCore.resetClip();
						GameCore.drawClear(0);
						needClear = false;
					}
				
					if( ( forceOrientation == null ) || !( ( forceOrientation.equals( "landscape" ) && ( canvas.getHeight() > canvas.getWidth() ) ) || ( forceOrientation.equals( "portrait" ) && ( canvas.getHeight() < canvas.getWidth() ) ) ) )
					{
						GameCore.render();
						GameCore.drawSoftKeys();
						
						// stopRequested comes from pauseGame and blanks the frame just rendered.
						if( stopRequested )
						{
							GameCore.resetClip();
							GameCore.drawClear(0);
						}
					}
					else // rotate request
					{
						GameCore.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );
						GameCore.setColor( 0 );
						GameCore.fillRect( 0, 0, canvas.getWidth(), canvas.getHeight() );
						int sW = canvas.getWidth() * 3 / 4;
						
						if( GameCore.rootFont == null )
						{
							GameCore.rootFont = new BitmapFont( -65536L );
						}
						
						AbstractSound.stopAll();
						// wrap returns the source chars, the line starts and the line ends. The
						// wrap width is three quarters of the canvas, e.g. 240 gives 180.
						final char[][] lines = GameCore.rootFont.wrap( GameCore.getString( 570360291 ), sW );
						final char[] source = lines[ 0 ];
						final char[] lineStarts = lines[ 1 ];
						final char[] lineEnds = lines[ 2 ];
						final int lineCount = lines[ 1 ].length;
						int x = canvas.getWidth() / 2;
						// Centres the block vertically: a 320-pixel canvas with 3 lines of 16
						// pixels starts at y 136.
						int y =  ( canvas.getHeight() - ( lineCount * GameCore.rootFont.getHeight() ) ) / 2;
						for( int i = 0; i < lineCount; ++i )
						{
							GameCore.rootFont.drawClipped( source, lineStarts[ i ], lineEnds[ i ], x, y, 0, 0, canvas.getWidth(), canvas.getHeight(), Graphics.TOP | Graphics.HCENTER );
							y += GameCore.rootFont.getHeight();
						}
						// Returns before needRepaint is cleared, so the message keeps being drawn
						// each frame.
						return;
					}
				}
				else
				{
					return;
				}

				needRepaint = false;
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * In debug mode this exits instead. If the game is running, true also clears gameThread and
	 * sets paused so runLoop ends, while false only raises GameCore's pause request and clears
	 * input, and the loop keeps ticking. stopRequested is set in either case.
	 */
	protected static void pauseGame(boolean stopLoop)
	{
		if ( PAPERBOY.debugMode )
		{
			midlet.notifyDestroyed();
			return;
		}
	
		if( !paused )
		{
			if( stopLoop )
			{
				gameThread = null;
				paused = true;
				GameCore.hostPaused = true;
			}

			AbstractSound.stopAll();
			
			GameCore.pauseRequested = true;
			GameCore.clearInputFlags();
			needClear = true;
		}
		
		stopRequested = true;
	}

	/**
	 * Does nothing unless paused. It resets the timing so the first delta is measured from now,
	 * starts a fresh thread on the canvas, and refreshes the viewport.
	 */
	protected static void startGame()
	{
		if( paused )
		{
			paused = false;
			GameCore.hostPaused = false;
			lastFrameTime = System.currentTimeMillis();
			frameDelta = 1000L;
			(gameThread = new Thread(canvas)).start();
			updateViewport(canvas.getWidth(), canvas.getHeight());
		}
	}

	/**
	 * An empty property returns "" rather than the default; only a missing one yields s2.
	 */
	public static String getProperty(final String s, final String s2)
	{
		final String appProperty = midlet.getAppProperty(s);
		if (appProperty == null)
		{
			return s2;
		}
		return appProperty.trim();
	}
	
	/**
	 * Same orientation test as in runLoop and paintFrame: the canvas shape contradicts the forced
	 * orientation.
	 */
	public static boolean needsRotation()
	{
		if ( ( forceOrientation != null ) && ( ( forceOrientation.equals( "landscape" ) && ( canvas.getHeight() > canvas.getWidth() ) ) || ( forceOrientation.equals( "portrait" ) && ( canvas.getHeight() < canvas.getWidth() ) ) ) )
		{
			return true;
		}
		return false;
	}
}
