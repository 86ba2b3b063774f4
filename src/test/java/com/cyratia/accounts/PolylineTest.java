/*
 * Decodes one fixed encoded polyline string and checks that it yields three points, with the exact
 * latitude and longitude integers that getLatE6 and getLonE6 return for each.
 */
package com.cyratia.accounts;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class PolylineTest {

    @Test public void decodesAnEncodedPolyline() {
        List<Polyline.Point> p = new Polyline("_p~iF~ps|U_ulLnnqC_mqNvxq`@").decode();
        assertEquals(3, p.size());
        assertEquals(38500000, p.get(0).getLatE6());
        assertEquals(-120200000, p.get(0).getLonE6());
        assertEquals(40700000, p.get(1).getLatE6());
        assertEquals(-120950000, p.get(1).getLonE6());
        assertEquals(43252000, p.get(2).getLatE6());
        assertEquals(-126453000, p.get(2).getLonE6());
    }
}
