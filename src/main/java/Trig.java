public class Trig {
    // Quarter-wave sine table sampled at 1-degree steps
    // Values are scaled by 256 (Q8 fixed-point)
    public static byte[] sinTable;
    private static final long[] tmpBufferA = new long[2];
    private static final long[] tmpBufferB = new long[2];
    private static final long[] tmpBufferC = new long[2];


    public static void initTable() {
        // Entries are read through toUnsigned, so negative literals stand for values above 127.
        // Index 90 is never read, because sin returns 256 for 90 degrees directly.
        sinTable = new byte[]{
                // 1st quadrant (0° to 90°)
                0x00, 0x04, 0x08, 0x0d, 0x11, 0x16, 0x1a, 0x1f,   // 0°-7°
                0x23, 0x28, 0x2c, 0x30, 0x35, 0x39, 0x3d, 0x42,   // 8°-15°
                0x46, 0x4a, 0x4f, 0x53, 0x57, 0x5b, 0x5f, 0x64,   // 16°-23°
                0x68, 0x6c, 0x70, 0x74, 0x78, 0x7c, -0x80, -0x7d,  // 24°-31°
                -0x79, -0x75, -0x71, -0x6e, -0x6a, -0x66, -0x63, -0x5f, // 32°-39°
                -0x5c, -0x59, -0x55, -0x52, -0x4f, -0x4b, -0x48, -0x45, // 40°-47°
                -0x42, -0x3f, -0x3c, -0x3a, -0x37, -0x34, -0x31, -0x2f, // 48°-55°
                -0x2c, -0x2a, -0x27, -0x25, -0x23, -0x21, -0x1e, -0x1c, // 56°-63°
                -0x1a, -0x18, -0x17, -0x15, -0x13, -0x12, -0x10, -0x0e, // 64°-71°
                -0x0d, -0x0c, -0x0a, -0x09, -0x08, -0x07, -0x06, -0x05, // 72°-79°
                -0x04, -0x04, -0x03, -0x02, -0x02, -0x01, -0x01, -0x01, // 80°-87°
                -0x01, -0x01, -0x01                                      // 88°-90°
        };
    }

    /**
     * Returns sine of an angle given in degrees.
     * Multiplied by 1024.
     */
    public static final int sin(int degrees) {
        int sign = 0;
        int mirroredTo180 = 0;
        // Make angle non-negative
        if (degrees < 0) {
            degrees = -degrees;
            sign = 1;
        }
        // Wrap angle into [0, 360)
        while (degrees >= 360) {
            degrees -= 360;
        }
        // Mirror angle into [0, 180]
        if (degrees > 180) {
            // Angles 181–359 reflect to 1–179 with a negative result. Example: 270 becomes 90,
            // giving -256, and -1024 after scaling.
            degrees = 360 - degrees;
            mirroredTo180 = 1;
        }
        // Mirror angle into [0, 90]
        if (degrees > 90 && degrees <= 180) {
            // The reflection about 90 degrees keeps the sign: 150 becomes 30.
            degrees = 180 - degrees;
        }
        // Equals degrees, 0–90.
        int index = (degrees * 90) / 90;
        int result;
        // Main table lookup (first quadrant)
        if (index < 90) {
            // Filled on first use, so callers need not call initTable.
            if (sinTable == null) {
                initTable();
            }
            result = toUnsigned(sinTable[index]);
        } else {
            result = 256;
        }
        // Apply signs from the mirroring and from negative angles
        if (mirroredTo180 != 0) {
            result *= -1;
        }
        if (sign != 0) {
            result *= -1;
        }
        // Scales 256 up to 1024, so sin(90) == 1024 and sin(-90) == -1024.
        return result << 2; // Q10 fixed-point
    }

    public static final int sinFixed(int angle) {
        // The arithmetic shift floors, so -1 becomes -1 degree, not 0.
        return sin(angle >> 10); // angle in 1/1024 degrees
    }

    public static final int cos(int degrees) {
        return sin(90 + degrees);
    }

    public static final int cosFixed(int angle) {
        // 0x16800 = 92160 = 90 * 1024, a quarter turn in 1/1024-degree units.
        return sinFixed(angle + 0x16800);
    }

    // Reinterprets a signed byte as an unsigned value (0–255)
    public static final int toUnsigned(byte value) {
        int result = value;
        if (result < 0) {
            result += 256;
        }
        return result;
    }
}
