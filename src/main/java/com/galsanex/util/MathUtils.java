package com.galsanex.util;

public final class MathUtils {
    /**
     * An f of 0 gives a and an f of 1 gives b. Values outside 0..1 extrapolate, e.g. lerp(0, 10,
     * 1.5) = 15.
     */
    public static float lerp(float a, float b, float f) {
        return (f * (b - a)) + a;
    }

    public static int clamp(int n, int min, int max) {
        if (n < min) {
            return min;
        }
        if (n > max) {
            return max;
        }
        return n;
    }

    /**
     * Wraps the difference into a turn, e.g. 10 to 350: ((340 + 180) % 360) - 180 = -20, so the
     * result moves back 20 degrees. Java's % keeps the sign, so 360 is added before the second %:
     * 350 to 10 gives ((-160 + 360) % 360) - 180 = 20.
     */
    public static float lerpAngle(float start, float end, float f) {
        return (start + ((((((end - start) + 180.0f) % 360.0f + 360.0f) % 360.0f) - 180.0f) * f));
    }
}
