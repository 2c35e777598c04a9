/*
 * Checks SpeedUnit's truncating conversion from m/s: unit 1 is kmh, with 10 giving 36 and 15.9
 * giving 57 (57.24); unit 0 is mph, with 5 giving 11 (11.18).
 */
package com.solvorix.mobile.simplehud.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpeedUnitTest {

    @Test
    public void convertsMetresPerSecondTruncatedAndNamesTheUnit() {
        SpeedUnit kmh = new SpeedUnit(1);
        assertEquals(36, kmh.getSpeedInUnit(10f));
        assertEquals(57, kmh.getSpeedInUnit(15.9f));
        assertEquals("kmh", kmh.getName());
        SpeedUnit mph = new SpeedUnit(0);
        assertEquals(11, mph.getSpeedInUnit(5f));
        assertEquals("mph", mph.getName());
    }
}
