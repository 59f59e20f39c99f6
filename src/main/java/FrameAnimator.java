/**
 * Plays sprite animation sequences from the {@link SpriteArchive} tables.
 * One instance per rendered object; call {@link #play}, {@link #advance},
 * then {@link #draw} (or {@link #drawAt}) each tick.
 */
public class FrameAnimator {
	/**
	 * Subtracted from a sprite id that has no backing image to index rectIds; id 270 reads
	 * rectIds[4].
	 */
	private static final short SPRITE_RECT_BASE = 266;

	/** Index into {@link SpriteArchive} animation data for this object. */
	int kind;
	/** Character variant / colour set. */
	int variant;
	/** Current animation sequence id (-1 = none). */
	int sequence;
	/** Transform flags applied to each sprite. */
	int flags;
	/** Screen-space position offset. */
	int offsetX;
	int offsetY;
	/** Per-frame duration in ticks for the current animation. */
	int[] frameTicks;
	/** If true the animation loops; if false it holds the last frame. */
	private boolean looping;
	/** Playback direction (+1 forward, -1 reverse). */
	private int direction;
	/** Current playback position within the animation, in ticks. */
	private int tick;
	/** Tick boundaries of the current frame: [start, end]. */
	private int segmentStart;
	private int segmentEnd;
	/** Number of frames in the current animation. */
	private int frameCount;
	/** Index of the current frame. */
	private int frameIndex;
	/** Total length of the animation in ticks. */
	private int cycleLength;
	/** Screen-space bounding box [minX,minY,maxX,maxY,w,h]. */
	public static int[] bounds = new int[6];
	/** Reusable 1-element sprite reference for single-sprite rendering. */
	static short[][] cellA = new short[1][3];
	/** Reusable 2-element sprite reference for mapped sprite pairs. */
	static short[][] cellB = new short[2][3];
	private FrameOverlay overlay = null;
	private int speed;
	private boolean paused;

	/** Creates an animator with kind 0 and variant 0. */
	public FrameAnimator() {
		this(0, 0);
	}

	/**
	 * @param kind    root animation slot
	 * @param variant colour / palette variant
	 */
	public FrameAnimator(int kind, int variant) {
		setType(kind, variant);
		speed = 100;
		paused = false;
		sequence = -1;
	}

	public void setType(int kind, int variant) {
		this.kind = kind;
		this.variant = variant;
	}

	/** Changes the colour variant without restarting the animation. */
	public void setVariant(int variant) {
		this.variant = variant;
	}

	/**
	 * Begins playing a sequence forwards with the current looping setting and
	 * transform flags.
	 */
	public void start(int sequence) {
		// Keeps the looping setting and transform flags left by the previous play call, and always
		// restarts forwards from frame 0.
		play(sequence, looping, flags);
	}

	/** Starts a sequence with the given looping setting. */
	public void startLooping(int sequence, boolean looping) {
		play(sequence, looping, flags);
	}

	/**
	 * Starts a sequence, resets playback state, and sets the transform flags.
	 *
	 * @param sequence animation sequence id
	 * @param looping  whether it should repeat when it reaches the end
	 * @param flags    initial transform flags
	 */
	public void play(int sequence, boolean looping, int flags) {
		this.sequence = sequence;
		// Each sequence needs at least one frame, because resetFrame reads frameTicks[0] or the
		// last entry.
		frameTicks = SpriteArchive.animDurations[kind][this.sequence];
		frameCount = frameTicks.length;
		// Sum of the frame durations; frames {3,5,2} give a cycle of 10 ticks.
		cycleLength = 0;
		for (int i = 0; i < frameCount; i++)
			cycleLength += frameTicks[i];
		setLooping(looping);
		// Must run after cycleLength is summed: rewinding reads it, and tick starts at the rewound
		// frame's segmentStart.
		setDirection(1);
		setTransform(flags);
	}

	/** Updates the transform flags that {@link #render} applies to every sprite. */
	public void setTransform(int flags) {
		ensureState();
		this.flags = flags;
	}

	/**
	 * Advances playback by {@code dt} ticks.
	 *
	 * @return {@code true} if a non-looping animation just reached its end this
	 *         call
	 */
	public boolean advance(int dt) {
		if (sequence == -1)
			return false;
		ensureState();
		if (isFinished() || dt == 0)
			return false;

		// dt may cover several frames at once; the loop below walks the frames until tick is
		// inside one.
		tick += direction * (dt);

		// Frames {3,5,2}, tick 2, dt 7: tick becomes 9, frames 0 and 1 are passed, and the loop
		// stops on frame 2 with segmentEnd 10.
		while (true) {
			// In reverse, segmentEnd is the lower tick bound of the frame, so the test flips to
			// <=.
			boolean reachedSegmentEnd = (direction > 0 && tick >= segmentEnd) || (direction < 0 && tick <= segmentEnd);
			if (!reachedSegmentEnd)
				return false;

			// Are we on the last frame in the current direction?
			boolean onBoundaryFrame = frameIndex == (direction > 0 ? frameCount - 1 : 0);
			if (onBoundaryFrame) {
				if (looping) {
					// Wrapping keeps the overshoot; cycle 10 and tick 12 continue from tick 2 on
					// frame 0. A dt longer than a whole cycle wraps more than once.
					tick -= direction * cycleLength;
					resetFrame(direction);
				} else {
					// Clamp to the boundary of the animation.
					tick = (direction > 0) ? cycleLength : 0;
					// Tick now equals the last frame's segmentEnd, so isFinished turns true and
					// later calls return false.
					return true;
				}
			} else {
				frameIndex += direction;
				segmentStart = segmentEnd;
				// Reverse playback subtracts, so segmentEnd keeps falling toward 0.
				segmentEnd += direction * frameTicks[frameIndex];
			}
		}
	}

	/** Draws the current animation frame at the current screen offset. */
	public void draw() {
		if (sequence == -1)
			return;
		render(0);
	}

	/** Draws the current animation frame at (x, y). */
	public void drawAt(int x, int y) {
		if (sequence == -1)
			return;
		// The offsets are shifted only for this draw and restored afterwards, so the stored offset
		// is unchanged by drawAt.
		offsetX += x;
		offsetY += y;
		draw();
		offsetX -= x;
		offsetY -= y;
	}

	/**
	 * Measures the current frame's bounding box into {@link #bounds} without
	 * drawing.
	 */
	public void measureBounds() {
		if (sequence == -1)
			return;
		ensureState();
		// Sentinel values let render() accumulate min/max correctly.
		bounds[0] = Integer.MAX_VALUE;
		bounds[1] = Integer.MAX_VALUE;
		bounds[2] = Integer.MIN_VALUE;
		bounds[3] = Integer.MIN_VALUE;
		render(2); // mode 2 = measure
		bounds[4] = bounds[2] - bounds[0]; // width
		bounds[5] = bounds[3] - bounds[1]; // height
	}

	/**
	 * Sets whether the animation loops, preserving the current playback position.
	 */
	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * True when the animation has stopped advancing (non-looping and at its end).
	 */
	public boolean isFinished() {
		ensureState();
		// Needs tick to equal segmentEnd exactly, which only the clamp in advance guarantees.
		return !looping && frameIndex == (direction > 0 ? frameCount - 1 : 0) && tick == segmentEnd;
	}

	// ---- private ----

	/** Does nothing. */
	private void ensureState() {
	}

	/**
	 * Draws (or measures) the current frame.
	 *
	 * <p>
	 * {@code mode}: 0 = draw sprites, 2 = measure bounds; 1 and 3 do nothing.
	 * </p>
	 */
	private void render(int mode) {
		SpriteArchive.markUsed(kind, variant);
		short root = SpriteArchive.animSprites[kind][sequence][frameIndex];

		// Single pass over the frame's layer stack.
		for (int pass = 0; pass >= 0; pass--) {
			short sprite = root;
			// Base offset of the layer stack.
			int cx = 0;
			int cy = 0;

			// Layers are drawn from the highest index down to 0, so layer 0 is drawn last.
			int layerCount = SpriteArchive.layerTypes[kind][sprite];
			for (int layer = layerCount - 1; layer >= 0; layer--) {
				short spriteId = SpriteArchive.layerSprites[kind][sprite][layer];

				// Resolve any colour-variant sprite mapping for this character flag.
				short[][] cells; // the sprite(s) to blit for this layer
				// -1 means this variant has no sprite remapping.
				byte charFlag = SpriteArchive.characterFlags[kind][variant];
				if (charFlag == -1) {
					// No flag-based remapping; use as-is.
					setCell(cellA[0], spriteId, (short) 0, (short) 0);
					cells = cellA;
				} else {
					// spritemapFrom[charFlag] must be sorted ascending, since the lookup is a
					// binary search.
					int mapIdx = indexOfSorted(SpriteArchive.spritemapFrom[charFlag], spriteId);
					if (mapIdx == -1) {
						setCell(cellA[0], spriteId, (short) 0, (short) 0);
						cells = cellA;
					} else {
						short replacement = SpriteArchive.spritemapTo[charFlag][mapIdx];
						int dx = 0;
						int dy = 0;

						int replacementMode = 0;

						if (replacementMode == 0) {
							setCell(cellA[0], replacement, (short) dx, (short) dy);
							cells = cellA;
						} else {
							// Draw the base sprite and its replacement in the order given by the mode.
							int first = (replacementMode == 1) ? 0 : 1;
							setCell(cellB[first], spriteId, (short) 0, (short) 0);
							setCell(cellB[1 - first], replacement, (short) dx, (short) dy);
							cells = cellB;
						}
					}
				}

				// Blit each cell (one cell for normal layers, two for mapped pairs).
				for (int c = 0; c < cells.length; c++) {
					spriteId = cells[c][0];
					// Layer offset packed as (dx << 16) | dy.
					int packed = SpriteArchive.layerOffsets[kind][sprite][layer];
					// The short cast sign-extends each half; packed 0x0005FFFE gives dx 5 and dy
					// -2.
					int lx = cx + (short) (packed >> 16) + cells[c][1];
					int ly = cy + (short) (packed & 0xFFFF) + cells[c][2];

					int size = SpriteArchive.getImageSize(spriteId);
					// Width sits in the high 16 bits and height in the low 16 bits; the unsigned
					// shift keeps the width non-negative.
					int sw = size >>> 16;
					int sh = size & 0xFFFF;

					// Apply flip / rotation flags.
					if ((flags & 2) != 0)
						lx = -(lx + sw);
					// Each flip mirrors across the origin and subtracts the size so the extent is
					// mirrored too; ly 3 with sh 10 becomes -13, covering -13..-3.
					if ((flags & 1) != 0)
						ly = -(ly + sh);
					// Runs after both flips, so the axis swap applies to the already mirrored
					// offsets and swaps width and height with them.
					if ((flags & 4) != 0) {
						int tmp = lx;
						lx = ly;
						ly = tmp;
						tmp = sw;
						sw = sh;
						sh = tmp;
					}

					// Position plus the animator's offset.
					int screenX = lx + offsetX;
					int screenY = ly + offsetY;

					if (mode == 0) {
						if (SpriteArchive.isSpriteImage(spriteId)) {
							// Combine the animation transform with the sprite's own flags.
							int mixed = BitMixer.mix(flags, SpriteArchive.getSpriteFlags(spriteId));
							// Only mode 0 reaches the image or rectangle calls; modes 1 and 3
							// change nothing, and mode 2 only updates bounds.
							SpriteArchive.getImage(spriteId, false).draw(screenX, screenY, mixed);
						} else {
							// IDs 266+ without backing images are solid flat-colour rectangles.
							int rectArgb = SpriteArchive.rectIds[spriteId - SPRITE_RECT_BASE];
							// -1 marks a rectangle id that draws nothing.
							if (rectArgb != -1) {
								Graphics.setColor(rectArgb);
								Graphics.fillRect(screenX, screenY, sw, sh);
							}
						}
					} else if (mode == 1 || mode == 3) {
						// Modes 1 and 3 draw nothing.
					} else {
						// mode == 2: extend the bounding box.
						bounds[0] = screenX < bounds[0] ? screenX : bounds[0];
						// Right and bottom edges include the sprite size, so bounds[2] and
						// bounds[3] are exclusive far edges.
						bounds[2] = screenX + sw < bounds[2] ? bounds[2] : screenX + sw;
						bounds[1] = screenY < bounds[1] ? screenY : bounds[1];
						bounds[3] = screenY + sh < bounds[3] ? bounds[3] : screenY + sh;
					}
				}
			}
		}
	}

	/**
	 * Points the animator at a playback end (forward = frame 0, reverse = last
	 * frame).
	 */
	private void setDirection(int direction) {
		// Rewind first, because tick is set from the segmentStart that resetFrame writes.
		resetFrame(direction);
		tick = segmentStart;
		this.direction = direction;
	}

	/** Jumps to the first frame when playing forward, or the last when reversing. */
	private void resetFrame(int direction) {
		// Any direction other than 1 is treated as reverse.
		if (direction == 1) {
			frameIndex = 0;
			segmentStart = 0;
			segmentEnd = frameTicks[0];
		} else {
			frameIndex = frameCount - 1;
			segmentStart = cycleLength;
			// Frames {3,5,2}, cycle 10: reverse starts at tick 10 with its frame boundary at 8.
			segmentEnd = cycleLength - frameTicks[frameCount - 1];
		}
	}

	/**
	 * Binary search over an ascending array; returns -1 when absent or empty, and any matching
	 * index when values repeat.
	 */
	private static int indexOfSorted(short[] arr, int value) {
		int lo = 0;
		int hi = arr.length - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >> 1;
			short val = arr[mid];
			if (val == value)
				return mid;
			else if (value < val)
				hi = mid - 1;
			else if (value > val)
				lo = mid + 1;
		}
		return -1;
	}

	/** Fills a cell triplet with the given sprite id and offset. */
	private static void setCell(short[] cell, short spriteId, short dx, short dy) {
		cell[0] = spriteId;
		cell[1] = dx;
		cell[2] = dy;
	}
}
