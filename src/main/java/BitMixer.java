/**
 * Keeps bit 2 of value, takes bits 1 and 0 from value shifted by shift/4, then XORs with shift.
 */
public class BitMixer {
    public static int mix(int value, int shift) {
        return shift ^ (value & 4 | value << (shift >> 2) & 2 | value >> (shift >> 2) & 1);
    }
}
