/*
 * Reads map data from resources and tracks, through bitmasks, which tile sprites are in use.
 * loadHeader reads the global tables once: image-group sizes, each of 721 tiles' image index and
 * flag, 13 spawn points and 7 coordinate paths. loadSection reads a section's layers, overlays and
 * tile masks on first use and activates one mask, fetching the images its tiles need.
 * unloadSection reverses this, dropping sprites that no active mask still covers and freeing a
 * section once none of its masks is active.
 */
import java.io.DataInputStream;

public final class MapData2 {
   private static short[] groupSizes;
   private static TileSprite[] tileObjects;
   private static byte[] tileFlags;
   private static short[] tileIds;
   static int[] spawnIds;
   private static short[] spawnX;
   private static short[] spawnY;
   private static short[] pathCounts;
   static short[][] pathXs;
   static short[][] pathYs;
   private static boolean[] sectionLoaded;
   private static short[] layerCounts;
   static byte[][] layerKinds;
   static short[][][] layerIds;
   static int[][][] layerValues;
   private static short[] overlayCounts;
   private static short[][] overlayKinds;
   static short[][][] overlayIds;
   static int[][][] overlayValues;
   private static byte[] maskCounts;
   private static boolean[][] maskActive;
   private static byte[][][] maskBits;
   static byte[][] maskFlags;
   private static int[][][] maskCache;

   public static void loadHeader() {
      // sectionLoaded is allocated only after every table has been read, so it doubles as the
      // once-only guard and a read that throws leaves it null for a later retry.
      if (sectionLoaded != null) {
         return;
      }

      try {
         DataInputStream input = Resources.open(50332213);
         Resources.discard(50332213);
         groupSizes = new short[19];

         int s;
         for(s = 0; s < 19; ++s) {
            groupSizes[s] = input.readShort();
         }

         // Sprites are indexed by image number (653 slots), not by tile (721), so tiles naming the
         // same image share one sprite.
         tileObjects = new TileSprite[653];
         tileIds = new short[721];
         tileFlags = new byte[721];

         for(s = 0; s < 721; ++s) {
            tileIds[s] = input.readShort();
            tileFlags[s] = input.readByte();
         }

         spawnIds = new int[13];
         spawnX = new short[13];
         spawnY = new short[13];

         for(s = 0; s < 13; ++s) {
            spawnIds[s] = input.readInt();
            spawnX[s] = input.readShort();
            spawnY[s] = input.readShort();
         }

         pathCounts = new short[7];
         pathXs = new short[7][];
         pathYs = new short[7][];

         for(s = 0; s < 7; ++s) {
            short count = input.readShort();
            pathCounts[s] = count;
            pathXs[s] = new short[count];
            pathYs[s] = new short[count];

            for(int j = 0; j < count; ++j) {
               pathXs[s][j] = input.readShort();
               pathYs[s][j] = input.readShort();
            }
         }

         sectionLoaded = new boolean[88];
         maskCache = new int[88][][];
         layerCounts = new short[88];
         layerKinds = new byte[88][];
         layerIds = new short[88][][];
         layerValues = new int[88][][];
         overlayCounts = new short[88];
         overlayKinds = new short[88][];
         overlayIds = new short[88][][];
         overlayValues = new int[88][][];
         maskCounts = new byte[88];
         maskActive = new boolean[88][];
         maskBits = new byte[88][][];
         maskFlags = new byte[88][];
         input.close();
      } catch (Exception e) {
         ;
      }

   }

   public static void loadSection(int options, int direction) {
      try {
         if (!sectionLoaded[options]) {
            // The section is marked before reading, so one whose read throws partway stays marked
            // and is not read again.
            sectionLoaded[options] = true;
            DataInputStream in = Resources.open(options + 50332214);
            Resources.discard(options + 50332214);
            short dims = in.readShort();
            layerCounts[options] = dims;
            layerKinds[options] = new byte[dims];
            layerIds[options] = new short[dims][];
            layerValues[options] = new int[dims][];

            int w;
            int t;
            byte kind;
            // Each layer is a byte that is both its kind and its entry count, followed by that
            // many id and value entries.
            for(t = 0; t < dims; ++t) {
               w = kind = in.readByte();
               layerKinds[options][t] = kind;
               layerIds[options][t] = new short[w];
               layerValues[options][t] = new int[w];

               for(int i = 0; i < w; ++i) {
                  layerIds[options][t][i] = in.readShort();
                  // The first short fills the upper 16 bits and the second is masked to an
                  // unsigned low half, e.g. shorts -1 and 5 give 0xFFFF0005.
                  layerValues[options][t][i] = in.readShort() << 16 | in.readShort() & '\uffff';
               }
            }

            dims = in.readShort();
            overlayCounts[options] = dims;
            overlayKinds[options] = new short[dims];
            overlayIds[options] = new short[dims][];
            overlayValues[options] = new int[dims][];

            for(t = 0; t < dims; ++t) {
               w = kind = in.readByte();
               overlayKinds[options][t] = (short)kind;
               overlayIds[options][t] = new short[w];
               overlayValues[options][t] = new int[w];

               for(int i = 0; i < w; ++i) {
                  overlayIds[options][t][i] = in.readShort();
                  // Overlay values are kept as ten times the short read, e.g. 7 becomes 70.
                  overlayValues[options][t][i] = 10 * in.readShort();
               }
            }

            kind = in.readByte();
            maskCache[options] = new int[kind][];
            maskCounts[options] = kind;
            maskActive[options] = new boolean[kind];
            maskBits[options] = new byte[kind][];
            maskFlags[options] = new byte[kind];

            for(t = 0; t < kind; ++t) {
               w = in.readUnsignedShort();
               // bit count in the first two bytes, then the set-bit count, then the bits
               byte[] bits = new byte[2 + (w + 7) / 8 + 2];
               StreamUtil.writeShort(bits, 0, (short)w);
               // Reads the set-bit count and the bit bytes after the header written above; e.g. w
               // = 721 gives 91 bit bytes, a 95-byte array and 93 bytes read.
               in.readFully(bits, 2, 2 + (w + 7) / 8);
               maskBits[options][t] = bits;
               maskFlags[options][t] = in.readByte();
            }

            in.close();
         }
      } catch (Exception e) {
         ;
      }

      if (!maskActive[options][direction]) {
         maskActive[options][direction] = true;
         // A bitset over the 653 image indices in the same layout as the masks: bit count in bytes
         // 0 and 1, set-bit count in bytes 2 and 3, then (653 + 7) / 8 = 82 bit bytes, 86 bytes in
         // all.
         byte[] bits = new byte[86];
         StreamUtil.writeShort(bits, 0, (short)653);
         int[] imageIds = null;
         byte[] missing = bits;

         // first pass collects the images still needed, second pass hands them to the tiles
         for(int pass = 0; pass < 2; ++pass) {
            for(int tile = 0; tile < 721; ++tile) {
               if (ByteReader.getBit(maskBits[options][direction], tile)) {
                  short id = tileIds[tile];
                  TileSprite obj = getTileObject(tile, true);
                  byte flag = tileFlags[tile];
                  // Skips tiles whose sprite already has bit 24 + flag set, e.g. bit 26 for flag
                  // 2.
                  if ((obj.flags & 1 << flag + 24) == 0) {
                     if (pass == 0) {
                        if (obj.image == null) {
                           int added = 0;
                           if (!ByteReader.getBit(missing, id)) {
                              // Each image index is counted once however many tiles use it, since
                              // the count rises only when its bit was not yet set.
                              missing[4 + id / 8] = (byte)(missing[4 + id / 8] | 1 << id % 8);
                              added = 1;
                           }

                           StreamUtil.writeShort(missing, 2, (short)(ByteReader.readUnsignedShort(missing) + added));
                        }
                     } else {
                        obj.draw(Resources.getImage(imageId(id)), flag);
                     }
                  }
               }
            }

            if (pass == 0) {
               // Sized by the set-bit count, then filled in index order with each missing image's
               // resource id.
               imageIds = new int[ByteReader.readUnsignedShort(missing)];
               int n = 0;

               for(int idx = 0; idx < 653; ++idx) {
                  if (ByteReader.getBit(missing, idx)) {
                     imageIds[n++] = imageId(idx);
                  }
               }

               // The id list goes to requestImages before pass 1 calls getImage, and to
               // releaseImages once pass 1 has finished.
               Resources.requestImages(imageIds);
            } else {
               Resources.releaseImages(imageIds);
            }
         }
      }

   }

   public static void unloadSection(int section, int mask) {
      if (sectionLoaded[section]) {
         boolean maskClosed = false;
         if (maskActive[section][mask]) {
            maskClosed = true;
            maskActive[section][mask] = false;

            for(int tile = 0; tile < 721; ++tile) {
               TileSprite t;
               if ((t = getTileObject(tile, false)) != null) {
                  boolean used = false;

                  // The mask being closed was already cleared above, so only other active masks in
                  // loaded sections keep a tile's sprite.
                  for(int i = 0; i < 88 && !used; ++i) {
                     if (sectionLoaded[i]) {
                        for(int j = 0; j < maskCounts[i]; ++j) {
                           if (maskActive[i][j] && ByteReader.getBit(maskBits[i][j], tile)) {
                              used = true;
                              break;
                           }
                        }
                     }
                  }

                  if (!used) {
                     byte flag = tileFlags[tile];
                     // Only this tile's variant bit is cleared; the shared sprite keeps its image
                     // and slot while other bits remain set.
                     t.flags &= ~(1 << flag + 24);
                     if (!t.hasFlags()) {
                        t.image = null;
                     }

                     if (!t.hasFlags()) {
                        // Clears the slot for the image index, which also detaches every other
                        // tile using that image.
                        setTileObject(tile, null);
                     }
                  }
               }
            }

            maskCache[section][mask] = null;
         }

         if (maskClosed) {
            boolean sectionUsed = false;

            for(int mask2 = 0; mask2 < maskCounts[section]; ++mask2) {
               if (maskActive[section][mask2]) {
                  sectionUsed = true;
                  break;
               }
            }

            // With no mask of the section active, its per-section data is dropped and it is marked
            // unloaded, so the next loadSection reads it again from its resource.
            if (!sectionUsed && sectionLoaded[section]) {
               sectionLoaded[section] = false;
               maskCache[section] = null;
               layerKinds[section] = null;
               layerIds[section] = null;
               layerValues[section] = null;
               overlayKinds[section] = null;
               overlayIds[section] = null;
               overlayValues[section] = null;
               maskActive[section] = null;
               maskBits[section] = null;
               maskFlags[section] = null;
            }
         }

      }
   }

   /**
    * Packs a size as width in the upper 16 bits and height in the lower. Indices below 721 use the
    * tile's sprite, which must already exist since create is false; higher ones use spawn entry
    * index - 721. E.g. 32 and 16 give 32 << 16 | 16 = 2097168.
    */
   static int packPosition(int tile) {
      int w = 0;
      int h = 0;
      TileSprite obj;
      if (isTile(tile)) {
         obj = getTileObject(tile, false);
         if ((tileFlags[tile] & 4) == 0) {
            w = obj.getWidth();
            h = obj.getHeight();
         } else {
            w = obj.getHeight();
            h = obj.getWidth();
         }
      } else {
         tile -= 721;
         w = spawnX[tile];
         h = spawnY[tile];
      }

      return w << 16 | h;
   }

   static boolean isTile(int index) {
      return index < 721;
   }

   private static void setTileObject(int tile, TileSprite obj) {
      tileObjects[tileIds[tile]] = obj;
   }

   /**
    * With create true a missing sprite is made and stored in the shared slot, so later tiles with
    * the same image index get the same object.
    */
   static TileSprite getTileObject(int tile, boolean create) {
      TileSprite obj = tileObjects[tileIds[tile]];
      if (create && obj == null) {
         setTileObject(tile, obj = new TileSprite());
      }

      return obj;
   }

   static byte getTileFlag(int tile) {
      return tileFlags[tile];
   }

   /**
    * Finds the group holding index by subtracting group sizes in turn, but adds the full index,
    * not its offset within the group. E.g. sizes 100 and 200 with index 250 give group 1, so the
    * fixed base + 65536 + 250. index must be below the sum of all sizes.
    */
   private static int imageId(int index) {
      int group = 0;

      for(int rest = index; rest >= groupSizes[group]; ++group) {
         rest -= groupSizes[group];
      }

      return 571081358 + (group << 16) + index;
   }
}
