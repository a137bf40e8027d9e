package com.talsaza.femas.common.util;

import androidx.core.graphics.ColorUtils;

public class FmContextUtil {

    /**
     * @return true when dark text reads better on the colour (luminance of at least 0.5)
     */
    public static boolean isLightColor(int color) {
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }
}
