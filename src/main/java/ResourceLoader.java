import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import net.rim.device.api.compress.ZLibInputStream;

/**
 * Loads game assets from two sources:
 * <ol>
 * <li>Individual resources -- {@code /<id-as-hex>} files on the classpath root,
 * optionally zlib-compressed based on {@link #compressedIds}.</li>
 * <li>Aggregate resources -- a combined file per group,
 * accessed by byte offset via the TOC of
 * {@link #tocIds} / {@link #tocOffsets}.</li>
 * </ol>
 *
 * <p>
 * Resource id layout:
 * </p>
 * 
 * <pre>
 *   bit 24..28  type  (6 = index into resourceIds, 5 = keyset, 8 = aggregate)
 *   bit 29      stored inside an aggregate
 *   bit 30      kept in the cache by uncacheAll
 *   bit 16..23  aggregate group index (255 = selected group)
 *   bit  0..14  resource index
 * </pre>
 */
public class ResourceLoader {
	/** Length of the stream opened by {@link #openStream} when known, else -1. */
	public static int expectedSize;
	/** When true, {@link #getString} returns the raw integer id as a string. */
	public static boolean showRawIds;
	/** When true, {@link #getBytes} does not cache results. */
	public static boolean cacheDisabled;
	/** Index of the item currently being loaded by {@link #loadBytes}. */
	public static int loadIndex;
	/** Total items in the current {@link #loadBytes} call. */
	public static int loadTotal;
	/** Set to true to pause an in-progress {@link #loadBytes} loop. */
	public static boolean paused;
	/** Group index backing the currently-open aggregate stream. */
	public static int currentGroup;
	/** Byte offset tracking where we are inside the aggregate stream. */
	public static int streamOffset;
	/** Resource ids in the aggregate TOC (includes type/scope bits). */
	public static int[] tocIds;
	/** Start offsets of the aggregate entries; the last entry is the end offset. */
	public static int[] tocOffsets;
	/** Open handle to the aggregate file, positioned mid-stream for random access. */
	public static DataInputStream aggregateStream;
	/** Bytes behind the last opened stream, when they are held in memory. */
	public static byte[] cachedBytes;

	/** Scratch buffer for reading resources of unknown length. */
	private static byte[] readBuffer = new byte[128];
	/** Cache of loaded resource content (either byte[] or String), keyed by id. */
	public static Hashtable cache = new Hashtable();
	/** Group names, matched by {@link #selectGroup}. */
	public static String[] names;
	/** Second string read for each group from INIT_DATA. */
	public static String[] paths;
	/** Aggregate id for each group. */
	public static int[] groupIds;
	/** Resource ids from INIT_DATA, referenced by type 6 ids. */
	public static int[] resourceIds;
	/** Index into names/paths/groupIds for the current group selection (-1 = all). */
	public static int groupIndex;
	/** Ids of resources stored zlib-compressed, read from /ffff. */
	private static int[] compressedIds;

	/** Loads INIT_DATA and populates names, paths, groupIds. */
	public static void init() {
		try {
			loadCompressedIds();
			// Read straight from the resource, not through the cache.
			DataInputStream stream = openResourceStream(538640867); // 0x201B01E3
			// Layout: int count and that many ints, then an unsigned byte group count, then per
			// group a UTF name, a UTF path and an int id.
			resourceIds = new int[stream.readInt()];
			for (int index = 0; index < resourceIds.length; index++) {
				resourceIds[index] = stream.readInt();
			}
			// One unsigned byte, so at most 255 groups.
			int count = stream.readUnsignedByte();
			names = new String[count];
			paths = new String[count];
			groupIds = new int[count];

			for (int index = 0; index < count; index++) {
				names[index] = stream.readUTF();
				paths[index] = stream.readUTF();
				groupIds[index] = stream.readInt();
			}
			closeStream(stream);
		} catch (IOException e) {
			reportError(e, "Cannot read INIT_DATA", 538640867);
		}
	}

	/**
	 * Selects which group subsequent {@link #getBytes} calls default to.
	 * "multi" selects all groups ({@code groupIndex = -1}).
	 */
	public static void selectGroup(String name) {
		if ("multi".equals(name)) {
			groupIndex = -1;
		} else {
			groupIndex = names.length;
			// Index 0 is never compared, so a name that matches none of 1.. leaves groupIndex at
			// 0.
			while (--groupIndex > 0) {
				if (names[groupIndex].equals(name)) {
					break;
				}
			}
		}
		// Cache keys keep only the low 15 bits, so entries from the previous group would collide
		// with the same index in the new one.
		clearCache();
	}

	/**
	 * Returns the raw bytes for {@code id}. Results are cached in {@link #cache}.
	 * Handles both aggregate and individual resources.
	 */
	public static byte[] getBytes(int id) {
		// Type 6 ids index into resourceIds.
		if ((id & 0x1F000000) == 100663296) { // 0x06000000
			// Type 6 ids are replaced by the id stored at their index before the cache lookup.
			id = resourceIds[id & 0x7FFF];
		}

		Object cached = getCached(id);
		if (cached instanceof byte[]) {
			return (byte[]) cached;
		}

		byte[] bytes = null;
		// Sets cachedBytes and expectedSize as side effects; the branches below read them.
		DataInputStream stream = openResourceStream(id);
		if (stream != null) {
			try {
				// An aggregate entry has already been read fully into memory.
				if (cachedBytes != null) {
					// Data is already in memory.
					bytes = cachedBytes;
					closeStream(stream);
				} else if (expectedSize >= 0) {
					bytes = StreamUtil.readBytes(stream, expectedSize);
				} else {
					// Individual resource -- read until EOF.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int offset = 0;
					int bytesRead;
					// Unknown length, so the stream is copied in 128-byte chunks until end of
					// stream.
					while ((bytesRead = stream.read(readBuffer)) != -1) {
						out.write(readBuffer, 0, bytesRead);
					}
					bytes = out.toByteArray();
					
					out.close();
					closeStream(stream);
				}
				putCached(id, bytes);
			} catch (IOException e) {
				reportError(e, "Cannot get resource", id);
			}
		}
		// Null when the resource is missing or reading fails.
		return bytes;
	}

	/**
	 * Returns an open {@link DataInputStream} for {@code id}, served from the
	 * cache when possible, otherwise via {@link #openResourceStream}.
	 */
	public static DataInputStream openStream(int id) {
		if ((id & 0x1F000000) == 100663296) { // 0x06000000
			id = resourceIds[id & 0x7FFF];
		}
		Object cached = getCached(id);
		if (cached instanceof byte[]) {
			// Sets the same fields openResourceStream would, so callers see the length of a cached
			// entry.
			cachedBytes = (byte[]) cached;
			expectedSize = cachedBytes.length;
			return new DataInputStream(new ByteArrayInputStream(cachedBytes));
		}
		return openResourceStream(id);
	}

	/**
	 * Opens the raw input stream for {@code id} -- either from the aggregate file
	 * (at the right byte offset) or from an individual classpath resource
	 * (decompressed if needed).
	 */
	private static DataInputStream openResourceStream(int id) {
		// Cleared on every open so values from an earlier resource never carry over.
		expectedSize = -1;
		cachedBytes = null;

		try {
			// PART 1: handle resources packaged in an aggregate file
			if ((id & 0x20000000) != 0) {
				int group = (id & 0xFF0000) >>> 16;
				int resId = id & 0x7FFF;
				// Group 255 means the aggregate of the group chosen by selectGroup.
				if (group == 255) {
					group = groupIds[groupIndex] & 0x7FFF;
				}
				// The open aggregate is kept between calls so reads in ascending offset order
				// continue without reopening.
				if (group != currentGroup) {
					openAggregate(group);
				}

				int index;
				// Searches from the end, matching only the low 15 bits of each TOC id.
				for (index = tocIds.length; --index >= 0 && (tocIds[index] & 0x7FFF) != resId;) {
				}

				// An entry ends where the next one starts.
				
				int start = tocOffsets[index];
				// tocOffsets holds count + 1 values, so index + 1 exists for every entry; offsets
				// {100,140,140,200} make entry 1 size 0.
				int size = tocOffsets[index + 1] - start;

				// Reopen if we skipped backwards (backward-seek not supported).
				if (start < streamOffset) {
					// The stream only moves forward, so an earlier entry requires reopening and
					// rereading the TOC.
					openAggregate(group);
				}
				// Skip forward to the entry.
				int skip = start - streamOffset;
				if (skip > 0) {
					// skip may move fewer bytes than asked, so it repeats until the whole distance
					// is covered.
					for (long remaining = skip; remaining > 0; remaining -= aggregateStream.skip(remaining)) {
					}
				}
				// An empty entry becomes one zero byte, which getString returns as the empty
				// string.
				if (size == 0) {
					cachedBytes = new byte[1];
				} else {
					cachedBytes = StreamUtil.readBytes(aggregateStream, size);
				}
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(cachedBytes));
				// The stream now sits at the end of this entry, so the next skip is measured from
				// there.
				streamOffset = tocOffsets[index + 1];
				return stream;
			} 
			// PART 2: handle individual resource files
			else {
				// Hex of the low 15 bits in lowercase; index 0x1E3 opens "/1e3".
				String path = "/" + Integer.toHexString(id & 0x7FFF);

				InputStream resStream = path.getClass().getResourceAsStream(path);

				// Check if we must manually decompress this resource
				if (resStream != null && isCompressed(id & 0x7FFF)) {
					// skip the 8-byte header before decompression
					resStream.skip(8);
					// Wrapped after the header skip, so decompression starts at byte 8.
					resStream = new ZLibInputStream(resStream);
				}
				if (resStream == null) {
					return null;
				}
				return new DataInputStream(resStream);
			}
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError e) {
			if (cache.size() > 0) {
				clearCache();

				// Retries once after freeing the cache; a second OutOfMemoryError with an empty
				// cache is rethrown.
				return openResourceStream(id);
			}
			throw e;
		}

	}

	/** Closes {@code stream}. */ 
	public static void closeStream(DataInputStream stream) throws IOException {
		stream.close();
	}

	/**
	 * Opens (or re-opens) the aggregate file for {@code group} and reads its TOC.
	 * The first two bytes of the file give the flags; bit 15 = has-base,
	 * bit 14 = 32-bit-offsets.
	 */
	public static void openAggregate(int group) {
		try {
			if (aggregateStream != null) {
				aggregateStream.close();
			}
			// Only the low 15 bits are kept, and they name the aggregate file opened as an
			// individual resource.
			currentGroup = group & 0x7FFF;
			aggregateStream = openStream(currentGroup);

			// Header: unsigned short flags, unsigned short entry count, then optional base, ids
			// and offsets.
			int flags = aggregateStream.readUnsignedShort();
			boolean hasBase = (flags & 0x8000) != 0;
			boolean wide = (flags & 0x4000) != 0;
			int count = aggregateStream.readUnsignedShort();
			tocIds = new int[count];
			tocOffsets = new int[count + 1];
			// Data start: 4-byte header, 2-byte offsets and the final 4-byte offset; wide offsets, base and ids are added below.
			streamOffset = 4 + count * 2 + 4;
			// TOC offsets are absolute file positions, so streamOffset must end at the first data
			// byte; three narrow entries with ids give 4 + 6 + 4 + 6 = 20.
			if (wide) {
				streamOffset += count * 2;
			}
			int base = 0;
			if (hasBase) {
				base = aggregateStream.readUnsignedShort();
				streamOffset += 2;
			}
			for (int index = 0; index < count; index++) {
				if (hasBase) {
					// With a base, ids are consecutive and not stored in the file.
					tocIds[index] = base + index;
				} 
				else {
					tocIds[index] = aggregateStream.readUnsignedShort();
					streamOffset += 2;
				}
				// Tagged with the group and bit 29 so the TOC ids have the same form as aggregate
				// resource ids.
				tocIds[index] |= currentGroup << 16 | 0x20000000;
				tocOffsets[index] = wide ? aggregateStream.readInt() : aggregateStream.readUnsignedShort();
			}
			// The end offset is always read as 4 bytes, even when entry offsets are 2 bytes.
			tocOffsets[count] = aggregateStream.readInt();
		} 
		catch (IOException e) {
			reportError(e, "Aggregate TOC seems corrupt", group);
		}
	}

	/**
	 * Returns the string for {@code id} as a Java {@link String}. A single 0x00
	 * byte gives the empty string; ids 0 and 0x7FFF give null. Results are cached.
	 */
	public static String getString(int id) {
		if (showRawIds) {
			// Only ids of aggregate entries in the selected group are shown raw.
			if ((id & 0x20000000) != 0 && (id & 0xFF0000) >>> 16 == 255) {
				return String.valueOf(id);
			}
		}

		if (id == 0 || id == 0x7FFF) {
			return null;
		}
		try {
			Object cached = getCached(id);
			if (cached instanceof String) {
				return (String) cached;
			}
			byte[] bytes;
			// A cached byte array is converted and then replaced by the String under the same key.
			if (cached instanceof byte[]) {
				bytes = (byte[]) cached;
			} 
			else {
				bytes = getBytes(id);
			}

			String text;
			// A resource with a single 0x00 byte represents the empty string.
			if (bytes.length == 1 && bytes[0] == 0) {
				text = "";
			} 
			else {
				text = new String(bytes, "UTF-8");
			}

			// Replaces any byte array cached for this id, so a later getBytes misses the cache and
			// reads the resource again.
			putCached(id, text);
			return text;
		} 
		catch (Exception e) {
			reportError(e, "Cannot read String", id);
		}
		return null;
	}

	/** Returns the resource ids listed in a keyset or aggregate resource. */
	public static int[] getKeyIds(int id) {
		// Type 5: the resource holds an int array of ids.
		if ((id & 0x1F000000) == 83886080) { // dec rep of 0x05 << 24
			try {
				DataInputStream stream = openStream(id);
				int[] ids = StreamUtil.readIntArray(stream);
				closeStream(stream);
				return ids;
			} catch (Exception e) {
				reportError(e, "Cannot load keyset", id);
			}
		}
		if ((id & 0x1F000000) == 134217728) { //dec rep of 0x08 << 24
			// Type 8: the low 15 bits name the aggregate whose TOC ids are returned.
			openAggregate(id);
			int[] ids = new int[tocIds.length];
			// Copied because tocIds is replaced when another aggregate is opened.
			System.arraycopy(tocIds, 0, ids, 0, tocIds.length);
			return ids;
		}
		// Any other id stands for itself.
		return new int[] { id };
	}

	/**
	 * Loads multiple resources, yielding every 5 items and honouring {@link #paused}.
	 */
	public static byte[][] loadBytes(int[] ids) {
		byte[][] result = new byte[ids.length][];
		loadTotal = ids.length;
		for (loadIndex = 0; loadIndex < ids.length; loadIndex++) {
			// Waits in 100 ms steps before each item while paused.
			while (paused) {
				RandomUtil.sleep(100L);
			}
			result[loadIndex] = getBytes(ids[loadIndex]);
			// Yields on items 0, 5, 10 and so on.
			if (loadIndex % 5 == 0)
				Thread.yield();
		}
		return result;
	}

	/** Evicts all ids in {@code ids} without bit 30 from the cache. */
	public static void uncacheAll(int[] ids) {
		for (int index = 0; index < ids.length; index++) {
			// Ids with bit 30 set stay cached.
			if ((ids[index] & 0x40000000) == 0) {
				uncache(ids[index]);
			}
		}
	}

	/** Removes {@code id} from the cache. No-op if absent. */
	public static void uncache(int id) {
		// Keys keep only the low 15 bits, so every id sharing them is evicted together.
		cache.remove(new Integer(id & 0x7FFF));
	}

	/** Clears the entire resource cache. */
	public static void clearCache() {
		cache.clear();
	}

	/** Returns the cached object for {@code id}, or null. Respects {@link #cacheDisabled}. */
	private static Object getCached(int id) {
		Integer key = new Integer(id & 0x7FFF);
		Object cached = cache.get(key);
		if (cached != null && cacheDisabled) {
			// With caching disabled, an entry is handed out once and evicted.
			cache.remove(key);
		}
		return cached;
	}

	/** Stores {@code value} under {@code id} in the cache (unless cacheDisabled). */
	private static void putCached(int id, Object value) {
		// Null results are never cached, so a failed load is retried on the next call.
		if (!cacheDisabled && value != null) {
			cache.put(new Integer(id & 0x7FFF), value);
		}
	}

	/** Loads and sorts the {@link #compressedIds} list from the ffff resource file. */
	private static void loadCompressedIds() {
		String path = "/ffff";
		DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		try {
			compressedIds = StreamUtil.readIntArray(stream);
			stream.close();
		} 
		catch (Exception e) {
			reportError(e, "Cannot read RESMGR__COMPRESSED_IDS data", 0);
		}
		// Sorted with the same 32767 mask that isCompressed passes to the binary search.
		RandomUtil.sortByMask(compressedIds, 0, compressedIds.length - 1, 32767);
	}

	/** True if {@code id} (with group bits stripped) should be decompressed. */
	private static boolean isCompressed(int id) {
		return (RandomUtil.binarySearch(compressedIds, id & 0x7FFF, 32767, -1) >= 0);
	}

	/** Error reporting hook; does nothing. */
	private static void reportError(Exception e, String message, int id) {
	}

}
