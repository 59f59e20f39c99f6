/**
 * Holds process-wide static switches for debug drawing, pausing and logging, plus fixed-size
 * profiling buffers: 300 section slots, a name and id stack 10 deep, 20 event slots, and 11
 * per-bucket totals, counts and maxima. logLine passes its message to logMessageAt at nest level
 * 0.
 */
public class DebugFlags {
	/**
	 * Read by Physics.layoutBoxes: while true, the sprite scale factor stays at 1024 and does not
	 * vary with yaw.
	 */
	public static boolean noSpriteScaling = false;
	
	public static boolean charDebug = false;
	public static boolean worldDebug = false;
	public static boolean miscDebug = false;
	public static boolean elemDebug = false;
	public static boolean drawDebug = false;
	public static boolean hudDebug = false;
	public static boolean groundDebug = false;
	public static boolean allElemsDebug = true;
	
	public static boolean paused = false;
	
	public static boolean logEnabled = false;
	public static boolean verboseLog = false;
	
	/**
	 * Eleven labels, the same count as each of the three bucket arrays below.
	 */
	private static final String[] profileSectionNames = new String[] {"PAINT", "TICK", "T CHARS", "P WORLD", "P MISC", "P ELEMS", "P EL_DRAW", "P CHARS", "P HUD", "P GROUND", "P ALL ELEMS" };
	
	private static int currentSection = -1;
	private static int[] sectionStartTimes = new int[300];
	private static int[] sectionEndTimes = new int[300];
	private static int[] sectionCounts = new int[300];
	private static int[] sectionDepths = new int[300];
	private static int[] sectionParents = new int[300];
	private static String[] sectionNameStack = new String[10];
	private static int[] sectionIdStack = new int[10];
	
	private static int[] eventTimes = new int[20];
	private static int[] eventIds = new int[20];
	
	private static int[] bucketTotals = new int[11];
	private static int[] bucketCounts = new int[11];
	private static int[] bucketMax = new int[11];
	
	private static int frameCount = 0;
	private static int lastFrameTime = 0;
	
	private static int totalTime = 0;
	private static int maxTime = 0;
	
	
	public static void recordSample(int sectionID, int child0, int child1, int times1, int times2) {
	}
	
	public static final void logLine(String message) {
		// A plain log line is a nested message at depth 0.
		logMessageAt(message, 0);
	}
	public static final void logMessageAt(String message, int nestLevel) {
	}
	
	public static void print(String string) {
	}
}
