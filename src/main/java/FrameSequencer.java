/*
 * Steps a timed frame sequence taken from GameCore's per-set tables, and draws or measures the
 * frame it is on. startSequence sums the segment durations and rewinds to segment 0. advance then
 * moves a position through those durations, stepping segments, wrapping when looping and stopping
 * at the end otherwise. paint and updateBounds both run drawSegments on the current segment's
 * frame, which places each module with the variant's id remap and the flag bits, then either draws
 * it or grows the shared bounds box.
 */
import javax.microedition.lcdui.Graphics;

public final class FrameSequencer {
    private int setIndex = 0;
    private int variant = 0;

    /**
     * -1 means no sequence is set; advance, paint and updateBounds then do nothing.
     */
    private int sequence = 0;
    private int[] segmentLengths;
    private int segmentCount;
    private int totalLength;
    private boolean looping;
    private int direction;
    private int segmentIndex;
    /**
     * Boundary position of the current segment in the direction of travel; prevPosition is the
     * boundary where the segment starts.
     */
    private int segmentEnd;
    private int position;
    private int prevPosition;
    /**
     * Bit 0x2 mirrors x, 0x1 mirrors y and 0x4 swaps x with y when modules are placed.
     */
    private int flags;

    private int offsetX;
    private int offsetY;

    /**
     * Filled by updateBounds as min x, min y, max x, max y, then width and height; it is static,
     * so each call overwrites the previous result for every sequencer.
     */
    public static int[] bounds = new int[6];

    private static short[][] tempPoint = new short[1][3];

    public FrameSequencer() {
        this(0, 0);
    }

    public FrameSequencer(int set, int var) {
        this.setIndices(set, var);
        this.sequence = -1;
    }

    public final void setIndices(int set, int var) {
        this.setIndex = set;
        this.variant = var;
    }

    public final void setVariant(int var) {
        this.variant = var;
    }

    public final void setSequence(int seq) {
        this.startSequence(seq, this.looping, this.flags);
    }

    public final void setSequenceLooped(int seq, boolean loop) {
        this.startSequence(seq, loop, this.flags);
    }

    /**
     * Example: lengths {3, 5, 2} give totalLength 10, and the rewind leaves segment 0 with
     * position 0 and segmentEnd 3.
     */
    public final void startSequence(int seq, boolean loop, int flags) {
        this.sequence = seq;
        this.segmentLengths = GameCore.sequenceDurations[this.setIndex][this.sequence];
        this.segmentCount = this.segmentLengths.length;

        int total = 0;
        for (int i = 0; i < this.segmentCount; i++) {
            total += this.segmentLengths[i];
        }

        this.totalLength = total;
        this.looping = loop;
        this.resetSegment(1);
        this.position = this.prevPosition;
        this.direction = 1;
        this.flags = flags;
    }

    /**
     * Returns true only on the step that reaches the end of a non-looping sequence; later calls
     * return false because isFinished then holds.
     */
    public final boolean advance(int delta) {
        if (this.sequence == -1) {
            return false;
        }
        if (this.isFinished() || delta == 0) {
            return false;
        }
        this.position += this.direction * delta;

        // Trace with lengths {3, 5, 2} from 0 and delta 9: 9 passes 3, so segment 1 ends at 8; 9
        // passes 8, so segment 2 ends at 10; the loop stops at position 9.
        while ((this.direction > 0 && this.position >= this.segmentEnd)
                || (this.direction < 0 && this.position <= this.segmentEnd)) {
            int lastIndex = (this.direction > 0) ? (this.segmentCount - 1) : 0;
            if (this.segmentIndex == lastIndex) {
                if (this.looping) {
                    // From 9, a looping delta of 4 gives 13, wraps to 3 and re-walks from segment
                    // 0, landing in segment 1.
                    this.position -= this.direction * this.totalLength;
                    this.resetSegment(this.direction);
                    continue;
                }
                // Clamping leaves position equal to the last segment's segmentEnd, which is
                // exactly what isFinished checks.
                this.position = (this.direction > 0) ? this.totalLength : 0;
                return true;
            }
            this.segmentIndex += this.direction;
            this.prevPosition = this.segmentEnd;
            this.segmentEnd += this.direction * this.segmentLengths[this.segmentIndex];
        }

        return false;
    }

    public final void paint(int dx, int dy) {
        if (this.sequence == -1) {
            return;
        }
        // The shift is undone after drawing, so dx and dy move only this one paint.
        this.offsetX += dx;
        this.offsetY += dy;
        if (this.sequence != -1) {
            this.drawSegments(0);
        }
        this.offsetX -= dx;
        this.offsetY -= dy;
    }

    public final void updateBounds() {
        if (this.sequence == -1) {
            return;
        }

        bounds[0] = Integer.MAX_VALUE;
        bounds[1] = Integer.MAX_VALUE;
        bounds[2] = Integer.MIN_VALUE;
        bounds[3] = Integer.MIN_VALUE;

        this.drawSegments(2);

        bounds[4] = bounds[2] - bounds[0];
        bounds[5] = bounds[3] - bounds[1];
    }

    public final boolean isFinished() {
        int lastIndex = (this.direction > 0) ? (this.segmentCount - 1) : 0;
        return !this.looping
                && this.segmentIndex == lastIndex
                && this.position == this.segmentEnd;
    }

    private void drawSegments(int mode) {
        short frame = GameCore.sequenceFrames[this.setIndex][this.sequence][this.segmentIndex];

        for (int pass = 0; pass >= 0; pass--) {
            int itemCount = GameCore.frameModuleCounts[this.setIndex][frame];
            // Modules are visited from last to first, so module 0 is drawn last and ends up on
            // top.
            for (int idx = itemCount - 1; idx >= 0; idx--) {
                short basePoint = GameCore.groupIndices[this.setIndex][frame][idx];
                short[][] points;

                // -1 means the variant has no remap; otherwise the id is searched in groupFirsts,
                // which must be sorted ascending, and a hit is replaced by groupSeconds at the
                // same index.
                byte paletteIdx = GameCore.variantRemaps[this.setIndex][this.variant];
                if (paletteIdx != -1) {
                    short[] keyTable = GameCore.groupFirsts[paletteIdx];
                    short key = basePoint;

                    // binary search for the key in the sorted table
                    int low = 0;
                    int high = keyTable.length - 1;
                    int foundIndex = -1;
                    while (low <= high) {
                        int mid = (low + high) >> 1;
                        short value = keyTable[mid];
                        if (value == key) {
                            foundIndex = mid;
                            break;
                        }
                        if (key < value) {
                            high = mid - 1;
                        } else if (key > value) {
                            low = mid + 1;
                        }
                    }

                    if (foundIndex == -1) {
                        setPoint(tempPoint[0], basePoint);
                        points = tempPoint;
                    } else {
                        short remapped = GameCore.groupSeconds[paletteIdx][foundIndex];
                        setPoint(tempPoint[0], remapped);
                        points = tempPoint;
                    }
                } else {
                    setPoint(tempPoint[0], basePoint);
                    points = tempPoint;
                }

                for (int pi = 0; pi < points.length; pi++) {
                    short imageId = points[pi][0];
                    int posPacked = GameCore.groupValues[this.setIndex][frame][idx];
                    int px = 0;
                    int py = 0;

                    // Offsets pack a signed x in the high 16 bits and a signed y in the low 16, so
                    // 0xFFFE0005 gives x -2 and y 5.
                    px = px + (posPacked >> 16) + points[pi][1];
                    py = py + (short)posPacked + points[pi][2];

                    int sizePacked = GameCore.packedPosition(imageId);
                    int w = sizePacked >>> 16;
                    int h = sizePacked & 0xFFFF;

                    if ((this.flags & 0x2) != 0) {
                        // Mirroring around 0 keeps the box whole: x 4 with width 10 spans 4..14
                        // and becomes -14, spanning -14..-4.
                        px = -(px + w);
                    }
                    if ((this.flags & 0x1) != 0) {
                        py = -(py + h);
                    }
                    if ((this.flags & 0x4) != 0) {
                        int tmp = px;
                        px = py;
                        py = tmp;
                        w ^= h;
                        h ^= w;
                        w ^= h;
                    }

                    px += this.offsetX;
                    py += this.offsetY;

                    if (mode == 0) {
                        if (GameCore.isBasic(imageId)) {
                            int code = GameCore.getFlags(imageId);
                            // Apply flip flags to display code (update display transform bits)
                            int transformed = BitMixer.mix(this.flags, code);
                            GameCore.getEntry(imageId, false).drawAligned(px, py, Graphics.TOP|Graphics.LEFT, transformed);
                        } else {
                            // Non-basic ids index extraEntryIds after subtracting 227; -1 skips
                            // the module, and any other value sets the colour of a filled box of
                            // the module's size.
                            int frameIndex = GameCore.extraEntryIds[imageId - 227];
                            if (frameIndex != -1) {
                                GameCore.setColor(frameIndex);
                                GameCore.fillRect(px, py, w, h);
                            }
                        }
                    } else if (mode == 1 || mode == 3) {
                        // no-op
                    } else {
                        // Any other mode, such as 2 from updateBounds, widens bounds to cover this
                        // module's box.
                        if (px < bounds[0]) {
                            bounds[0] = px;
                        }
                        if (px + w > bounds[2]) {
                            bounds[2] = px + w;
                        }
                        if (py < bounds[1]) {
                            bounds[1] = py;
                        }
                        if (py + h > bounds[3]) {
                            bounds[3] = py + h;
                        }
                    }
                }
            }
        }
    }

    /**
     * Backward starts at the last segment, so {3, 5, 2} gives index 2, prevPosition 10 and
     * segmentEnd 8.
     */
    private void resetSegment(int direction) {
        if (direction == 1) {
            this.segmentIndex = 0;
            this.prevPosition = 0;
            this.segmentEnd = this.segmentLengths[0];
        } else {
            this.segmentIndex = this.segmentCount - 1;
            this.prevPosition = this.totalLength;
            this.segmentEnd = this.totalLength - this.segmentLengths[this.segmentCount - 1];
        }
    }

    private static void setPoint(short[] point, short x) {
        point[0] = x;
        point[1] = 0;
        point[2] = 0;
    }
}
