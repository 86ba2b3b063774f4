package com.cyratia.share1.ant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RRVectorTest {
    // RR intervals as DataService.update_hrate_rr feeds them give the HRV values it broadcasts
    @Test public void hrvOfRRSeries() {
        RRVector v = new RRVector(500, 2000, 5);
        int[] rr = { 800, 820, 790, 810, 1600, 815, 830, 770 };
        for (int x : rr) {
            v.add(x);
            while (v.getSum() > 1000 * 120 || v.size() == v.length()) v.shift();
        }
        // By hand. Median of the (up to) 5 intervals before each: 820: 800; 790: 810; 810: 800;
        // 1600: 805 -> off by 795 > 20 % = artefact; 815: 810; 830: 815; 770: 815 (off by 45 < 163).
        // Normal: 800 820 790 810 815 830 770, sum 5635, mean 805; deviations -5 15 -15 5 10 25 -35,
        // squares 25+225+225+25+100+625+1225 = 2450; SDNN = sqrt(2450/6) = 20.207.
        // Neighbouring normal pairs: 20 -30 20 (810|1600|815 skipped) 15 -60; squares 400+900+400+225+3600
        // = 5525; RMSSD = sqrt(5525/5) = 33.242; pNN50 = 1 of 5 over 50 ms = 20 %. Time 5635+1600 = 7235 ms.
        assertEquals(7235, v.getSum());
        assertEquals(1, v.getArtefacts());
        assertEquals(20.207, v.getSDNN(), 0.001);
        assertEquals(33.242, v.getRMSSD(), 0.001);
        assertEquals(20.0, v.getPNN50(), 0.001);
        // past 120 s the oldest intervals go: 150 x 800 ms more leave 120000 ms
        for (int i = 0; i < 150; i++) {
            v.add(800);
            while (v.getSum() > 1000 * 120 || v.size() == v.length()) v.shift();
        }
        assertEquals(150, v.size());
        assertEquals(0, v.getArtefacts());
        assertEquals(0.0, v.getSDNN(), 0.001);
    }
}
