/*
 * Holds global static flags for music, sound effects and a debug mode, plus empty helpers that
 * take and discard their arguments.
 */
import java.util.Hashtable;
import java.util.Vector;

public class GameFlags
{
	public static boolean musicEnabled;
	public static boolean sfxEnabled;
	private static Hashtable cache = new Hashtable();
	private static Vector pending = new Vector(0, 1);
	public static boolean debugMode = false;

	public static final void ignore(int arg)
	{
	}

	public static final void ignoreVoid()
	{
	}
}
