/*
 * Checks that ValueParser returns 0 instead of throwing for text that is empty, null or not a
 * number of the requested type.
 */
package com.calnenex.osdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueParserTest {

    @Test
    public void emptyOrBadTextGivesZero() {
        assertEquals(-12, ValueParser.parseShort("-12"));
        assertEquals(0, ValueParser.parseShort(""));
        // 70000 is above the short limit of 32767, so parseShort gives 0 while parseInt accepts
        // it.
        assertEquals(0, ValueParser.parseShort("70000"));
        assertEquals(0, ValueParser.parseShort(null));
        assertEquals(70000, ValueParser.parseInt("70000"));
        assertEquals(0, ValueParser.parseInt("7a"));
        assertEquals(12345678901L, ValueParser.parseLong("12345678901"));
        assertEquals(0, ValueParser.parseLong("1.5"));
    }
}
