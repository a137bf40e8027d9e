package org.syvarel.hybridx.utils;

import java.util.Locale;

public class SizeFormatter {

    /** A byte count as B, KB, MB or GB, e.g. 1536 gives "1.50KB". */
    public static String format(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
