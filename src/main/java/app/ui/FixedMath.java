/*
 * Signed fixed-point helpers in which ONE (8192) is 1.0; sqrt iterates through div, while cos and
 * tan are built on sin and so share its range folding.
 */
package app.ui;

// Fixed-point math with 13 fractional bits. mul/div strip the signs, then
// operate on magnitudes; sin/cos/tan take angles in the same fixed format.
public abstract class FixedMath {

    private static final int FRAC_BITS = 13;
    private static final int FULL_TURN = 51470;   // fixed 2*PI value
    private static final int HALF_TURN = 25735;
    private static final int QUARTER   = 12867;
    private static final int ONE = 1 << FRAC_BITS;

    // sin polynomial coefficients
    private static final int[] coefA = { 62, 1360 };

    public static int toFixed(int v) {
        if (v < 0) return -((-v) << FRAC_BITS);
        return v << FRAC_BITS;
    }

    public static int toInt(int v) {
        // Truncates toward zero: -12288 (-1.5) gives -1, not the -2 an arithmetic shift would
        // give.
        if (v < 0) return -((-v) >> FRAC_BITS);
        return v >> FRAC_BITS;
    }

    public static int mul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        boolean neg = false;
        if (a < 0) { a = -a; neg = !neg; }
        if (b < 0) { b = -b; neg = !neg; }
        int ah = a >> FRAC_BITS;
        int al = a & (ONE - 1);
        int bh = b >> FRAC_BITS;
        int bl = b & (ONE - 1);
        // Integer and fraction parts are multiplied separately to keep the partial products small;
        // 1.5 times 2.0 gives (2 << 13) + 4096*2 = 24576, or 3.0.
        int r = (ah * bh << FRAC_BITS) + al * bh + ah * bl + ((al * bl) >> FRAC_BITS);
        return neg ? -r : r;
    }

    public static int div(int a, int b) {
        if (a == 0) return 0;
        if (b == 0) return a < 0 ? (int) 0x80000001 : (int) 0x7fffffff;
        boolean neg = false;
        if (a < 0) { a = -a; neg = !neg; }
        if (b < 0) { b = -b; neg = !neg; }
        int shiftA = 0;
        int shiftB = 0;
        while ((a & (1 << (30 - shiftA))) == 0) shiftA++;
        while ((b & (1 << shiftB)) == 0) shiftB++;
        // a is shifted up until bit 30 is set and b down past its trailing zeros to keep quotient
        // bits, and shift then restores the scale. For 2.0/1.0 the quotient is 2^30, shift is 13 -
        // 29 = -16, and the result is 16384. Both loops end because a and b are nonzero here.
        int shift = FRAC_BITS - (shiftA + shiftB);
        int r = (a << shiftA) / (b >> shiftB);
        if (shift > 0) r <<= shift;
        else r >>= -shift;
        return neg ? -r : r;
    }

    public static int sqrt(int v) {
        int g = v + ONE >> 1;
        for (int i = 0; i < 8; i++) {
            // Eight Newton steps with no convergence test; for v = 4.0 (32768) the guess 2.5
            // (20480) becomes 16793, about 2.05.
            g = g + div(v, g) >> 1;
        }
        return g;
    }

    public static int sin(int v) {
        int sign = 1;
        v %= FULL_TURN;
        if (v < 0) v += FULL_TURN;
        // Folds the angle into 0..QUARTER, mirroring the second and fourth quadrants and negating
        // the third and fourth.
        if (v > QUARTER && v <= HALF_TURN) v = HALF_TURN - v;
        else if (v > HALF_TURN && v <= HALF_TURN + QUARTER) {
            v -= HALF_TURN;
            sign = -1;
        } else if (v > HALF_TURN + QUARTER) {
            v = FULL_TURN - v;
            sign = -1;
        }
        int x2 = mul(v, v);
        int y = mul(coefA[0], x2) - coefA[1];
        y = mul(y, x2) + ONE;
        y = mul(y, v);
        return sign * y;
    }

    public static int cos(int v) {
        return sin(QUARTER - v);
    }

    public static int tan(int v) {
        return div(sin(v), cos(v));
    }

    // degrees to radians and back
    public static int toRadians(int v) { return mul(v, 142); }
    public static int toDegrees(int v) { return mul(v, 469376); }
}
