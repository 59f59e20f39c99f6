/**
 * Builds and draws a status screen with a title, an animation in a framed box and an option menu
 * below it. rebuild picks the title, option labels and animation sequence from the game state,
 * lays out positions from the screen height, font height and frame size, then opens Menu under the
 * animation. paint draws the background and title band, then either the active message dialog or
 * the framed animation. refresh rebuilds only once a first rebuild has set ready.
 */
public class MenuScreen {
	private static BitmapFont font;
	private static String[] options;
	private static String title;
	public static boolean ready;
	private static int menuY;
	private static int lowerY;
	public static FrameAnimator menu;
	private static int margin = 10;
	private static int selWidth;
	private static int selHeight;
	
	
	/**
	 * Loads sprite archive entry 7 before building the animator from it.
	 */
	public static void init() {
		SpriteArchive.loadArchetypeCharacter2(7, 0);
		menu = new FrameAnimator(7, 0);
	}
	
	
	/**
	 * Sequence 2 is started first so measureBounds sizes the selection frame from it, whatever
	 * sequence the state starts afterwards. With screen height 320, font height 16 and frame
	 * height 80, upperY is 258, space is 35, lowerY is 222 and menuY is 97. States without a case
	 * keep the previous title and options and open no menu, yet ready is still set.
	 */
	public static void rebuild() {
		GameData.resultState = 0;
		
		if(font == null) font = Game.alertBackdrop;
		
		if(menu == null) init();
		
		menu.start(2);
		menu.measureBounds();
		selWidth = FrameAnimator.bounds[4];
		selHeight = FrameAnimator.bounds[5];

		int fullHeight = (font.getHeight() * 2) + 40;
		int upperY = DeviceController.screenHeight - (36 + font.getHeight() + 10);
		int space = (upperY - (fullHeight + FrameAnimator.bounds[5])) / 3;
		int mainMenuYOffset = DeviceController.screenHeight - upperY;
		lowerY = mainMenuYOffset + FrameAnimator.bounds[5] + (2 * space) + 10;
		menuY = DeviceController.screenHeight - upperY + space;
		
		switch(GameData.getGameState()) {
			case 1:
				switch(GameData.getLevelType()) {
					case 1:
						title = Resources.getString(570360196);
						break;
					case 2:
						title = Resources.getString(570360197);
						break;
					case 4:
						title = Resources.getString(570360198);
						break;
					default:
						title = Resources.getString(570360184);
						break;
				}		
				
				options = new String[2];
				options[0] = Resources.getString(570360091);
				options[1] = Resources.getString(570360090);
				
				g_open();
				
				menu.start(0);
				break;
			
			// State 2 shows a dialog instead of a title; paint draws it in place of the animation
			// while it is active, and sequence 2 from above stays selected.
			case 2:
				title = null;
				
				MessageDialog.showText(570360179, 570360180);
				
				options = new String[2];
				options[0] = Resources.getString(570360090);
				options[1] = Resources.getString(570360259);
				
				g_open();
				
				break;
			case 3:
				title = Resources.getString(570360185);
				
				options = new String[2];
				options[0] = Resources.getString(570360089);
				options[1] = Resources.getString(570360090);
			
				g_open();
				
				menu.start(2);
				break;
				
			case 4:
				title = Resources.getString(570360186);
				
				options = new String[2];
				options[0] = Resources.getString(570360089);
				options[1] = Resources.getString(570360090);
			
				g_open();
				
				menu.start(1);
				break;
				
			case 5:
				title = Resources.getString(570360188);
				
				options = new String[2];
				options[0] = Resources.getString(570360089);
				options[1] = Resources.getString(570360090);
			
				g_open();
				
				menu.start(1);
				break;
				
			case 6:
				title = Resources.getString(570360187);
				
				options = new String[2];
				options[0] = Resources.getString(570360089);
				options[1] = Resources.getString(570360090);
			
				g_open();
				
				menu.start(1);
				break;
			case 7:
				// The last level index picks both the title and the animation sequence.
				switch(GameData.getLastLevelIndex()) {
					case 1:
						title = Resources.getString(570360181);
				
						menu.start(3);
						break;
					case 2:
						title = Resources.getString(570360182);
						
						menu.start(4);
						break;
					case 3:
						title = Resources.getString(570360183);
						
						menu.start(5);
						break;
					default:
						title = Resources.getString(570360189);
						
						menu.start(0);
						break;
				}
				
				options = new String[2];
				options[0] = Resources.getString(570360091);
				options[1] = Resources.getString(570360090);
				
				g_open();
				
				break;
			case 8:
				title = Resources.getString(570360178);
								
				options = new String[1];
				options[0] = Resources.getString(570360090);
				
				g_open();
				
				menu.start(0);
				break;
			case 9:
				title = Resources.getString(570360177);
				
				menu.start(2);
				
				options = new String[1];
				options[0] = Resources.getString(570360090);
				
				g_open();
				break;
			case 10:
				title = Resources.getString(570360195);
								
				options = new String[2];
				options[0] = Resources.getString(570360089);
				options[1] = Resources.getString(570360090);
				
				g_open();
				
				menu.start(1);
				break;
			case 11:
				title = Resources.getString(570360189);
								
				options = new String[1];
				options[0] = Resources.getString(570360091);
				
				g_open();
														
				menu.start(0);
				break;
		}
		ready = true;
	}
	
	// opens the option menu below the animation
	private static void g_open() {
		Menu.open(options, null, Game.backdrop, 0, lowerY, DeviceController.screenWidth, DeviceController.screenHeight - lowerY);
	}
	
	
	/**
	 * Does nothing until the first rebuild has run.
	 */
	public static void refresh() {
		if(!ready) return;
		
		rebuild();
	}
	
	public static void onTick(int delta) {
	}
	
	
	public static void paint() {
		if(!ready) return;
		
		Screen.resetClip();
		int centerX = DeviceController.screenWidth / 2;
		int y = 36;
		
		// The background is skipped while Menu is active.
		if (!Menu.active) {
			Background.draw();
		}
		
		if(title != null) {
			font.stringWidth(title);
			
			Background.drawBand(y);
			font.draw(title, centerX, y, 17);
		}
				
		
		y = menuY;
		if (MessageDialog.isActive()) {
			MessageDialog.render();
		} else {
			drawSelection(centerX, y);
			menu.drawAt(centerX, y);
		
		}
	}
	
	
	/**
	 * margin is forced to 3 on each call. A black box margin pixels wider on every side is
	 * overlaid by a white one 1 pixel smaller on each side, leaving a 1-pixel black border. For
	 * example, selWidth 60 at centerX 120 gives an outer box from x 87 with width 66, and an inner
	 * one from x 88 with width 64.
	 */
	private static void drawSelection(int centerX, int y) {
		margin = 3;
		// draw black frame with a white box inside
		Gfx.setColor(0x00000000);
		Gfx.fillRect(centerX - margin - (selWidth / 2), y - margin, selWidth + (margin * 2), selHeight + (margin * 2));
		
		Gfx.setColor(0x00FFFFFF);
		Gfx.fillRect(centerX - margin + 1 - (selWidth / 2), y - margin + 1, selWidth + (margin * 2) - 2, selHeight + (margin * 2) - 2);
	}
}
