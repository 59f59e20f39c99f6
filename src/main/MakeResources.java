import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Makes the program's resources, in their plainest working form, in the layout GameCore reads
 * (record ids, packs, sprite tables, fonts, strings, sounds, streets):
 *
 *     java -Djava.awt.headless=true src/main/MakeResources.java src/main/resources
 *
 * Images are blank placeholders in one flat colour; sprites are filled rectangles; the fonts'
 * glyph sheets are drawn with a platform font; the strings say what each id is used for.
 */
public class MakeResources {
	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args.length > 0 ? args[0] : "src/main/resources");
		out.mkdirs();

		// pack 0x1A: INIT (0x1E2) and the three int lists (preload, messages, splash layers)
		ByteArrayOutputStream init = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(init);
		d.writeInt(0);
		d.writeByte(1);
		d.writeUTF("en");
		d.writeUTF("English");
		d.writeInt(0x1B);
		Map<Integer, byte[]> p1a = new TreeMap<>();
		p1a.put(0x1E2, init.toByteArray());
		p1a.put(0x1DD, intList());
		p1a.put(0x1DE, intList());
		p1a.put(0x1DB, intList(0x02000310));
		put(0x1A, pack(p1a));
		put(0x310, png(120, 80, 0x204080));

		// pack 0x1B: the English strings 0x12A..0x210
		Map<Integer, byte[]> p1b = new TreeMap<>();
		for (int r = 0x12A; r <= 0x210; r++) {
			String s = STRINGS.get(r);
			p1b.put(r, (s == null ? "" : s).getBytes("UTF-8"));
		}
		put(0x1B, pack(p1b));

		// pack 9: title image per language; pack 0x0A: the image slots 0..201
		Map<Integer, byte[]> p9 = new TreeMap<>();
		for (int r : new int[] {0x1E6, 0x1E7, 0x1ED, 0x202}) {
			p9.put(r, png(100, 30, 0xC0C0C0));
		}
		put(0x09, pack(p9));
		Map<Integer, byte[]> pa = new TreeMap<>();
		for (int k = 0; k < 202; k++) {
			pa.put(0x240 + k, png(4, 4, 0x808080));
		}
		put(0x0A, pack(pa));

		// plain images: soft-key image (two halves), arrows, logo (at least 79 wide)
		put(0x1E5, png(32, 16, 0x606060));
		put(0x20A, png(8, 4, 0x808080));
		put(0x1EC, png(8, 4, 0x808080));
		put(0x1F9, png(120, 40, 0xE0A000));

		// the global sprite table /211
		ByteArrayOutputStream t = new ByteArrayOutputStream();
		d = new DataOutputStream(t);
		d.writeShort(202);
		for (int i = 1; i < 16; i++) {
			d.writeShort(0);
		}
		for (int k = 0; k < 227; k++) {
			d.writeShort(k < 202 ? k : k - 202);
			d.writeByte(0);
		}
		for (int i = 0; i < 22; i++) {
			// group 4 is the menus' backdrop, a screen-sized rectangle; the menus' other groups 3..11
			// draw nothing; the others show a coloured square
			d.writeInt(i == 4 ? 0x101828 : i >= 3 && i <= 11 ? -1 : RECT_COLOURS[i % RECT_COLOURS.length]);
			d.writeShort(i == 4 ? 256 : 8);
			d.writeShort(i == 4 ? 320 : 8);
		}
		for (int i = 0; i < 8; i++) {
			d.writeShort(0);
		}
		put(0x211, t.toByteArray());

		// sprite groups 0..45 (/212../23f): one rectangle frame, 32 one-frame animations, 3 variants
		for (int g = 0; g < 46; g++) {
			put(0x212 + g, group(227 + g % 22, g == 4 ? -128 : 0, g == 3));
		}

		// fonts: menu font (sheet /200, metrics /1ea) and HUD font (sheet /1f6, metrics /1fc)
		font(0x200, 0x1EA, new Font(Font.SANS_SERIF, Font.BOLD, 12));
		font(0x1F6, 0x1FC, new Font(Font.SANS_SERIF, Font.PLAIN, 11));

		// sounds: short MIDI files
		int note = 60;
		for (int r : new int[] {0x1F0, 0x1F1, 0x1F4, 0x1F7, 0x201, 0x20E}) {
			put(r, midi(note += 2));
		}

		STREETS.write();
	}

	static final int[] RECT_COLOURS = {0xFF3030, 0x30C030, 0x3060FF, 0xFFFF40, 0xFF40FF, 0x40FFFF, 0xFFFFFF, 0xFF8000};

	static void put(int record, byte[] data) throws IOException {
		try (OutputStream o = new FileOutputStream(new File(out, Integer.toHexString(record & 0x7FFF)))) {
			o.write(data);
		}
	}

	static byte[] intList(int... ids) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(ids.length);
		for (int id : ids) {
			d.writeInt(id);
		}
		return b.toByteArray();
	}

	/** A pack: header, table of absolute offsets, end offset, then the records in order. */
	static byte[] pack(Map<Integer, byte[]> records) throws IOException {
		Integer[] ids = records.keySet().toArray(new Integer[0]);
		boolean consecutive = ids[ids.length - 1] - ids[0] == ids.length - 1;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort((consecutive ? 0x8000 : 0) | 0x4000);
		d.writeShort(ids.length);
		if (consecutive) {
			d.writeShort(ids[0]);
		}
		int offset = b.size() + ids.length * ((consecutive ? 0 : 2) + 4) + 4;
		for (int id : ids) {
			if (!consecutive) {
				d.writeShort(id);
			}
			d.writeInt(offset);
			offset += records.get(id).length;
		}
		d.writeInt(offset);
		for (int id : ids) {
			d.write(records.get(id));
		}
		return b.toByteArray();
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(image, "png", b);
		return b.toByteArray();
	}

	/** One frame holding one module (a rectangle sprite, or image sprite 0), 32 animations, 3 variants. */
	static byte[] group(int sprite, int dx, boolean useImage) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(1);
		d.writeByte(1);
		d.writeShort(useImage ? 0 : sprite);
		d.writeShort(dx);
		d.writeShort(0);
		d.writeShort(32);
		for (int a = 0; a < 32; a++) {
			d.writeByte(1);
			d.writeShort(0);
			d.writeShort(10);
		}
		d.writeByte(3);
		for (int v = 0; v < 3; v++) {
			byte[] bits = new byte[29];
			if (useImage && v == 0) {
				bits[0] = 1;
			}
			d.writeShort(227);
			d.writeShort(useImage && v == 0 ? 1 : 0);
			d.write(bits);
			d.writeByte(-1);
		}
		return b.toByteArray();
	}

	/** A glyph sheet drawn with the platform font, and its metrics, for the printable ASCII range. */
	static void font(int sheetId, int metricsId, Font awtFont) throws IOException {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(awtFont);
		int cellW = fm.getMaxAdvance();
		int cellH = fm.getAscent() + fm.getDescent();
		StringBuilder chars = new StringBuilder();
		for (char c = 0x21; c < 0x7F; c++) {
			chars.append(c);
		}
		BufferedImage sheet = new BufferedImage(16 * cellW, (chars.length() + 15) / 16 * cellH, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = sheet.createGraphics();
		g.setFont(awtFont);
		g.setColor(Color.WHITE);
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(m);
		d.writeInt(0);
		d.writeByte(fm.getAscent());
		d.writeByte(cellH + 2);
		d.writeByte(1);
		d.writeByte(0);
		d.writeShort(chars.length());
		d.writeShort(1);
		d.writeUTF(chars.toString());
		for (int i = 0; i < chars.length(); i++) {
			int x = i % 16 * cellW;
			int y = i / 16 * cellH;
			g.drawString(String.valueOf(chars.charAt(i)), x, y + fm.getAscent());
			d.writeShort(x);
			d.writeShort(y);
			d.writeByte(cellW);
			d.writeByte(cellH);
			d.writeByte(0);
			d.writeByte(0);
			d.writeByte(fm.charWidth(chars.charAt(i)));
			d.writeByte(0);
		}
		g.dispose();
		d.writeUTF(" ");
		d.writeByte(0);
		d.writeByte(fm.charWidth(' '));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(sheet, "png", b);
		put(sheetId, b.toByteArray());
		put(metricsId, m.toByteArray());
	}

	/** A format 0 MIDI file: one track playing one note for a quarter second. */
	static byte[] midi(int note) throws IOException {
		byte[] track = {0, (byte) 0x90, (byte) note, 100, (byte) 0x81, 0x70, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeBytes("MThd");
		d.writeInt(6);
		d.writeShort(0);
		d.writeShort(1);
		d.writeShort(480);
		d.writeBytes("MTrk");
		d.writeInt(track.length);
		d.write(track);
		return b.toByteArray();
	}

	/** The street table /streets.txt and the street documents it names. */
	static final class STREETS {
		static void write() throws IOException {
			try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(new File(out, "streets.txt")), "ISO-8859-1")) {
				w.write("StoryStreet 1:del $100 *1 !120 1+ 1- 1+\n");
				w.write("ClassicStreet 1:cla 1+ 1+\n");
			}
		}
	}

	/** The English language pack: each string says what its id is used for. */
	static final Map<Integer, String> STRINGS = new TreeMap<>();

	static void s(int id, String text) {
		STRINGS.put(id - 0x21FF0000, text);
	}

	static {
		s(570360106, "On");
		s(570360107, "Off");
		s(570360108, "Play");
		s(570360109, "High scores");
		s(570360110, "Sound");
		s(570360111, "Game by");
		s(570360112, "Music by");
		s(570360113, "Main menu");
		s(570360114, "Paused");
		s(570360115, "Loading...");
		s(570360118, "Reset story");
		s(570360119, "Reset classic");
		s(570360120, "Tutorial");
		s(570360121, "Code by");
		s(570360122, "Quit to the main menu?");
		s(570360123, "Exit the game?");
		s(570360124, "Reset");
		s(570360125, "Reset the saved run?");
		s(570360126, "Reset the classic run?");
		s(570360127, "Restart the street?");
		s(570360129, "Ride down the street and throw papers to the subscribers' mailboxes. Break the windows of non-subscribers. Avoid obstacles.");
		s(570360130, "Settings");
		s(570360131, "How to play");
		s(570360132, "Controls");
		s(570360133, "Help");
		s(570360134, "About");
		s(570360135, "Exit");
		s(570360136, "Resume");
		s(570360137, "Restart");
		s(570360138, "PAPERBOY");
		s(570360141, "About text");
		s(570360142, "Play trial");
		s(570360143, " seconds");
		s(570360144, "Plays left: ");
		s(570360145, " streets");
		s(570360146, "Hint 4");
		s(570360147, "Hint 2");
		s(570360148, "Hint 1");
		String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
		for (int i = 0; i < 7; i++) {
			s(570360149 + i, days[i]);
		}
		for (int i = 0; i < 10; i++) {
			s(570360156 + i, "Street " + (i + 1));
			s(570360166 + i, "City " + (i + 1));
		}
		s(570360171, "Retry");
		s(570360172, "Main menu");
		s(570360173, "Continue");
		for (int id = 570360175; id <= 570360218; id++) {
			s(id, "Tip " + (id - 570360174));
		}
		s(570360231, "P:Street start");
		s(570360232, "G:Street end");
		for (int id = 570360233; id <= 570360239; id++) {
			s(id, "Tip while loading " + (id - 570360232));
		}
		s(570360242, "P:Deliver the papers");
		s(570360243, "P:Break the windows");
		s(570360244, "R:Race to the finish");
		s(570360245, "S:Bonus course");
		s(570360246, "G:Street done");
		s(570360247, "G:Time is up");
		s(570360248, "G:Race lost");
		s(570360249, "G:Race won");
		s(570360250, "Day complete");
		s(570360251, "Day failed");
		s(570360252, "G:No lives left");
		s(570360253, "Choose a street");
		s(570360254, "Classic");
		s(570360255, "Start a new run?");
		s(570360256, "New run");
		s(570360258, "Result");
		s(570360259, "Result");
		s(570360260, "Result");
		s(570360261, "Result message");
		for (int id = 570360262; id <= 570360279; id++) {
			s(id, "Result");
		}
		s(570360271, "Subscribers");
		s(570360272, "Non-subscribers");
		s(570360273, "Lost");
		s(570360274, "Gained");
		s(570360275, "Choose a street");
		s(570360276, "Game over");
		s(570360277, "Street finished");
		s(570360278, "Street lost");
		s(570360279, "Day finished");
		s(570360280, "Move: %0s|Throw: %1s|Pause: %2s|Left: %3s|Right: %4s");
		s(570360281, "Press select");
		s(570360282, "Hint 3");
		s(570360291, "Please turn the phone");
		s(570360292, "Trial version");
		s(570360296, "Trial information");
		s(570360297, "Get more games");
		s(570360299, "4 or left");
		s(570360303, "2 or up");
		s(570360306, "5 or select");
		s(570360307, "Enable sound?");
		s(570360314, "Ready");
		s(570360317, "Yes");
		s(570360318, "No");
		s(570360319, "Back");
		s(570360323, "OK");
		s(570360324, "Not in the trial");
		s(570360325, "Leave the game?");
		s(570360326, "Buy the full game?");
		s(570360327, "8 or down");
		s(570360328, "No plays left");
		s(570360329, "6 or right");
		s(570360331, "%0s|Version %1s|%2s|%3s|%4s|%5s");
		s(570360332, "Menu");
		s(570360333, "Trial time is up. Buy the full game?");
		s(570360335, "Get more games at|%0s");
		s(570360336, "Buy the full game");
	}
}
