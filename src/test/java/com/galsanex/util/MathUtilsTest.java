/*
 * Checks that angle interpolation takes the shorter arc across the 0/360 seam.
 */
package com.galsanex.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MathUtilsTest {
    @Test
    public void lerpAngleTakesTheShortWayRoundBothWays() {
        // 350 to 10 is +20 the short way, so halfway is 360.
        assertEquals(360f, MathUtils.lerpAngle(350f, 10f, 0.5f), 0.001f);
        assertEquals(345f, MathUtils.lerpAngle(300f, 30f, 0.5f), 0.001f);
        assertEquals(-10f, MathUtils.lerpAngle(10f, 350f, 1f), 0.001f);
    }
}
