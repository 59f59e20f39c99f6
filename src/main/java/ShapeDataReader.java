/**
 * Parses a binary resource loaded through GameCore into precomputed offsets, then answers reads
 * against the raw bytes. load must run first. It walks a variable-length offset table, a
 * fixed-stride record block, a palette table and a sheet of groups whose parts vary in length. For
 * each part it records a start (partPositions) and header size (partSizes), and for each group a
 * start and first slot. The readers combine these tables with little-endian 16-bit reads.
 */
public final class ShapeDataReader {
    int resourceId;
    byte[] data;
    private int tableStart;
    int[] offsets;
    int dataEnd;
    private int partTableStart;
    private int frameTableStart;
    private int sheetStart;
    int[] partOffsets;
    int[] partIndexBase;
    short[] partPositions;
    byte[] partSizes;

    /**
     * Little-endian signed 16-bit read: bytes 0x34, 0x12 give 0x1234.
     */
    final short readShort(int offset) {
		return (short)((data[offset + 1] << 8 & 0xFF00) | (data[offset] & 0xFF));
    }

    public final int getCount() {
		return readShort(this.dataEnd);
    }

    private int getPaletteCount() {
		return readShort(this.frameTableStart);
    }

    public final int getPartCount() {
		return readShort(this.sheetStart);
    }

    private int getTotalParts() {
		return readShort(this.sheetStart + 2);
    }

    /**
     * Copies the first four shorts of group 0's header. Returns -1 without touching bounds when
     * the array length is not 4 or there are no groups.
     */
    public final int readBounds(int[] bounds) {
		if ((bounds == null) || (bounds.length != 4))
		{
			return -1;
	    }

    	if (0 >= getPartCount()) {
		    return -1;
		}
	
		bounds[0] = readShort(this.partOffsets[0]);
		bounds[1] = readShort(this.partOffsets[0] + 2);
		bounds[2] = readShort(this.partOffsets[0] + 4);
		bounds[3] = readShort(this.partOffsets[0] + 6);
			
		return 0;
    }

    public final int getFrameSize(int frame) {
		if (frame >= getPartCount()) {
			return -1;
	    }
		// Bytes 12 and 13 of a group's 14-byte header hold its part count.
		return readShort(this.partOffsets[frame] + 12);
    }

    final int getPartPosition(int group, int index) {
		return this.partPositions[(this.partIndexBase[group] + index)];
    }

    /**
     * Skips a part's type byte and type fields to reach its six-byte block: value short, kind at
     * +4 and extra count at +5, followed by 3-byte key/value entries.
     */
    final int getPartOffset(int group, int index) {
		int slot = this.partIndexBase[group] + index;
		return (this.partPositions[slot] + this.partSizes[slot]);
    }

    public final int getPartType(int group, int index) {
		return (this.data[getPartPosition(group, index)] >> 4 & 0xF);
    }

    public final int getPartValue(int group, int index) {
		return readShort(getPartOffset(group, index));
    }

    private int getPartExtra(int group, int index) {
		return this.data[(getPartOffset(group, index) + 5)];
    }

    public final int getPartHeight(int group, int index)
    {
		return (13 + readShort(getPartPosition(group, index) + 1));
    }

    public final int getPartRef(int group, int index)
    {
		return readShort(getPartPosition(group, index) + 3);
    }

    /**
     * The part's own key/value list is checked first, then row kind of the palette table, which
     * has data[0] shorts per row. With data[0] 4, kind 2 and key 1, the value sits 20 bytes past
     * frameTableStart. A key equal to data[0] passes the first test but still yields -1.
     */
    public final int getMappedValue(int group, int index, int key)
    {
		if (key > this.data[0])
		{
	    	return -1;
		}
	
		for (int i = 0; i < getPartExtra(group, index); i++)
		{
	    	if (this.data[(getPartOffset(group, index) + 6 + i * 3)] == key)
	    	{
			return readShort(getPartOffset(group, index) + 6 + i * 3 + 1);
	    	}
		}
	
		byte kind = this.data[(getPartOffset(group, index) + 4)];
		ShapeDataReader self = this;
		if ((kind < 0) || (kind >= self.getPaletteCount()))
		{
	    	return -1;
		}
		if ((key >= 0) && (key < self.data[0]))
		{
	    	return self.readShort(self.frameTableStart + 2 + (self.data[0] << 1) * kind + (key << 1));
		}
		
	return -1;
    }

    public final void load(int resourceId) {
		this.resourceId = resourceId;
		this.data = GameCore.loadResource(resourceId);
	
		this.tableStart = (this.data[0] + 1);
	
	    // Length bytes are read signed. Each offset adds the previous entry's length, and dataEnd
	    // follows the last entry; with no entries, dataEnd is the byte after the count.
	    if (this.data[this.tableStart] > 0)
	    {
	    		this.offsets = new int[this.data[this.tableStart]];
			this.offsets[0] = (this.tableStart + this.data[this.tableStart] + 1);
			for (int i = 1; i < this.data[this.tableStart]; i++){
		    	this.offsets[i] = (this.offsets[(i - 1)] + this.data[(this.tableStart + i)]);
			}
			this.dataEnd = (this.offsets[(this.data[this.tableStart] - 1)] + this.data[(this.tableStart + this.data[this.tableStart])]);
	    } else {
		this.dataEnd = (this.tableStart + 1);
	    }
	
		// Fixed strides: 8 bytes per record, 6 bytes per part-table entry, and data[0] shorts per
		// palette row, each block preceded by a count short.
		this.partTableStart = (this.dataEnd + 2 + 8 * getCount());
		this.frameTableStart = (this.partTableStart + 2 + 6 * readShort(this.partTableStart));
		this.sheetStart = (this.frameTableStart + 2 + 2 * this.data[0] * getPaletteCount());
	
		this.partOffsets = new int[getPartCount()];
		this.partIndexBase = new int[getPartCount()];
		this.partPositions = new short[getTotalParts()];
		this.partSizes = new byte[getTotalParts()];
		int pos = this.sheetStart + 4;
		int slot = 0;
		for (int group = 0; group < getPartCount(); group++)
		{
		this.partOffsets[group] = pos;
		// Must be set before the inner loop, because getPartType and getPartExtra find slots
		// through partIndexBase.
		this.partIndexBase[group] = (group == 0 ? 0 : this.partIndexBase[(group - 1)] + getFrameSize(group - 1));
		pos += 14;
	
		for (int index = 0; index < getFrameSize(group); index++)
	    {
	    		this.partPositions[slot] = (short)pos;
			pos++;
	
			// partSizes becomes 3, 11 or 7 for types 0, 1 and 2, and 1 for any other type;
			// getPartOffset adds it to reach the six-byte block.
			switch (getPartType(group, index))
			{
			case 0:
				pos += 2;
				break;
			case 1:
				pos += 10;
				break;
			case 2:
				pos += 6;
			}
	
			this.partSizes[slot] = (byte)(pos - this.partPositions[slot]);
	
			pos += 6;
			// Reads the extra count through getPartOffset, so partSizes for this slot must already
			// be set.
			for (int sub = 0; sub < getPartExtra(group, index); sub++) {
				pos += 3;
			}

				slot++;
	    }
    }
  }

}
