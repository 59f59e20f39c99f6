/*
 * Renders and manages a scrolling street level built from segments, each read through a
 * ShapeDataReader that getSegment picks via ghostMarks. getCellX and getCellY turn a segment's
 * part cells into world coordinates, and toScreenX and toScreenY map those through the camera
 * (camX and camY shifted right by 10) into the street rectangle. render2 paints, from back to
 * front, the background, the street edge, tiles, waypoint objects, actors and the HUD. The objects
 * slots are filled per segment by loadObjectsForSegment, trimmed by removeObjects and
 * updateDynamicObjects, and looked up by drawTile. buildLayer loads sprite groups; unloadAll
 * releases them and nulls hudItems, ghostMarks and objects, so getSegment fails until they are set
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {
	private static int elapsedTicks;
	/**
	 * Play area as x, y, width, height. updateViewport replaces the full-screen default with the
	 * band between hudTop and the bottom panel.
	 */
	private static int[] streetBounds = {0, 0, GameController.screenWidth, GameController.screenHeight};
	/**
	 * Camera position in fixed point; every use shifts it right by 10 to get pixel-scale world
	 * units.
	 */
	private static int camX;
	private static int camY;
	private static int horizonHeight;
	private static int groundHeight;
	/**
	 * Shape data shared by segments; several segment indices may map to the same entry through
	 * ghostMarks.
	 */
	private static ShapeDataReader[] hudItems;
	private static int[] ghostMarks;
	private static int[] levelStartDist;
	/**
	 * Base world Y of each segment: getCellY subtracts cell offsets from it, and findSegment
	 * treats it as the top of the segment's Y range.
	 */
	private static int[] columnOffsets2;
	private static int hudCounter;
	private static int activeLevelCount;
	private static FrameSequencer hudRenderer;
	private static WaypointObject[] objects;
	private static GameObject[] actors;
	private static int currentLevel;
	private static int frameTick;
	private static int[][] cheatCodes;
	public static int[][] extraCodes;
	private static int bestScore2;
	private static int deliveryCount;
	private static int checkpointX;
	private static String demoUrl;
	private static int cursorX;
	private static int cursorY;
	private static int frameCount;
	private static int ammoCount;
	private static String footerText;
	public static Graphics graphics;
	public static Image backBuffer;
	private static int[] buttonTimers;
	private static int pauseTicks;
	private static boolean facingLeft;
	private static char[][] menuLines;
	private static BitmapFont titleFont;
	/**
	 * Kind of each of the ten floating labels drawn by render2: -1 means empty, 0 a number, and 1
	 * to 5 a sprite from chunks.
	 */
	private static int[] columnHeights;
	private static int[] columnWidths;
	private static int[] bufferSizes;
	private static int[] laneTargets;
	private static FrameSequencer[] chunks;
	private static BitmapFont bonusRecord;
	private static int gameMode2;
	private static int difficulty;
	private static int lastKey;
	private static int lastValue;
	private static int animTicks;
	private static int bonusCount;
	private static int dragX;
	private static int animationPhase;
	private static int classicDayCount;
	private static int endState;
	private static int columnCount;
	private static boolean[] segmentFlagA;
	private static boolean[] segmentFlagB;
	private static BitmapFont fontNormal;
	private static BitmapFont backgroundLayer;
	private static FrameSequencer iconLeft;
	private static FrameSequencer iconBonus;
	private static FrameSequencer iconCounter;
	private static FrameSequencer iconBonus2;
	private static FrameSequencer iconLives;
	private static int hudTop;
	private static int ambientOffset;
	private static int iconHeight;
	private static int iconOffsetY;
	private static int bobPhase;
	private static int bobOffset;
	private static int flashTimer;
	private static int fadeTimer;
	private static int iconSpacing;
	private static int blinkTimer;
	private static int facingState;
	private static int currentState;
	private static byte[] compressedData;

	/**
	 * Clips to the street so the scene cannot paint over the HUD bands, then draws layers in order
	 * so later ones cover earlier ones. The clip is reset to the full screen before the HUD icons.
	 */
	private static void render2() {
		setClip(streetBounds[0], streetBounds[1], streetBounds[2], streetBounds[3]);
		int activeSegment = activeLevelCount;
		// Columns are drawn from endColumn down to startColumn, so lower-index segments are
		// painted last and lie on top.
		int endColumn = findColumnEnd();
		int startColumn = findColumnStart();
		graphics.setColor(0x45a325);
		fillRect(streetBounds[0], streetBounds[1], streetBounds[2], streetBounds[3]);
		// The edge line is sampled at the camera's top row and at the bottom of the street;
		// toScreenX of each sample gives where the line crosses the top and bottom of the view.
		int tileX = camX >> 10;
		int tileXAlt = tileX;
		int left = tileX - interpolateX(tileX, camY >> 10);
		int right = tileXAlt - interpolateX(tileXAlt, (camY >> 10) - streetBounds[3]);
		int screenLeft = toScreenX(left);
		int screenRight = toScreenX(right);
		graphics.setColor(0xaaaaaa);
		// Grey stripes 4 pixels wide fill the area right of the lower edge point. Each stripe's
		// top follows lineY - lx, so stripe heights grow by one pixel per pixel to the right and
		// form a diagonal.
		int lineY = streetBounds[1] + streetBounds[3] + (screenRight - 4);
		for (int lx = screenRight + 1; lx < streetBounds[0] + streetBounds[2]; lx += 4) {
			fillRect(lx, lineY - lx, 4, lx - (screenRight - 4));
		}
		graphics.setColor(0x3333ff);
		// One dark blue line plus four light lines shifted 1 to 4 pixels left give a 5-pixel wide
		// edge.
		drawLine(screenLeft, streetBounds[1], screenRight, streetBounds[1] + streetBounds[3]);
		graphics.setColor(0xbbbbff);
		drawLine(screenLeft - 1, streetBounds[1], screenRight - 1, streetBounds[1] + streetBounds[3]);
		drawLine(screenLeft - 2, streetBounds[1], screenRight - 2, streetBounds[1] + streetBounds[3]);
		drawLine(screenLeft - 3, streetBounds[1], screenRight - 3, streetBounds[1] + streetBounds[3]);
		drawLine(screenLeft - 4, streetBounds[1], screenRight - 4, streetBounds[1] + streetBounds[3]);
		// The active segment and the next one get an edge bar only when selected or when they are
		// the last entry in ghostMarks.
		if (isSelectedStreet(activeLevelCount) || activeLevelCount == ghostMarks.length - 1) {
			drawSegmentEdge(activeLevelCount);
		}
		if (activeLevelCount < columnCount - 1 && (isSelectedStreet(activeLevelCount + 1) || activeLevelCount + 1 == ghostMarks.length - 1)) {
			drawSegmentEdge(activeLevelCount + 1);
		}
		// Part 1 tiles are a flat layer drawn for every visible column before any actor.
		for (int col = endColumn; col >= startColumn; col--) {
			int frameSize1 = getSegment(col).getFrameSize(1);
			for (int f = 0; f < frameSize1; f++) {
				drawTile(col, 1, f);
			}
		}
		for (int col = endColumn; col >= startColumn; col--) {
			int frameSize3 = getSegment(col).getFrameSize(3);
			// Starts at 1, so the player (actor 0) is skipped. Vehicles with nonzero state lying
			// more than 120 units left of the edge line are painted before this column's part 3
			// tiles, so those tiles cover them.
			for (int ai = actors.length - 1; ai > 0; ai--) {
				if (((Vehicle) actors[ai]).state != 0 && interpolateX(actors[ai].getScreenX(), actors[ai].getScreenY()) < -120) {
					actors[ai].redraw();
				}
			}
			for (int f = 0; f < frameSize3; f++) {
				drawTile(col, 3, f);
			}
			// The player is slotted in after the tiles of the active segment, and only if its
			// needsRedraw flag is still false.
			if (col == activeSegment && !actors[0].needsRedraw) {
				actors[0].redraw();
			}
		}
		if (columnHeights != null) {
			for (int slot = 0; slot < 10; slot++) {
				if (columnHeights[slot] != -1) {
					int labelX = toScreenX(columnWidths[slot] >> 10);
					int labelY = toScreenY(bufferSizes[slot] >> 10);
					switch (columnHeights[slot]) {
						case 0:
							// Anchor 33 is HCENTER plus BOTTOM in MIDP Graphics, so the number is
							// centred above its point.
							bonusRecord.drawString(new StringBuffer().append("").append(laneTargets[slot]).toString(), labelX, labelY, 33);
							break;
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
							chunks[slot].paint(labelX, labelY);
							break;
						default:
							break;
					}
				}
			}
		}
		// Any actor whose needsRedraw is still false is painted here, on top of all tiles.
		for (int ai = actors.length - 1; ai >= 0; ai--) {
			if (!actors[ai].needsRedraw) {
				actors[ai].redraw();
			}
		}
		setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
		setClip(0, 0, GameController.screenWidth, GameController.screenHeight);
		iconLeft.setSequence(5);
		iconLeft.paint(0, 0);
		iconLeft.setSequence(6);
		int panelX = GameController.screenWidth;
		int panelY = GameController.screenHeight - ambientOffset;
		iconLeft.paint(panelX, panelY);
		// facingState is reset on every call, and facingLeft flips it from 0 to 1. The chosen
		// state picks the corner sprite and offsets the HUD items that sit next to it.
		facingState = 0;
		if (facingLeft) {
			if (facingState == 0) {
				facingState = 1;
			} else if (facingState == 1) {
				facingState = 0;
			} else if (facingState == 2) {
				facingState = 3;
			} else if (facingState == 3) {
				facingState = 2;
			}
		}
		if (facingState == 0) {
			iconLeft.setSequence(7);
			panelX = GameController.screenWidth - iconSpacing;
			panelY = GameController.screenHeight - iconOffsetY;
		} else if (facingState == 1) {
			iconLeft.setSequence(8);
			panelX = 0;
			panelY = GameController.screenHeight - iconOffsetY;
		} else if (facingState == 2) {
			iconLeft.setSequence(10);
			panelX = GameController.screenWidth - iconSpacing;
			panelY = 0;
		} else if (facingState == 3) {
			iconLeft.setSequence(9);
			panelX = 0;
			panelY = 0;
		}
		// States 103 and 104 hide the corner sprite, and the whole HUD block below.
		if (currentState != 103 && currentState != 104) {
			iconLeft.paint(panelX, panelY);
		}
		if (currentState != 103 && currentState != 104 && endState == 0) {
			int xPos = 0;
			// A positive animationPhase draws with fontNormal, otherwise backgroundLayer. The
			// value shown is clamped at 0, so it always reads "+0" or higher.
			BitmapFont hudFont = animationPhase > 0 ? fontNormal : backgroundLayer;
			switch (difficulty) {
				case 0:
				case 2:
				case 3:
				case 4: {
					// The bottom band is split into three slots. For example, width 176,
					// blinkTimer 4, fadeTimer 30 and iconSpacing 20 give (176-8-60-20)/3 = 29, so
					// the first icon sits at x = 33.
					int slotWidth = (GameController.screenWidth - 2 * blinkTimer - 2 * fadeTimer - iconSpacing) / 3;
					xPos = blinkTimer + slotWidth;
					break;
				}
				case 1:
					xPos = (GameController.screenWidth - fadeTimer) / 2;
					break;
				default:
					break;
			}
			if (facingState == 1) {
				xPos += iconSpacing;
			}
			int iconY = GameController.screenHeight - ambientOffset / 2 - iconHeight / 2;
			iconBonus.paint(xPos, iconY);
			int textX = xPos + bobOffset;
			int textY = GameController.screenHeight - ambientOffset / 2 - bobPhase / 2;
			int shown;
			if ((shown = animationPhase) < 0) {
				shown = 0;
			}
			// Anchor 20 is TOP plus LEFT, so text starts at textX on the row derived from
			// bobPhase.
			hudFont.drawString(new StringBuffer().append("+").append(shown).toString(), textX, textY, 20);
			xPos = 0;
			hudFont = animTicks > 0 ? fontNormal : backgroundLayer;
			switch (difficulty) {
				case 0:
				case 2:
				case 3:
				case 4: {
					int slotWidth = (GameController.screenWidth - 2 * blinkTimer - 2 * fadeTimer - iconSpacing) / 3;
					// With the numbers above, the second icon sits at 4 + 58 + 30 = 92. Difficulty
					// 1 draws no second icon, and values outside 0 to 4 draw it at x = 0.
					xPos = blinkTimer + (slotWidth << 1) + fadeTimer;
				}
				// falls through to draw the second bonus icon
				default: {
					if (facingState == 1) {
						xPos += iconSpacing;
					}
					iconY = GameController.screenHeight - ambientOffset / 2 - iconHeight / 2;
					iconBonus2.paint(xPos, iconY);
					textX = xPos + bobOffset;
					textY = GameController.screenHeight - ambientOffset / 2 - bobPhase / 2;
					hudFont.drawString(new StringBuffer().append("+").append(animTicks).toString(), textX, textY, 20);
					break;
				}
				case 1:
					break;
			}
			xPos = 0;
			// The labelled block lets difficulties 1, 2 and 4 skip the lives readout. Difficulty 0
			// centres it and 3 puts it at the left margin. It shows bonusCount over lastKey.
			livesBlock: {
				switch (difficulty) {
					case 0: {
						int span = (GameController.screenWidth - 2 * blinkTimer - fadeTimer) / 2;
						xPos = blinkTimer + span;
						break;
					}
					case 1:
					case 2:
					case 4:
						break livesBlock;
					case 3:
						xPos = blinkTimer;
						break;
					default:
						break;
				}
				if (facingState == 3) {
					xPos += iconSpacing;
				}
				iconY = ambientOffset / 2 - iconHeight / 2;
				iconLives.paint(xPos + GameController.nokiaGOffset, iconY);
				textX = xPos + bobOffset;
				textY = ambientOffset / 2 - bobPhase / 2;
				fontNormal.drawString(new StringBuffer().append("").append(bonusCount).append("/").append(lastKey).toString(), textX + GameController.nokiaGOffset,
									  textY, 20);
			}
			xPos = 0;
			// Difficulties 0 and 1 end with the menu and no counter. Difficulty 2 centres a dragX
			// over lastValue readout, and 3 and 4 right-align dragX alone.
			switch (difficulty) {
				case 0:
				case 1:
					drawMenu();
					return;
				case 2: {
					int half = (GameController.screenWidth - 2 * blinkTimer - flashTimer) / 2;
					xPos = blinkTimer + half;
					break;
				}
				case 3:
				case 4:
					xPos = GameController.screenWidth - blinkTimer - flashTimer;
					break;
				default:
					break;
			}
			if (facingState == 3) {
				xPos += iconSpacing;
			}
			iconY = ambientOffset / 2 - iconHeight / 2;
			iconCounter.paint(xPos + GameController.nokiaGOffset, iconY);
			textX = xPos + bobOffset;
			textY = ambientOffset / 2 - bobPhase / 2;
			if (difficulty == 2) {
				fontNormal.drawString(new StringBuffer().append("").append(dragX).append("/").append(lastValue).toString(), textX + GameController.nokiaGOffset,
									  textY, 20);
			} else {
				fontNormal.drawString(new StringBuffer().append("").append(dragX).toString(), textX + GameController.nokiaGOffset, textY, 20);
			}
		}
		drawMenu();
	}

	/**
	 * Draws one cell of a column. Cells of type 2 stand for live WaypointObjects and are drawn
	 * through the matching object; all other cells are painted directly with the shared
	 * hudRenderer.
	 */
	private static void drawTile(int segment, int rowIndex, int colIndex) {
		int cellType;
		// The cell type comes from mapped field 22 of the cell's part entry.
		if ((cellType = getSegment(segment).getMappedValue(rowIndex, colIndex, 22)) == 2) {
			WaypointObject waypoint;
			int wpY;
			int wpX;
			// A waypoint cell with no live object, or with mapped field 24 above 0, draws nothing,
			// because the else branch is not taken.
			if ((waypoint = findObject(segment, rowIndex, colIndex)) != null &&
				getSegment(waypoint.objectType).getMappedValue(waypoint.levelId, waypoint.pathId, 24) <= 0) {
				// Culls objects above the top of the view (world Y greater than camY >> 10) or
				// more than 32 units left of it.
				if ((wpY = waypoint.getScreenY()) <= camY >> 10 && (wpX = waypoint.getScreenX()) >= (camX >> 10) - 32) {
					// The player is painted just before this waypoint when it is in the active
					// segment, is not height 26, and the player is further along both axes. This
					// way the waypoint overlaps the player.
					if (waypoint.objectType == activeLevelCount &&
						getSegment(waypoint.objectType).getPartHeight(waypoint.levelId, waypoint.pathId) != 26 &&
						!actors[0].needsRedraw && (actors[0].worldX > waypoint.worldX) && (actors[0].worldY > waypoint.worldY)) {
						actors[0].redraw();
					}
					waypoint.moveBy(toScreenX(wpX), toScreenY(wpY));
				}
				return;
			}
		} else {
			int seg = segment;
			int cellY;
			int cellX;
			// Static cells use a wider left margin of 65 units than waypoints (32) before culling.
			if ((cellY = getCellY(segment, rowIndex, colIndex)) <= camY >> 10 &&
				(cellX = getCellX(seg, rowIndex, colIndex)) >= (camX >> 10) - 65 &&
				getSegment(seg).getMappedValue(rowIndex, colIndex, 24) <= 0) {
				int segIndex = seg;
				ShapeDataReader shape;
				int flag = (shape = getSegment(seg)).getPartRef(rowIndex, colIndex);
				// Type 3 cells in segments without a paper route switch to sprite variant 2,
				// matching what buildLayer loads for them.
				if (cellType == 3) {
					if (!hasPaperRoute(segIndex)) {
						flag = 2;
					}
				}
				hudRenderer.setIndices(shape.getPartHeight(rowIndex, colIndex), flag);
				// The sequence id is the short at offset 5 of the cell's part data, and the low
				// four bits of its first byte are passed as the last argument.
				hudRenderer.startSequence(shape.readShort(shape.getPartPosition(rowIndex, colIndex) + 5), true, shape.data[shape.getPartPosition(rowIndex, colIndex)] & 15);
				hudRenderer.paint(toScreenX(cellX), toScreenY(cellY));
			}
		}
		return;
	}

	/**
	 * Returns the first segment whose Y range contains worldX, or the last column if none does.
	 * The range runs from columnOffsets2[seg] minus the shape's bounds[3] up to
	 * columnOffsets2[seg]; for example, offset 1000 and height 300 match 700 to 1000 inclusive.
	 */
	public static int findSegment(int worldX) {
		int segment = columnCount - 1;
		// Allocated on every call, so frequent calls add garbage.
		int[] bounds = new int[4];
		for (int seg = 0; seg < columnOffsets2.length; seg++) {
			getSegment(seg).readBounds(bounds);
			if (worldX <= columnOffsets2[seg] && worldX >= columnOffsets2[seg] - bounds[3]) {
				segment = seg;
				break;
			}
		}
		return segment;
	}

	public static ShapeDataReader getSegment(int index) {
		// Two-level lookup: a segment index picks a shape slot in ghostMarks, which picks the
		// shape in hudItems.
		return hudItems[ghostMarks[index]];
	}

	public static int getPlayerX () {
		return actors[0].worldX;
	}

	public static int getPlayerY () {
		return actors[0].worldY;
	}

	public static int getPlayerZ () {
		return actors[0].worldZ;
	}

	/**
	 * World X grows to the right on screen.
	 */
	public static int toScreenX(int x) {
		return x - (camX >> 10) + streetBounds[0];
	}

	/**
	 * World Y is inverted: a larger Y is higher on screen, and y = camY >> 10 lands on the top
	 * edge of the street.
	 */
	public static int toScreenY(int y) {
		return (camY >> 10) - y + streetBounds[1];
	}

	/**
	 * Accepts points up to half the street width beyond the left edge and half a width below the
	 * bottom, but none above the top or right of the right edge. With width 176 and x origin 0,
	 * screenX from -88 to 176 passes.
	 */
	public static boolean isOnScreen(int worldX, int worldY) {
		int margin = streetBounds[2] / 2;
		int screenX = toScreenX(worldX);
		int screenY = toScreenY(worldY);
		if (streetBounds[0] - margin <= screenX && screenX <= streetBounds[0] + streetBounds[2] && streetBounds[1] <= screenY &&
			screenY <= streetBounds[1] + streetBounds[3] + margin) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For example, screen height 208, hudTop 20 and ambientOffset 30 give a street 158 pixels
	 * high, starting at y = 20.
	 */
	private static void updateViewport() {
		streetBounds[0] = 0;
		streetBounds[1] = hudTop;
		streetBounds[2] = GameController.screenWidth;
		streetBounds[3] = GameController.screenHeight - ambientOffset - hudTop;
		return;
	}

	/**
	 * Mirrors buildLayer: it unloads the groups of every part except part 0, then the four fixed
	 * groups, then drops each shape's data and tables. Only shapes that are not null are touched,
	 * and hudItems is nulled even when it was already null.
	 */
	private static void unloadAll() {
		int seg, partIdx, partEntry;
		ShapeDataReader shape;
		if (hudItems != null) {
			for (seg = 0; seg < columnCount; seg++) {
				// Collection runs before each segment to free memory between unloads.
				GameController.collectGarbage();
				shape = getSegment(seg);
				for (partIdx = 0; partIdx < shape.getPartCount(); partIdx++) {
					for (partEntry = 0; partEntry < shape.getFrameSize(partIdx); partEntry++) {
						if (partIdx != 0) {
							unloadGroupEntry(shape.getPartHeight(partIdx, partEntry), shape.getPartRef(partIdx, partEntry));
						}
					}
				}
			}
			unloadGroupEntry(25, 1);
			unloadGroupEntry(25, 2);
			unloadGroupEntry(26, 2);
			unloadGroupEntry(26, 1);
			for (seg = 0; seg < hudItems.length; seg++) {
				if (hudItems[seg] != null) {
					shape = hudItems[seg];
					int[] ids = {
							shape.resourceId
					};
					shape.data = null;
					// The shape's resourceId is passed as a one-element array.
					removeAll(ids);
					shape.offsets = null;
					shape.partOffsets = null;
					shape.partIndexBase = null;
					shape.partPositions = null;
					shape.partSizes = null;
				}
			}
		}
		hudItems = null;
		ghostMarks = null;
		if (objects != null) {
			for (seg = 0; seg < objects.length; seg++) {
				objects[seg] = null;
			}
		}
		objects = null;
		return;
	}

	/**
	 * World X of a cell is its part value shifted by the segment's start distance.
	 */
	public static int getCellX(int segment, int rowIndex, int colIndex) {
		return getSegment(segment).getPartValue(rowIndex, colIndex) +
			   levelStartDist[segment];
	}

	/**
	 * World Y of a cell is the segment's base Y minus the short at offset 2 of the cell's part
	 * data, so cells with larger offsets lie lower.
	 */
	public static int getCellY(int segment, int rowIndex, int colIndex) {
		int baseY = columnOffsets2[segment];
		ShapeDataReader shape = getSegment(segment);
		return baseY - shape.readShort(shape.getPartOffset(rowIndex, colIndex) + 2);
	}

	/**
	 * Loads the sprite group of every part entry in every segment, plus fixed groups 25 and 26 in
	 * two variants each. For part 0, only the first entry met across all segments is loaded,
	 * because hasFirst stays at 1 afterwards.
	 */
	private static void buildLayer() {
		int seg, partIdx, partEntry, hasFirst = 0;
		int flag;
		ShapeDataReader shape;
		for (seg = 0; seg < columnCount; seg++) {
			GameController.collectGarbage();
			new StringBuffer().append("seg ").append(seg).append(":").append(Runtime.getRuntime().freeMemory() >> 10).append(" K free").toString();
			shape = getSegment(seg);
			for (partIdx = 0; partIdx < shape.getPartCount(); partIdx++) {
				for (partEntry = 0; partEntry < shape.getFrameSize(partIdx); partEntry++) {
					flag = shape.getPartRef(partIdx, partEntry);
					// Same variant rule as drawTile: type 3 cells without a paper route load
					// variant 2.
					if (shape.getMappedValue(partIdx, partEntry, 22) == 3 && !hasPaperRoute(seg)) {
						flag = 2;
					}
					if (partIdx != 0 || hasFirst == 0) {
						loadGroup(shape.getPartHeight(partIdx, partEntry), flag);
					}
					if (partIdx == 0) {
						hasFirst = 1;
					}
				}
			}
		}
		loadGroup(25, 1);
		loadGroup(25, 2);
		loadGroup(26, 2);
		loadGroup(26, 1);
		return;
	}

	/**
	 * Creates WaypointObjects for the type 2 parts of one segment. Cells are filtered by day
	 * variant, pickup quotas and segment flags, and cells that already have an object are skipped.
	 */
	private static void loadObjectsForSegment(int seg) {
		new StringBuffer().append("loadObjectsForNextSegment(").append(seg).append(")").toString();
		int row, col, slot = 0;
		int keyCount = 0;
		for (row = 0; row < getSegment(seg).getPartCount(); row++) {
			for (col = 0; col < getSegment(seg).getFrameSize(row); col++) {
				if (getSegment(seg).getPartType(row, col) == 2) {
					int kind;
					int variant;
					ShapeDataReader shape = getSegment(seg);
					int row2 = row;
					int col2 = col;
					// In gameMode2 the flag field depends on classicDayCount: days 0 to 5 map to
					// fields 12, 11, 17, 16, 15 and 14, and later days use 13. Outside that mode,
					// field 13 is always used.
					if (gameMode2 != 0) {
						switch (classicDayCount) {
							case 0:
								variant = 12;
								break;
							case 1:
								variant = 11;
								break;
							case 2:
								variant = 17;
								break;
							case 3:
								variant = 16;
								break;
							case 4:
								variant = 15;
								break;
							case 5:
								variant = 14;
								break;
							default:
								variant = 13;
								break;
						}
					} else {
						variant = 13;
					}
					if (shape.getMappedValue(row2, col2, variant) == 1) {
						// Cells with a kind in field 18 appear only at difficulty 3. Kinds 2 and 3
						// are dropped while their quota is above 0, and kind 5 cells stop once
						// keyCount passes getQuota(1).
						if ((kind = getSegment(seg).getMappedValue(row, col, 18)) > 0) {
							if (difficulty != 3) {
								continue;
							}
							switch (kind) {
								case 2:
								case 3:
									if (getQuota(kind) > 0) {
										continue;
									}
									break;
								case 5:
									keyCount++;
									if (keyCount > getQuota(1)) {
										continue;
									}
									break;
								default:
									break;
							}
						}
						if (getSegment(seg).getMappedValue(row, col, 22) == 2) {
							int subKind = getSegment(seg).getMappedValue(row, col, 7);
							int subType;
							// Subtype 4 needs segmentFlagA and subtype 3 needs segmentFlagB. An
							// index outside 0 to columnCount - 1 counts as unset and drops the
							// cell.
							if ((subType = getSegment(seg).getMappedValue(row, col, 0)) == 4) {
								if (!(seg >= 0 && seg < columnCount ? segmentFlagA[seg] : false)) {
									continue;
								}
							}
							if (subType == 3) {
								if (!(seg >= 0 && seg < columnCount ? segmentFlagB[seg] : false)) {
									continue;
								}
							}
							int found = 0;
							// slot is not reset between cells, so the scan resumes after the last
							// filled slot. It stops at the first empty slot or at an object
							// already made for this segment, row and column, which prevents
							// duplicates.
							while (objects[slot] != null) {
								if (objects[slot].objectType == seg && objects[slot].levelId == row && objects[slot].pathId == col) {
									found = 1;
									break;
								}
								slot++;
								if (slot >= objects.length) {
									continue;
								}
							}
							if (found == 0) {
								int flag = getSegment(seg).getPartRef(row, col);
								if (subKind == 3) {
									if (!hasPaperRoute(seg)) {
										flag = 2;
									}
								}
								// Subkind 2 always overrides the flag: variant 1 without a paper
								// route, 0 with one.
								if (subKind == 2) {
									if (!hasPaperRoute(seg)) {
										flag = 1;
									} else {
										flag = 0;
									}
								}
								objects[slot] = new WaypointObject(getSegment(seg).getPartHeight(row, col), flag, seg, row, col);
							}
						}
					}
				}
			}
		}
		return;
	}

	/**
	 * Clears objects for which isType matches first - 1 or last + 1, the segments just outside the
	 * given range.
	 */
	private static void removeObjects(int first, int last) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null && (objects[i].isType(first - 1) || objects[i].isType(last + 1))) {
				objects[i] = null;
			}
		}
		return;
	}

	private static void updateObjects(int ticks) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				// While a menu is active, objects are frozen and their needsRedraw flag is cleared
				// instead of being updated.
				if (isMenuActive() == false) {
					objects[i].update(ticks);
				} else {
					objects[i].needsRedraw = false;
				}
			}
		}
		return;
	}

	/**
	 * Uses fixed-point X, with the screen height scaled by 1024 as the distance unit. The window
	 * reaches a full screen height ahead of the player and a quarter behind, bounds excluded; for
	 * height 208 that is 212992 ahead and 53248 behind.
	 */
	public static boolean isNearPlayer(int worldX) {
		if (worldX < actors[0].worldX + (GameController.screenHeight << 10) &&
			worldX > actors[0].worldX - (GameController.screenHeight << 10) / 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Linear search by segment, row and column; returns null when no live object matches.
	 */
	private static WaypointObject findObject(int seg, int row, int col) {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				GameObject candidate;
				if (((seg == (candidate = objects[i]).objectType) && row == candidate.levelId && col == candidate.pathId) != false) {
					return objects[i];
				}
			}
		}
		return null;
	}

	/**
	 * Writes the world point of the part 2 entry whose field 10 is 3. If several match the last
	 * wins, and point is left untouched when none does.
	 */
	public static void getSegmentPoint(int seg, int[] point) {
		ShapeDataReader shape = getSegment(seg);
		for (int part = 0; part < shape.getFrameSize(2); part++) {
			if (shape.getMappedValue(2, part, 10) == 3) {
				point[0] = getCellX(seg, 2, part);
				point[1] = getCellY(seg, 2, part);
			}
		}
	}

	/**
	 * Returns the Y of the field 10 type 4 marker in the last column, or that column's base Y when
	 * it has none.
	 */
	private static int findExitX() {
		ShapeDataReader shape = getSegment(columnCount - 1);
		for (int i = 0; i < shape.getFrameSize(2); i++) {
			if (shape.getMappedValue(2, i, 10) == 4) {
				return getCellY(columnCount - 1, 2, i);
			}
		}
		return columnOffsets2[columnCount - 1];
	}

	/**
	 * Scans segments in order and returns the Y of the first type 5 marker, or -1 if there is
	 * none.
	 */
	private static int findStartX() {
		for (int seg = 0; seg < columnCount; seg++) {
			ShapeDataReader shape = getSegment(seg);
			for (int part = 0; part < shape.getFrameSize(2); part++) {
				if (shape.getMappedValue(2, part, 10) == 5) {
					return getCellY(seg, 2, part);
				}
			}
		}
		return -1;
	}

	/**
	 * Like findStartX but for type 6 markers. The -1 result is what drawSegmentEdge tests for
	 * through checkpointX.
	 */
	private static int findCheckpointX() {
		for (int seg = 0; seg < columnCount; seg++) {
			ShapeDataReader shape = getSegment(seg);
			for (int part = 0; part < shape.getFrameSize(2); part++) {
				if (shape.getMappedValue(2, part, 10) == 6) {
					return getCellY(seg, 2, part);
				}
			}
		}
		return -1;
	}

	// Horizontal offset of a point from the street edge line of the active segment
	public static int interpolateX(int x, int y) {
		int x1 = 1;
		int y1 = 1;
		int x0 = 0;
		int y0 = 0;
		int part;
		ShapeDataReader shape = getSegment(activeLevelCount);
		for (part = 0; part < shape.getFrameSize(2); part++) {
			int partType;
			if ((partType = shape.getMappedValue(2, part, 10)) == 1) {
				x1 = getCellX(activeLevelCount, 2, part);
				y1 = getCellY(activeLevelCount, 2, part);
			}
			if (partType == 2) {
				x0 = getCellX(activeLevelCount, 2, part);
				y0 = getCellY(activeLevelCount, 2, part);
			}
		}
		return x - x0 - ((x1 - x0) * (y - y0)) / (y1 - y0);
	}

	/**
	 * Segment 0 gets no edge. Middle segments get an 80-unit bar placed 147 units above the
	 * previous segment's base Y. The last segment greys everything above bestScore2, and adds a
	 * checkpoint bar and fill when checkpointX is not -1.
	 */
	private static void drawSegmentEdge(int seg) {
		int edgeX;
		int barH;
		int barY;
		if (seg > 0) {
			if (seg != columnCount - 1) {
				edgeX = columnOffsets2[seg - 1] + 147;
				// -interpolateX(0, y) is the edge line's X at height y, so the bar ends where it
				// meets the street edge.
				drawBar(toScreenX(-interpolateX(0, edgeX)), toScreenY(edgeX), 80, false);
			} else {
				int bestPos = bestScore2;
				edgeX = -interpolateX(0, bestPos);
				graphics.setColor(0xaaaaaa);
				fillRect(streetBounds[0], streetBounds[1], streetBounds[2], toScreenY(bestPos) - streetBounds[1]);
				graphics.setColor(0xbbbbff);
				fillRect(streetBounds[0], toScreenY(bestPos) - 3, toScreenX(edgeX), 2);
				if (checkpointX != -1) {
					drawBar(toScreenX(-interpolateX(0, checkpointX)), toScreenY(checkpointX), checkpointX - deliveryCount, true);
					barH = toScreenY(checkpointX) - streetBounds[1];
					// The fill starts at the bestScore2 line but never above the street top. Its
					// height is capped at the street height.
					barY = toScreenY(bestPos) < streetBounds[1] ? streetBounds[1] : toScreenY(bestPos);
					if (barH > streetBounds[3]) {
						barH = streetBounds[3];
					}
					graphics.setColor(0x997788);
					fillRect(streetBounds[0], barY, streetBounds[2], barH);
				}
			}
		}
		return;
	}

	/**
	 * Grey body below a 2-pixel light top strip and a 1-pixel dark line. With toRight the top
	 * strip spans the full width; otherwise it stops 2 pixels short of endX.
	 */
	private static void drawBar(int endX, int barY, int barH, boolean toRight) {
		graphics.setColor(0xaaaaaa);
		fillRect(streetBounds[0], barY + 2, streetBounds[2], barH - 2);
		graphics.setColor(0xbbbbff);
		int rightX = toRight ? streetBounds[0] + streetBounds[2] : endX;
		fillRect(streetBounds[0], barY, rightX - 2, 2);
		fillRect(streetBounds[0], barY + barH, endX - barH, 2);
		graphics.setColor(0x3333ff);
		fillRect(streetBounds[0], barY, rightX, 1);
		return;
	}

	/**
	 * Type 1 objects in state 5 or 3 are removed. Type 2 objects in state 5 are put back at their
	 * cell, at height queryLevel(23) scaled by 1024, and their state, timer and activation flag
	 * are reset so they can be used again.
	 */
	public static void updateDynamicObjects() {
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] != null) {
				WaypointObject wp;
				if ((((wp = objects[i]).queryLevel(0) == 1) && (wp.state == 5 || wp.state == 3))) {
					objects[i] = null;
				} else {
					WaypointObject moving;
					if ((moving = objects[i]).queryLevel(0) == 2 && moving.state == 5) {
						int scaled = moving.queryLevel(23) << 10;
						int cellX = getCellX(moving.objectType, moving.levelId, moving.pathId);
						int cellY = getCellY(moving.objectType, moving.levelId, moving.pathId);
						moving.setPosition3(screenToWorldX(cellX, cellY, scaled), screenToWorldY(cellX, cellY, scaled), scaled);
						moving.state = 0;
						moving.timer = 0;
						moving.activated = false;
					}
				}
			}
		}
		return;
	}

	// Flag bits start after a four-byte header
	private static boolean isBitSet(byte[] bytes, int bit) {
		// For example, bit 11 reads byte 4 + 1 = 5 with mask 1 << 3 = 8.
		if ((bytes[4 + bit / 8] & 1 << bit % 8) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private static int readShort(byte[] bytes) {
		// Big-endian, unsigned: bytes 2 and 3 holding 0x01 and 0x02 give 258, and the mask keeps
		// results in 0 to 65535.
		return 0xffff & (short) (bytes[2] << 8 & 0xff00 | bytes[3] & 0xff);
	}
}
