import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// the tables are filled by the race canvas, as the game starts
public class MathFPTest {
    private static final long ONE = 1L << 24;
    private static final long PI = 52707178L;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void sinAndCosAtKnownAngles() {
        assertEquals(0, MathFP.sin(0), 2);
        assertEquals(ONE / 2, MathFP.sin(30), 2);
        assertEquals(ONE, MathFP.sin(90), 2);
        assertEquals(-ONE, MathFP.sin(270), 2);
        // thrust: 0 is up, 90 is right
        assertEquals(ONE, MathFP.cos(0), 2);
        assertEquals(0, MathFP.cos(90), 2);
        assertEquals(-ONE, MathFP.cos(180), 2);
        assertEquals(ONE, MathFP.cos(359), ONE / 1000);
        assertEquals(ONE / 2, MathFP.trueSin(150L << 24), 2);
    }

    @Test
    public void asinAndAtanAtKnownRatios() {
        assertEquals(PI / 6, MathFP.trueAsin(ONE / 2), 4);
        assertEquals(PI / 2, MathFP.asin[200], 4);
        assertEquals(-PI / 2, MathFP.asin[0], 4);
        assertEquals(PI / 4, MathFP.atan(ONE), ONE / 1000);
        assertEquals(-PI / 4, MathFP.atan(-ONE), ONE / 1000);
        assertEquals(PI / 3, MathFP.atan(MathFP.sqrt(3 * ONE)), ONE / 1000);
        assertEquals(PI / 2, MathFP.atan(1000 * ONE), ONE / 500);
        // the AI's heading, in degrees, toward a waypoint as far right as below
        assertEquals(45, MathFP.atan(MathFP.div(300 * ONE, 300 * ONE)) * 180 / PI);
    }

    @Test
    public void mulDivAndSqrtKeepLargeDistances() {
        assertEquals(3 * ONE / 2, MathFP.mul(3 * ONE, ONE / 2));
        assertEquals(-3 * ONE / 2, MathFP.mul(-3 * ONE, ONE / 2));
        assertEquals(ONE / 4, MathFP.div(ONE, 4 * ONE));
        // 2000 pixels squared and back, as V.normalize and the waypoint check take them
        long squared = MathFP.mul(2000 * ONE, 2000 * ONE);
        assertEquals(4000000 * ONE, squared);
        assertEquals(2000 * ONE, MathFP.sqrt(squared), 1);
        assertEquals(ONE / 2, MathFP.sqrt(ONE / 4), 1);
    }
}
