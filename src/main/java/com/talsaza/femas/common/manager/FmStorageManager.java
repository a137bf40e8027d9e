package com.talsaza.femas.common.manager;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key-value storage. save() writes where the H5 pages read with the hybrid container's
 * storage module (getItem), the other members use the SDK's own preferences.
 */
public class FmStorageManager {

    private static final String FM_PREFERENCES = "femas_sdk_prefs";
    /** The file of org.syvarel.hybridx.manager.StorageManager's getItem/setItem. */
    private static final String H5_PREFERENCES = "hybridx_user_prefs";

    public static void save(Context context, String key, String value) {
        context.getSharedPreferences(H5_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static SharedPreferences getFmSharedPreferences(Context context) {
        return context.getSharedPreferences(FM_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @param defValue a Long (the value is read as a long) or any other value (read as text)
     */
    public static Object getItem(Context context, String key, Object defValue) {
        SharedPreferences sp = getFmSharedPreferences(context);
        if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        }
        return sp.getString(key, defValue == null ? null : String.valueOf(defValue));
    }

    /**
     * Stores a Long as a long, any other value as its text.
     */
    public static void setItem(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getFmSharedPreferences(context).edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
