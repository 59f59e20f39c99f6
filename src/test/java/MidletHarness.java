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
		if (midlet == null) {
			Headless.main(new String[] {"--propertiesjad", "PAPERBOY.jad", "--appclasspath", "target/classes", "PAPERBOY"});
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) {
				Thread.sleep(100);
			}
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static Object get(String className, String fieldName) throws Exception {
		Field field = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(fieldName);
		field.setAccessible(true);
		return field.get(null);
	}
}
