package com.cyratia.ascent;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TotalAscentTest {

    @Test public void ascentAndDescentOfASeriesOfAltitudes() {
        TotalAscent t = new TotalAscent();
        // barometer (index 2): steps of 1.25 m count, at least 5 m apart
        double[][] points = { { 0, 100 }, { 10, 102 }, { 20, 104 }, { 30, 103 }, { 40, 99 }, { 50, 101 } };
        for (double[] p : points) t.update(2, p[1], p[0], 0);
        assertEquals(6.0, t.getAscent(2), 1e-9);    // 100 -> 104, 99 -> 101
        assertEquals(5.0, t.getDescent(2), 1e-9);   // 104 -> 99; the 1 m dip to 103 stays below eps
    }

    @Test public void shortStepsSteepGradesAndMissingValuesAreNotCounted() {
        TotalAscent t = new TotalAscent();
        t.update(0, 200, 0, 0);
        t.update(0, 215, 3, 0);        // closer than min_dist 5 m
        t.update(0, 260, 100, 0);      // grade 0.6
        t.update(0, -9999.0, 110, 0);  // no altitude
        assertEquals(0.0, t.getAscent(0), 1e-9);
        t.update(0, 212, 100, 0);      // 12 m over 100 m is at least GPS eps 11.5 m
        assertEquals(12.0, t.getAscent(0), 1e-9);
    }
}
