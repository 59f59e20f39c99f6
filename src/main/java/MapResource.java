/**
 * Reads a binary resource, fetched by id, as a chain of consecutive tables: an optional section
 * list, a rectangle table, an anchor table, a row-by-column grid of 16-bit entries, then groups of
 * variable-length cells. load must run before any accessor, since every table offset is derived
 * from the previous table's start, count and entry size. load also records where each cell starts
 * and how long its type-dependent header is, so the cell accessors reach fields by group and cell
 * index alone. release drops the bytes and the indexes and asks the loader to uncache the
 * resource.
 */
public class MapResource {
    private int resourceId;
    private byte[] data;
    private int sectionStart;
    private int[] sectionOffsets;
    private int rectTableOffset, anchorTableOffset, gridOffset, groupTableOffset;
    private int[] groupOffsets;
    private int[] groupFirstCell;
    private short[] cellOffsets;
    private byte[] cellSizes;

    // Little-endian 16-bit value.
    private short readShort(int off) {
        // Masking both bytes stops the sign of the low byte from spreading, and the cast back to
        // short makes values above 0x7FFF negative; bytes 0x34, 0x12 give 0x1234.
        return (short) (data[off + 1] << 8 & 0xFF00 | data[off] & 0xFF);
    }

    /*int: Number of columns (used for grid)*/
    public int columnCount() {
        // The same signed first byte also gives the number of bytes load skips before the section
        // list.
        return data[0];
    }

    public int rectCount() {
        return readShort(rectTableOffset);
    }

    /**
     * Returns 0 on success and -1 when rect is not a 4-element array or i is outside 0 to count-1;
     * each rectangle is four shorts (8 bytes) after the 2-byte count, so i=2 reads from
     * rectTableOffset+18.
     */
    public int getRect(int i, int[] rect) {
        if (rect == null || rect.length != 4) {
            return -1;
        }
        int rectCount = rectCount();
        if (i < 0 || i >= rectCount) {
            return -1;
        }
        int off = rectTableOffset + 2;
        off += i * 8;
        rect[0] = readShort(off);
        rect[1] = readShort(off + 2);
        rect[2] = readShort(off + 4);
        rect[3] = readShort(off + 6);
        return 0;
    }

    public int anchorCount() {
        return readShort(anchorTableOffset);
    }

    /*int: Number of rows (used for grid)*/
    public int rowCount() {
        return readShort(gridOffset);
    }

    /**
     * Entries are stored row by row at 2 bytes each after the row count; with 5 columns, row 1 and
     * column 3 read from gridOffset+2+10+6.
     */
    public int getGridEntry(int row, int col) {
        int rowCount = rowCount();
        if (row < 0 || row >= rowCount) {
            return -1;
        }
        int colCount = columnCount();
        if (col < 0 || col >= colCount) {
            return -1;
        }
        return readShort(gridOffset + 2 + columnCount() * 2 * row + 2 * col);
    }

    public int groupCount() {
        return readShort(groupTableOffset);
    }

    public int totalCellCount() {
        return readShort(groupTableOffset + 2);
    }

    /**
     * Each group header is 14 bytes: the rectangle in bytes 0 to 7 and the cell count in bytes 12
     * and 13.
     */
    public int getGroupRect(int group, int[] rect) {
        if (rect == null || rect.length != 4) {
            return -1;
        }
        if (group >= groupCount()) {
            return -1;
        }
        rect[0] = readShort(groupOffsets[group]);
        rect[1] = readShort(groupOffsets[group] + 2);
        rect[2] = readShort(groupOffsets[group] + 4);
        rect[3] = readShort(groupOffsets[group] + 6);
        return 0;
    }

    public int getGroupSize(int group) {
        if (group >= groupCount()) {
            return -1;
        }
        return readShort(groupOffsets[group] + 12);
    }

    /**
     * Gives the offset of the cell's first byte, its type byte; cells of all groups sit in one
     * flat index that starts at groupFirstCell[g].
     */
    private int cellIndex(int g, int c) {
        return cellOffsets[groupFirstCell[g] + c];
    }

    /**
     * Skips the type byte and the type-dependent header, landing on the cell's 6-byte tail (x, y,
     * flags byte, override count) that the 3-byte override entries follow.
     */
    private int cellDataOffset(int g, int c) {
        return cellOffsets[groupFirstCell[g] + c] + cellSizes[groupFirstCell[g] + c];
    }

    public int getCellTypeHigh(int g, int c) {
        // The high nibble chooses the header length in load; the 0x0F mask removes the sign bits
        // that the shift of a negative byte would bring in.
        return data[cellIndex(g, c)] >> 4 & 0x0F;
    }

    public int getCellSubtype(int g, int c) {
        return data[cellIndex(g, c)] & 0x0F;
    }

    public int cellX(int g, int c) {
        return readShort(cellDataOffset(g, c));
    }

    public int cellY(int g, int c) {
        return readShort(cellDataOffset(g, c) + 2);
    }

    public int cellFlags(int g, int c) {
        return data[cellDataOffset(g, c) + 4];
    }

    public int cellSize(int g, int c) {
        return data[cellDataOffset(g, c) + 5];
    }

    public int readCellField(int g, int c) {
        return 17 + readShort(cellIndex(g, c) + 1);
    }

    public int cellOffsetField(int g, int c) {
        return readShort(cellIndex(g, c) + 3);
    }

    public int cellDuration(int g, int c) {
        return readShort(cellIndex(g, c) + 5);
    }

    // Looks for a per-cell override first, then falls back to the grid.
    public int findSubIndex(int a, int b, int c) {
        if (c > columnCount()) {
            return -1;
        }
        for (int i = 0; i < cellSize(a, b); i++) {
            if (data[cellDataOffset(a, b) + 6 + i * 3] == c) {
                return readShort(cellDataOffset(a, b) + 6 + i * 3 + 1);
            }
        }
        return getGridEntry(cellFlags(a, b), c);
    }

    // Parses the table offsets and builds the per-cell index of the resource data.
    public void load(int id) {
        resourceId = id;
        data = ResourceLoader.getBytes(id);
        // The byte at sectionStart is the section count n, followed by n length bytes; with
        // lengths 4, 5, 6 the sections start at sectionStart+4, +8 and +13 and the rectangle table
        // at +19.
        sectionStart = data[0] + 1;
        if (data[sectionStart] > 0) {
            sectionOffsets = new int[data[sectionStart]];
            sectionOffsets[0] = sectionStart + data[sectionStart] + 1;
            for (int i = 1; i < data[sectionStart]; i++) {
                sectionOffsets[i] = sectionOffsets[i - 1] + data[sectionStart + i];
            }
            rectTableOffset = sectionOffsets[data[sectionStart] - 1] +
                    data[sectionStart + data[sectionStart]];
        } else {
            rectTableOffset = sectionStart + 1;
        }
        // Every table starts with a 2-byte count: rectangles are 8 bytes, anchors 6 bytes, and the
        // grid holds columns times rows 2-byte entries.
        anchorTableOffset = rectTableOffset + 2 + 8 * rectCount();
        gridOffset = anchorTableOffset + 2 + 6 * anchorCount();
        groupTableOffset = gridOffset + 2 + 2 * columnCount() * rowCount();
        groupOffsets = new int[groupCount()];
        groupFirstCell = new int[groupCount()];
        cellOffsets = new short[totalCellCount()];
        cellSizes = new byte[totalCellCount()];
        // Group headers begin after two shorts, the group count and the total cell count that
        // sized the flat cell arrays.
        int offset = groupTableOffset + 4, total = 0;
        for (int i = 0; i < groupCount(); i++) {
            groupOffsets[i] = offset;
            // groupFirstCell is a running sum of group sizes, so group sizes must add up to
            // totalCellCount or the flat arrays overflow.
            groupFirstCell[i] = i == 0 ? 0 : groupFirstCell[i - 1] + getGroupSize(i - 1);
            offset += 14;
            for (int c = 0; c < getGroupSize(i); c++) {
                // The offset is kept as a short, so cells must start below 32768 to survive the
                // cast.
                cellOffsets[total] = (short) offset;
                ++offset;
                // The type byte is followed by 2, 10 or 6 header bytes for types 0, 1 and 2 and by
                // none for any other type; getCellTypeHigh works here only because
                // cellOffsets[total] was set just before.
                switch (getCellTypeHigh(i, c)) {
                    case 0:
                        offset += 2;
                        break;
                    case 1:
                        offset += 10;
                        break;
                    case 2:
                        offset += 6;
                        break;
                }
                // cellSizes holds the header length including the type byte, e.g. 11 for type 1;
                // it must be set before cellSize below, which goes through cellDataOffset.
                cellSizes[total] = (byte) (offset - cellOffsets[total]);
                offset += 6;
                // Skips 3 bytes for each override entry, counted by the tail byte at offset 5.
                for (int j = 0; j < cellSize(i, c); j++) {
                    offset += 3;
                }
                ++total;
            }
        }
        if (data[offset] == 0x2F) {

        }
    }

    public boolean matchesId(int id) {
        return resourceId == id;
    }

    /**
     * resourceId is kept, so matchesId still reports the last loaded id after release.
     */
    public void release() {
        int[] ids = new int[]{resourceId};
        data = null;
        ResourceLoader.uncacheAll(ids);
        sectionOffsets = null;
        groupOffsets = null;
        groupFirstCell = null;
        cellOffsets = null;
        cellSizes = null;
    }
}
