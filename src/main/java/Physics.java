/**
 * Converts between a local frame and world coordinates using three axis directions built from
 * angles, and lays out sprites and tests their hits against world objects. setupPhysics must run
 * first: it fixes the origin, caches the cosines, sines and determinant of the first two axes, and
 * loads the shape table that computeReach scans. moveOrigin re-bases only after a large jump, and
 * localX/localY then carry points from the previous origin into the new one. layoutSprite fills a
 * SlotRecord through the shared corner arrays, and applyCollisions writes into that record for
 * each object it overlaps.
 */
public class Physics {
	private static int dirXa, dirYa, dirXb, dirYb, dirXc, dirYc;
	private static int absDirXa, absDirYa, absDirXb, absDirYb, absDirXc, absDirYc;
	/**
	 * Determinant of axes a and b, shifted right 10 bits. toLocalX and toLocalY divide by it, so
	 * parallel a and b axes make it 0 and those calls throw ArithmeticException.
	 */
	private static int determinant, absDeterminant;
	/**
	 * base is the current world origin. last is the origin that was current before the latest
	 * moveOrigin call.
	 */
	private static int baseX = 0, baseY = 0;
	private static int lastX = 0, lastY = 0;
	
	/**
	 * Largest per-axis drift, in world units, that moveOrigin allows before re-basing.
	 */
	private static int maxStep = 250;
	
	private static int[] pairA = new int[] {-1, -1};
	private static int[] pairB = new int[] {-1, -1};
	private static int[][] anchorPoints = new int[][] {{-1, -1}, {-1, -1}};
	private static int[][] boxCorners = new int[][] {{-1, -1}, {-1, -1}};
	private static int[][] boundsCorners = new int[][] {{-1, -1}, {-1, -1}};
	
	private static int[] hitA = new int[] {-1, -1};
	private static int[] hitB = new int[] {-1, -1};
	private static int[] hitBox = new int[] {-1, -1, -1, -1};
	
	private static SlotRecord scratchState = new SlotRecord();
	private static MapResource shapeTable;
	private static int[] slotIds, slotTimes, slotX, slotY, slotDepth, slotWidths, slotStates, slotOffsets, slotLinks;
	
	private static int[] trackA = new int[] {-1, -1, -1}, trackB = new int[] {-1, -1, -1}, trackC = new int[] {-1, -1, -1, -1};

	private static FrameAnimator rng = new FrameAnimator();
	private static int randSeed;
	
	
	public static void setupPhysics(int rotDegrees, int rotZ, int rotXY, int initialX, int initialY) {
		baseX = initialX; lastX = initialX;
		baseY = initialY; lastY = initialY;
		
		dirXa = Trig.cos(rotDegrees); dirYa = Trig.sin(rotDegrees);
		dirXb = Trig.cos(rotZ); dirYb = Trig.sin(rotZ);
		dirXc = Trig.cos(rotXY); dirYc = Trig.sin(rotXY);
		
		absDirXa = (dirXa > 0) ? dirXa : -dirXa;
		absDirYa = (dirYa > 0) ? dirYa : -dirYa;
		
		absDirXb = (dirXb > 0) ? dirXb : -dirXb;
		absDirYb = (dirYb > 0) ? dirYb : -dirYb;
		
		absDirXc = (dirXc > 0) ? dirXc : -dirXc;
		absDirYc = (dirYc > 0) ? dirYc : -dirYc;
		
 		// Both determinants are computed from the same products, once with signed values and once
 		// with absolute values.
 		determinant = (dirXa * dirYb - dirXb * dirYa) >> 10;
 		absDeterminant = (absDirXa * absDirYb - absDirXb * absDirYa) >> 10;
		
		initTables();
	}
	
	public static void moveOrigin(int leftCorner, int newX, int newY) {
		// last always takes the old base, even when base itself does not move.
		lastX = baseX; lastY = baseY;
		
		// Re-bases only when either axis differs by more than maxStep. From base (0,0), a target
		// of (100,300) moves base, because 300 > 250. A target of (200,-250) leaves base in place.
		if(baseX - newX < -maxStep || baseX - newX > maxStep || baseY - newY < -maxStep || baseY - newY > maxStep) {
			DebugFlags.print("moving physics zero to ("+newX+","+newY+")");
			baseX = newX; baseY = newY;
		}
	}
	
	public static int localX(int x, int y, int z) {
		// When the last move left the origin where it was, local coordinates are unchanged.
		// Otherwise the point is projected to world space from the old origin, then mapped back
		// relative to the new one.
		if(lastX == baseX && lastY == baseY) return x;
		else return toLocalX(lastX + ((x * dirXa + y * dirXb + z * dirXc) >> 20),
							 lastY + ((x * dirYa + y * dirYb + z * dirYc) >> 20), z);
	}
	public static int localY(int x, int y, int z) {
		if(lastX == baseX && lastY == baseY) return y;
		else return toLocalY(lastX + ((x * dirXa + y * dirXb + z * dirXc) >> 20),
							 lastY + ((x * dirYa + y * dirYb + z * dirYc) >> 20), z);
	}
	public static int worldX(int x, int y, int z) {
		return baseX + ((x * dirXa + y * dirXb + z * dirXc) >> 20);
	}
	public static int worldY(int x, int y, int z) {
		return baseY + ((x * dirYa + y * dirYb + z * dirYc) >> 20);
	}
	public static int toLocalX(int x, int y, int z) {
		// Subtracts the origin and axis c's share of z, then solves the 2x2 system for axes a and
		// b by Cramer's rule. toLocalY returns the second component of the same solution.
		x -= baseX; x <<= 10;
		y -= baseY; y <<= 10;
		
		x -= z * dirXc >> 10; y -= z * dirYc >> 10;
		return (x * dirYb - y * dirXb) / determinant;
	}
	public static int toLocalY(int x, int y, int z) {
		x -= baseX; x <<= 10;
		y -= baseY; y <<= 10;
		
		x -= z * dirXc >> 10; y -= z * dirYc >> 10;
		return (y * dirXa - x * dirYa) / determinant;
	}	
	
	private static void initTables() {
		// The shape table is loaded only here, so computeReach needs setupPhysics to have run
		// first.
		shapeTable = new MapResource();
		shapeTable.load(0x030001AF);
		
		slotIds = new int[50]; slotTimes = new int[50];
		slotX = new int[50]; slotY = new int[50];
		slotDepth = new int[50];
		slotWidths = new int[50]; slotStates = new int[50];
		slotOffsets = new int[50];
		slotLinks = new int[50];
	}

	private static void layoutBoxes(int baseX, int baseY, int yaw, int firstScale, int spread, int offset) {		
		// Half-height of every corner pair: 5 << 10 = 5120, so each pair spans 10240 vertically.
		final int w2 = 5 << 10;
	
		int cos = Trig.cosFixed(yaw), sin = Trig.sinFixed(yaw);
		int scaleFactor = 1024;
		// Scaling grows with yaw in either direction. Yaw 500 gives 1024 + 10 = 1034, and yaw -500
		// gives 1024 + 5 = 1029.
		if(!DebugFlags.noSpriteScaling && yaw > 0) scaleFactor = 1024 + (yaw / 50);
		else if(!DebugFlags.noSpriteScaling) scaleFactor = 1024 - (yaw / 100);
		// firstScale is scaled by scaleFactor/1024, then split into x and y parts by the
		// fixed-point cosine and sine.
		int x3 = (scaleFactor * firstScale >> 10) * cos >> 10;
		int y3 = (scaleFactor * firstScale >> 10) * sin >> 10;
		
		anchorPoints[0][0] = baseX; anchorPoints[1][0] = baseX;
		anchorPoints[0][1] = baseY - w2; anchorPoints[1][1] = anchorPoints[0][1] + w2 * 2;
		
		// The box is pushed along the direction by offset thousandths of that vector. The bounds
		// pair is pushed a further spread units along cos and sin.
		boxCorners[0][0] = boxCorners[1][0] = baseX + x3 * offset / 1000;
		boxCorners[0][1] = baseY + y3 * offset / 1000 - w2; boxCorners[1][1] = boxCorners[0][1] + w2 * 2;
		
		boundsCorners[0][0] = boundsCorners[1][0] = (boxCorners[0][0] + spread * cos);
		boundsCorners[0][1] = (boxCorners[0][1] + spread * sin); boundsCorners[1][1] = boundsCorners[0][1] + 2 * w2;
	}
	
	public static void layoutSprite(Entity sprite, int spread, int offset, SlotRecord slot) {
		slot.slot0 = 0;
		slot.slot1 = sprite.spriteId;
		slot.slot5 = -1;
		slot.slot4 = -1;
		slot.slot3 = -1;
		slot.slot2 = -1;
		// The arguments are passed in this order: spriteId as yaw, speed as firstScale, scale as
		// spread, and this method's spread as offset.
		layoutBoxes(sprite.getPosX(), sprite.getPosY(), sprite.spriteId, sprite.speed, sprite.scale, spread);
		// slot6 and slot7 are the midpoint of the box corners.
		slot.slot6 = (boxCorners[0][0] + boxCorners[1][0]) / 2;
		slot.slot7 = (boxCorners[0][1] + boxCorners[1][1]) / 2;
		// Height is advanced by verticalSpeed over spread thousandths and floored at 0. z=10,
		// verticalSpeed=-50 and spread=500 give 10-25=-15, which becomes 0.
		slot.slot8 = sprite.getPosZ() + sprite.verticalSpeed * spread / 1000;
		if(slot.slot8 < 0) slot.slot8 = 0;
		
		if(offset != 0) applyCollisions(sprite, spread, offset, slot);
	}

	private static void applyCollisions(Entity entity, int spread, int offset, SlotRecord slot) {
		int[] segment;
		int cosRot, sinRot, x3, y3;
		
		
		segment = new int[] {-1, -1, -1, -1};
		World.getCurrentSegment();
		cosRot = Trig.cosFixed(entity.spriteId); sinRot = Trig.sinFixed(entity.spriteId); x3 = entity.scale * cosRot; y3 = entity.scale * sinRot;
		int x = entity.getPosX() + x3, y = entity.getPosY() + y3, z = entity.getPosZ();

		// A 5x5 hit box whose corner sits 2 units before the world point, so the point is roughly
		// at its centre.
		hitBox[0] = worldX(x, y, z) - 2; hitBox[1] = worldY(x, y, z) - 2;
		hitBox[2] = hitBox[3] = 5;
		
		// Doubles the box about the same centre. A corner at X-2 moves to X-4 with width 10.
		if(GameData.hasAbility(3) && offset == 2) {
			hitBox[0] -= hitBox[2] / 2; hitBox[2] *= 2;
			hitBox[1] -= hitBox[3] / 2; hitBox[3] *= 2;
		}
		
		for(int i = 0; i < World.activeObjects.length; i++) {
			WorldObject elem = World.activeObjects[i];
			
			// Only objects in the current segment are tested. The segment array is reused and
			// refilled for each one.
			if(elem != null && elem.segment == World.getCurrentSegment()) {
				MapResource doc = World.getDocument(elem.segment);
				
				int id = doc.findSubIndex(elem.group, elem.index, 29);
				// Objects with a positive sub index 29 are skipped.
				if(id > 0) continue;
				
				id = doc.findSubIndex(elem.group, elem.index, 6);
				if(id != -1) {
					doc.getRect(id, segment);
					segment[0] += elem.getX();
					// The stored rect is relative to the object. Y is flipped, so the top edge
					// becomes objectY minus rectY minus height.
					segment[1] = elem.getY() - segment[1] - segment[3];
				} else {
					elem.getBounds(segment);
					// For offset 2 the height becomes two thirds and the top drops by half of that
					// new height. A height of 30 becomes 20, with the top moving down 10. Any
					// other offset halves the height.
					if(offset == 2) { segment[3] = (segment[3] * 2) / 3; segment[1] += (segment[3] / 2); }
					else segment[3] /= 2;
				}
				
				if(overlaps(hitBox, segment)) {
					// The record is rewritten for every overlapping object, so the last overlap in
					// activeObjects is what remains.
					slot.slot0 = 2;
					slot.slot3 = elem.segment; slot.slot4 = elem.group; slot.slot5 = elem.index;
					
					if(offset == 1) {
						// The entity is cast to SwingLevel here and to Projectile below, so an
						// entity of the wrong type throws ClassCastException.
						elem.onSwingHit(slot, (SwingLevel) entity);
						// Sub index 3 names a linked object in the same segment and group, which
						// is activated after the swing hit.
						id = World.getDocument(elem.segment).findSubIndex(elem.group, elem.index, 3);
						if(id != -1) {
							elem = World.findObjectAt(elem.segment, elem.group, id);
							if(elem != null) elem.activate();
							else DebugFlags.print(" target "+id+" not found!!!!");							
						}
					}
					
					if(offset == 2) elem.onProjectileHit(slot, (Projectile) entity);
				}
			}
		}
	}
	
	public static boolean overlaps(int[] rectA, int[] rectB) {
		// Rects are {x, y, width, height} and the comparisons are strict, so touching edges do not
		// overlap. {0,0,5,5} against {5,0,5,5} fails because 5 > 5 is false.
		return rectA[0] < rectB[0] + rectB[2]
			&& rectA[0] + rectA[2] > rectB[0]
			&& rectA[1] < rectB[1] + rectB[3]
			&& rectA[1] + rectA[3] > rectB[1];
	}

	public static void seedTime() {
		// The seed is the current millisecond clock modulo 10000, in the range 0..9999.
		randSeed = (int) (System.currentTimeMillis() % 10000);
	}
	
	public static int hashMod(int value,int multiplier,int modulus) {
		// With value 3, multiplier 7, seed 2 and modulus 10: (3+14)*7 = 119, and 119 % 10 = 9. A
		// negative remainder is negated.
		value = ((value + (multiplier * randSeed)) * multiplier) % modulus;
		if(value > 0) return value;
		else return -value;
	}

	static int computeReach(int segmentId) {
		MapResource doc = World.getDocument(segmentId);

		int anchorIndex = -1;
		// The first group-3 element whose sub index 22 equals 3 is the anchor.
		for(int j = 0; j < doc.getGroupSize(3); j++) {
			if(doc.findSubIndex(3, j, 22) == 3) {
				anchorIndex = j;
				break;
			}
		}

		// With no anchor, the reach is 0.
		if(anchorIndex == -1) return 0;

		int shapeId = doc.readCellField(3, anchorIndex);
		int startY = World.getElementY(segmentId, 3, anchorIndex);
		int maxExtent = 0;

		// Only the first shape group whose cell 0 field matches the anchor's field is measured.
		for(int i = 0; i < shapeTable.groupCount(); i++) {
			if(shapeTable.readCellField(i, 0) != shapeId) continue;

			int topY = shapeTable.cellY(i, 0);
			for(int j = 1; j < shapeTable.getGroupSize(i); j++) {
				// Extent is how far each later cell lies above cell 0. The largest one is added to
				// the anchor's Y.
				int extent = topY - shapeTable.cellY(i, j);
				if(extent > maxExtent) maxExtent = extent;
			}
			break;
		}

		// If no shape matches, maxExtent stays 0 and the result is the anchor's Y.
		return startY + maxExtent;
	}
}
