import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the program in MicroEmulator without a window, with the shipped JAD and the classes of
 * target/classes, loaded by the emulator's own MIDlet class loader, and reads its static fields.
 */
final class MidletHarness {
	static MIDlet midlet;

	static synchronized MIDlet start() throws Exception {
		return start("PAPERBOY.jad");
	}

	static synchronized MIDlet start(String jad) throws Exception {
		if (midlet == null) {
			Headless.main(new String[] {"--propertiesjad", jad, "--appclasspath", "target/classes", "PAPERBOY"});
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
				Thread.sleep(100);
			}
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	/** Moves the shown menu's selection to the item with the given label. */
	static void choose(String label) throws Exception {
		for (int i = 0; i < 12 && !label.equals(((String[]) get("GameCore", "menuItems"))[((Integer) get("GameCore", "selectedIndex")).intValue()]); i++) {
			press(-2);
		}
	}

	/** Presses and releases a key on the game's canvas, as the phone's keypad does. */
	static void press(int keyCode) throws Exception {
		Object canvas = get("GameController", "canvas");
		canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
		Thread.sleep(100);
		canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
		Thread.sleep(100);
	}

	/** Waits until the screen state is the given one, pressing the key (if any) every half second. */
	static boolean reach(int state, int keyCode, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			if (((Integer) get("GameCore", "screenState")).intValue() == state) {
				return true;
			}
			Thread.sleep(300);
			if (keyCode != 0 && ((Integer) get("GameCore", "screenState")).intValue() != state) {
				press(keyCode);
			}
		}
		return false;
	}

	/** Boots to the main menu, answering the sound prompt with no. */
	static void toMainMenu() throws Exception {
		start();
		reach(40, 0, 10000);
		press(-6);
		reach(18, -6, 20000);
	}

	/** From the main menu: Play, the first street, its preview and loading, into play (101). */
	static boolean toPlay() throws Exception {
		press(-6);
		reach(20, -6, 10000);
		return reach(101, -5, 20000);
	}

	static Object call(String className, String methodName, Class<?>[] types, Object target, Object... args) throws Exception {
		java.lang.reflect.Method method = load(className).getDeclaredMethod(methodName, types);
		method.setAccessible(true);
		return method.invoke(target, args);
	}

	static Object field(Object target, String className, String fieldName) throws Exception {
		Field field = load(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(String className, String fieldName, Object value) throws Exception {
		Field field = load(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(null, value);
	}

	static int getInt(String fieldName) throws Exception {
		return ((Integer) get("GameCore", fieldName)).intValue();
	}

	static Class<?> load(String className) throws Exception {
		return midlet.getClass().getClassLoader().loadClass(className);
	}

	static Object get(String className, String fieldName) throws Exception {
		Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(null);
	}
}
