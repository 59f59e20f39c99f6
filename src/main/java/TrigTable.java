/**
 * Trig table implementation. Sines are looked up in a table of
 * unsigned bytes and scaled to +/-1024.
 */
public final class TrigTable {

    private static byte[] sineTable;

    /**
     * Returns the sine of an angle in degrees.
     * sin(x+360) = sin(x), sin(-x) = -sin(x), sin(180-x) = sin(x)
     * i.e. first do x = abs(x), then reduce below 360, then x = 360-x
     * if > 180, then x = 180-x if > 90
     */
    public static final int sine(int angle) {
        boolean neg = false;
        boolean neg2 = false;
        int sineVal;

        if (angle < 0) {
            angle = -angle;
            neg2 = true;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        if (angle > 180) {
            angle = 360 - angle;
            neg = true;
        }
        if (angle > 90 && angle <= 180) {
            angle = 180 - angle;
        }
        // The angle is now 0 to 90; 90 is handled apart because the table lookup covers only 0 to
        // 89.
        angle = 90 * angle / 90;
        if (angle < 90) {
            if (sineTable == null) {
                sineTable = new byte[] {
                    0, 4, 8, 13, 17, 22, 26, 31, 35, 40,
                    44, 48, 53, 57, 61, 66, 70, 74, 79, 83,
                    87, 91, 95, 100, 104, 108, 112, 116, 120, 124,
                    -128, -125, -121, -117, -113, -110, -106, -102, -99, -95,
                    -92, -89, -85, -82, -79, -75, -72, -69, -66, -63,
                    -60, -58, -55, -52, -49, -47, -44, -42, -39, -37,
                    -35, -33, -30, -28, -26, -24, -23, -21, -19, -18,
                    -16, -14, -13, -12, -10, -9, -8, -7, -6, -5,
                    -4, -4, -3, -2, -2, -1, -1, -1, -1, -1,
                    -1 
                };
            }
            // table entries are unsigned
            sineVal = (int) ((int) sineTable[angle] < 0 ?
                    (int) sineTable[angle] + 256 : (int) sineTable[angle]);
        } else {
            // 256 scaled by 4 gives the 1024 peak.
            sineVal = 256;
        }
        if (neg) {
            sineVal = -sineVal;
        }
        if (neg2) {
            sineVal = -sineVal;
        }
        // Results lie in -1024 to 1024.
        return sineVal << 2;
    }

    /**
     * Angles here are degrees in 22.10 fixed point, so the fraction is dropped before lookup.
     */
    public static final int sinOf(int angle) {
        angle >>= 10;
        return sine(angle);
    }

    public static final int cosDegrees(int angle) {
        angle += 90;
        return sine(angle);
    }

    public static final int cosOf(int angle) {
        // Adding 90 degrees turns cosine into sine; the fixed point shift is applied after, so the
        // fraction still rounds down.
        angle += 90 << 10;
        angle >>= 10;
        return sine(angle);
    }
}
