/*
 * Checks that dotted version text survives a round trip through the long form, that the long
 * values and compareTo both rise along a list already in ascending order, and that a non-numeric
 * part is refused.
 */
package caltaren.zabus.utils;

import org.junit.Test;

import static org.junit.Assert.*;

public class SoftwareVersionTest {

    @Test
    public void longKeepsValueAndOrder() {
        String[] ordered = {"0.9", "1", "1.0.1", "1.2", "1.10", "2.0.0.65535", "2.1", "32767.1"};
        for (int i = 0; i < ordered.length; i++) {
            SoftwareVersion v = SoftwareVersion.fromString(ordered[i]);
            assertEquals(v, SoftwareVersion.fromLong(v.toLong()));
            if (i > 0) {
                SoftwareVersion prev = SoftwareVersion.fromString(ordered[i - 1]);
                assertTrue(ordered[i], prev.toLong() < v.toLong() && prev.compareTo(v) < 0);
            }
        }
        // Trailing zero parts are dropped on printing, so "1.2.0" prints as "1.2".
        assertEquals("1.2", SoftwareVersion.fromString("1.2.0").toString());
    }

    @Test(expected = NumberFormatException.class)
    public void rejectsBadText() {
        SoftwareVersion.fromString("1.x");
    }
}
