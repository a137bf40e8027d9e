package org.syvarel.hybridx.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorParserTest {

    @Test
    public void unsetIsZeroAndColoursParse() {
        assertEquals(0, ColorParser.parseColor(null));
        assertEquals(0, ColorParser.parseColor(""));
        assertEquals(0, ColorParser.parseColor("#12"));
        assertEquals(0xFF3366CC, ColorParser.parseColor("#3366CC"));
        assertEquals(0x803366CC, ColorParser.parseColor("#803366CC"));
    }
}
