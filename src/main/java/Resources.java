import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Resource I/O and in-memory caching system.
 *
 * Resources come either from JAR files named by the hex resource number,
 * or from numbered packs holding an ID table and an offset table
 * followed by the resource data.
 *
 * Resource ID layout:
 *   0x1F000000 mask: resource type
 *   0x20000000 flag: resource is stored in a pack
 *   0x40000000 flag: resource is kept in cache by evictUncached()
 *   bits 16-23:      pack number (255 = current level's pack)
 *   0x7FFF mask:     resource number
 */
public final class Resources {

    /** When set, cached entries are removed on read and nothing new is cached */
    public static boolean cacheDisabled;

    /** If true, readString() returns the ID as a string for current-level pack resources */
    public static boolean useRawStrings;

    /** Array of all level names */
    public static String[] names;

    /** Second text entry of each level */
    public static String[] descriptions;

    /** Per-level value whose low 15 bits give the level's resource pack */
    private static int[] flags;

    /** Current level index into names[]/descriptions[] */
    public static int levelIndex;

    /** Resource index mapping packed indices to full IDs */
    public static int[] indexTable;

    /** Set true to pause readAll() */
    public static boolean loadingPaused;

    /** Number of the currently loaded resource pack */
    private static int currentPack;

    /** Data stream for the currently loaded pack */
    private static DataInputStream dataStream;

    /** HashTable-based cache: Integer(resourceId) -> Object(byte[] or String) */
    private static Hashtable cache = new Hashtable();

    /** Temporary buffer for stream copies from resource to cache */
    private static byte[] copyBuffer = new byte[128];

    /** Length of the current resource data (used by readBytes) */
    private static int dataLength;

    /** Resource IDs for the current resource pack */
    private static int[] recordIds;

    /** Data offsets for each resource in the current pack */
    private static int[] recordOffsets;

    /** Current read position in the pack data stream */
    private static int dataOffset;

    /** Current index for readAll progress tracking */
    private static int currentIndex;

    /**
     * Loads the resource header (resource 538771974).
     * Format: [int indexCount][int indices...][byte levelCount]
     *         then per level: [UTF name][UTF description][int flags]
     */
    public static void load() {
        // An IOException partway through leaves the tables partly filled or null.
        try {
            DataInputStream in = openRecordStream(538771974);
            indexTable = new int[in.readInt()];

            for (int i = 0; i < indexTable.length; i++) {
                indexTable[i] = in.readInt();
            }

            // Read as an unsigned byte, so there are at most 255 levels.
            int levelCount = in.readUnsignedByte();
            names = new String[levelCount];
            descriptions = new String[levelCount];
            flags = new int[levelCount];

            for (int i = 0; i < levelCount; i++) {
                names[i] = in.readUTF();
                descriptions[i] = in.readUTF();
                flags[i] = in.readInt();
            }

            in.close();
        } catch (IOException e) {
        }
    }

    /**
     * Selects a level by name.
     * "multi" maps to index -1; others are looked up by name match (reverse scan,
     * falling back to index 0).
     * Clears the resource cache when changing levels.
     *
     * @param levelName Name of the level to activate, or "multi" for multiplayer
     */
    public static void selectLevel(String levelName) {

        if ("multi".equals(levelName)) {
            levelIndex = -1;
        } else {
            // Reverse scan to find matching level name
            for (levelIndex = names.length; --levelIndex > 0 && !names[levelIndex].equals(levelName); ) {
            }
        }

        // Cache keys are only the low 15 bits, and pack 255 follows the level. Entries from the
        // previous level would otherwise answer lookups for the new one.
        cache.clear();
    }

    /**
     * Reads the raw byte contents of a resource, with caching.
     * Type 0x06000000 resources are resolved through the index table first.
     *
     * @param resourceId Packed resource ID
     * @return Byte array of resource data, or null if not found
     */
    public static byte[] readBytes(int resourceId) {

        DataInputStream in = null;
        int id;
        byte[] data;

        // Type 0x06 = indirect: resolve through index table
        if ((resourceId & 0x1F000000) == 100663296) {
            // Only the low 15 bits index the table. The entry is a full ID that replaces the
            // argument, and caching uses that resolved ID.
            resourceId = indexTable[resourceId & 32767];
        }

        Object cached = getCached(id = resourceId);
        // Cache hit: return cached data directly
        if (cached instanceof byte[]) {

            return (byte[]) cached;
        }

        data = null;
        if ((in = openRecordStream(id)) != null) {
            try {
                // The pack path always sets preloadedData. The JAR path leaves it null and
                // dataLength at -1.
                if (preloadedData != null) {
                    // Stream had a preloaded buffer (pack-based path)
                    data = preloadedData;
                    in.close();
                } else if (dataLength >= 0) {
                    // Known length: read exact byte count
                    data = StreamUtil.readBytes(in, dataLength);
                } else {
                    // Unknown length: read and copy to array
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();

                    int n;
                    while ((n = in.read(copyBuffer)) != -1) {

                        bos.write(copyBuffer, 0, n);
                    }

                    data = bos.toByteArray();
                    bos.close();
                    in.close();
                }

                // This caches under the low 15 bits of the resolved ID.
                putCached(id, data);
            } catch (IOException e) {
                // Read error: return null data
            }
        }

        return data;
    }

    /** Pre-loaded data buffer set by openRecordStream for pack-based resources */
    private static byte[] preloadedData;

    /**
     * Opens a DataInputStream for a resource.
     * Checks cache first; returns a stream over the cached bytes if cached.
     *
     * @param resourceId Packed resource ID
     * @return DataInputStream, or null if not found
     */
    public static DataInputStream openStream(int resourceId) {
        int id;

        if ((resourceId & 0x1F000000) == 100663296) {
            resourceId = indexTable[resourceId & 32767];
        }

        Object cached = getCached(id = resourceId);

        // Cache hit: create a ByteArrayInputStream over cached bytes
        if (cached instanceof byte[]) {

            // A cache hit also sets preloadedData and dataLength, so callers see a known length.
            dataLength = (preloadedData = (byte[]) cached).length;
            return new DataInputStream(new ByteArrayInputStream(preloadedData));
        } else {
            return openRecordStream(id);
        }
    }

    /**
     * Core resource loader. Handles pack-based (0x20000000 flag) and JAR resources.
     * For pack-based: loads the pack tables if needed, finds the resource by ID, loads the data.
     * For JAR resources: uses Class.getResourceAsStream() with the masked hex ID.
     *
     * @param resourceId Packed resource ID
     * @return DataInputStream positioned at the resource data, or null
     */
    private static DataInputStream openRecordStream(int resourceId) {
        try {
            dataLength = -1;
            preloadedData = null;

            // 0x20000000 flag = pack-based resource
            if ((resourceId & 0x20000000) != 0) {
                // Example: 0x20FF0012 selects pack 255, meaning the current level's pack, and
                // record 0x12.
                int packId = resourceId >>> 16 & 255;
                int recordId = resourceId & 32767;
                // Pack 0xFF means "use current level's pack"
                if (packId == 255) {
                    // Pack 255 needs a real level. With levelIndex -1 ("multi"), this index
                    // throws.
                    packId = flags[levelIndex] & 32767;
                }

                // Pack not loaded? Load it now
                if (packId != currentPack) {
                    loadRecordTable(packId);
                }

                // Find the resource in the record table (reverse scan)
                int resIndex;
                // A record missing from the pack leaves resIndex at -1, and the offset read below
                // throws.
                for (resIndex = recordIds.length;
                     --resIndex >= 0 && (recordIds[resIndex] & 32767) != recordId; ) {
                }

                // Calculate data start and length from offset table
                int dataStart = recordOffsets[resIndex];
                // Offsets are absolute positions in the pack stream. Example: offsets 100 and 160
                // give a 60-byte record.
                int dataLen = recordOffsets[resIndex + 1] - dataStart;

                // Already read past this resource: reopen the pack
                if (dataStart < dataOffset) {
                    loadRecordTable(packId);
                }

                // Skip forward to the resource data position
                int skip;
                if ((skip = dataStart - dataOffset) > 0) {

                    long remaining = skip;
                    // skip() may skip fewer bytes than asked, so it is repeated until the full
                    // distance is covered.
                    while ((remaining -= dataStream.skip(remaining)) > 0L) {
                    }
                }

                // Read the resource data
                if (dataLen == 0) {

                    // A zero-length record becomes one zero byte, which readString() turns into
                    // "".
                    preloadedData = new byte[1];
                } else {

                    preloadedData = StreamUtil.readBytes(dataStream, dataLen);
                }

                DataInputStream result = new DataInputStream(new ByteArrayInputStream(preloadedData));
                // dataOffset now marks the stream position just past this record.
                dataOffset = recordOffsets[resIndex + 1];
                return result;
            } else {
                // JAR resource path: /{hex_resource_id}
                String resPath;
                InputStream in;
                // The path starts with "/", so the String class used for the lookup does not
                // matter. Example: record 0x1A opens "/1a", because toHexString gives lowercase.
                return (in = (resPath = new StringBuffer().append("/").append(Integer.toHexString(resourceId & 32767)).toString()).getClass().getResourceAsStream(resPath)) != null ? new DataInputStream(in) : null;
            }
        } catch (Throwable t) {
            // Checked exceptions, including IOException, propagate unchanged to the caller.
            throw sneakyThrow(t);
        }
    }

    /**
     * Loads a resource pack's ID/offset tables.
     * Header: [ushort flags][ushort count][ushort firstId if 0x8000]
     *         per record: [ushort id unless 0x8000][offset: int if 0x4000, else ushort]
     *         then [int end offset]
     *
     * @param packId Pack number to load
     */
    private static void loadRecordTable(int packId) {
        try {
            if (dataStream != null) {

                dataStream.close();
            }

            // The pack number has no pack flag, so openStream() loads it as a JAR file named by
            // its hex number. currentPack is set before the header is read.
            int header = (dataStream = openStream(currentPack = packId & 32767)).readUnsignedShort();
            // 0x8000: IDs are consecutive from a stored first ID; 0x4000: offsets are ints
            boolean sequentialIds = (header & 0x8000) != 0;
            boolean wideOffsets = (header & 0x4000) != 0;

            int count;
            recordIds = new int[count = dataStream.readUnsignedShort()];
            recordOffsets = new int[count + 1];
            // This is the header size: 2 for flags, 2 for count, 2 per ushort offset and 4 for the
            // end offset. Example: 3 records, wide offsets, sequential IDs give 4 + 6 + 4 + 6 + 2
            // = 22.
            dataOffset = 4 + (count << 1) + 4;
            if (wideOffsets) {

                dataOffset += count << 1;
            }

            int firstId = 0;
            if (sequentialIds) {

                firstId = dataStream.readUnsignedShort();
                dataOffset += 2;
            }

            for (int i = 0; i < count; ++i) {
                if (sequentialIds) {

                    recordIds[i] = firstId + i;
                } else {

                    recordIds[i] = dataStream.readUnsignedShort();
                    dataOffset += 2;
                }

                // Stored IDs carry the pack number and the 0x20000000 flag. Lookups compare only
                // the low 15 bits.
                recordIds[i] |= currentPack << 16 | 536870912;
                recordOffsets[i] = wideOffsets ? dataStream.readInt() : dataStream.readUnsignedShort();
            }

            // The final offset closes the last record, which is why recordOffsets has count + 1
            // entries.
            recordOffsets[count] = dataStream.readInt();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Gets string data from a resource, with UTF-8 decoding and caching.
     *
     * @param resourceId Packed resource ID
     * @return String contents, or null
     */
    public static String readString(int resourceId) {

        // In raw mode, current-level pack strings come back as the decimal ID, and nothing is
        // read.
        if (useRawStrings && (resourceId & 0x20000000) != 0 && (resourceId >>> 16 & 255) == 255) {

            return String.valueOf(resourceId);
        } else if (resourceId != 0 && resourceId != 32767) {
            try {
                String result;
                byte[] data;

                // An indirect ID is resolved first, so the string is cached under the ID it names.
                if ((resourceId & 0x1F000000) == 100663296) {
                    resourceId = indexTable[resourceId & 32767];
                }
                Object cached = getCached(resourceId);
                // Cache hit: return cached string directly
                if (cached instanceof String) {

                    return (String) cached;
                } else {

                    if (cached instanceof byte[]) {

                        data = (byte[]) cached;
                    } else {

                        // If readBytes() returns null, data.length throws and the catch returns
                        // null.
                        data = readBytes(resourceId);
                    }

                    // A single zero byte stands for the empty string
                    result = data.length == 1 && data[0] == 0 ? "" : new String(data, "UTF-8");
                    // The String replaces any cached byte[] under the same key. A later
                    // readBytes() of this ID then misses the cache and reads again.
                    putCached(resourceId, result);
                    return result;
                }
            } catch (Exception e) {
                return null;
            }
        } else {

            return null;
        }
    }

    /**
     * Reads an int array from a resource.
     * Type 0x05000000: reads short count + int values.
     * Type 0x08000000: loads record table and returns copy of resource IDs.
     * Other types (or a failed type 0x05 read): returns single-element array containing the ID as-is.
     *
     * @param resourceId Packed resource ID
     * @return int array of data values
     */
    public static int[] readIntArray(int resourceId) {

        int[] result;
        if ((resourceId & 0x1F000000) == 83886080) {
            // Type 0x05: stored int list
            try {
                DataInputStream in = openStream(resourceId);
                // The count is a signed short. A negative count throws, is caught, and falls
                // through to the single-element result.
                int[] arr = new int[in.readShort()];
                for (int i = 0; i < arr.length; ++i) {

                    arr[i] = in.readInt();
                }

                result = arr;
                in.close();
                return result;
            } catch (Exception e) {
            }
        }

        if ((resourceId & 0x1F000000) == 134217728) {
            // Type 0x08: return the pack's resource ID list
            loadRecordTable(resourceId);
            result = new int[recordIds.length];
            System.arraycopy(recordIds, 0, result, 0, recordIds.length);
        } else {

            result = new int[]{resourceId};
        }

        return result;
    }

    /**
     * Bulk loads a list of resources.
     * Waits while loadingPaused is true, and yields every 5 resources.
     *
     * @param resourceIds Array of resource IDs to load
     * @return Array of byte arrays, one per resource
     */
    public static byte[][] readAll(int[] resourceIds) {
        byte[][] result = new byte[resourceIds.length][];

        // currentIndex is static, so loading progress can be read while this runs.
        for (currentIndex = 0; currentIndex < resourceIds.length; ++currentIndex) {

            while (loadingPaused) {
                // Wait while paused
                MathUtil.sleep(100L);
            }

            result[currentIndex] = readBytes(resourceIds[currentIndex]);
            // Yield CPU every 5 resources
            if (currentIndex % 5 == 0) {

                Thread.yield();
            }
        }

        return result;
    }

    /**
     * Evicts resources from cache unless they carry the 0x40000000 flag.
     *
     * @param resourceIds Array of resource IDs to evaluate for eviction
     */
    public static void evictUncached(int[] resourceIds) {

        for (int i = 0; i < resourceIds.length; ++i) {

            if ((resourceIds[i] & 0x40000000) == 0) {

                evict(resourceIds[i]);
            }
        }
    }

    /**
     * Removes a single resource from cache.
     *
     * @param resourceId Resource ID to evict (only the low 15 bits are used as key)
     */
    public static void evict(int resourceId) {

        // Any resource sharing these low 15 bits is evicted. Type 0x06 IDs are not resolved
        // through the index table first.
        cache.remove(new Integer(resourceId & 32767));
    }

    /**
     * Clears the entire resource cache.
     */
    public static void clearCache() {

        cache.clear();
    }

    /**
     * Gets a cached resource.
     * If cacheDisabled=true, the resource is removed from cache after retrieval.
     *
     * @param resourceId Resource ID to look up
     * @return Cached object (byte[] or String), or null
     */
    private static Object getCached(int resourceId) {

        Integer key = new Integer(resourceId & 32767);
        Object result;
        // With caching disabled, each entry is returned once and then dropped.
        if ((result = cache.get(key)) != null && cacheDisabled) {

            cache.remove(key);
        }

        return result;
    }

    /**
     * Stores a resource in cache (if caching is enabled).
     *
     * @param resourceId Resource ID as cache key
     * @param data       byte[] or String to cache
     */
    private static void putCached(int resourceId, Object data) {

        if (!cacheDisabled && data != null) {

            // A null result is never cached, so a failed read is retried next time.
            cache.put(new Integer(resourceId & 32767), data);
        }
    }

    // Rethrows any throwable, including checked I/O errors, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked after erasure, so the original throwable is thrown as is. The
        // return type lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
