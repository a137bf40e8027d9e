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
     * @param defValue also gives the stored type (String, Integer, Long, Float or Boolean)
     */
    public static Object getItem(Context context, String key, Object defValue) {
        SharedPreferences sp = getFmSharedPreferences(context);
        if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        }
        return sp.getString(key, defValue == null ? null : String.valueOf(defValue));
    }

    public static void setItem(Context context, String key, Object value) {
        SharedPreferences.Editor editor = getFmSharedPreferences(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }
}
