package org.syvarel.hybridx.utils;

import android.graphics.Color;

public class ColorParser {

    /**
     * "#RRGGBB", "#AARRGGBB" or a colour name; 0 ("not set") for null, empty or unparsable.
     */
    public static int parseColor(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Color.parseColor(value.trim());
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
