import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public class StreamUtil {

    /**
     * readFully blocks until exactly length bytes arrive and throws EOFException if the stream
     * ends first, so a short stream never yields a partly filled buffer.
     */
    public static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        in.readFully(buffer);
        return buffer;
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        // The count is a signed 16-bit prefix followed by that many 32-bit ints. A negative count
        // makes the array allocation throw.
        short count = in.readShort();
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    public static short readShort(byte[] data, int offset) {
        // Big-endian: the byte at offset is the high byte, so {0x12, 0x34} gives 0x1234. The masks
        // stop a negative low byte from sign-extending over the high byte.
        return (short) (((data[offset] << 8) & 0xff00) | (data[offset + 1] & 0xff));
    }

    /**
     * Mirror of readShort: high byte first. The value is returned unchanged.
     */
    public static short writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) ((value >> 8) & 0xff);
        data[offset + 1] = (byte) (value & 0xff);
        return value;
    }

    /** Parses a resource of colon-delimited key/value lines into a Hashtable. */
    public static void loadProperties(Hashtable table, String path) {
        // Class.getResourceAsStream resolves a path without a leading '/' against the Hashtable
        // class's own package, so paths need to be absolute.
        InputStream is = table.getClass().getResourceAsStream(path);
        if (is == null) return;
        // Decodes with the platform default charset.
        InputStreamReader reader = new InputStreamReader(is);
        StringBuffer sb = new StringBuffer();
        while (true) {
            try {
                int ch;
                while ((ch = reader.read()) != -1) {
                    // Only newline-terminated lines are stored; text after the last '\n' is
                    // dropped. The whole line is trimmed, so a trailing '\r' is removed, but
                    // spaces around the colon are kept in key and value.
                    if (ch == '\n') {
                        String line = sb.toString().trim();
                        sb.setLength(0);
                        int colon = line.indexOf(':');
                        // Splits at the first colon, so the value may itself contain colons. A
                        // line with no colon makes substring throw, and the catch below resumes
                        // reading at the next line.
                        table.put(line.substring(0, colon), line.substring(colon + 1));
                    } else {
                        sb.append((char) ch);
                    }
                }
                reader.close();
                return;
            } catch (IOException ex) {
                // a read error ends the reading
                return;
            } catch (Exception ex) {
                // keep reading after a malformed line
            }
        }
    }
}
