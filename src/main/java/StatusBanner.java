/**
 * Overlay shown during level transitions and loading.
 *
 * <p>
 * Call {@link #start(String, BitmapFont, int, boolean)} to show the overlay
 * with a fixed status text. The banner then animates an ellipsis ("...") at the
 * right side of the text, cycling from 0 to 3 dots.
 * </p>
 *
 * <p>
 * Other code may call {@link #setSubtitle(String)} to draw an additional line
 * of
 * text anchored to the top of the
 * screen.
 * </p>
 *
 * <p>
 * Two layout modes:
 * </p>
 * <ul>
 * <li><b>Full-screen</b> ({@code fullScreen=true}) -- clears the screen and
 * draws one loading animation per available ability along the
 * center row.</li>
 * <li><b>Inline</b> ({@code fullScreen=false}) -- draws only the text and
 * ellipsis.</li>
 * </ul>
 */
public class StatusBanner {
	/** True once {@link #start} has been called; tick and draw do nothing until then. */
	public static boolean active;
	/** Optional second line drawn above the main text. */
	public static String subtitle;
	/** Primary status text. */
	public static String text;
	/** When false, the text blinks instead of showing the dots. */
	public static boolean showText;
	/** Font used for text measurement and rendering. */
	public static BitmapFont font;
	public static int lineCount;
	/** Y offset of the text baseline. */
	public static int textY;
	/** True = clears the whole screen and draws one loading animation per ability. */
	public static boolean fullScreen;
	/** Number of dots currently shown (0..3, cycling). */
	private static int dotCount;
	/** Accumulator; dotCount advances each time it reaches 200. */
	private static int dotTimer;
	/**
	 * One dot drawn repeatedly; the dot count comes from dotCount, not from this array.
	 */
	private static char[] dotChars = { '.' };
	private static FrameAnimator loadingBar;

	/** Creates the reusable loading-bar animator. */
	public static void init() {
		// Must run before any full-screen draw, because drawSlots uses loadingBar.
		SpriteArchive.loadArchetypeCharacter2(14, 0);
		loadingBar = new FrameAnimator(14, 0);
	}

	/**
	 * Enters the banner state and sets the message.
	 *
	 * @param text       primary status text
	 * @param font       font used for text measurement and centering
	 * @param textY      y offset for the center text baseline
	 * @param fullscreen if true, clears the screen and draws one loading
	 *                   animation per ability
	 */
	public static void start(String text, BitmapFont font, int textY, boolean fullscreen) {
		// Every start also clears the subtitle and restarts the dots, which is why restart saves
		// the subtitle first.
		Modules.clearFlags();
		active = true;
		StatusBanner.text = text;
		StatusBanner.font = font;
		StatusBanner.textY = textY;
		fullScreen = fullscreen;
		dotTimer = 0;
		dotCount = 0;
		subtitle = null;
		showText = true;
	}

	/** Sets/clears the top-line subtitle. */
	public static void setSubtitle(String subtitle) {
		StatusBanner.subtitle = subtitle;
	}

	/**
	 * Replaces the main text and controls whether it is drawn with dots.
	 * 
	 * @param text     new text for the center
	 * @param showText if false, the text blinks and no dots are drawn
	 */
	public static void setText(String text, boolean showText) {
		StatusBanner.text = text;
		StatusBanner.showText = showText;
	}

	/**
	 * Advances the dot animation. Call once per frame while the banner is visible.
	 */
	public static void tick(int ticks) {
		if (!active)
			return;

		dotTimer += ticks;
		// Resets to 0 instead of subtracting, so leftover ticks are dropped; 250 ticks advance
		// only one dot. A full 0..3 cycle needs at least 800 ticks.
		if (dotTimer >= 200) {
			dotTimer = 0;
			dotCount = (dotCount + 1) % 4; // cycles 0 -> 1 -> 2 -> 3 -> 0
		}
		if (MessageDialog.isActive())
			MessageDialog.update(ticks);
	}

	/** Draws the banner overlay onto the current frame. */
	public static void draw() {
		// The clip is reset to the whole screen even when the banner is inactive.
		Graphics.setClip(0, 0, DeviceController.screenWidth, DeviceController.screenHeight);
		if (!active) {
			return;
		}
		// Clearing comes first so the slots and text are drawn over it.
		if (fullScreen)
			ClipStack.clear(503262);

		if (fullScreen)
			drawSlots();

		if (subtitle != null) {
			int centerX = DeviceController.screenWidth / 2;
			int height = font.getHeight();
			font.draw(subtitle, centerX, height, 17);
		}

		// Centring below computes (screenWidth - textWidth) >> 1, as subtraction binds before the
		// shift; width 240 and text 100 give x 70.
		int stringWidth = font.stringWidth(text);
		int arrayWidth = font.arrayWidth(dotChars);

		// Center the base text horizontally on screen.
		int textX = DeviceController.screenWidth - font.stringWidth(text) >> 1;

		if (showText) {
			font.draw(text, textX, textY, 20);
			// The first dot starts one pixel after the text; each later dot adds its width plus 2.
			int dotX = textX + (stringWidth + 1);
			for (int dot = 0; dot < dotCount; dot++) {
				font.draw(dotChars, dotX, textY, 20);
				dotX += arrayWidth + 2;
			}
		} else if (dotCount >= 2) {
			// Without dots, blink the text on for half of the cycle.
			font.draw(text, textX, textY, 20);
		}
		if (MessageDialog.isActive())
			MessageDialog.render();
	}

	/**
	 * Draws one loading-bar frame per available ability, spaced evenly along the
	 * center row.
	 */
	private static void drawSlots() {
		int drawn = 0;

		// All abilities are counted first so the gap is known before any slot is drawn.
		int count = 0;
		for (int slot = 0; slot < 6; slot++)
			if (GameData.hasAbility(slot))
				count++;

		for (int slot = 0; slot < 6; slot++) {
			if (GameData.hasAbility(slot)) {
				// The ability slot number is used as the sequence id, and bounds are measured
				// again for each slot.
				loadingBar.start(slot);
				loadingBar.measureBounds();

				// Equal spacing: margins = (screenWidth - totalBarWidth) / (count + 1).
				int screenWidth = DeviceController.screenWidth;
				// Screen 240, three slots 40 wide: gap (240 - 120) / 4 = 30, so the centres are
				// 50, 120 and 190.
				int gap = (screenWidth - count * FrameAnimator.bounds[4]) / (count + 1);
				int x0 = gap + drawn * (FrameAnimator.bounds[4] + gap);
				// drawAt positions the animation's origin, so x is the slot's centre, not its left
				// edge.
				int x = x0 + (FrameAnimator.bounds[4] / 2);
				drawn++;
				int y = DeviceController.screenHeight / 2;
				loadingBar.drawAt(x, y);
			}
		}
	}

	/**
	 * Re-starts the banner with the same text and subtitle, with the text at three
	 * quarters of the screen height.
	 */
	public static void restart() {
		if (!active)
			return;
		// Kept because start sets subtitle to null.
		String subtitle = StatusBanner.subtitle;
		// Divides before multiplying; height 250 gives 62 * 3 = 186.
		start(text, font, DeviceController.screenHeight / 4 * 3, fullScreen);
		setSubtitle(subtitle);
		if (GameMain.hideStatusDots)
			showText = false;
	}
}
