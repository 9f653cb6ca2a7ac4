/**
 * 8.24 fixed point arithmetic in long: 1 << 24 is 1.0.
 * The sin and asin tables are filled by HoverRaceCanvas from trueSin and trueAsin.
 */
public class MathFP {

    private static final long ONE = 1L << 24;
    private static final double PI = 3.141592653589793;

    // sin[d] is the sine of d degrees, d from 0 to 359
    public static long[] sin = new long[360];
    // asin[i] is the arcsine in radians of (i - 100) / 100, i from 0 to 200
    public static long[] asin = new long[201];

    public static long trueSin(long degrees) {
        return (long) (Math.sin((double) degrees / ONE * PI / 180) * ONE);
    }

    // CLDC has no Math.asin: bisect on Math.sin over -pi/2 to pi/2
    public static long trueAsin(long x) {
        double target = (double) x / ONE;
        double low = -PI / 2;
        double high = PI / 2;
        for (int i = 0; i < 50; i++) {
            double mid = (low + high) / 2;
            if (Math.sin(mid) < target) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (long) ((low + high) / 2 * ONE);
    }

    public static long sin(int degrees) {
        return sin[degrees];
    }

    public static long cos(int degrees) {
        return sin[(degrees + 90) % 360];
    }

    // split b so that large operands (squared pixel distances) do not overflow
    public static long mul(long a, long b) {
        return a * (b >> 24) + ((a * (b & (ONE - 1))) >> 24);
    }

    public static long div(long a, long b) {
        return (a << 24) / b;
    }

    public static long sqrt(long a) {
        return (long) (Math.sqrt((double) a) * (1 << 12));
    }

    // atan(x) = asin(x / sqrt(1 + x * x)), read from the asin table between its entries
    public static long atan(long x) {
        double v = (double) x / ONE;
        double s = (v / Math.sqrt(1 + v * v) + 1) * 100;
        int i = (int) s;
        if (i >= 200) {
            return asin[200];
        }
        return asin[i] + (long) ((asin[i + 1] - asin[i]) * (s - i));
    }
}
