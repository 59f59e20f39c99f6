public class PayloadBuilder {
    private static int[] scratchIndices = new int[3];

    // Copies a and overwrites it with b starting at index 41.
    public static byte[] combine(byte[] a, byte[] b) {
        byte[] newCode = new byte[a.length];
        System.arraycopy(a, 0, newCode, 0, a.length);
        // Requires a.length >= 41 + b.length, or arraycopy throws.
        System.arraycopy(b, 0, newCode, 41, b.length);
        return newCode;
    }
}
