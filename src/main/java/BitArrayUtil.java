/*
 * Keeps a bit set in one byte array: bytes 0–1 hold the bit count, bytes 2–3 the number of set
 * bits, and the bits follow from byte 4, lowest bit of each byte first.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class BitArrayUtil {

    public static byte[] createEmpty(int numBits) {
        byte[] data = new byte[4 + (numBits + 7) / 8];
        StreamUtil.writeShort(data, 0, (short) numBits);
        return data;
    }

    public static byte[] readFrom(DataInputStream in) throws IOException {
        int numBits = in.readUnsignedShort();
        byte[] data = new byte[4 + (numBits + 7) / 8];
        StreamUtil.writeShort(data, 0, (short) numBits);
        // Fills from offset 2 to the end of the array, so the stored set-bit count is read along
        // with the packed bits.
        in.readFully(data, 2, 2 + (numBits + 7) / 8);
        return data;
    }

    public static void setBit(byte[] data, int bit, boolean value) {
        int stored = 0;
        int index = 4 + bit / 8;
        byte b = data[index];
        if (value) {
            if (!getBit(data, bit)) {
                data[index] = (byte) (b | 1 << bit % 8);
                stored = 1;
            }
        } else if (getBit(data, bit)) {
            data[index] = (byte) (b & ~(1 << bit % 8));
            stored = -1;
        }

        // stored is +1 or -1 only when the bit really flips, so setting a bit twice leaves the
        // count unchanged.
        int total = stored + getCount(data);
        StreamUtil.writeShort(data, 2, (short) total);
    }

    public static boolean getBit(byte[] data, int bit) {
        return (data[4 + bit / 8] & 1 << bit % 8) != 0;
    }

    public static int getCount(byte[] data) {
        return 0xFFFF & StreamUtil.readShort(data, 2);
    }
}
