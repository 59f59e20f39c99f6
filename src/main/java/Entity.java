/**
 * A moving sprite on the current level. Each instance owns a
 * {@link SlotRecord} (physics state) and a {@link FrameAnimator} for
 * animation,
 * and tracks its position on a level as a (level, chunkX, chunkY) tile
 * coordinate.
 *
 * <p>
 * Entities without an associated tile are flagged via
 * {@link #hasTile} and use {@link #fallbackX} / {@link #fallbackY} for
 * rendering instead.
 * </p>
 */
public class Entity {
	/** Level index this monster belongs to. */
	public int level;
	/** Tile column on the level grid (X). */
	public int chunkX;
	/** Tile row on the level grid (Y). */
	public int chunkY;
	/** True when there is a valid tile element at this monster's cell. */
	public boolean hasTile;
	/** Fallback screen X used when {@link #hasTile} is false. */
	public int fallbackX;
	/** Fallback screen Y used when {@link #hasTile} is false. */
	public int fallbackY;
	/** Animator bounds measured at construction [minX, minY, maxX, maxY, width, height]. */
	private int[] savedBounds = new int[6];
	/** Angle passed to the trig lookups in {@link #update}. */
	public int spriteId = 0;
	public int accum = 0;
	/** Counts down in {@link #update}; cleared when {@code state.slot8} is 0. */
	public int timer = 0;
	/** When true, {@link #update} skips this entity. */
	public boolean dead;
	/** X position in the active level's coordinate space (see {@link Physics}). */
	private int posX = 0;
	/** Y position in the active level's coordinate space. */
	private int posY = 0;
	/** Z position in the active level's coordinate space. */
	private int posZ = 0;
	/** Point ahead of the position along the heading, set in {@link #update}. */
	private int drawX;
	private int drawY;
	private int prevX;
	private int prevY;
	private int lastX;
	private int lastY;
	private int lastZ;
	/** Distance multiplier for the heading offset points. */
	public int scale = 0;
	private int facing = 0;

	/** Physics state passed to {@link Physics#layoutSprite}. */
	public SlotRecord state;
	/** Rate at which {@link #timer} counts down. */
	private int spriteSize = 0;
	/** Active sprite animator (one animation: type + variant + playback state). */
	private FrameAnimator animator;
	/** Animation id currently applied to the animator, to detect changes. */
	private int lastAnim = -1;
	/** Set when the entity has been drawn since the last update. */
	private boolean moved;

	/**
	 * Creates an entity of the given archetype/variant.
	 *
	 * @param kind       archetype index (passed through to
	 *                   {@link SpriteArchive})
	 * @param variant    character variant
	 * @param scale      distance multiplier for the heading offset points
	 * @param facing     value passed to the physics step
	 * @param spriteSize timer countdown rate
	 * @param level      level index
	 * @param chunkX     tile column
	 * @param chunkY     tile row
	 */
	public Entity(int kind, int variant, int scale, int facing, int spriteSize, int level, int chunkX, int chunkY) {
		// Archive data for this kind and variant is loaded before the animator measures against
		// it.
		SpriteArchive.loadArchetypeCharacter2(kind, variant);
		animator = new FrameAnimator(kind, variant);
		this.scale = scale;
		this.facing = facing;
		this.state = new SlotRecord();
		this.spriteSize = spriteSize;
		this.lastAnim = -1;
		this.level = level;
		this.chunkX = chunkX;
		this.chunkY = chunkY;
		hasTile = true;
		// A negative chunkY skips the tile lookup, leaving hasTile true and both fallbacks at 0.
		if (this.chunkY >= 0) {
			// -1 in tile layer 21 means no tile at this cell.
			hasTile = (World.getDocument(this.level).getTile(this.chunkX, this.chunkY, 21) != -1);
			fallbackX = World.getElementX(level, chunkX, chunkY);
			fallbackY = World.getElementY(level, chunkX, chunkY);
		}
		// Measured from sequence 0 at construction; later animation changes do not update
		// savedBounds.
		animator.start(0);
		animator.measureBounds();

		// FrameAnimator.bounds is a shared static array that the next measureBounds overwrites, so
		// it is copied here.
		for (int i = 0; i < 6; i++) {
			savedBounds[i] = FrameAnimator.bounds[i];
		}
	}

	/** Changes the animator's colour variant. */
	public void setVariant(int variant) {
		animator.setVariant(variant);
	}

	/** Returns true if this monster is on the given level at the given chunk. */
	public boolean isAt(int level, int chunkX, int chunkY) {
		return level == this.level && chunkX == this.chunkX && chunkY == this.chunkY;
	}

	/** Returns true if this monster is on the given level. */
	public boolean isOnLevel(int level) {
		return level == this.level;
	}

	/** Returns this sprite's abstract x-coordinate.. not yet normalized for use on the screen */
	public int getPosX() {
		return posX;
	}

	/** Returns this sprite's abstract y-coordinate.. not yet normalized for use on the screen */
	public int getPosY() {
		return posY;
	}

	/** Returns this sprite's abstract z-coordinate. */
	public int getPosZ() {
		return posZ;
	}

	/**
	 * Returns the monster's screen-space X position (relative to the level center).
	 * Falls back to {@link #fallbackX} when no tile is associated.
	 */
	public int getScreenX() {
		if (!hasTile)
			return fallbackX;
		return Physics.localX(posX, posY, posZ);
	}

	/**
	 * Returns the monster's screen-space Y position (relative to the level center).
	 * Falls back to {@link #fallbackY} when no tile is associated.
	 */
	public int getScreenY() {
		if (!hasTile)
			return fallbackY;
		return Physics.localY(posX, posY, posZ);
	}

	/**
	 * Fills {@code out} with the monster's screen-space bounding box:
	 * {@code [x, y-top, width, height]} (y is flipped so it's top-left-anchored).
	 */
	public void fillBounds(int[] out) {
		out[0] = getScreenX() + savedBounds[0];
		// Gives screenY minus maxY; minY -20, height 30 and screenY 100 give a top of 90.
		out[1] = getScreenY() - savedBounds[1] - savedBounds[5];
		out[2] = savedBounds[4];
		out[3] = savedBounds[5];
	}

	/** Translates the monster's (abstract) position by the given deltas. */
	public void translate(int dx, int dy, int dz) {
		posX += dx;
		posY += dy;
		posZ += dz;
	}

	/** Sets the monster's (abstract) position and resets the last-position copy. */
	public void setPosition(int x, int y, int z) {
		posX = x;
		posY = y;
		posZ = z;
		// Only the last position is reset; prevX and prevY keep their old values, unlike placeAt.
		lastX = posX;
		lastY = posY;
		lastZ = posZ;
	}

	/**
	 * Places the entity at the given screen coordinates with depth 0.
	 */
	public void placeAt(int screenX, int screenY) {
		// Converts with depth 0, so posZ is forced to 0 to match.
		posX = Physics.toLocalX(screenX, screenY, 0);
		posY = Physics.toLocalY(screenX, screenY, 0);
		posZ = 0;
		lastX = posX;
		lastY = posY;
		lastZ = posZ;
		prevX = posX;
		prevY = posY;
	}

	/** Sets the facing value passed to the physics step. */
	public void setFacing(int facing) {
		this.facing = facing;
	}

	/** True once the current one-shot animation has finished playing. */
	public boolean isAnimationDone() {
		return animator.isFinished();
	}

	/** True if the entity has been drawn since the last update. */
	public boolean hasMoved() {
		return moved;
	}

	/**
	 * Draws the monster at its screen position.
	 */
	public void applyTileStep() {
		// Sets moved even when no sequence is playing and nothing is drawn.
		animator.drawAt(World.toScreenX(getScreenX()), World.toScreenY(getScreenY()));
		moved = true;
	}

	/**
	 * Draws the monster at a raw screen offset.
	 */
	public void nudge(int x, int y) {
		animator.drawAt(x, y);
		moved = true;
	}

	/** Returns the current animation id. Override in subclasses for richer behaviour. */
	public int getAnimationId() { return 0; }

	/** Whether the current animation should loop. Override in subclasses. */
	public boolean animationLoops() { return true; }

	/** Animation playback speed multiplier as a percentage. Override in subclasses. */
	public int getAnimSpeed() { return 100; }

	/**
	 * Main per-tick update: runs the physics step, counts the timer down and
	 * switches or advances the animation.
	 */
	public void update(int ticks) {
		// Let Physics adjust the current and last positions.
		int newX = Physics.resolveX(posX, posY, posZ);
		int newY = Physics.resolveY(posX, posY, posZ);
		posX = newX;
		posY = newY;
		// The last position goes through the same mapping so it stays in the same space as the
		// current one.
		int lastNewX = Physics.resolveX(lastX, lastY, lastZ);
		int lastNewY = Physics.resolveY(lastX, lastY, lastZ);
		lastX = lastNewX;
		lastY = lastNewY;

		// Skip entities without a tile that are out of range.
		if (!hasTile && !World.isInRange(getPosX(), getPosY())) return;
		// Dead entities still have both positions resolved above but skip physics, the timer and
		// the animation.
		if (dead) return;

		// Midpoint of the heading offset; not used further.
		int centerX = posX + scale * Trig.cosFixed(spriteId) / 2;
		int centerY = posY + scale * Trig.sinFixed(spriteId) / 2;

		// Run the physics step.
		Physics.layoutSprite(this, ticks, facing, state);

		// Count the timer down; clear it when state.slot8 is 0.
		timer -= spriteSize * 600 * ticks / 1000;
		// Checked after the countdown, so a zero slot8 overrides this tick's subtraction.
		if (state.slot8 == 0) {
			timer = 0;
		}

		// Swap animation if the requested id changed.
		int animationId = getAnimationId();
		// A changed id restarts the sequence and does not advance it this tick.
		if (animationId != lastAnim) {
			animator.startLooping(animationId, animationLoops());
			lastAnim = animationId;
		} else {
			// Speed is a percentage with integer division; 30 ticks at 150 give 45, and 1 tick at
			// 50 gives 0, which advance ignores.
			animator.advance(ticks * getAnimSpeed() / 100);
		}

		// Full-scale point ahead of the position, using the position after the physics step.
		drawX = posX + scale * Trig.cosFixed(spriteId);
		drawY = posY + scale * Trig.sinFixed(spriteId);

		// Remember this tick's position.
		prevX = posX;
		prevY = posY;

		// Stored after physics, so the next update resolves this position again before using it.
		lastX = posX;
		lastY = posY;
		lastZ = posZ;
		// Nothing has been drawn since this update.
		moved = false;
	}

	/** Clears the per-tick movement flag. */
	public void clearMoved() {
		moved = false;
	}
}
