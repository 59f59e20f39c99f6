/**
 * Map data loaded from a binary resource, served as groups of entries
 * and cells addressed by group and cell indices.
 */
public final class MapData {

    int mapId;
    byte[] bytes;

    /** The offsets data: containing chunks of different types of data */
    private int headerEnd;
    int[] rowOffsets;
    int endOffset;
    private int section1Start;
    private int section2Start;
    private int section3Start;

    // unpacked map data
    int[] entryOffsets;
    int[] cellBase;
    short[] cellValues;
    byte[] cellExtras;

    /**
     * Reads a little-endian 16-bit value: bytes 0x34, 0x12 give 0x1234; the cast to short makes
     * values from 0x8000 up negative.
     */
    final short readShort(int offset) {
        return (short) (((bytes[offset + 1] << 8) & 0xff00)
                | (bytes[offset] & 0xff));
    }       

    /**
     * @return the count stored right after the header rows
     */
    public final int getEntryCount() {
        return readShort(endOffset);
    }

    private int getSectionCount() {
        return readShort(section2Start);
    }

    public final int getGroupCount() {
        return readShort(section3Start);
    }

    private int getGroupLimit() {
        return readShort(section3Start + 2);
    }

    /**
     * Fills fields with the four shorts at the start of group 0, and returns -1 when fields is not
     * of length 4 or the map has no groups.
     */
    public final int readEntry(int[] fields) {
        if (fields == null || fields.length != 4) {
            return -1;
        }
        int egroup = 0;
        if (egroup >= getGroupCount()) {
            return -1;
        }
        fields[0] = readShort(entryOffsets[egroup]);
        fields[1] = readShort(entryOffsets[egroup] + 2);
        fields[2] = readShort(entryOffsets[egroup] + 4);
        fields[3] = readShort(entryOffsets[egroup] + 6);
        return 0;
    }

    public final int getEntryLength(int entry) {
        if (entry >= getGroupCount()) {
            return -1;
        }
        // A group's cell count is the short 12 bytes into its 14-byte header.
        return readShort(entryOffsets[entry] + 12);
    }

    /**
     * cellValues holds each cell's absolute byte offset, and cellBase[entry] is the group's first
     * index into the flat cell arrays.
     */
    final int getCellValue(int entry, int cell) {
        return cellValues[cellBase[entry] + cell];
    }

    /**
     * Adding cellExtras skips the flag byte and the variable part, reaching the fixed part: A at
     * +0, B at +2, trigger type at +4, pair count at +5, pairs from +6.
     */
    private int cellIndex(int entry, int cell) {
        int base = cellBase[entry] + cell;
        return cellValues[base] + cellExtras[base];
    }

    public final int getCellFlags(int entry, int cell) {
        return (bytes[getCellValue(entry, cell)] >> 4) & 0xf;
    }

    public final int getCellA(int entry, int cell) {
        return readShort(cellIndex(entry, cell));
    }

    public final int getCellB(int entry, int cell) {
        return readShort(cellIndex(entry, cell) + 2);
    }

    private int getCellCount(int entry, int cell) {
        return bytes[cellIndex(entry, cell) + 5];
    }

    public final int getCellPosition(int entry, int cell) {
        return 17 + readShort(getCellValue(entry, cell) + 1);
    }

    public final int getCellWidth(int entry, int cell) {
        return readShort(getCellValue(entry, cell) + 3);
    }

    public final int getCellHeight(int entry, int cell) {
        return readShort(getCellValue(entry, cell) + 5);
    }

    /**
     * Looks first at the cell's own 3-byte (id, target) pairs, then falls back to a row of 2-byte
     * targets in section 2. For example, with bytes[0] = 4, trigType 1 and id 2, the offset is 2 +
     * 4 + 8 = 14.
     */
    public final int findTarget(int groupNumber, int cell, int id) {
        MapData m = this;
        // An id equal to bytes[0] passes this check and can still match a pair, but the table
        // lookup below rejects it.
        if (id > m.bytes[0]) {
            return -1;
        }
        // search the cell's own (id, target) pairs
        for (int ent = 0; ent < m.getCellCount(groupNumber, cell); ent++) {
            if ((int) m.bytes[m.cellIndex(groupNumber, cell) + 6 + ent * 3] == id) {
                return m.readShort(m.cellIndex(groupNumber, cell) + 6 + ent * 3 + 1);
            }
        }
        // otherwise look up the cell's trigger type table
        byte trigType = m.bytes[m.cellIndex(groupNumber, cell) + 4];

        // invalid trigger
        if (trigType < 0 || trigType >= m.getSectionCount()) {
            return -1;
        }
        // invalid id
        if (id < 0 || id >= m.bytes[0]) {
            return -1;
        }

        // found it
        int offs = 2 + (int) (id << 1) + // id'th entry
                (int) trigType * ((int) m.bytes[0] << 1); // trigType'th 2-byte array
        return m.readShort(m.section2Start + offs);
    }

    /**
     * Loads a map resource and unpacks its group and cell offsets.
     * @param map    id of the map resource
     */
    public final void load(int map) {
        mapId = map;
        bytes = Resources.load(map);
        // bytes[0] is the header length, and the byte at headerEnd counts the rows. That count is
        // followed by one length byte per row.
        headerEnd = bytes[0] + 1;
        if (bytes[headerEnd] > 0) {
            // Each row starts where the previous one ends. With headerEnd 5 and lengths 5, 7 and
            // 2, the rows start at 9, 14 and 21, and endOffset is 23.
            rowOffsets = new int[bytes[headerEnd]];
            rowOffsets[0] = (int) (headerEnd + bytes[headerEnd] + 1);
            for (int x = 1; x < bytes[headerEnd]; x++) {
                rowOffsets[x] =
                        rowOffsets[x - 1] + bytes[headerEnd + x];
            }
            endOffset = rowOffsets[bytes[headerEnd] - 1]
                    + bytes[headerEnd + bytes[headerEnd]];
        } else {
            endOffset = headerEnd + 1;
        }
        // The sections follow one another. The entry section has a 2-byte count and 8 bytes per
        // entry. The next has a count and 6 bytes per item. Section 2 has a count and 2 * bytes[0]
        // bytes per table row. Section 3 starts with the group count and the group limit.
        section1Start = endOffset;
        section1Start += 2 + 8 * getEntryCount();

        section2Start = section1Start;
        section2Start += 2 + 6 * (int) readShort(section1Start);

        section3Start = section2Start;
        section3Start += 2 + 2 * bytes[0] * getSectionCount();

        entryOffsets = new int[getGroupCount()];
        cellBase = new int[getGroupCount()];
        // The flat cell arrays are sized by the group limit, which must cover the sum of all group
        // lengths.
        cellValues = new short[getGroupLimit()];
        cellExtras = new byte[getGroupLimit()];

        int start = section3Start;
        start += 4;
        int offs = start;
        int entry;
        for (entry = 0; entry < getGroupCount(); entry++) {
            entryOffsets[entry] = offs;
            cellBase[entry] = entry == 0 ? 0
                    : cellBase[entry - 1] + getEntryLength(entry - 1);

            // getEntryLength reads through entryOffsets[entry], so that offset must be stored
            // before the length is read.
            offs += 14; // to first cell

            int entryLen = getEntryLength(entry); // no of cells

            for (int cell = 0; cell < entryLen; cell++) {
                cellValues[cellBase[entry] + cell] = (short) offs;
                offs++;
                // getCellFlags reads the cellValues slot written just above, so the write has to
                // come first.
                int type = getCellFlags(entry, cell);
                // The variable part is 2, 10 or 6 bytes for flag types 0, 1 and 2, and empty for
                // any other type.
                switch (type) {
                    case 0:
                        offs += 2;
                        break;
                    case 1:
                        offs += 10;
                        break;
                    case 2:
                        offs += 6;
                        break;
                }
                // The stored distance is 1 plus the variable size, e.g. 11 for type 1.
                // getCellCount below depends on this value already being set.
                cellExtras[cellBase[entry] + cell] = (byte) (offs - cellValues[cellBase[entry] + cell]);
                offs += 6;
                int keyTriggers = getCellCount(entry, cell);
                for (int trig = 0; trig < keyTriggers; trig++) {
                    // 1 byte id, 2 bytes target
                    offs += 3;
                }
            }
        }
    }
}
