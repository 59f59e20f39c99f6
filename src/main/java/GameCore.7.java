/*
 * Loads and caches game resources and keeps a few pieces of game state. A resource id resolves
 * either to a jar resource named by its hex value or to an entry inside a packed file. For packed
 * files, openFileIndex reads the header so that openResource can skip forward to an entry.
 * loadBytes, openStream and getString build on this and share one Hashtable cache keyed by the low
 * 15 bits of the id. loadTables reads the global sprite and group tables once; loadGroup and
 * unloadGroupEntry then load and release the sprite images a group's sub-entries use, keeping an
 * image while another loaded sub-entry still uses it. processState and tickKeys turn input into
 * state changes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class GameCore {
    private static int frameCounter;
    private static int animTicks;
    private static int elapsedTicks2;
    private static FrameSequencer[] chunks;
    private static int menuPage;
    private static boolean isPaused;
    private static int lastKey;
    private static int gameState;
    private static boolean isPaused2;
    private static char[] keyChars;
    private static char[] charsA;
    private static SpriteImage currentMenu;
    private static int lastValue;
    public static int[] colorTable;
    private static final char[] hexChars;
    public static boolean isFullscreen;
    private static boolean isBackgroundShown;
    private static char[][] menuLines;
    private static int[] idMap;
    private static int[] bufferSizes;
    private static Entity[] entities;
    private static int checkpointX;
    private static int activeCount;
    private static int camX;
    private static int camY;
    private static int difficulty;
    private static int[][] cellTable;
    public static boolean hasFocus;
    private static boolean isSoundOn;
    public static boolean currentLabel;
    private static boolean gameOver;
    private static boolean canResume;
    private static int currentState;
    /**
     * Expected input sequence for tickKeys; keyIndex is the position the match has reached in it.
     */
    private static final int[] difficultyMult;
    private static int keyIndex;
    /**
     * Length of the data openStream last served from memory, or -1 after openResource.
     */
    private static int bonusTimer;
    public static boolean isDemo;
    /**
     * When set, getCached hands each entry out once and then removes it, and putCached stores
     * nothing.
     */
    private static boolean cacheReadOnly;
    /**
     * Used by loadAll as its progress counter: the index of the id being loaded.
     */
    private static int livesCount;
    public static boolean isHighQuality;
    /**
     * Number of the packed file whose header is open in currentFileStream.
     */
    private static int currentFileId;
    /**
     * Byte position in currentFileStream where the next read starts; entry offsets are compared
     * with it to decide between skipping forward and reopening the file.
     */
    private static int fileOffset;
    /**
     * Ids of the open packed file's entries, each tagged with the file number in bits 16 and up
     * and with bit 0x20000000 set.
     */
    private static int[] activeCount2;
    /**
     * Start offsets of those entries plus one extra slot for the end of the last, so entry i spans
     * entryOffsets[i] to entryOffsets[i+1].
     */
    private static int[] entryOffsets;
    private static DataInputStream currentFileStream;
    /**
     * Bytes of the entry last read into memory; non-null tells loadBytes the data is already
     * complete.
     */
    private static byte[] compressedData;
    private static byte[] copyBuffer;
    /**
     * Keyed by id & 32767, so ids that differ only above bit 14 share a slot; it holds byte arrays
     * and Strings.
     */
    private static Hashtable cache;
    /**
     * Parallel arrays with fileTypes and columnOffsets, one slot per selectable file;
     * resourceCount picks the slot.
     */
    private static String[] fileNames;
    private static String[] fileTypes;
    private static int[] columnOffsets;
    /**
     * Ids that match the indexed pattern are replaced by indexIds[id & 32767].
     */
    private static int[] indexIds;
    /**
     * Slot chosen by selectFile, or -1 for "multi"; packed file number 255 resolves through it.
     */
    private static int resourceCount;
    /**
     * Entry counts per level, walked by toResourceId.
     */
    private static short[] levelSizes;
    /**
     * Holds 202 sprite slots, addressed through entryKeys, so several of the 227 entries can share
     * one sprite.
     */
    private static SpriteImage[] entryArray;
    /**
     * Flag byte per entry; bit 4 swaps width and height in packedPosition, and the value selects
     * sizeBits bit 24 + flag.
     */
    private static byte[] byteTable;
    private static short[] entryKeys;
    static int[] intTable;
    private static short[] posX;
    private static short[] posY;
    private static short[] countsByGroup;
    static short[][] groupFirsts;
    static short[][] groupSeconds;
    /**
     * One flag per group (46 of them), true once loadGroup has read that group; the array stays
     * null until loadTables succeeds, which also makes loadTables run only once.
     */
    private static boolean[] flagsA;
    private static short[] groupSizes;
    static byte[][] byteGrid;
    static short[][][] groupIndices;
    static int[][][] groupValues;
    private static short[] groupCounts;
    private static short[][] shortGrid3;
    static short[][][] shortCube2;
    static int[][][] intCube2;
    private static byte[] byteTable2;
    /**
     * Per group, which sub-entries currently have their sprites loaded.
     */
    private static boolean[][] flagGrid;
    /**
     * Per group and sub-entry, a bit set of the entries it uses.
     */
    private static byte[][][] byteCube;
    static byte[][] byteGrid2;
    private static int[][][] frameMap;
    public static int currentState2;
    private static boolean inMenu;

    private static int processState(int keys) {
        // Returns the next state number, or 0 to stay in the current one.
        boolean isKey2097152Down = isInputSet(2097152);
        boolean isConfirmDown = isInputSet(4194304) || isInputSet(16);
        // An interrupt or input 2097152 stops all sound outside states 103 and 104; every state
        // except 107 then returns 39 at once.
        if ((currentLabel || isKey2097152Down) && currentState != 103 && currentState != 104) {
            AbstractSound.stopAll();
            if (currentState != 107) {
                return 39;
            }
        }
        // Returns 39 while GameController reports that rotation is needed, unless currentState2 is
        // 100.
        if (GameController.needsRotation() && currentState2 != 100) {
            return 39;
        }
        int newState = 0;
        switch (currentState) {
            case 101:
                handleState(keys);
                break;
            // In states 103 and 104, confirm or a finished game leads to state 21; finishDay runs
            // only when hasFocus and gameOver both hold.
            case 103:
            case 104:
                handleState(keys);
                if (isConfirmDown || gameOver) {
                    clearState();
                    isSoundOn = true;
                    inMenu = true;
                    newState = 21;
                    if (hasFocus && gameOver) {
                        finishDay();
                    }
                    gameOver = false;
                }
                break;
            // State 107 resumes to 101 only when canResume is set and input 16 is down.
            case 107:
                if (canResume && isInputSet(16)) {
                    resetMenuStack();
                    isBackgroundShown = false;
                    newState = 101;
                }
                break;
            default:
                break;
        }
        return newState;
    }

    private static void tickKeys() {
        boolean FOR_SLIDE;
        // No matching happens in state 0.
        if (gameState == 0) {
            return;
        }
        // Each expected input advances the match; after the last one the match restarts, hasFocus
        // is set and a sound plays.
        if (isInputSet(difficultyMult[keyIndex])) {
            keyIndex++;
            if (keyIndex >= difficultyMult.length) {
                keyIndex = 0;
                hasFocus = true;
                AbstractSound.playLooped(184549889, false);
            }
        } else {
            // On a miss the match restarts at 1 if the current input is the first of the sequence,
            // so that press still counts, and at 0 otherwise.
            keyIndex = (((FOR_SLIDE = isInputSet(difficultyMult[0])) ? 1 : 0));
        }
    }

    private static void readIndex() {
        try {
            // Layout: an int count and that many int ids, then an unsigned byte file count, each
            // file being a UTF name, a UTF type and an int column offset.
            DataInputStream ins = openResource(538575330);
            indexIds = new int[ins.readInt()];
            for (int i = 0; i < indexIds.length; ++i) {
                indexIds[i] = ins.readInt();
            }
            int size = ins.readUnsignedByte();
            fileNames = new String[size];
            fileTypes = new String[size];
            columnOffsets = new int[size];
            for (int i = 0; i < size; ++i) {
                fileNames[i] = ins.readUTF();
                fileTypes[i] = ins.readUTF();
                columnOffsets[i] = ins.readInt();
            }
            ins.close();
        } catch (IOException e) {
        }
    }

    public static void selectFile(String name) {
        if ("multi".equals(name)) {
            resourceCount = -1;
        } else {
            resourceCount = fileNames.length;
            // Searches from the end down to index 1; with no match the loop stops at 0, so the
            // first file is the fallback.
            while (--resourceCount > 0) {
                if (fileNames[resourceCount].equals(name)) {
                    break;
                }
            }
        }
        // Cached data for file-255 ids came from the previous selection, so the whole cache is
        // dropped.
        cache.clear();
    }

    public static byte[] loadBytes(int id) {
        // Indexed ids are redirected through indexIds by their low 15 bits before any lookup.
        if ((id & 0x1f000000) == 100663296) {
            id = indexIds[id & 32767];
        }
        // A String cached under the same key is not a byte[], so the data is read again and
        // replaces it.
        Object r = getCached(id);
        if (r instanceof byte[]) {
            return (byte[]) r;
        }
        byte[] data = null;
        DataInputStream ins = openResource(id);
        if (ins != null) {
            try {
                // Packed entries arrive already read into compressedData and are reused as they
                // are; jar resources are copied through copyBuffer until end of stream.
                if (compressedData != null) {
                    data = compressedData;
                    ins.close();
                } else if (bonusTimer >= 0) {
                    data = readBytes(ins, bonusTimer);
                } else {
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    int n;
                    while ((n = ins.read(copyBuffer)) != -1) {
                        bout.write(copyBuffer, 0, n);
                    }
                    data = bout.toByteArray();
                    bout.close();
                    ins.close();
                }
                // On an IOException nothing is cached.
                putCached(id, data);
            } catch (IOException e) {
            }
        }
        return data;
    }

    public static DataInputStream openStream(int id) {
        if ((id & 0x1f000000) == 100663296) {
            id = indexIds[id & 32767];
        }
        // Cached bytes are served from memory, stored in compressedData, and bonusTimer is set to
        // their length.
        Object r = getCached(id);
        if (r instanceof byte[]) {
            compressedData = (byte[]) r;
            bonusTimer = compressedData.length;
            return new DataInputStream(new ByteArrayInputStream(compressedData));
        }
        return openResource(id);
    }

    // Packed entries are read from an index file; everything else is a jar resource named by its hex id.
    private static DataInputStream openResource(int id) {
        try {
            // Reset first, so a packed read (compressedData set) can be told apart from a jar
            // stream (null).
            bonusTimer = -1;
            compressedData = null;
            if ((id & 0x20000000) != 0) {
                // Bits 16-23 hold the packed file number and the low 15 bits the element; file 255
                // means the file chosen by selectFile, found through its column offset.
                int fileid = (id >>> 16) & 255;
                int fileElem = id & 32767;
                if (fileid == 255) {
                    fileid = columnOffsets[resourceCount] & 32767;
                }
                // Switching files reads the new file's header and moves fileOffset to its first
                // entry.
                if (fileid != currentFileId) {
                    openFileIndex(fileid);
                }
                int i = activeCount2.length;
                // Searches from the end for the element, comparing only the low 15 bits because
                // the stored ids carry tag bits.
                while (--i >= 0 && (activeCount2[i] & 32767) != fileElem) {
                }
                int idxOffset = entryOffsets[i];
                int idxSize = entryOffsets[i + 1] - idxOffset;
                // The stream only moves forward, so an entry before the current position reopens
                // the file from the start.
                if (idxOffset < fileOffset) {
                    openFileIndex(fileid);
                }
                int skip = idxOffset - fileOffset;
                // skip may return less than asked, so it repeats until the gap is covered; for
                // example, an entry at 120 with fileOffset 100 skips 20 bytes.
                if (skip > 0) {
                    long count = skip;
                    while ((count -= currentFileStream.skip(count)) > 0L) {
                    }
                }
                // An empty entry becomes a single zero byte, which getString reads back as the
                // empty string.
                if (idxSize == 0) {
                    compressedData = new byte[1];
                } else {
                    compressedData = readBytes(currentFileStream, idxSize);
                }
                DataInputStream ins = new DataInputStream(new ByteArrayInputStream(compressedData));
                // Moves the position past this entry, so reading the next entry in order needs no
                // skip.
                fileOffset = entryOffsets[i + 1];
                return ins;
            }
            // For example, id 26 becomes resource "/1a".
            String fileName = new StringBuffer().append("/").append(Integer.toHexString(id & 32767)).toString();
            InputStream bais = fileName.getClass().getResourceAsStream(fileName);
            if (bais != null) {
                return new DataInputStream(bais);
            }
            return null;
        } catch (Throwable thrown) {
            // Any failure, IOException included, is rethrown unchecked.
            throw rethrowUnchecked(thrown);
        }
    }

    private static void openFileIndex(int id) {
        try {
            // Only one packed file is open at a time, so the old stream is closed first.
            if (currentFileStream != null) {
                currentFileStream.close();
            }
            // The file number is opened as a plain id, so its bytes come from the cache or from a
            // jar resource.
            currentFileStream = openStream(currentFileId = (id & 32767));
            // Header: a flags short, an entry count, an optional base id, then per entry an
            // optional id and an offset (short or int), then an int end offset.
            int flags = currentFileStream.readUnsignedShort();
            boolean hasIds = ((flags & 32768) != 0);
            boolean at32bit = ((flags & 16384) != 0);
            activeCount2 = new int[currentFileStream.readUnsignedShort()];
            entryOffsets = new int[activeCount2.length + 1];
            // fileOffset counts the header bytes read: 4 for flags and count, 2 per short offset
            // and 4 for the end offset; int offsets add 2 more each, a base id adds 2, and listed
            // ids add 2 per entry. For example, 3 entries with no flags give 4+6+4, then 3×2, for
            // 20.
            fileOffset = 4 + (activeCount2.length << 1) + 4;
            if (at32bit) {
                fileOffset += activeCount2.length << 1;
            }
            int ID_0 = 0;
            // With the high flag bit set, ids are not listed but run consecutively from a stored
            // base.
            if (hasIds) {
                ID_0 = currentFileStream.readUnsignedShort();
                fileOffset += 2;
            }
            for (int i = 0; i < activeCount2.length; ++i) {
                if (hasIds) {
                    activeCount2[i] = (i + ID_0);
                } else {
                    activeCount2[i] = currentFileStream.readUnsignedShort();
                    fileOffset += 2;
                }
                // Each id is tagged with the file number and bit 0x20000000 so it can be passed
                // straight back to openResource.
                activeCount2[i] |= (currentFileId << 16) | 0x20000000;
                entryOffsets[i] = at32bit ? currentFileStream.readInt() : currentFileStream.readUnsignedShort();
            }
            // The extra end offset lets the last entry's size be computed like the others.
            entryOffsets[activeCount2.length] = currentFileStream.readInt();
        } catch (IOException e) {
        }
    }

    public static String getString(int id) {
        // In demo mode, ids pointing at the selected-file slot are shown as their number.
        if (isDemo && (id & 0x20000000) != 0 && (id >>> 16 & 255) == 255) {
            return String.valueOf(id);
        }
        // Ids 0 and 32767 have no text and give null.
        if (id != 0 && id != 32767) {
            try {
                String s = null;
                Object r = getCached(id);
                if (r instanceof String) {
                    return (String) r;
                }
                byte[] data = (r instanceof byte[] ? (byte[]) r : loadBytes(id));
                // A single zero byte is how openResource returns an empty entry, so it maps to "";
                // anything else is decoded as UTF-8.
                s = ((data.length == 1 && data[0] == 0) ? "" : new String(data, "UTF-8"));
                // The String replaces the cached bytes under the same key.
                putCached(id, s);
                return s;
            } catch (Exception e) {
            }
        }
        return null;
    }

    private static int[] loadIntArray(int id) {
        // For this pattern the id names a stored list: a short count followed by that many ints.
        if ((id & 0x1f000000) == 83886080) {
            try {
                DataInputStream ins = openStream(id);
                int[] arr = new int[ins.readShort()];
                for (int i = 0; i < arr.length; ++i) {
                    arr[i] = ins.readInt();
                }
                ins.close();
                return arr;
            } catch (Exception ex) {
            }
        }
        // This pattern lists every entry id of a packed file, copied so that later file switches
        // cannot change the result.
        if ((id & 0x1f000000) == 134217728) {
            openFileIndex(id);
            int ids[] = new int[activeCount2.length];
            System.arraycopy(activeCount2, 0, ids, 0, activeCount2.length);
            return ids;
        } else {
            // Any other id, or a list that failed to read, comes back as a list holding only
            // itself.
            return new int[]{id};
        }
    }

    private static byte[][] loadAll(int[] ids) {
        byte[][] data = new byte[ids.length][];
        livesCount = 0;
        while (livesCount < ids.length) {
            // Loading waits in 100 ms steps while isHighQuality is set.
            while (isHighQuality) {
                pause(100L);
            }
            data[livesCount] = loadBytes(ids[livesCount]);
            // Yields after items 0, 5, 10 and so on so other threads can run.
            if (livesCount % 5 == 0) {
                Thread.yield();
            }
            livesCount++;
        }
        return data;
    }

    private static void removeAll(int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // Ids with bit 0x40000000 set stay in the cache.
            if ((ids[i] & 0x40000000) == 0) {
                removeCached(ids[i]);
            }
        }
    }

    public static void removeCached(int id) {
        cache.remove(new Integer(id & 32767));
    }

    private static void clearCache() {
        cache.clear();
    }

    private static Object getCached(int id) {
        Integer key = new Integer(id & 32767);
        Object res = cache.get(key);
        if (res != null && cacheReadOnly) {
            cache.remove(key);
        }
        return res;
    }

    private static void putCached(int id, Object res) {
        // Null results are never cached.
        if (!cacheReadOnly && res != null) {
            cache.put(new Integer(id & 32767), res);
        }
    }

    private static void loadTables() {
        if (flagsA != null) {
            return;
        }
        try {
            DataInputStream ins = openStream(50332177);
            // The table bytes are dropped from the cache because they are parsed only once.
            removeCached(50332177);
            levelSizes = new short[16];
            for (int i = 0; i < levelSizes.length; i++) {
                levelSizes[i] = ins.readShort();
            }
            entryArray = new SpriteImage[202];
            entryKeys = new short[227];
            byteTable = new byte[227];
            // Each of the 227 entries is a short sprite key followed by a flag byte.
            for (int i = 0; i < entryKeys.length; i++) {
                entryKeys[i] = ins.readShort();
                byteTable[i] = ins.readByte();
            }
            intTable = new int[22];
            posX = new short[22];
            posY = new short[22];
            // 22 further items, each an int with a short width and height that packedPosition uses
            // for ids from 227 on.
            for (int i = 0; i < intTable.length; i++) {
                intTable[i] = ins.readInt();
                posX[i] = ins.readShort();
                posY[i] = ins.readShort();
            }
            countsByGroup = new short[8];
            groupFirsts = new short[8][];
            groupSeconds = new short[8][];
            // 8 groups, each a short count followed by that many pairs of shorts.
            for (short i1 = 0; (i1 < countsByGroup.length); i1++) {
                countsByGroup[i1] = ins.readShort();
                groupFirsts[i1] = new short[countsByGroup[i1]];
                groupSeconds[i1] = new short[countsByGroup[i1]];
                for (int i2 = 0; i2 < countsByGroup[i1]; ++i2) {
                    groupFirsts[i1][i2] = ins.readShort();
                    groupSeconds[i1][i2] = ins.readShort();
                }
            }
            flagsA = new boolean[46];
            // Per-group arrays for the 46 groups are only allocated here; loadGroup fills them on
            // first use.
            frameMap = new int[flagsA.length][][];
            groupSizes = new short[flagsA.length];
            byteGrid = new byte[flagsA.length][];
            groupIndices = new short[flagsA.length][][];
            groupValues = new int[flagsA.length][][];
            groupCounts = new short[flagsA.length];
            shortGrid3 = new short[flagsA.length][];
            shortCube2 = new short[flagsA.length][][];
            intCube2 = new int[flagsA.length][][];
            byteTable2 = new byte[flagsA.length];
            flagGrid = new boolean[flagsA.length][];
            byteCube = new byte[flagsA.length][][];
            byteGrid2 = new byte[flagsA.length][];
            ins.close();
        } catch (Exception e) {
        }
    }

    public static void loadGroup(int idA, int idB) {
        try {
            // A group's data is read once, on the first call with that idA.
            if (!flagsA[idA]) {
                flagsA[idA] = true;
                DataInputStream idB1 = openStream(50332178 + idA);
                removeCached(50332178 + idA);
                groupSizes[idA] = idB1.readShort();
                byteGrid[idA] = new byte[groupSizes[idA]];
                groupIndices[idA] = new short[groupSizes[idA]][];
                groupValues[idA] = new int[groupSizes[idA]][];
                for (int i = 0; i < groupSizes[idA]; ++i) {
                    byteGrid[idA][i] = idB1.readByte();
                    groupIndices[idA][i] = new short[byteGrid[idA][i]];
                    groupValues[idA][i] = new int[byteGrid[idA][i]];
                    for (int i2 = 0; i2 < byteGrid[idA][i]; ++i2) {
                        groupIndices[idA][i][i2] = idB1.readShort();
                        // Two shorts packed into one int with the first in the high half; the mask
                        // stops a negative second short from overwriting it. For example, -1 then
                        // 2 gives 0xFFFF0002.
                        groupValues[idA][i][i2] = idB1.readShort() << 16 | 65535 & idB1.readShort();
                    }
                }
                groupCounts[idA] = idB1.readShort();
                shortGrid3[idA] = new short[groupCounts[idA]];
                shortCube2[idA] = new short[groupCounts[idA]][];
                intCube2[idA] = new int[groupCounts[idA]][];
                for (int i = 0; i < groupCounts[idA]; ++i) {
                    byte byteCount = idB1.readByte();
                    shortGrid3[idA][i] = byteCount;
                    shortCube2[idA][i] = new short[byteCount];
                    intCube2[idA][i] = new int[byteCount];
                    for (int i2 = 0; i2 < byteCount; ++i2) {
                        shortCube2[idA][i][i2] = idB1.readShort();
                        // These values are stored ten times larger than they are read.
                        intCube2[idA][i][i2] = 10 * idB1.readShort();
                    }
                }
                byte short2 = idB1.readByte();
                frameMap[idA] = new int[short2][];
                byteTable2[idA] = short2;
                flagGrid[idA] = new boolean[byteTable2[idA]];
                byteCube[idA] = new byte[byteTable2[idA]][];
                byteGrid2[idA] = new byte[byteTable2[idA]];
                for (int i = 0; i < byteTable2[idA]; ++i) {
                    // bit set: count in bytes 0-1, bits from byte 4; the stored count goes to bytes 2-3
                    int bitCount = idB1.readUnsignedShort();
                    byte[] bits = new byte[4 + (bitCount + 7) / 8];
                    writeShort(bits, 0, (short) bitCount);
                    idB1.readFully(bits, 2, 2 + (bitCount + 7) / 8);
                    byteCube[idA][i] = bits;
                    byteGrid2[idA][i] = idB1.readByte();
                }
                idB1.close();
            }
        } catch (Exception e) {
        }
        // A sub-entry's sprites load only once, until unloadGroupEntry clears this flag.
        if (!flagGrid[idA][idB]) {
            flagGrid[idA][idB] = true;
            // toLoad uses the same bit set layout: 202 in bytes 0-1, the number of marked keys in
            // bytes 2-3, and one bit per sprite key from byte 4; 30 bytes give 208 bits.
            byte[] toLoad = new byte[30];
            writeShort(toLoad, 0, (short) (202));
            int[] ids = null;
            // first pass collects the images to load, second pass hands the data to the sprites
            for (int i = 0; i < 2; i++) {
                for (int i2 = 0; i2 < 227; i2++) {
                    if (isBitSet(byteCube[idA][idB], i2)) {
                        short l = (short) (entryKeys[i2]);
                        SpriteImage k = getEntry(i2, true);
                        int l2 = byteTable[i2];
                        // A sprite whose sizeBits already has bit 24 + flag for this entry is
                        // skipped in both passes.
                        if ((k.sizeBits & (1 << 24 + l2)) != 0) {
                            continue;
                        }
                        if (i != 0) {
                            // loadBytes finds the bytes cached by the first pass.
                            k.load(loadBytes(toResourceId(l)), (byte) l2);
                            continue;
                        }
                        if (k.image != null) {
                            continue;
                        }
                        int j = 0;
                        int i1 = l / 8;
                        int j1 = toLoad[4 + i1];
                        // Keys shared by several entries are counted once, because the count grows
                        // only when the bit was not set yet.
                        if (!isBitSet(toLoad, l)) {
                            toLoad[4 + i1] = (byte) (j1 | (1 << l % 8));
                            j = 1;
                        }
                        writeShort(toLoad, 2, (short) (readShort(toLoad) + j));
                    }
                }

                if (i == 0) {
                    // Turns the marked keys into resource ids and reads them all, which leaves
                    // their bytes cached for the second pass.
                    ids = new int[readShort(toLoad)];
                    int l = 0;
                    for (int k1 = 0; k1 < 202; k1++) {
                        if (isBitSet(toLoad, k1)) {
                            ids[l++] = toResourceId(k1);
                        }
                    }

                    loadAll(ids);
                    continue;
                }
                // After the second pass the bytes are dropped from the cache through removeAll.
                removeAll(ids);
            }

        }
    }

    private static void unloadGroupEntry(int idA, int idB) {
        // There is nothing to release if the group's data isn't loaded.
        if (!flagsA[idA]) {
            return;
        }
        int TilesAndIndex = idB;
        boolean NoAnims;
        // A sub-entry that is already unloaded changes nothing.
        if (!flagGrid[idA][idB]) {
            NoAnims = true;
        } else {
            NoAnims = false;
            // Cleared before the scan, so this sub-entry does not count as still using its
            // sprites.
            flagGrid[idA][idB] = false;
            for (int i = 0; i < 227; i++) {
                SpriteImage start = getEntry(i, false);
                if (start != null) {
                    // keep the image while another loaded entry still uses it
                    boolean stop = false;
                    for (int i1 = 0; i1 < flagsA.length && !stop; i1++) {
                        if (flagsA[i1]) {
                            for (int i2 = 0; i2 < byteTable2[i1]; i2++) {
                                if (flagGrid[i1][i2] && isBitSet(byteCube[i1][i2], i)) {
                                    stop = true;
                                    break;
                                }
                            }

                        }
                    }

                    if (!stop) {
                        int j = byteTable[i];
                        // Drops this entry's bit 24 + flag; the image is released and the slot
                        // emptied only when isLoaded then reports false.
                        start.sizeBits &= ~(1 << 24 + j);
                        if (!start.isLoaded()) {
                            start.image = null;
                        }
                        if (!start.isLoaded()) {
                            setEntry(i, null);
                        }
                    }
                }
            }

            frameMap[idA][TilesAndIndex] = null;
        }
        if (NoAnims) {
            return;
        }
        NoAnims = true;
        // Once no sub-entry of the group is loaded, the whole group's data is released and flagsA
        // cleared, so the next loadGroup reads it again.
        for (int i = 0; i < byteTable2[idA]; i++) {
            if (!flagGrid[idA][i]) {
                continue;
            }
            NoAnims = false;
            break;
        }

        if (!NoAnims) {
            return;
        }
        if (!flagsA[idA]) {
            return;
        }
        flagsA[idA] = false;
        frameMap[idA] = null;
        byteGrid[idA] = null;
        groupIndices[idA] = null;
        groupValues[idA] = null;
        shortGrid3[idA] = null;
        shortCube2[idA] = null;
        intCube2[idA] = null;
        flagGrid[idA] = null;
        byteCube[idA] = null;
        byteGrid2[idA] = null;
    }

    static int packedPosition(int id) {
        int dim;
        int w;
        // Entries below 227 take their size from the sprite, with width and height swapped when
        // flag bit 4 is set; higher ids use posX and posY at id - 227.
        if (isBasic(id)) {
            SpriteImage f = getEntry(id, false);
            if ((byteTable[id] & 4) == 0) {
                w = f.getWidth();
                dim = f.getHeight();
            } else {
                w = f.getHeight();
                dim = f.getWidth();
            }
        } else {
            int off = id - 227;
            w = posX[off];
            dim = posY[off];
        }
        // Width goes in the high 16 bits and height in the low; 32 by 16 gives 0x00200010.
        return w << 16 | dim;
    }

    static boolean isBasic(int id) {
        return id < 227;
    }

    private static void setEntry(int id, SpriteImage img) {
        entryArray[entryKeys[id]] = img;
    }

    static SpriteImage getEntry(int id, boolean create) {
        // The index goes through entryKeys, so entries with the same key share one sprite; create
        // makes the sprite on demand.
        SpriteImage img = entryArray[entryKeys[id]];
        if (create && img == null) {
            setEntry(id, img = new SpriteImage());
        }
        return img;
    }

    static byte getFlags(int id) {
        return byteTable[id];
    }

    // the level is found by walking the level sizes; the id itself is added unchanged
    private static int toResourceId(int id) {
        int i = 0;
        // Subtracts level sizes while the remainder still fills the level; with sizes 100 and 50,
        // id 120 passes the first level and leaves 20 < 50, so i is 1.
        for (int rest = id; rest >= levelSizes[i]; rest -= levelSizes[i], i++) {
        }
        // i is added into bits 16 and up, the field openResource reads as the file number.
        return 571081280 + (i << 16) + id;
    }
}
