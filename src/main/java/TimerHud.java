/**
 * Draws a timed summary screen: a diagonal stack of segments whose frames reveal or blink over
 * time, dotted edges, and the street or day title. start() resets the millisecond timer, advance()
 * accumulates it, and paint() draws from its value. isFinished() becomes true once 4000 ms have
 * passed, and finish() jumps straight there. mode 0 reveals the segments progressively, while mode
 * 1 blinks the segments that changed.
 */
public class TimerHud
{
	private static BitmapFont screen;
	private static FrameAnimator drawer;
	private static int timer;
	public static boolean visible;
	public static int mode;
	/**
	 * Each further segment is drawn 4 pixels left of and 8 pixels below the one before it.
	 */
	private static int segmentDx = -4;
	private static int segmentDy = 8;

	public static void init()
	{
		SpriteArchive.loadArchetypeCharacter2(3, 0);
		drawer = new FrameAnimator(3, 0);
	}

	public static void start(BitmapFont screen)
	{
		TimerHud.screen = screen;
		visible = true;
		// && binds tighter than ||, so mode 0 applies to level type 0, or to level type 3 on
		// classic day 0.
		if (GameData.getLevelType() == 0 || GameData.getLevelType() == 3 && GameData.getCurrentClassicDay() == 0)
		{
			mode = 0;
		}
		else
		{
			mode = 1;
		}
		timer = 0;
		// Physics.seedTime() is called once for each start().
		Physics.seedTime();
	}

	public static void onHide()
	{
	}

	public static void advance(int delta)
	{
		timer += delta;
	}

	public static void paint()
	{
		if (!visible)
		{
			return;
		}
		ClipStack.clear(3325781);
		drawSegments();
		int height = screen.getHeight();
		screen.draw(ResourceLoader.getString(GameData.getTextId(GameData.getMode(), GameData.getCurrentStreet())), height, height, 20);
		if (GameData.getMode() == 1)
		{
			screen.draw(ResourceLoader.getString(GameData.getDayName()), height, height + screen.getHeight(), 20);
		}
	}

	public static void drawSegments()
	{
		int count = GameData.getNumberOfSegments();
		int minWidth = 20;
		int minHeight = 20;
		// Centres the whole stack. For example, 5 segments give spanX = 20 + 16 = 36 and spanY =
		// 20 + 32 = 52. On a 240 by 320 screen that gives baseX = 240 - 102 = 138 and baseY = 134.
		int spanX = minWidth - segmentDx * (count - 1);
		int spanY = minHeight + segmentDy * (count - 1);
		int baseX = DeviceController.screenWidth - (DeviceController.screenWidth - spanX) / 2;
		int baseY = (DeviceController.screenHeight - spanY) / 2 + 0;
		int x = baseX;
		int y = baseY;
		// The first pass draws frame 0 behind every position. The second pass then overlays each
		// segment's own frame along the same path.
		for (int segment = count - 1; segment >= 0; segment--)
		{
			drawer.start(0);
			drawer.drawAt(x, y);
			drawEdge(x, y);
			x += segmentDx;
			y += segmentDy;
		}
		int segX = baseX;
		int segY = baseY;
		for (int segment = count - 1; segment >= 0; segment--)
		{
			drawSegment(segment, segX, segY);
			drawEdge(segX, segY);
			segX += segmentDx;
			segY += segmentDy;
		}
		int labelY = (DeviceController.screenHeight + segY) / 2;
		if (labelY > DeviceController.screenHeight - screen.getHeight())
		{
			labelY = DeviceController.screenHeight - screen.getHeight();
		}
		int labelX = (DeviceController.screenWidth - KeyInput.softKeyImage.getWidth() + segX) / 2;
		if (mode == 0)
		{

			// Mode 0 shows the first label up to 1800 ms and the second from 2000 to 3600 ms.
			// After 4000 ms a centred prompt blinks, visible while timer % 1500 exceeds 500, which
			// is two thirds of each 1.5 s cycle.
			if (timer <= 1800)
			{
				screen.draw(ResourceLoader.getString(570360190), labelX, labelY, 3);
			}
			else if (timer > 2000 && timer <= 3600)
			{
				screen.draw(ResourceLoader.getString(570360191), labelX, labelY, 3);
			}
			else if (timer > 4000 && timer % 1500 > 500)
			{
				screen.draw(ResourceLoader.getString(570360282), DeviceController.screenWidth / 2, labelY, 17);
			}
		}
		else if (timer > 400)
		{
			if (timer <= 3600)
			{
				if (GameData.hasLostSubscriber())
				{
					screen.draw(ResourceLoader.getString(570360192), labelX, labelY, 3);
				}
				else if (GameData.hasGainedSubscriber())
				{
					screen.draw(ResourceLoader.getString(570360193), labelX, labelY, 3);
				}
			}
			else if (timer > 4000 && timer % 1500 > 500)
			{
				screen.draw(ResourceLoader.getString(570360282), DeviceController.screenWidth / 2, labelY, 17);
			}
		}
	}

	public static void drawSegment(int segment, int x, int y)
	{
		int frame = segmentFrame(segment);
		if (frame == -1)
		{
			return;
		}
		// Frames other than the two end frames are nudged by a Physics.hashMod offset computed
		// from the position.
		if (frame != 1 && frame != 2)
		{
			x -= Physics.hashMod(x, y, 1);
			y -= Physics.hashMod(y, x, 1);
		}
		drawer.start(frame);
		drawer.drawAt(x, y);
	}

	/**
	 * Scatters frame 6 dots every 30 pixels, first left of the segment and then from 10 pixels
	 * right of it to 10 pixels from the screen edge. For example, a span of 138 gives (102 - 10) /
	 * 30 = 3 dots on the left and (230 - 148) / 30 = 2 on the right.
	 */
	public static void drawEdge(int span, int baseY)
	{
		int startX = 0 + 10;
		int spanW = span - segmentDx - 40;
		int step = 30;

		int fromY = baseY + segmentDy;
		for (int side = 0; side < 2; side++)
		{
			int count = (spanW - startX) / step;
			for (int k = 0; k < count; k++)
			{
				int x0 = startX + 10 + k * step;
				int y0 = fromY;
				int dotX = x0 + Physics.hashMod(x0, y0, step);
				int dotY = y0 + Physics.hashMod(dotX, y0, segmentDy);
				drawer.start(6);
				drawer.drawAt(dotX, dotY);
			}
			startX = span + 10;
			spanW = DeviceController.screenWidth - 10;
		}
	}

	/**
	 * Returns -1 for nothing to draw. The last segment always gets frame 1 and segment 0 gets
	 * frame 2. Otherwise subscribers get 3 and unsubscribed segments get 4, and the initial value
	 * of 5 or -1 applies only when neither case holds.
	 */
	private static int segmentFrame(int segment)
	{
		int frame;
		if (GameData.isSpecialSegment(segment))
		{
			frame = 5;
		}
		else
		{
			frame = -1;
		}
		if (segment == GameData.getNumberOfSegments() - 1)
		{
			frame = 1;
		}
		else if (segment == 0)
		{
			frame = 2;
		}
		else if (GameData.isSubscriber(segment))
		{
			if (mode == 0)
			{
				// In mode 0 subscriber segments appear over the first 2000 ms. For example, with
				// 10 segments at 1000 ms, segments up to index 5 are shown.
				if (segment > (GameData.getNumberOfSegments() * timer) / 2000)
				{
					frame = -1;
				}
				else
				{
					frame = 3;
				}
			}
			else
			{
				frame = 3;
				if (GameData.isGainedSubscriber(segment))
				{
					// A gained segment shows frame 4 for the first 400 ms and then alternates
					// every 250 ms until 4000 ms.
					if (timer < 400)
					{
						frame = 4;
					}
					else if (timer < 4000 && timer % 500 < 250)
					{
						frame = 4;
					}
				}
			}
		}
		else if (GameData.isUnsubscribed(segment))
		{
			if (mode == 0)
			{
				// Unsubscribed segments are revealed in the same way, but during the window from
				// 2000 to 4000 ms.
				if (segment > (GameData.getNumberOfSegments() * (timer - 2000)) / 2000)
				{
					frame = -1;
				}
				else
				{
					frame = 4;
				}
			}
			else
			{
				frame = 4;
				if (GameData.isLostSubscriber(segment))
				{
					if (timer < 400)
					{
						frame = 3;
					}
					else if (timer < 4000 && timer % 500 < 250)
					{
						frame = 3;
					}
				}
			}
		}
		return frame;
	}

	public static boolean isFinished()
	{
		return timer > 4000;
	}

	public static void finish()
	{
		timer = 4001;
	}
}
