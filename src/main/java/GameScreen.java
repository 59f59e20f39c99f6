public final class GameScreen {
	/** Whether the screen is shown */
	public static boolean active;
	/** Parent component */
	private static GameDisplay gameState;
	/** Sprite for houses and cables */
	private static Sprite background;
	/** Player score */
	private static int score;
	/** Game state: 0 for regular play, 1 for bonus play */
	private static int state;
	
	/** Offset between neighbouring houses */
	private static int houseX = -6;
	private static int houseY = 12;

	public static void initCanvas() {
		// Resources for board background
		MapData2.loadSection(3, 0);
		background = new Sprite(3, 0);
	}
	
	/**
	 * Prepare to show the screen 
	 * @param d parent
	 */
	public static void enable(GameDisplay d) {
		gameState = d;
		active = true;
		// Regular play on level 0 and on level 3 at difficulty 0, bonus play otherwise
		if (GameState.getLevel() == 0 ||
			(GameState.getLevel() == 3 && GameState.getDifficulty() == 0)) {
			state = 0;
		} else {
			state = 1;
		}
		score = 0;
		Physics.seedRandom();
	}
	
	/**
	 * Increase user's score
	 * @param k value 
	 */
	public static void addScore(int k) {
		score += k;
	}

	/** Draw the game play screen */
	public static void render() {
		if (!active) return;
		Profiler.beginSection(3325781);
		// All board geometry depends on this count; with count 1 the board is just one 32-pixel
		// house.
		final int count = GameState.getSegmentCount();

		// houseX is negative, so each extra house widens the board; for 4 houses width is 32 + 6*3
		// = 50.
		final int boardWidth = 32 - houseX * (count - 1);
		final int boardHeight = 32 + houseY * (count - 1);
		// Drawing starts from the right edge of the centred board and steps left by houseX and
		// down by houseY.
		final int offsetLeft = Screen.width - (Screen.width - boardWidth) / 2;
		final int offsetTop = (Screen.height - boardHeight) / 2;
		
		/// Draw idle houses
		int x1 = offsetLeft;
		int y1 = offsetTop;
		for (int i = count - 1; i >= 0; --i) {
			background.setFrame(0);
			background.paint(x1, y1);
			drawCableBack(x1, y1);
			x1 += houseX;
			y1 += houseY;
		}
		
		/// Draw houses
		int frame;
		int hx = offsetLeft;
		int hy = offsetTop;
		for (int i = count - 1; i >= 0; --i) {
			int x = hx, y = hy;
			frame = -1;
			int k = i;
			
			if (GameState.isTarget(i)) {
				frame = 5;
			}
			// The end checks run after the target check, so the first and last house override
			// frame 5.
			if (k == GameState.getSegmentCount() - 1) {
				frame = 1;
			} else if (k == 0) {
				frame = 2;
			} else if (GameState.isRouteUp(k)) {
				if (state == 0) {
					frame = 3;
					// Houses appear one by one during the first 2000 points
					if (k > GameState.getSegmentCount() * score / 2000) {
						frame = -1;
					}
				} else {
					frame = 3;
					// Blink while the subscription change is shown
					if (GameState.isSubscriptionAdded(k)) {
						if (score < 400) {
							frame = 4;
						} else if (score < 4000) {
							// Between 400 and 4000 points the frame alternates every 250 points.
							if (score % 500 < 250) frame = 4;
						}
					}
				}
			} else if (GameState.isRouteDown(k)) {
				if (state == 0) {
					frame = 4;
					// Houses appear one by one between 2000 and 4000 points
					if (k > GameState.getSegmentCount() * (score - 2000) / 2000) {
						frame = -1;
					}
				} else {
					frame = 4;
					if (GameState.isSubscriptionRemoved(k)) {
						if (score < 400) {
							frame = 3;
						} else if (score < 4000) {
							if (score % 500 < 250) frame = 3;
						}
					}
				}
			}
			if (frame != -1) {
				// End houses stay fixed; all others are shaken by a random offset.
				if (frame != 1 && frame != 2) {
					x -= Physics.nextRandom(x, y, 1);
					y -= Physics.nextRandom(y, x, 1);
				}
				background.setFrame(frame);
				background.paint(x, y);
			}

			drawCableBack(hx, hy);

			hx += houseX;
			hy += houseY;
		}

		int y = hy + Screen.height;
		y /= 2;

		// Keeps the message line inside the screen by at least one text line height.
		if (y > Screen.height - gameState.getHeight()) {
			y = Screen.height - gameState.getHeight();
		}
		
		int x = hx + Screen.width - KeyInput.softkeyBar.getWidth();
		x /= 2;
		
		if (state == 0) {
			// Show houses' changes
			if (score <= 1800) {
				gameState.drawString(Resources.getString(570360190), x, y, 3);
			} else if (score > 2000 && score <= 3600) {
				gameState.drawString(Resources.getString(570360191), x, y, 3);
			} else if (score > 4000) {
				// Above 4000 points the text is shown for two of every three 500-point bands.
				if (score % 1500 > 500) {
					gameState.drawString(Resources.getString(570360317), Screen.width / 2, y, 17);
				}
			}
		} else {
			if (score > 400) {
				if (score <= 3600) {
					// Show subscribers' changes
					if (GameState.hasRemovedSubscriber()) {
						gameState.drawString(Resources.getString(570360192), x, y, 3);
					} else if (GameState.hasAddedSubscriber()) {
						gameState.drawString(Resources.getString(570360193), x, y, 3);
					}
				} else if (score > 4000) {
					if (score % 1500 > 500) {
						gameState.drawString(Resources.getString(570360317), Screen.width / 2, y, 17);
					}
				}
			}
		}
		y = gameState.getHeight();
		x = y;
		gameState.drawString(Resources.getString(GameState.getTitleId(GameState.getMode(), GameState.getStage())), x, y, 20);
		if (GameState.getMode() == 1) {
			gameState.drawString(Resources.getString(GameState.getDayNameId()), x, y + gameState.getHeight(), 20);
		}
	}
	
	/** Draws the cable pieces left and right of a house */
	private static void drawCableBack(int x, int y) {
		int house_size = 16;
		int x1 = house_size;
		int x2 = x - houseX - 64;
		int _x;
		int _y;
		for (int i = 0; i < 2; ++i) {
			// Number of 48-pixel cable pieces that fit in the gap; a negative or small gap draws
			// none.
			int k = (x2 - x1) / 48;
			for (int j = 0; j < k; ++j) {
				_x = x1 + house_size + j * 48;
				_y = y + houseY;
				_x += Physics.nextRandom(_x, _y, 48);
				_y += Physics.nextRandom(_x, _y, houseY);
				background.setFrame(6);
				background.paint(_x, _y);
			}
			// The second pass covers the gap right of the house up to the screen edge.
			if (i == 0) {
				x1 = x + house_size;
				x2 = Screen.width - house_size;
			}
		}
	}

	public static boolean isBonusPhase() {
		if (score > 4000) {
			return true;
		}
		return false;
	}

	public static void enableBonus() {
		// One past the 4000 threshold so isBonusPhase returns true immediately.
		score = 4001;
	}
}
