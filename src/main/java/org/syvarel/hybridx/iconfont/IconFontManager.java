package org.syvarel.hybridx.iconfont;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Icon fonts by family name, each read once from the assets file "&lt;family&gt;.ttf"
 * (the default family "iconfont" is assets/iconfont.ttf).
 */
public class IconFontManager {

    private static final IconFontManager INSTANCE = new IconFontManager();

    private final Map<String, Typeface> typefaces = new HashMap<>();
    private Context context;

    public static IconFontManager getInstance() {
        return INSTANCE;
    }

    /** Gives the manager the assets to read from (the container does this on create). */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The family's typeface, or null when it cannot be read. */
    public synchronized Typeface getTypeface(String family) {
        Typeface typeface = typefaces.get(family);
        if (typeface == null && context != null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), family + ".ttf");
                typefaces.put(family, typeface);
            } catch (RuntimeException e) {
                Log.w("IconFontManager", "no font " + family + ": " + e);
            }
        }
        return typeface;
    }
}
