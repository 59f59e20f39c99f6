/**
 * Sprite playback and tile/layer compositing.
 * Handles sprite pose advancing, segment cycling, tile blits, and region color fills.
 * @see MapData2
 */
public final class Sprite2 {
    int sequenceSet;
    /** Row of the MapData2 mask table used to replace layer tile ids. */
    private int maskIndex;
    /** Current pose index within the active sequence set. */
    private int poseIndex;
    private int transform; // 1 flips y, 2 flips x, 4 swaps axes
    private int offsetX, offsetY;
    private int[] segmentLengths;
    private boolean looping;
    private int direction;
    private int position;
    // Bounds of the current segment along the cycle
    private int prevBound;
    private int nextBound;
    private int segmentCount;
    private int segmentIndex;
    /** Sum of all segment lengths. */
    private int cycleLength;
    /**
     * Shared by all sprites. Entries 0 to 3 are min x, min y, max x and max y, and 4 and 5 are
     * width and height; every computeBounds call rewrites them.
     */
    public static int[] bounds = new int[6];

    /** Scratch buffer holding the single tile entry of a layer. */
    private static short[][] scratch = new short[1][3];

    public Sprite2() {
        this(0, 0);
    }

    public Sprite2(int sequenceSet, int maskIndex) {
        setIndices(sequenceSet, maskIndex);
        // While poseIndex is -1, advance, drawAt and computeBounds return at once.
        poseIndex = -1; // no pose
    }

    public final void setIndices(int sequenceSet, int maskIndex) {
        this.sequenceSet = sequenceSet;
        this.maskIndex = maskIndex;
    }

    public final void setMask(int maskIndex) {
        this.maskIndex = maskIndex;
    }

    public final void setPose(int poseIndex) {
        setPose(poseIndex, looping, transform);
    }

    public final void setPose(int poseIndex, boolean looping) {
        setPose(poseIndex, looping, transform);
    }

    public final void setPose(int poseIndex, boolean looping, int transform) {
        this.poseIndex = poseIndex;
        segmentLengths = MapData2.overlayValues[sequenceSet][this.poseIndex];
        segmentCount = segmentLengths.length;
        cycleLength = 0;
        for (int i = 0; i < segmentCount; ++i) {
            cycleLength += segmentLengths[i];
        }
        this.looping = looping;
        // Needs at least one segment length, and always starts at position 0 moving forward.
        // Example: {3,5,2} gives cycleLength 10 and a first segment from 0 to 3.
        resetSegment(1);
        position = prevBound;
        direction = 1;
        this.transform = transform;
    }

    /**
     * Advances the sprite by the given number of steps (frames/ticks).
     * @return true when a non-looping sprite has reached its end
     */
    public final boolean advance(int steps) {
        if (poseIndex == -1 || isAtEnd() || steps == 0) return false;

        position += direction * steps;

        // Loops while position has reached or passed nextBound in the direction of travel, so one
        // call may cross several segments. With lengths {3,5,2}, position 2 plus 4 steps gives 6,
        // which lands in segment 1 with bounds 3 to 8.
        while (!(direction <= 0 || position < nextBound) // forward check
                || !(direction >= 0 || position > nextBound)) { // reverse check
            if (!(segmentIndex == (direction > 0 ? segmentCount - 1 // forward check
                    : 0))) { // next segment
                segmentIndex += direction;
                prevBound = nextBound;
                nextBound += direction * segmentLengths[segmentIndex];
            } else if (looping) { // wraparound
                // Keeps the overshoot, so position 11 in a cycle of 10 becomes 1. The loop then
                // re-checks in case more than one whole cycle was skipped.
                position -= direction * cycleLength;
                resetSegment(direction);
                continue;
            } else { // clamp to the end
                // Moving forward, position ends equal to nextBound of the last segment, so isAtEnd
                // turns true and later calls return false. True is reported only once.
                position = direction > 0 ? cycleLength : 0;
                return true;
            }
        }
        return false;
    }

    public final void drawAt(int x, int y) {
        if (poseIndex == -1) return;
        // The offset is undone afterwards, so repeated calls do not accumulate.
        offsetX += x;
        offsetY += y;

        drawPose(0);

        offsetX -= x;
        offsetY -= y;
    }

    public final void computeBounds() {
        if (poseIndex == -1) return;
        // These are sentinels, and they stay in place when the segment has no tiles.
        bounds[0] = Integer.MAX_VALUE;
        bounds[1] = Integer.MAX_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        bounds[3] = Integer.MIN_VALUE;

        drawPose(2);

        // Transform bounds into width/height format
        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    public final boolean isAtEnd() {
        return !looping && segmentIndex == (direction > 0 ? segmentCount - 1 // forward check
                : 0) && position == nextBound; // final bound
    }

    /**
     * Walks the tiles of the current segment.
     * 0 = draw, 2 = widen {@link #bounds} around them; other modes do nothing per tile.
     */
    private void drawPose(int merge) {
        // Frame of the current segment
        short segmentIdx = MapData2.overlayIds[sequenceSet][poseIndex][segmentIndex];

        for (int i = 0; i >= 0; --i) {
            // Layers are walked from the last index down, so layer 0 is drawn last.
            for (int j = MapData2.layerKinds[sequenceSet][segmentIdx] - 1; j >= 0; --j) {
                short layerId = MapData2.layerIds[sequenceSet][segmentIdx][j];
                byte maskId;
                short tileId;
                short[][] overlays;
                // With a mask, the layer id may be replaced by another tile id
                if ((maskId = MapData2.maskFlags[sequenceSet][maskIndex]) != -1) {
                    short[] pathX = MapData2.pathXs[maskId];
                    int high = pathX.length - 1;
                    int low = 0;
                    int found;
                    // Binary search for the layer id
                    while (true) {
                        if (low > high) {
                            found = -1;
                            break;
                        }
                        // Shift binds looser than +, so this is (low + high) / 2. Each pathXs row
                        // must be sorted ascending, with pathYs parallel to it.
                        int mid = low + high >> 1;
                        short value;
                        if ((value = pathX[mid]) == layerId) {
                            found = mid;
                            break;
                        }
                        if (layerId < value) {
                            high = mid - 1;
                            continue;
                        }
                        if (layerId > value) {
                            low = mid + 1;
                        }
                    }
                    // An id missing from the mask row is drawn unchanged.
                    if (found == -1) {
                        fillEntry(scratch[0], layerId);
                        overlays = scratch;
                    } else {
                        tileId = MapData2.pathYs[maskId][found];
                        fillEntry(scratch[0], tileId);
                        overlays = scratch;
                    }
                } else {
                    overlays = scratch;
                    fillEntry(scratch[0], layerId);
                }
                // For all overlays
                for (int k = 0; k < overlays.length; ++k) {
                    // Layer values pack the position, so 0x0005FFFE gives x 5 and y -2. The
                    // overlay offsets added to it are always 0, since fillEntry clears them.
                    tileId = overlays[k][0];
                    // Position within the sprite; x in the high half, signed y in the low half
                    int x = (MapData2.layerValues[sequenceSet][segmentIdx][j]
                            >> 16) + overlays[k][1], y = (short) MapData2.layerValues[sequenceSet][segmentIdx][j]
                            + overlays[k][2];
                    int widthAndHeight = MapData2.packPosition(tileId);
                    int w = widthAndHeight >>> 16;
                    // The mirrors below map a tile spanning x to x+w onto -(x+w) to -x, so x 2
                    // with w 3 becomes -5. Mirroring uses the pre-swap axes because the swap comes
                    // after it.
                    int h = widthAndHeight & 65535;
                    // Mirror horizontally
                    if ((transform & 2) != 0) x = -(x + w);
                    // Mirror vertically
                    if ((transform & 1) != 0) y = -(y + h);
                    // Swap axes, width & height too
                    if ((transform & 4) != 0) {
                        int temp = x;
                        x = y;
                        y = temp;
                        temp = w;
                        w = h;
                        h = temp;
                    }
                    // The offset is added after the transform, so flips and swaps act about the
                    // sprite origin.
                    x += offsetX;
                    y += offsetY;
                    if (merge == 0) {
                        // Check if tile or color rect
                        if (MapData2.isTile(tileId)) {
                            byte flag = MapData2.getTileFlag(tileId);
                            // For flag values 0 to 7, flag >> 2 marks a tile stored with swapped
                            // axes. In that case the sprite's x and y flip bits trade places
                            // before being XORed into the flag. Example: flag 4 with transform 1
                            // gives 4 ^ 2 = 6.
                            MapData2.getTileObject(tileId, false).drawAnchored(x, y, 20, flag ^ ((transform & 4) | (transform //
                                    << (flag >> 2) & 2) | (transform //
                                    >> (flag >> 2) & 1)));
                        } else {
                            // Ids that are not tiles index spawnIds from 721. A color of -1 draws
                            // nothing.
                            int color = MapData2.spawnIds[tileId - 721];
                            if (color != -1) {
                                Draw.setColor(color);
                                Draw.fillRect(x, y, w, h);
                            }
                        }
                    } else if (merge != 1 && merge != 3) {
                        bounds[0] = x < bounds[0] ? x : bounds[0];
                        // Right and bottom edges are exclusive: x + w and y + h.
                        bounds[2] = x + w < bounds[2] ? bounds[2] : x + w;
                        bounds[1] = y < bounds[1] ? y : bounds[1];
                        bounds[3] = y + h < bounds[3] ? bounds[3] : y + h;
                    }
                }
            }
        }
    }

    /**
     * @param direction 1 for forward, -1 for reverse
     */
    private void resetSegment(int direction) {
        if (direction == 1) {
            segmentIndex = 0;
            prevBound = 0;
            nextBound = segmentLengths[0];
        } else {
            segmentIndex = segmentCount - 1;
            prevBound = cycleLength;
            // Reverse starts from the end: for {3,5,2}, prevBound is 10 and nextBound is 8.
            nextBound = cycleLength - segmentLengths[segmentCount - 1];
        }
    }

    private static void fillEntry(short[] array, short offset) {
        array[0] = offset;
        array[1] = 0;
        array[2] = 0;
    }
}
