/*
 * Reads sprite metadata from one resource stream, and loads or frees sprite image data per
 * archetype and per character on demand, in static arrays indexed by archetype, character, sprite
 * id or image id. init must run once first: it reads fixed counts of pack sizes, sprite records
 * and sprite maps, and allocates empty per-archetype tables. loadArchetypeCharacterImages reads an
 * archetype's layers, animations and character bit maps, then fetches the images a character
 * selects through ResourceLoader. dumpArchetypeCharacter2 releases images no loaded character
 * still uses, and drops the archetype once none of its characters remain loaded.
 */
import java.io.DataInputStream;

public class SpriteArchive {
	/**
	 * Image count of each pack. getSpriteKey walks these sizes to find the pack an image index
	 * falls in.
	 */
	static short[] packSizes;
	
	/**
	 * Indexed by image id (0..240), not sprite id. With 266 image sprites and 241 slots, some
	 * sprite ids share an entry through spriteImageIds.
	 */
	static Sprite[] images;
	/**
	 * One byte per image sprite. The bit with value 4 swaps width and height in getImageSize, and
	 * the whole byte is passed to Sprite's flag checks.
	 */
	static byte[] spriteFlags;
	static short[] spriteImageIds;
	/**
	 * Rect sprites follow the image sprites: sprite id 266 + i uses entry i.
	 */
	static int[] rectIds; static short[] rectWidths, rectHeights;
	
	static short[] spritemapCounts;
	static short[][] spritemapFrom, spritemapTo;
	
	/**
	 * Stays null until init allocates it, which is what isInitialized tests.
	 */
	static boolean[] archetypeLoaded;
	static short[] layerCounts;
	static byte[][] layerTypes;
	static short[][][] layerSprites;
	static int[][][] layerOffsets;
	static short[] animCounts;
	static short[][] animTypes;
	static short[][][] animSprites;
	static int[][][] animDurations;
	static byte[] characterCounts;
	static boolean[][] characterLoaded;
	/**
	 * For each character, a bit array over image-sprite ids 0..265 marking the sprites it uses.
	 */
	static byte[][][] characterSpriteMaps;
	static byte[][] characterFlags;
	
	static int [][][] characterResources;
	
	static private int loadCounter = 0;
	static private int dumpCounter = 0;
	
	public static boolean isInitialized() {
		return archetypeLoaded != null;
	}
	
	public static void init() {
		if(isInitialized()) return;
		
		
		try {
			log("init() begin");
			
			logStep("init() acquiring data input stream");
			DataInputStream resource = ResourceLoader.openStream(0x0300021A);
			ResourceLoader.uncache(0x0300021A);
			
			logStep("init() reading pack info");
			// The counts are fixed, so the stream must hold exactly this layout in this order: 17
			// pack sizes, 266 short/byte sprite records, 19 int/short/short rect records, then 8
			// sprite maps, each prefixed by its own pair count.
			final int packCount = 17;
			logStep("init() packCount == " + packCount);
			packSizes = new short[packCount];
			for(int i=0; i<packCount; i++) {
				packSizes[i] = (short) resource.readShort();
			}
			
			logStep("init() reading spriteimage info");
			final int imageCount = 241;
			logStep("init() imageCount == " + imageCount);
			images = new Sprite[imageCount];
			
			logStep("init() reading imagesprites");
			final int imagespriteCount = 266;
			logStep("init() imagespriteCount == " + imagespriteCount);
			spriteImageIds = new short[imagespriteCount];
			spriteFlags = new byte[imagespriteCount];
			for(int i=0; i<imagespriteCount; i++) {
				spriteImageIds[i] = (short) resource.readShort();
				spriteFlags[i] = (byte) resource.readByte();
			}
			
			logStep("init() reading rectsprites");
			final int rectspriteCount = 19;
			logStep("init() rectspriteCount == " + rectspriteCount);
			rectIds = new int[rectspriteCount];
			rectWidths = new short[rectspriteCount];
			rectHeights = new short[rectspriteCount];
			for(int i=0; i<rectspriteCount; i++) {
				rectIds[i] = resource.readInt();
				rectWidths[i] = (short) resource.readShort();
				rectHeights[i] = (short) resource.readShort();
			}
			
			final int spriteCount = imagespriteCount + rectspriteCount;
			logStep("init() spriteCount == " + spriteCount);
			
			
			logStep("init() reading spritemaps");
			final int spritemapCount = 8;
			logStep("init() spritemapCount == " + spritemapCount);
			spritemapCounts = new short[spritemapCount];
			spritemapFrom = new short[spritemapCount][];
			spritemapTo = new short[spritemapCount][];
			for(short spritemap=0; spritemap<spritemapCount; spritemap++) {
				final int count = resource.readShort();
				spritemapCounts[spritemap] = (short) count;
				
				spritemapFrom[spritemap] = new short[count];
				spritemapTo[spritemap] = new short[count];
				
				for(int i=0; i<count; i++) {
					spritemapFrom[spritemap][i] = (short) resource.readShort();
					spritemapTo[spritemap][i] = (short) resource.readShort();
				}
			}
			
			
			logStep("init() loading archetypes shell");
			final int archetypeCount = 50;
			logStep("init() archetypeCount == " + archetypeCount);
			
			// Allocated only after every read has succeeded. An exception before this point leaves
			// archetypeLoaded null, so isInitialized stays false and a later init reads the stream
			// again.
			archetypeLoaded = new boolean[archetypeCount];
			characterResources = new int[archetypeCount][][];
			
			layerCounts = new short[archetypeCount];
			layerTypes = new byte[archetypeCount][];
			layerSprites = new short[archetypeCount][][];
			layerOffsets = new int[archetypeCount][][];
			
			animCounts = new short[archetypeCount];
			animTypes = new short[archetypeCount][];
			animSprites = new short[archetypeCount][][];
			animDurations = new int[archetypeCount][][];
			
			characterCounts = new byte[archetypeCount];
			characterLoaded = new boolean[archetypeCount][];
			characterSpriteMaps = new byte[archetypeCount][][];
			characterFlags = new byte[archetypeCount][];
			
			logStep("init() closing data input stream");
			resource.close();
			logReturn("init() return");
		} catch(Exception exception) {
			// logError has an empty body, so a failure here produces no output.
			logError(exception, "in SG_Home.init()");
		}
	}
	
	
	public static void loadArchetypeCharacter2(int archetype, int character) {
		loadArchetypeCharacterImages(archetype, character, null);
	}
        
	
	
	public static void loadArchetypeCharacterImages(int archetype, int character, int[] loadimages) {
		ensureInitialized();
		log("loadArchetypeCharacter() begin");
		logLoad("loadArchetypeCharacter() loading (if necessary) archetype,character", archetype, character);
		
		// loadCharacter2 only checks whether this is null. A non-null array stops pass 0 from
		// marking released images for loading.
		int[] loadImagesCopy = null;
		if(loadimages != null) {
			loadImagesCopy = new int[loadimages.length];
			for(int i=0; i<loadimages.length; i++) {
				loadImagesCopy[i] = loadimages[i];
			}
		}
		
		// The archetype must load first, because loadCharacter2 reads the character tables that
		// loadArchetype2 fills.
		loadArchetype2(archetype);
		loadCharacter2(archetype,character, loadImagesCopy);
		logReturn("loadArchetypeCharacter() return");
	}
	
	public static void dumpArchetypeCharacter2 (int archetype, int character) {
		ensureInitialized();
		log("dumpArchetypeCharacter() begin");
		logLoad("dumpArchetypeCharacter() dumping (if necessary) archetype,character", archetype, character);
		
		if(archetypeLoaded[archetype]) {
			// Returns true only when the character was loaded and has just been dumped. The
			// archetype is then dropped only if none of its other characters is still loaded.
			if(dumpCharacter2(archetype, character)) {
				boolean gadgets = false;
				to_gadgets:
					for (int ch=0; ch<characterCounts[archetype]; ch++) {
						if(characterLoaded[archetype][ch]) {
							gadgets = true;
							break to_gadgets;
						}
					}

				if (!gadgets) {
					dumpArchetype2(archetype);
				} else {
					logLoadNamed("dumpArchetypeCharacter() leaving intact enclosing archetype", archetype, "");
				}
			}
		}

                logReturn("dumpArchetypeCharacter() return");
	}
        
	
	
	
	
	static int getImageSize(int imgspriteId) {
		int w, h;
		
		if(isSpriteImage(imgspriteId)) {
			Sprite image = getImage(imgspriteId, false);
			
			// Width goes in the high 16 bits and height in the low 16. A 32x16 image gives (32 <<
			// 16) | 16 = 2097168. Flag bit 4 swaps the two.
			if((getSpriteFlags(imgspriteId) & 4) == 0) { w = image.getWidth(); h = image.getHeight(); }
			else { w = image.getHeight(); h = image.getWidth(); }
		} else {
			int rectspriteId = imgspriteId - 266;
			w = rectWidths[rectspriteId]; h = rectHeights[rectspriteId];
		}
		
		return (w << 16) | h;
	}
	
	static boolean isSpriteImage(int imgspriteId) {
		return imgspriteId < 266;
	}
	
	
	
	
	private static void loadArchetype2(int archetype) {
		try {
			if(!archetypeLoaded[archetype]) {
				// Marked before reading; a failed read unmarks it below, so a later call tries again.
				archetypeLoaded[archetype] = true;
				
				logStep("loadArchetype() acquiring data input stream");
				DataInputStream resource = ResourceLoader.openStream(0x0300021B + archetype);
				ResourceLoader.uncache(0x0300021B + archetype);
                                
				logLoadNamed("loadArchetype() loading archetype",archetype,"");
				
				logStep("loadArchetype() reading layers");
				final int layerCount = resource.readShort();
				layerCounts[archetype] = (short) layerCount;
				layerTypes[archetype] = new byte[layerCount];
				layerSprites[archetype] = new short[layerCount][];
				layerOffsets[archetype] = new int[layerCount][];
				for(int i=0; i<layerCount; i++) {
					// readByte is signed, so a count above 127 reads as negative. The array
					// allocation then throws, the exception is caught below, and the archetype is
					// unmarked.
					final int spriteCount = resource.readByte();
					layerTypes[archetype][i] = (byte) spriteCount;
					layerSprites[archetype][i] = new short[spriteCount];
					layerOffsets[archetype][i] = new int[spriteCount];
					for(int j=0; j<spriteCount; j++) {
						layerSprites[archetype][i][j] = (short) resource.readShort();
						// Two shorts are packed into one int. The low one is masked so its sign
						// bits cannot overwrite the high half: -1 and 2 give 0xFFFF0002.
						layerOffsets[archetype][i][j] = (resource.readShort() << 16) | (resource.readShort() & 0xFFFF);
					}
				}
				
				logStep("loadArchetype() reading animations");
				final int animCount = resource.readShort();
				animCounts[archetype] = (short) animCount;
				animTypes[archetype] = new short[animCount];
				animSprites[archetype] = new short[animCount][];
				animDurations[archetype] = new int[animCount][];
				for(int i=0; i<animCount; i++) {
					final int frameCount = resource.readByte();			// single byte: number of frames in animation
					animTypes[archetype][i] = (short) frameCount;
					animSprites[archetype][i] = new short[frameCount];	// frames * short = spriteframe
					animDurations[archetype][i] = new int[frameCount];	// frames * short = duration, stored multiplied by 10
					for(int j=0; j<frameCount; j++) {
						animSprites[archetype][i][j] = (short) resource.readShort();
						animDurations[archetype][i][j] = 10 * (short) resource.readShort();
					}
				}
				
				// characters
				logStep("loadArchetype() reading characters");
				final int characterCount = resource.readByte();
				// Only the outer array is created. Each character's entry stays null.
				characterResources[archetype] = new int[characterCount][];
				characterCounts[archetype] = (byte) characterCount;
				characterLoaded[archetype] = new boolean[characterCount];
				characterSpriteMaps[archetype] = new byte[characterCount][];
				characterFlags[archetype] = new byte[characterCount];
				for(int i=0; i<characterCount; i++) {
					characterSpriteMaps[archetype][i] = (byte[]) BitArrayUtil.readFrom(resource);
					
					characterFlags[archetype][i] = (byte) resource.readByte();
				}
				
				logStep("loadArchetype() closing data input stream");
				resource.close();
			} else logIndex("loadArchetype() no need to load - already loaded is archetype", archetype);
		} catch(Exception exception) {
			logError(exception, "in SG_Home.loadArchetype()");
			archetypeLoaded[archetype] = false;
		}
	}
	
	private static void dumpArchetype2(int archetype) {
		if(archetypeLoaded[archetype]) {
			logLoadNamed("dumpArchetype() now dumping archetype",archetype,"");
			
			// Clearing the flag first makes later calls treat the archetype as unloaded. Its
			// layer, animation and character counts keep their values.
			archetypeLoaded[archetype] = false;
			characterResources[archetype] = null;
			
			layerTypes[archetype] = null;
			layerSprites[archetype] = null;
			layerOffsets[archetype] = null;
			
			animTypes[archetype] = null;
			animSprites[archetype] = null;
			animDurations[archetype] = null;
			
			characterLoaded[archetype] = null;
			characterSpriteMaps[archetype] = null;
			characterFlags[archetype] = null;
		} else logIndex("dumpArchetype() no need to dump - already not loaded is archetype", archetype);
	}
	
	
	// LOAD      
	
	private static void loadCharacter2(int archetype, int character, int[] images) {
		if(!characterLoaded[archetype][character]) {
			logLoadNamed("loadCharacter() loading character", character, "");
			// The character is marked loaded before its images are fetched. This method has no
			// catch that resets the mark.
			characterLoaded[archetype][character] = true;
			
			// The bit set is indexed by image id, so sprites that share an image request it once.
			byte[] imagesToLoad = BitArrayUtil.createEmpty(241);
				
                        int[] imageUids = null;
                                // Pass 0 decides which images to fetch and requests them in one
                                // batch. Pass 1 hands the fetched bytes to the sprites and then
                                // frees the loader's copies.
                                for(int pass=0; pass<2; pass++) {					
					for(int imgspriteId=0; imgspriteId<266; imgspriteId++) {
						if(BitArrayUtil.getBit(characterSpriteMaps[archetype][character],imgspriteId)) {
							int imageId = getSpriteImageId(imgspriteId);
							
							Sprite image = getImage(imgspriteId, true);
							byte flags = getSpriteFlags(imgspriteId);
							
							// Sprites that already carry these flags are skipped in both passes.
							if(!image.hasFlag(flags)) {
								if(pass == 0) { // in load pass, decide what to load and mark it
									if(image.isReleased(flags)) {
										if(images == null) { // don't reload supplied images
											BitArrayUtil.setBit(imagesToLoad,imageId,true);
										}
									}
								} else {
									// The bytes are looked up by a key built from the image id.
									image.setImageData(ResourceLoader.getBytes(getSpriteKey(imageId)),flags);
								}
							}
						}
                                        }
                                        
                                        if(pass == 0) {
						// Converts the marked bits into a packed array of resource keys, one per
						// marked image.
						imageUids = new int[BitArrayUtil.getCount(imagesToLoad)];
						int n = 0;
						for(int j = 0; j < 241; j++) {
							if(BitArrayUtil.getBit(imagesToLoad,j)) {
								imageUids[n++] = getSpriteKey(j);
							}
						}
						
						logIndex("loadCharacter() loading this number of images from ResMgr", imageUids.length);
						ResourceLoader.loadBytes(imageUids);
                                        } else {
						logIndex("loadCharacter() freeing this number of images from ResMgr", imageUids.length);
						ResourceLoader.uncacheAll(imageUids);
					}
                                }
			
			} else logIndex("loadCharacter() no need to load - already loaded is character", character);
		}
	
        
        
	// DUMP      
	private static boolean dumpCharacter2(int archetype, int character) {
		if(characterLoaded[archetype][character]) {
			characterLoaded[archetype][character] = false;
			logLoadNamed("dumpCharacter() dumping character",character,"");
			
			logStep("dumpCharacter() searching for and losing references to unneeded images");
			// For every existing sprite, checks whether any character still loaded, in any loaded
			// archetype, uses that sprite id. The character was unmarked just above, so its own
			// map does not count.
			for(int imgspriteId=0; imgspriteId<266; imgspriteId++) {
				Sprite image = getImage(imgspriteId, false);
				if(image != null) {
					boolean inUse = false;
					to_all:
						for (int otherArchetype=0; otherArchetype<50 && !inUse; otherArchetype++) if(archetypeLoaded[otherArchetype]) {
							for(int otherCharacter=0; otherCharacter<characterCounts[otherArchetype]; otherCharacter++) {
								if(characterLoaded[otherArchetype][otherCharacter]) {
									if(BitArrayUtil.getBit(characterSpriteMaps[otherArchetype][otherCharacter],imgspriteId)) {
										inUse = true;
										break to_all;
									}
								}
							}			
						}

					if(!inUse) {
						// Only the flags of this sprite id are released. The Sprite object is
						// dropped from images only when no other flags remain on it.
						image.release(getSpriteFlags(imgspriteId));
						if(!image.hasExtraFlags()) {
							setImage(imgspriteId, null);
						}
					}
				}
			}
			
			characterResources[archetype][character] = null;
			return true;
		} else {
			logIndex("dumpCharacter() no need to dump - already not loaded is character", character);
			return false;
		}
	}
	
	
	
	
	// IMAGE ACCESSOR METHODS
	
	static void setImage(int imgspriteId, Sprite image) {
		// Writes the shared image slot, so every sprite id that maps to the same image id sees the
		// change.
		images[spriteImageIds[imgspriteId]] = image;
	}
	
	static Sprite getImage(int imgspriteId, boolean create) {
		Sprite image = images[spriteImageIds[imgspriteId]];
		// Lookups with create=false can return null. Callers that may meet an unloaded sprite
		// check for this.
		if(create && image == null) {
			image = new Sprite();
			setImage(imgspriteId,image);
		}

		return image;
	}
	
	static int getSpriteImageId(int imgspriteId) {
		return spriteImageIds[imgspriteId];
	}
	
	static byte getSpriteFlags(int imgspriteId) {
		return spriteFlags[imgspriteId];
	}
	static int getSpriteKey(int imgspriteId) {
		int pack = 0, imageIndex = imgspriteId;
		// Finds the pack by subtracting pack sizes in turn. If pack 0 held 20 images, index 25
		// would land in pack 1 at position 5.
		while(imageIndex >= packSizes[pack]) { imageIndex -= packSizes[pack]; pack++; }
		
		// The key is a fixed base plus 65536 per pack plus the id passed in. imageIndex is only
		// used to choose the pack.
		return 571081293 + pack * 65536 + imgspriteId;
	}
	
	// DEBUG METHODS
	private static void log(String msg) { }
	private static void logStep(String msg) { }
	private static void logLoad(String msg, int archetype, int character) { }
	private static void logIndex(String msg, int index) { }
	private static void logLoadNamed(String msg, int character, String name) { }
	private static void logReturn(String msg) { }
	private static void logError(Exception err, String msg) { }
	/**
	 * Has an empty body, so init must already have run before load or dump calls index the
	 * archetype arrays.
	 */
	static void ensureInitialized() { }
	static void markUsed(int archetype, int character) { }
}
