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
			int[] rect = i < RECTS.length ? RECTS[i] : RECTS[3];
			d.writeInt(rect[0]);
			d.writeShort(rect[1]);
			d.writeShort(rect[2]);
		}
		for (int i = 0; i < 8; i++) {
			d.writeShort(0);
		}
		put(0x211, t.toByteArray());

		// sprite groups 0..45 (/212../23f): one rectangle frame, 32 one-frame animations, 3 variants
		for (int g = 0; g < 46; g++) {
			int rect = g < GROUP_RECTS.length ? GROUP_RECTS[g] : 3;
			boolean onStreet = g <= 1 || g >= 12 && g <= 19;
			put(0x212 + g, group(227 + rect, g == 4 ? -128 : -RECTS[rect][1] / 2, onStreet ? -RECTS[rect][2] : 0));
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

	/** Rectangle sprites 227.. as colour (-1 draws nothing), width, height. */
	static final int[][] RECTS = {
		{0x2040FF, 12, 16}, // 0 the rider
		{0xFFFFFF, 6, 6}, // 1 a paper
		{0xFFFF40, 8, 8}, // 2 HUD icons
		{-1, 8, 8}, // 3 menus: nothing
		{0x101828, 256, 320}, // 4 the menus' backdrop
		{0xFF8000, 8, 8}, // 5 effects
		{0xE0E0E0, 20, 24}, // 6 mailbox
		{0x8B4513, 36, 36}, // 7 window
		{0xFF2020, 16, 16}, // 8 obstacle
		{0xFF40FF, 16, 16}, // 9 moving hazard
		{0xC08040, 60, 50}, // 10 house
		{0x3333FF, 40, 4}, // 11 street edge
		{0xFFFF00, 10, 10}, // 12 paper bundle
		{0x00FF00, 10, 10}, // 13 extra life
		{0xE0E0E0, 10, 8}, // 14 street preview cells
	};
	/** The rectangle each sprite group 0..45 shows. */
	static final int[] GROUP_RECTS = {0, 1, 2, 14, 4, 3, 3, 3, 3, 3, 3, 3, 5, 6, 7, 8, 9, 10, 12, 13, 3, 3, 3, 3, 3, 11, 11};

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

	/** One frame holding one module (a rectangle sprite), 32 animations, 3 variants. */
	static byte[] group(int sprite, int dx, int dy) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeShort(1);
		d.writeByte(1);
		d.writeShort(sprite);
		d.writeShort(dx);
		d.writeShort(dy);
		d.writeShort(32);
		for (int a = 0; a < 32; a++) {
			d.writeByte(1);
			d.writeShort(0);
			d.writeShort(10);
		}
		d.writeByte(3);
		for (int v = 0; v < 3; v++) {
			d.writeShort(227);
			d.writeShort(0);
			d.write(new byte[29]);
			d.writeByte(-1);
		}
		return b.toByteArray();
	}

	/** A glyph sheet drawn with the platform font, and its metrics, for the printable ASCII range. */
	static void font(int sheetId, int metricsId, Font awtFont) throws IOException {
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		FontMetrics fm = probe.createGraphics().getFontMetrics(awtFont);
		// each glyph is white with a black outline, so it reads on light and dark backgrounds
		int cellW = fm.getMaxAdvance() + 2;
		int cellH = fm.getAscent() + fm.getDescent() + 2;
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
		d.writeByte(fm.getAscent() + 1);
		d.writeByte(cellH + 1);
		d.writeByte(1);
		d.writeByte(0);
		d.writeShort(chars.length());
		d.writeShort(1);
		d.writeUTF(chars.toString());
		for (int i = 0; i < chars.length(); i++) {
			int x = i % 16 * cellW;
			int y = i / 16 * cellH;
			String c = String.valueOf(chars.charAt(i));
			g.setColor(Color.BLACK);
			for (int dx = 0; dx <= 2; dx++) {
				for (int dy = 0; dy <= 2; dy++) {
					g.drawString(c, x + dx, y + dy + fm.getAscent());
				}
			}
			g.setColor(Color.WHITE);
			g.drawString(c, x + 1, y + 1 + fm.getAscent());
			d.writeShort(x);
			d.writeShort(y);
			d.writeByte(cellW);
			d.writeByte(cellH);
			d.writeByte(0);
			d.writeByte(0);
			d.writeByte(fm.charWidth(chars.charAt(i)) + 1);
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

	/**
	 * The street table /streets.txt and the street documents it names. Each document is one
	 * segment of a street: a house with its mailbox and windows beside the road, and on some
	 * segments an obstacle, a moving hazard, pickups, or the bonus course and the finish.
	 */
	static final class STREETS {
		static final int H = 160; // segment length
		static final int CURB = 100; // curb x at the segment's bottom

		static void write() throws IOException {
			try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(new File(out, "streets.txt")), "ISO-8859-1")) {
				w.write("StoryStreet 1:del $100 *2 !90000 1+ 2- 1+ 3+ 1- 4\n");
				w.write("StoryStreet 2:rac $100 *1 !60000 1+ 2- 3+ 1- 4\n");
				w.write("StoryStreet 3:dam $500 *1 !90000 1- 2- 3- 1+ 4\n");
				w.write("ClassicStreet 1:cla $100 *2 !90000 1+ 2- 1+ 3+ 1- 4\n");
				w.write("ClassicStreet 2:cla $100 *2 !90000 1- 3+ 2+ 1- 1+ 4\n");
			}
			put(0x100, document(false, false, false, true));
			put(0x101, document(true, false, false, false));
			put(0x102, document(false, true, false, false));
			put(0x103, document(false, false, true, false));
			put(0x128, document(false, false, false, false));
		}

		/** Attribute rows, keys 0..29: markers and waypoints (0), mailbox, window, obstacle, hazard, pickups, house. */
		static final int MARKER = 0, MAILBOX = 1, WINDOW = 2, OBSTACLE = 3, HAZARD = 4, BUNDLE = 5, LIFE = 6, HOUSE = 7;

		static short[] row(int... keyValues) {
			short[] r = new short[30];
			java.util.Arrays.fill(r, (short) -1);
			for (int i = 0; i < keyValues.length; i += 2) {
				r[keyValues[i]] = (short) keyValues[i + 1];
			}
			return r;
		}

		static short[] object(int... keyValues) {
			int[] all = java.util.Arrays.copyOf(keyValues, keyValues.length + 16);
			int n = keyValues.length;
			all[n++] = 22; all[n++] = 2; // a map object
			for (int day = 11; day <= 17; day++) { // present on every day
				all[n++] = day; all[n++] = 1;
			}
			return row(all);
		}

		static final short[][] ROWS = {
			row(),
			object(7, 3, 5, 100),
			object(7, 2, 5, 250),
			object(9, 3),
			object(9, 3, 1, 1, 21, 1),
			object(0, 3),
			object(0, 4),
			row(22, 3),
		};

		/** One entry: sprite group 13 + value, variant, sequence, x, y (from the top), row, overrides. */
		static void entry(DataOutputStream d, int group, int x, int y, int row, int... overrides) throws IOException {
			d.writeByte(0x20);
			le(d, group - 13);
			le(d, 0);
			le(d, 0);
			le(d, x);
			le(d, y);
			d.writeByte(row);
			d.writeByte(overrides.length / 2);
			for (int i = 0; i < overrides.length; i += 2) {
				d.writeByte(overrides[i]);
				le(d, overrides[i + 1]);
			}
		}

		static void le(DataOutputStream d, int v) throws IOException {
			d.writeByte(v);
			d.writeByte(v >> 8);
		}

		/** x of a point at the given offset from the curb line, y from the segment's top. */
		static int at(int offset, int y) {
			return CURB + (H - y) + offset;
		}

		static byte[] document(boolean obstacle, boolean hazard, boolean finish, boolean pickups) throws IOException {
			ByteArrayOutputStream[] parts = new ByteArrayOutputStream[4];
			int[] counts = new int[4];
			DataOutputStream[] p = new DataOutputStream[4];
			for (int i = 0; i < 4; i++) {
				p[i] = new DataOutputStream(parts[i] = new ByteArrayOutputStream());
			}
			// part 1: the house; part 3: its mailbox and window and what lies on the road
			entry(p[1], 17, at(-150, 70), 70, HOUSE); counts[1]++;
			entry(p[3], 14, at(-125, 75), 75, WINDOW); counts[3]++;
			entry(p[3], 13, at(-70, 95), 95, MAILBOX); counts[3]++;
			if (obstacle) {
				entry(p[3], 15, at(10, 60), 60, OBSTACLE); counts[3]++;
			}
			if (hazard) {
				// crosses the road to the waypoint after it (entry index + 1) in 1.5 s
				entry(p[3], 16, at(30, 50), 50, HAZARD, 21, counts[3] + 1); counts[3]++;
				entry(p[3], 16, at(-50, 50), 50, MARKER, 29, 1500, 24, 1); counts[3]++;
			}
			if (pickups) {
				entry(p[3], 18, at(15, 120), 120, BUNDLE); counts[3]++;
				entry(p[3], 19, at(15, 30), 30, LIFE); counts[3]++;
			}
			// part 2: the curb line's ends (2 at the bottom, 1 at the top), the player's start and
			// on the last segment the bonus course (5 zone entry, 6 start line) and the finish (4)
			entry(p[2], 13, at(0, H), H, MARKER, 10, 2); counts[2]++;
			entry(p[2], 13, at(0, 0), 0, MARKER, 10, 1); counts[2]++;
			entry(p[2], 13, at(15, H - 20), H - 20, MARKER, 10, 3); counts[2]++;
			if (finish) {
				entry(p[2], 13, at(15, 130), 130, MARKER, 10, 5); counts[2]++;
				entry(p[2], 13, at(15, 100), 100, MARKER, 10, 6); counts[2]++;
				entry(p[2], 13, at(15, 20), 20, MARKER, 10, 4); counts[2]++;
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeByte(30);
			d.write(new byte[30]);
			d.writeByte(0); // no blocks
			le(d, 0); // no rects
			le(d, 0); // no anchors
			le(d, ROWS.length);
			for (short[] r : ROWS) {
				for (short v : r) {
					le(d, v);
				}
			}
			le(d, 4);
			le(d, counts[0] + counts[1] + counts[2] + counts[3]);
			for (int i = 0; i < 4; i++) {
				le(d, 0);
				le(d, 0);
				le(d, i == 0 ? 2 * CURB + H : 0);
				le(d, i == 0 ? H : 0);
				le(d, 0);
				le(d, 0);
				le(d, counts[i]);
				d.write(parts[i].toByteArray());
			}
			return b.toByteArray();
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
		s(570360120, "Reset saved games?");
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
		s(570360138, "Street delivery game");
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
		s(570360280, "Faster: %0s\nSlower: %1s\nThrow: %2s\nLeft: %3s\nRight: %4s");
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
		s(570360331, "%0s\nVersion %1s\n%2s\n%3s\n%4s\n%5s");
		s(570360332, "Menu");
		// the confirm draws the part before '|' as its question
		s(570360333, "Trial time is up. Buy the full game?|");
		s(570360335, "Get more games at|%0s");
		s(570360336, "Buy the full game");
	}
}
