/**
 * Draws the game's heads-up overlay: stat icons with numbers in a top and a bottom row, plus a
 * frame and a corner icon. init loads sprite archive 2, 0 and measures several of its animations
 * to get the layout sizes. It also creates one animator per stat, so it must run before update or
 * paint, which both use those animators. update advances every animator by the frame delta. paint
 * draws the frame and then the readouts that suit the current level type, and markDirty sets flags
 * that the next paint uses to call start again on a stat's animator.
 */
public class HudOverlay
{

	private static BitmapFont mainFont;
	private static BitmapFont smallFont;


	/**
	 * Sum of the deltas passed to update, reset to zero by init.
	 */
	private static int elapsedTime;

	private static FrameAnimator backgroundSprite;

	private static FrameAnimator leftBonusSprite;

	private static FrameAnimator rightBonusSprite;

	private static FrameAnimator centerBonusSprite;

	private static FrameAnimator topBonusSprite;

	private static FrameAnimator bottomBonusSprite;


	/**
	 * These flags are set by markDirty; each paint method clears its own flag after calling start
	 * again on its animator.
	 */
	private static boolean leftDirty;

	private static boolean rightDirty;

	private static boolean centerDirty;

	private static boolean extraDirty;

	private static boolean bottomDirty;

	private static boolean needsRedraw;


	/**
	 * Element 5 of the bounds of animation 5, exposed through getTopWidth.
	 */
	private static int topWidth;

	/**
	 * Element 5 of the bounds of animation 6, used to centre icons and text vertically within the
	 * top and bottom rows.
	 */
	private static int rowHeight;

	private static int iconHeight;

	private static int iconWidth;

	private static int fontHeight;

	/**
	 * Element 4 of the bounds after animation 7 is measured; the text of each readout starts this
	 * far right of its icon.
	 */
	private static int labelOffset;

	/**
	 * labelOffset plus the width of six digits; centerLabelWidth below uses three digits.
	 */
	private static int rightLabelWidth;

	private static int centerLabelWidth;

	/**
	 * Same measured value as labelOffset; readouts shift right by this much when the corner icon
	 * sits on the left.
	 */
	private static int iconSlot;

	/**
	 * Eight percent of the screen width, rounded down by integer division: a 240-pixel screen
	 * gives 1920 / 100 = 19.
	 */
	private static int margin;

	/**
	 * Corner for the frame icon: 0 bottom-right, 1 bottom-left, 2 top-right, 3 top-left.
	 */
	private static int layoutMode;


	private static boolean initialized = false;


	/**
	 * Each start and measureBounds pair must come before reading bounds, because bounds holds only
	 * the most recent measurement.
	 */
	public static void init()
	{
		HudOverlay.elapsedTime = 0;
		SpriteArchive.loadArchetypeCharacter2( 2, 0 );

		mainFont = GameFlow.fontLayer;
		smallFont = GameFlow.fontLayer;

		backgroundSprite = new FrameAnimator( 2, 0 );
		backgroundSprite.start( 5 );
		backgroundSprite.measureBounds();
		HudOverlay.topWidth = backgroundSprite.bounds[5];

		backgroundSprite.start( 6 );
		backgroundSprite.measureBounds();
		HudOverlay.rowHeight = backgroundSprite.bounds[5];

		backgroundSprite.start( 4 );
		backgroundSprite.measureBounds();
		HudOverlay.iconHeight = backgroundSprite.bounds[5];

		backgroundSprite.start( 7 );
		backgroundSprite.measureBounds();
		HudOverlay.iconWidth = backgroundSprite.bounds[5];

		HudOverlay.fontHeight = mainFont.getHeight();

		// bounds still holds animation 7's measurement here, so labelOffset and iconSlot both come
		// from it.
		HudOverlay.labelOffset = backgroundSprite.bounds[4];
		HudOverlay.centerLabelWidth = labelOffset;
		HudOverlay.rightLabelWidth = labelOffset;

		HudOverlay.rightLabelWidth += mainFont.stringWidth( "000000" );
		HudOverlay.centerLabelWidth += mainFont.stringWidth( "000" );
		HudOverlay.iconSlot = backgroundSprite.bounds[4];
		HudOverlay.margin = 8 * DeviceController.screenWidth / 100;

		// Animators are created only on the first init; later calls reuse them and restart them at
		// their stat's animation.
		if( leftBonusSprite == null )
			leftBonusSprite = new FrameAnimator( 2, 0 );
		leftBonusSprite.start( 0 );
		if( rightBonusSprite == null )
			rightBonusSprite = new FrameAnimator( 2, 0 );
		rightBonusSprite.start( 1 );
		if( centerBonusSprite == null )
			centerBonusSprite = new FrameAnimator( 2, 0 );
		centerBonusSprite.start( 4 );
		if( topBonusSprite == null )
			topBonusSprite = new FrameAnimator( 2, 0 );
		topBonusSprite.start( 2 );
		if( bottomBonusSprite == null )
			bottomBonusSprite = new FrameAnimator( 2, 0 );
		bottomBonusSprite.start( 3 );

		initialized = false;

		// Clearing the flags stops markDirty calls made before init from restarting animators on
		// the first paint.
		HudOverlay.extraDirty = false;
		HudOverlay.rightDirty = false;
		HudOverlay.centerDirty = false;
		HudOverlay.bottomDirty = false;
		HudOverlay.leftDirty = false;

		HudOverlay.needsRedraw = true;
	}


	/**
	 * Every animator advances, including those whose readout the current level type does not draw,
	 * so all stay in step.
	 */
	public static void update( int delta )
	{
		HudOverlay.elapsedTime += delta;
		backgroundSprite.advance( delta );
		leftBonusSprite.advance( delta );
		rightBonusSprite.advance( delta );
		centerBonusSprite.advance( delta );
		topBonusSprite.advance( delta );
		bottomBonusSprite.advance( delta );
	}


	public static void paint()
	{
		paintFrame();
		// In game states 103 and 104, or when resultState is nonzero, only the frame is drawn.
		if( !(GameMain.state == 103 || GameMain.state == 104)
				&& GameData.resultState == 0 )
		{
			paintLeftBonus();
			paintCenterBonus();
			paintBottomCounter();
			paintRightCounter();
		}
		// Cleared after each paint; requestRedraw sets it again.
		HudOverlay.needsRedraw = false;
	}


	private static void paintFrame()
	{
		Graphics.setClip( 0, 0, DeviceController.screenWidth, DeviceController.screenHeight );

		backgroundSprite.start( 5 );
		backgroundSprite.drawAt( 0, 0 );
		backgroundSprite.start( 6 );
		backgroundSprite.drawAt( DeviceController.screenWidth - 0, DeviceController.screenHeight - rowHeight );

		int iconX = 0;
		int iconY = 0;

		// layoutMode is reset on every paint, so mirrored input turns mode 0 into 1 and moves the
		// corner icon to the left edge.
		layoutMode = 0;

		// Mirrored input swaps the corner horizontally
		if( KeyInput.mirrored )
		{
			if( layoutMode == 0 )
				layoutMode = 1;
			else if( layoutMode == 1 )
				layoutMode = 0;
			else if( layoutMode == 2 )
				layoutMode = 3;
			else if( layoutMode == 3 )
				layoutMode = 2;
		}

		if( layoutMode == 0 )
		{
			backgroundSprite.start( 7 );
			iconX = DeviceController.screenWidth - iconSlot;
			iconY = DeviceController.screenHeight - iconWidth;
		}
		else if( layoutMode == 1 )
		{
			backgroundSprite.start( 8 );
			iconX = 0;
			iconY = DeviceController.screenHeight - iconWidth;
		}
		else if( layoutMode == 2 )
		{
			backgroundSprite.start( 10 );
			iconX = DeviceController.screenWidth - iconSlot;
			iconY = 0;
		}
		else if( layoutMode == 3 )
		{
			backgroundSprite.start( 9 );
			iconX = 0;
			iconY = 0;
		}
		backgroundSprite.drawAt( iconX, iconY );
	}


	/**
	 * Draws the lives icon and "+lives" in the bottom row.
	 */
	private static void paintLeftBonus()
	{
		int offsetX = 0;
		int offsetY = 0;
		BitmapFont font = (GameData.getLives() > 0) ? mainFont : smallFont;

		if( HudOverlay.leftDirty )
		{
			leftBonusSprite.start( 0 );
			HudOverlay.leftDirty = false;
		}

		switch( GameData.getLevelType() )
		{
		case 0:
		case 2:
		case 3:
		case 4:
			// Two readouts share the row in three equal gaps. For example, screen 240, margin 19,
			// centerLabelWidth 40 and iconSlot 16 give (240-38-80-16)/3 = 35, so offsetX = 54.
			int spacing = (DeviceController.screenWidth - 2 * margin - 2 * centerLabelWidth - iconSlot) / 3;
			offsetX = margin + spacing;
			break;
		case 1:
			// Level type 1 shows only this readout, centred on the screen.
			offsetX = (DeviceController.screenWidth - centerLabelWidth) / 2;
			break;
		default:
			break;
		}

		if( layoutMode == 1 )
		{
			offsetX += iconSlot;
		}

		// Centres the icon within the bottom row; textY centres the text the same way.
		int iconYDisplace = DeviceController.screenHeight - rowHeight / 2 - iconHeight / 2;
		leftBonusSprite.drawAt( offsetX, iconYDisplace );

		int textX = offsetX + labelOffset;
		int textY = DeviceController.screenHeight - rowHeight / 2 - fontHeight / 2;
		int score = GameData.getLives();
		// A negative lives count is shown as "+0".
		if(score < 0)
		{
			score = 0;
		}
		font.draw( "+" + score, textX, textY, 20 );
	}


	/**
	 * Draws the moves readout in the second bottom-row slot; level type 1 draws nothing here.
	 */
	private static void paintCenterBonus()
	{
		int offsetX = 0;
		int offsetY = 0;
		BitmapFont font = (GameData.getMoves() > 0) ? mainFont : smallFont;

		if( HudOverlay.centerDirty )
		{
			centerBonusSprite.start( 4 );
			HudOverlay.centerDirty = false;
		}

		switch( GameData.getLevelType() )
		{
		case 0:
		case 2:
		case 3:
		case 4:
			int spacing = (DeviceController.screenWidth - 2 * margin - 2 * centerLabelWidth - iconSlot) / 3;
			// Second slot, after two gaps and the first label: with the numbers above, 19 + 70 +
			// 40 = 129.
			offsetX = margin + 2 * spacing + centerLabelWidth;
			break;
		case 1:
			return;
		default:
			break;
		}

		if( layoutMode == 1 )
		{
			offsetX += iconSlot;
		}

		int iconYDisplace = DeviceController.screenHeight - rowHeight / 2 - iconHeight / 2;
		centerBonusSprite.drawAt( offsetX, iconYDisplace );

		int textX = offsetX + labelOffset;
		int textY = DeviceController.screenHeight - rowHeight / 2 - fontHeight / 2;
		// Unlike lives, the moves value is printed without clamping.
		font.draw( "+" + GameData.getMoves(), textX, textY, 20 );
	}


	/**
	 * Draws "delivered/target" in the top row, for level types 0 and 3 only; other known types
	 * return early.
	 */
	private static void paintBottomCounter()
	{
		int offsetX = 0;
		int offsetY = 0;

		if( HudOverlay.bottomDirty )
		{
			bottomBonusSprite.start( 3 );
			HudOverlay.bottomDirty = false;
		}

		switch( GameData.getLevelType() )
		{
		case 0:
			// For level type 0 the counter is centred between the margins.
			int spacing = (DeviceController.screenWidth - 2 * margin - centerLabelWidth) / 2;
			offsetX = margin + spacing;
			break;
		case 1:
		case 2:
		case 4:
			return;
		case 3:
			offsetX = margin;
			break;
		default:
			break;
		}

		if( layoutMode == 3 )
		{
			offsetX += iconSlot;
		}

		int iconYDisplace = rowHeight / 2 - iconHeight / 2;
		// nokiaGOffset shifts both the icon and the text of top-row readouts horizontally.
		bottomBonusSprite.drawAt( offsetX + DeviceController.nokiaGOffset, iconYDisplace );

		int textX = offsetX + labelOffset;
		int textY = rowHeight / 2 - fontHeight / 2;
		mainFont.draw( "" + GameData.getDeliveredCount() + "/" + GameData.getTargetCount(), textX + DeviceController.nokiaGOffset, textY, 20 );
	}


	/**
	 * Draws the score in the top row for level types 2 to 4; type 2 also shows the target score.
	 */
	private static void paintRightCounter()
	{
		int offsetX = 0;
		int offsetY = 0;

		if( HudOverlay.rightDirty )
		{
			rightBonusSprite.start( 1 );
			HudOverlay.rightDirty = false;
		}

		switch( GameData.getLevelType() )
		{
		case 0:
		case 1:
			return;
		case 2:
			int spacing = (DeviceController.screenWidth - 2 * margin - rightLabelWidth) / 2;
			offsetX = margin + spacing + 0;
			break;
		case 3:
		case 4:
			// Right-aligns the label at one margin from the edge: 240 - 19 - 64 = 157 when
			// rightLabelWidth is 64.
			offsetX = DeviceController.screenWidth - margin - rightLabelWidth + 0;
			break;
		default:
			break;
		}

		// Mode 3 places the corner icon at the top-left, so top-row readouts move right to clear
		// it.
		if( layoutMode == 3 )
		{
			offsetX += iconSlot;
		}

		int iconYDisplace = rowHeight / 2 - iconHeight / 2;
		rightBonusSprite.drawAt( offsetX + DeviceController.nokiaGOffset, iconYDisplace );

		int textX = offsetX + labelOffset;
		int textY = rowHeight / 2 - fontHeight / 2;
		if( GameData.getLevelType() == 2 )
		{
			mainFont.draw( "" + GameData.getScore() + "/" + GameData.getTargetScore(), textX + DeviceController.nokiaGOffset, textY,
					20 );
		}
		else
			mainFont.draw( "" + GameData.getScore(), textX + DeviceController.nokiaGOffset, textY,
				20 );
	}


	/**
	 * Maps stat ids 0 to 4 to their dirty flags; any other id is ignored.
	 */
	public static void markDirty( int statId )
	{
		switch( statId )
		{
		case 0:
			HudOverlay.leftDirty = true;
			break;
		case 1:
			HudOverlay.rightDirty = true;
			break;
		case 2:
			HudOverlay.centerDirty = true;
			break;
		case 3:
			HudOverlay.extraDirty = true;
			break;
		case 4:
			HudOverlay.bottomDirty = true;
			break;
		}
	}


	/**
	 * Measured in init; stays 0 until init has run.
	 */
	public static int getRowHeight()
	{
		return HudOverlay.rowHeight;
	}


	public static int getTopWidth()
	{
		return HudOverlay.topWidth;
	}


	public static void requestRedraw()
	{
		HudOverlay.needsRedraw = true;
	}

}
