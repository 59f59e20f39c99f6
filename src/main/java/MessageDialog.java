/**
 * Drives a single static dialog state machine for the game: queued text lines, ability choices,
 * status and result messages, and a timed hint. dialogType selects both how input is handled in
 * update() and what render() draws. Up to five text IDs are queued in lineIds, where -1 marks an
 * empty slot. showNextLine() advances lineIndex through the queue, formats and wraps the current
 * text, and turns the dialog off once the queue runs out. Callers must run init() before any other
 * method, then build a dialog with one of the show methods, and call update() and render() once
 * per frame. layout() rebuilds the wrapped text and column positions after the screen size
 * changes.
 */
public class MessageDialog
{
	/**
	 * Mode selector from 0 to 7; setType() is its only writer, and it also resets titleText.
	 */
	private static int dialogType;
	private static boolean active;
	private static BitmapFont textFont;
	private static int leftWidth;
	private static int textBoxWidth;
	private static FrameAnimator mainPanel;
	private static FrameAnimator textPanel;
	/**
	 * Queue of text IDs filled front to back by addLine(); -1 marks a free slot.
	 */
	private static int[] lineIds;
	/**
	 * Result of BitmapFont.wrap: row 0 holds the characters, and rows 1 and 2 hold one entry per
	 * wrapped line, so row 1's length is the line count. It is null after clear().
	 */
	private static char[][] textLines;
	/**
	 * Index of the line being shown. clear() sets it to -1, so the first showNextLine() reads slot
	 * 0.
	 */
	private static int lineIndex;
	private static int iconIndex;
	private static int selectedChoice;
	private static String titleText;
	private static BitmapFont titleFont;
	private static int textOffset;
	private static int elapsedTime;
	private static BitmapFont hintFont;
	public static int col1X;
	public static int col2X;
	public static int row1Y;
	public static int row2Y;
	/**
	 * Width taken from frame 7 of the type 14 animation in init(); it decides whether the choice
	 * columns sit at quarters or at thirds of the screen.
	 */
	public static int sizeUnit;

	public static void init()
	{
		DebugFlags.print("PB_Dialog.init");
		SpriteArchive.loadArchetypeCharacter2(13, 0);
		SpriteArchive.loadArchetypeCharacter2(14, 0);
		// The panels and the line queue are allocated only once, so calling init() again reuses
		// them while the fields below are reset.
		if (mainPanel == null)
		{
			mainPanel = new FrameAnimator();
		}
		if (textPanel == null)
		{
			textPanel = new FrameAnimator();
		}
		if (lineIds == null)
		{
			lineIds = new int[5];
			for (int i = 0; i < lineIds.length; i++)
			{
				lineIds[i] = -1;
			}
		}
		titleFont = GameFlow.backdrop;
		active = false;
		selectedChoice = 0;
		elapsedTime = 0;
		leftWidth = 0;
		hintFont = GameFlow.fontLayer;
		mainPanel.setType(14, 0);
		mainPanel.start(7);
		mainPanel.measureBounds();
		sizeUnit = mainPanel.bounds[4];
		// Wide icons push the columns out to the quarter marks. For example, on a 240-pixel screen
		// a sizeUnit of 100 exceeds 80, so col1X becomes 60 and col2X becomes 180.
		if (sizeUnit > DeviceController.screenWidth / 3)
		{
			col1X = DeviceController.screenWidth / 4;
			col2X = (DeviceController.screenWidth * 3) / 4;
			row1Y = DeviceController.screenHeight / 2;
			row2Y = DeviceController.screenHeight / 2;
		}
		else
		{
			col1X = DeviceController.screenWidth / 3;
			col2X = (DeviceController.screenWidth * 2) / 3;
			row1Y = (DeviceController.screenHeight * 2) / 5;
			row2Y = (DeviceController.screenHeight * 2) / 5;
		}
		clear();
	}

	/**
	 * Queues the two ability descriptions without showing a line. update() shows one of them when
	 * the selection changes.
	 */
	public static void showChoice()
	{
		setType(1);
		selectedChoice = 0;
		addLine(GameData.getAbilityIndexA() + 570360143);
		addLine(GameData.getAbilityIndexB() + 570360143);
	}

	public static void showRandomChoice()
	{
		setType(3);
		int choice = RandomUtil.randomInRange(570360151, 570360158);
		// Rerolls while that one value comes up in mode 0, so it is never queued in that mode.
		while (choice == 570360156 && GameData.getMode() == 0)
		{
			choice = RandomUtil.randomInRange(570360151, 570360158);
		}
		addLine(choice);
		showNextLine();
	}

	/**
	 * Status dialogs queue one line chosen by level type. Level type 3 and any other unlisted type
	 * queue nothing, so showNextLine() immediately finds an empty slot.
	 */
	public static void showStatus()
	{
		setType(4);
		switch (GameData.getLevelType())
		{
		case 0:
			addLine(570360161);
			break;
		case 1:
			addLine(570360162);
			break;
		case 2:
			addLine(570360163);
			break;
		case 4:
			addLine(570360164);
			break;
		default:
			break;
		}
		showNextLine();
	}

	public static void showMessage(int lineId)
	{
		setType(5);
		addLine(lineId);
		showNextLine();
	}

	public static void showResult()
	{
		setType(5);
		// Negative lives take priority over the level-type message.
		if (GameData.getLives() < 0)
		{
			addLine(570360171);
		}
		else
		{
			switch (GameData.getLevelType())
			{
			case 0:
				addLine(570360165);
				break;
			case 1:
				if (GameData.isLevelOver())
				{
					addLine(570360167);
				}
				else
				{
					addLine(570360168);
				}
				break;
			case 2:
				addLine(570360166);
				break;
			case 4:
				addLine(570360166);
				break;
			default:
				break;
			}
		}
		showNextLine();
	}

	public static void showHint()
	{
		// setType(6) queues the street or day line itself before showNextLine() advances to it.
		setType(6);
		showNextLine();
	}

	public static void showText(int textId, int lineId)
	{
		setType(7);
		titleText = ResourceLoader.getString(textId);
		addLine(lineId);
		showNextLine();
	}

	/**
	 * Fills the first free slot. When all five slots are used the ID is dropped without any
	 * signal.
	 */
	public static void addLine(int lineId)
	{
		for (int i = 0; i < lineIds.length; i++)
		{
			if (lineIds[i] == -1)
			{
				lineIds[i] = lineId;
				break;
			}
		}
	}

	/**
	 * Empties the queue and returns to type 0, which also clears the title. In level type 1 the
	 * game timer is re-enabled whenever the dialog is cleared.
	 */
	public static void clear()
	{
		for (int i = 0; i < lineIds.length; i++)
		{
			lineIds[i] = -1;
		}
		lineIndex = -1;
		textLines = null;
		setType(0);
		if (GameData.getLevelType() == 1)
		{
			GameData.enableTimer();
		}
	}

	/**
	 * Advances to the next queued line, formats and wraps it, and makes the dialog active. When
	 * the queue is exhausted it deactivates the dialog, or in mode 0 with type 0 on a street other
	 * than 0 it chains straight into showStatus().
	 */
	public static void showNextLine()
	{
		// Every dialog type except 6 pauses the game timer while it is up; the timed hint lets it
		// run.
		if (dialogType != 6)
		{
			GameData.stopTimer();
		}
		else
		{
			GameData.enableTimer();
		}
		lineIndex++;
		iconIndex = 0;
		if (dialogType == 4 || dialogType == 5 || dialogType == 6)
		{
			textFont = GameFlow.fontLayer;
		}
		else if (dialogType == 7)
		{
			textFont = GameFlow.backdrop;
		}
		else
		{
			textFont = GameFlow.splashBackdrop;
		}
		// The end of the queue is reached either past the fifth slot or at the first -1.
		if (lineIndex >= lineIds.length || lineIds[lineIndex] == -1)
		{
			if (GameData.getMode() == 0 && dialogType == 0 && GameData.getCurrentStreet() != 0)
			{
				clear();
				showStatus();
			}
			else
			{
				active = false;
				clear();
			}
		}
		else
		{
			String text = formatMessage(lineIds[lineIndex]);
			// a two-character prefix selects the icon animation
			if (text.startsWith(""))
			{
				iconIndex = 0;
				text = text.substring(2);
			}
			else if (text.startsWith(""))
			{
				iconIndex = 1;
				text = text.substring(2);
			}
			else if (text.startsWith(""))
			{
				iconIndex = 2;
				text = text.substring(2);
			}
			else if (text.startsWith(""))
			{
				iconIndex = 3;
				text = text.substring(2);
			}
			selectIcon();
			textPanel.measureBounds();
			leftWidth = textPanel.bounds[4];
			// Wrap width is five sixths of the space right of the icon. For example, with a
			// 240-pixel screen and a 40-pixel icon, (200 * 5) / 6 = 166, and wrap() then gets 166
			// less the width of two characters.
			textBoxWidth = ((DeviceController.screenWidth - leftWidth) * 5) / 6;
			textLines = textFont.wrap(text, textBoxWidth - textFont.arrayWidth(new char[]
					{ 'a', 'a' }));
			textOffset = textFont.arrayWidth(new char[]{});
			active = true;
		}
		elapsedTime = 0;
		if (dialogType == 0 || dialogType == 1)
		{
			selectIcon();
		}
		// In game state 40 the index is stepped back by one, so the next call reads the same slot
		// again.
		if (GameFlow.state == 40)
		{
			lineIndex--;
		}
	}

	/**
	 * Types 4 and 5 fill up to three indexed placeholders with live score, count or time values.
	 * Parts left unset stay as a single space. All other types return the resource string
	 * unchanged.
	 */
	private static String formatMessage(int textId)
	{
		String message;
		if (dialogType == 4 || dialogType == 5)
		{
			String[] parts = new String[3];
			for (int i = 0; i < parts.length; i++)
			{
				parts[i] = " ";
			}
			// Mode 1 ignores level type and always reports classic totals.
			if (GameData.getMode() == 1)
			{
				if (GameData.getLives() < 0)
				{
					parts[0] = (GameData.getClassicTotalScore() + "");
				}
				else
				{
					parts[0] = (GameData.getDeliveredCount() + "");
					parts[1] = (GameData.getScore() + "");
					parts[2] = (GameData.getClassicTotalScore() + "");
				}
			}
			else
			{
				switch (GameData.getLevelType())
				{
				case 0:
					if (dialogType == 4)
					{
						parts[0] = (GameData.getTargetCount() + "");
					}
					else
					{
						parts[0] = (GameData.getDeliveredCount() + "");
						parts[1] = (GameData.getTargetCount() + "");
					}
					break;
				case 1:
					if (dialogType == 4)
					{
						parts[0] = GameData.formatTimeLeft();
					}
					break;
				case 2:
					if (dialogType == 4)
					{
						parts[0] = (GameData.getTargetScore() + "");
					}
					else
					{
						parts[0] = (GameData.getScore() + "");
						parts[1] = (GameData.getTargetScore() + "");
					}
					break;
				case 4:
					if (dialogType == 4)
					{
						parts[0] = (GameData.formatTimeLeft() + "");
						parts[1] = (GameData.getTargetScore() + "");
					}
					else
					{
						parts[0] = (GameData.getScore() + "");
						parts[1] = (GameData.getTargetScore() + "");
					}
					break;
				default:
					break;
				}
			}
			message = StringUtil.replaceIndexed(ResourceLoader.getString(textId), parts);
		}
		else
		{
			message = ResourceLoader.getString(textId);
		}
		return message;
	}

	/**
	 * Changing type clears the title. Types 1 and 2 re-run layout() and set their own title; type
	 * 6 queues the line for the current street in mode 0 or for the day name otherwise.
	 */
	private static void setType(int type)
	{
		dialogType = type;
		titleText = null;
		int screenFifth = DeviceController.screenHeight / 5;
		if (dialogType == 1)
		{
			layout();
			titleText = ResourceLoader.getString(570360149);
		}
		else if (dialogType == 2)
		{
			layout();
			titleText = ResourceLoader.getString(570360150);
			elapsedTime = 0;
		}
		else if (dialogType == 6)
		{
			if (GameData.getMode() == 0)
			{
				addLine(570360074 + GameData.getCurrentStreet());
			}
			else
			{
				addLine(GameData.getDayName());
			}
			elapsedTime = 0;
		}
	}

	/**
	 * Input and timing per type: type 1 toggles and confirms a choice, type 2 closes after 2000 ms
	 * or a confirm key, type 4 turns into the hint, type 6 closes after 2000 ms, and the remaining
	 * types step lines on the confirm key, except types 3 and 7.
	 */
	public static void update(int delta)
	{
		if (active)
		{
			elapsedTime += delta;
			if (dialogType == 0 || dialogType == 1)
			{
				textPanel.advance(delta);
			}
			if (dialogType == 1)
			{
				if (KeyInput.wasDown(64) || KeyInput.wasDown(32))
				{
					// Setting lineIndex to selectedChoice - 1 makes showNextLine() land on the
					// slot of the new choice. For example, toggling to 1 sets lineIndex to 0, and
					// the increment then shows slot 1, the second ability.
					selectedChoice = selectedChoice == 0 ? 1 : 0;
					lineIndex = selectedChoice - 1;
					showNextLine();
				}
				else if (KeyInput.wasDown(16))
				{
					if (selectedChoice == 0)
					{
						GameData.activateAbility(GameData.getAbilityIndexA());
					}
					else
					{
						GameData.activateAbility(GameData.getAbilityIndexB());
					}
					// Switches to type 2 without clearing the queue, so both ability lines stay in
					// slots 0 and 1.
					setType(2);
				}
			}
			else if (dialogType == 2)
			{
				if (elapsedTime >= 2000 || KeyInput.wasDown(16))
				{
					active = false;
					// Setting lineIndex to 1 makes the next showNextLine() read slot 2, the first
					// line queued after the two ability descriptions.
					setType(0);
					lineIndex = 1;
					showNextLine();
				}
			}
			else if (dialogType == 4)
			{
				if (KeyInput.wasDown(16))
				{
					// For example, after a status line in slot 0, the hint line goes into slot 1
					// and showNextLine() moves lineIndex from 0 to 1.
					showHint();
				}
			}
			else if (dialogType == 6)
			{
				if (elapsedTime >= 2000)
				{
					active = false;
					clear();
				}
			}
			else if (KeyInput.wasDown(16) && dialogType != 3 && dialogType != 7)
			{
				showNextLine();
			}
			if (dialogType == 6 && elapsedTime >= 2000)
			{
				active = false;
				clear();
			}
		}
	}

	/**
	 * Draw order is title, then ability icons, then the text box or full-screen text, then the
	 * hint. The footer icon is drawn only for types 0 and 1, and type 2 draws no text at all.
	 */
	public static void render()
	{
		if (active)
		{
			if (titleText != null)
			{
				drawTitle();
			}
			if (dialogType == 1)
			{
				drawChoices();
			}
			else if (dialogType == 2)
			{
				drawLevelOptions();
			}
			if (dialogType != 2)
			{
				if (dialogType == 6)
				{
					drawFullScreenText();
				}
				else
				{
					drawTextBox();
					if (dialogType != 3 && dialogType != 4 && dialogType != 5 && dialogType != 7)
					{
						drawFooter();
					}
				}
			}
			if (dialogType == 0 || dialogType == 4 || dialogType == 5)
			{
				drawHint();
			}
		}
	}

	private static void drawFooter()
	{
		int x0 = 0;
		int screenHeight = DeviceController.screenHeight;
		textPanel.drawAt(x0, screenHeight);
	}

	/**
	 * For the selected column, frame 7 is drawn first, beneath that ability's icon frame. The icon
	 * frame number is the ability index itself.
	 */
	private static void drawChoices()
	{
		mainPanel.setType(14, 0);
		if (selectedChoice == 0)
		{
			mainPanel.start(7);
			mainPanel.drawAt(col1X, row1Y);
		}
		mainPanel.start(GameData.getAbilityIndexA() + 0);
		mainPanel.drawAt(col1X, row1Y);
		if (selectedChoice == 1)
		{
			mainPanel.start(7);
			mainPanel.drawAt(col2X, row1Y);
		}
		mainPanel.start(GameData.getAbilityIndexB() + 0);
		mainPanel.drawAt(col2X, row1Y);
	}

	/**
	 * Shows the abilities of slots 1 to 3 at the quarter, half and three-quarter marks, all on
	 * row2Y.
	 */
	private static void drawLevelOptions()
	{
		int x1 = DeviceController.screenWidth / 4;
		int y = (DeviceController.screenHeight * 2) / 5;
		mainPanel.setType(14, 0);
		mainPanel.start(GameData.getAbilityForSlot(1) + 0);
		mainPanel.drawAt(x1, row2Y);
		int x2 = DeviceController.screenWidth / 2;
		mainPanel.start(GameData.getAbilityForSlot(2) + 0);
		mainPanel.drawAt(x2, row2Y);
		int x3 = (DeviceController.screenWidth * 3) / 4;
		mainPanel.start(GameData.getAbilityForSlot(3) + 0);
		mainPanel.drawAt(x3, row2Y);
	}

	/**
	 * Reads textLines, so it must run only after showNextLine() or layout() has wrapped a line.
	 * Types 3 to 5 and 7 centre the box horizontally. The other types place it right of the icon,
	 * one and a half HUD rows above the bottom edge.
	 */
	private static void drawTextBox()
	{
		int arcW = 20;
		int arcH = 20;
		int boxX;
		int boxY;
		if (dialogType == 3 || dialogType == 4 || dialogType == 5)
		{
			boxX = DeviceController.screenWidth / 2 - textBoxWidth / 2;
			if (dialogType == 3)
			{
				boxY = 10;
			}
			else
			{
				boxY = (DeviceController.screenHeight * 1) / 3;
			}
		}
		else if (dialogType == 7)
		{
			boxX = DeviceController.screenWidth / 2 - textBoxWidth / 2;
			boxY = (DeviceController.screenHeight * 3) / 8;
		}
		else
		{
			boxX = leftWidth + (DeviceController.screenWidth - leftWidth) / 2 - textBoxWidth / 2;
			boxY = DeviceController.screenHeight - HudOverlay.getRowHeight() - HudOverlay.getRowHeight() / 2
					- textLines[1].length * textFont.getHeight();
		}
		int boxHeight = textLines[1].length * textFont.getHeight();
		Graphics.setColor(16777215);
		Graphics.fillRoundRect(boxX, boxY, textBoxWidth, boxHeight, arcW, arcH);
		Graphics.setColor(0);
		Graphics.drawRoundRect(boxX, boxY, textBoxWidth, boxHeight, arcW, arcH);
		Graphics.setColor(10263708);
		// The two extra outlines sit one and two pixels outside the box, each in its own colour.
		Graphics.drawRoundRect(boxX - 1, boxY - 1, textBoxWidth + 2, boxHeight + 2, arcW, arcH);
		if (dialogType == 7)
		{
			Graphics.setColor(8947848);
		}
		else
		{
			Graphics.setColor(20179);
		}
		Graphics.drawRoundRect(boxX - 2, boxY - 2, textBoxWidth + 4, boxHeight + 4, arcW, arcH);
		int textX;
		int anchor;
		int clipX;
		// Centred types draw each line from the screen centre. The others indent by textOffset
		// from the box's left edge.
		if (dialogType == 3 || dialogType == 4 || dialogType == 5 || dialogType == 7)
		{
			textX = DeviceController.screenWidth / 2;
			anchor = 17;
			clipX = textX - textBoxWidth / 2;
		}
		else
		{
			anchor = 20;
			clipX = boxX + textOffset;
			textX = boxX + textOffset;
		}
		for (int line = 0; line < textLines[1].length; line++)
		{
			textFont.drawClipped(textLines[0], textLines[1][line], textLines[2][line], textX, boxY, clipX, boxY,
					textBoxWidth, boxHeight, anchor);
			boxY += textFont.getHeight();
		}
	}

	private static void drawFullScreenText()
	{
		int centerX = DeviceController.screenWidth / 2;
		int centerY = DeviceController.screenHeight / 2;
		for (int line = 0; line < textLines[1].length; line++)
		{
			textFont.drawClipped(textLines[0], textLines[1][line], textLines[2][line], centerX, centerY, 0, 0,
					DeviceController.screenWidth, DeviceController.screenHeight, 33);
			centerY += textFont.getHeight();
		}
	}

	private static void drawTitle()
	{
		int stringWidth = titleFont.stringWidth(titleText);
		int titleY = DeviceController.screenHeight / 5;
		GameGraphics.drawBar(DeviceController.screenWidth / 2 - stringWidth / 2, DeviceController.screenWidth / 2 + stringWidth / 2, titleY);
		titleFont.draw(titleText, DeviceController.screenWidth / 2 - stringWidth / 2, titleY, 20);
	}

	private static void drawHint()
	{
		hintFont.draw(ResourceLoader.getString(570360282), DeviceController.screenWidth / 2, HudOverlay.getTopWidth(), 17);
	}

	/**
	 * Type 6 reports false even while it is shown.
	 */
	public static boolean isActive()
	{
		if (dialogType == 6)
		{
			return false;
		}
		return active;
	}

	public static void reset()
	{
		clear();
		active = false;
	}

	/**
	 * Loops the frame of the type 13 animation whose number equals iconIndex, 0 to 3; other values
	 * leave the frame unchanged.
	 */
	private static void selectIcon()
	{
		textPanel.setType(13, 0);
		switch (iconIndex)
		{
		case 0:
			textPanel.startLooping(0, true);
			break;
		case 1:
			textPanel.startLooping(1, true);
			break;
		case 2:
			textPanel.startLooping(2, true);
			break;
		case 3:
			textPanel.startLooping(3, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Re-wraps the current line for the present screen size, then recomputes the column and row
	 * positions. row1Y, and row2Y in type 2, is pushed down by half of sizeUnit when it would
	 * crowd the title at one fifth of the height. For example, with a height of 320, a width of
	 * 240 and a sizeUnit of 100, row1Y is 160, which is below 64 + 100, so it becomes 210.
	 */
	public static void layout()
	{
		if (active)
		{
			// In game state 21 the index is first stepped back by one, so the line shown is the
			// one before the current index.
			if (GameFlow.state == 21)
			{
				lineIndex--;
			}
			if (lineIndex >= 0 && lineIndex < lineIds.length && lineIds[lineIndex] != -1)
			{
				String text = formatMessage(lineIds[lineIndex]);
				// a two-character prefix selects the icon animation
				if (text.startsWith(""))
				{
					iconIndex = 0;
					text = text.substring(2);
				}
				else if (text.startsWith(""))
				{
					iconIndex = 1;
					text = text.substring(2);
				}
				else if (text.startsWith(""))
				{
					iconIndex = 2;
					text = text.substring(2);
				}
				else if (text.startsWith(""))
				{
					iconIndex = 3;
					text = text.substring(2);
				}
				selectIcon();
				textPanel.measureBounds();
				leftWidth = textPanel.bounds[4];
				textBoxWidth = ((DeviceController.screenWidth - leftWidth) * 5) / 6;
				textLines = textFont.wrap(text, textBoxWidth - textFont.arrayWidth(new char[]
						{ 'a', 'a' }));
				textOffset = textFont.arrayWidth(new char[]{});
			}
		}
		if (sizeUnit > DeviceController.screenWidth / 3)
		{
			col1X = DeviceController.screenWidth / 4;
			col2X = (DeviceController.screenWidth * 3) / 4;
			row1Y = DeviceController.screenHeight / 2;
		}
		else
		{
			col1X = DeviceController.screenWidth / 3;
			col2X = (DeviceController.screenWidth * 2) / 3;
			row1Y = (DeviceController.screenHeight * 2) / 5;
		}
		int screenFifth = DeviceController.screenHeight / 5;
		if (dialogType == 1)
		{
			if (row1Y < screenFifth + sizeUnit)
			{
				row1Y += sizeUnit / 2;
			}
		}
		else if (dialogType == 2)
		{
			if (row2Y < screenFifth + sizeUnit)
			{
				row2Y += sizeUnit / 2;
			}
		}
	}
}
