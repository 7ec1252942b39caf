/*
 * Saves and reads long and float values in one private SharedPreferences file, keyed by
 * caller-given strings. Each call fetches that file again from the given Context. A null Context
 * turns saves into no-ops and makes reads return the default.
 */
package com.renrifen.daqingapp.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class DataUtil {
    private static final String DATA_FILE = "data.file";

    public static void saveLong(Context context, String key, long value) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // a read right after this sees the new value.
            editor.putLong(key, value).apply();
        }
    }

    public static long readLong(Context context, String key, long defValue) {
        long value = defValue;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
            // Gives defValue when the key is absent; a key stored under another type makes getLong
            // throw ClassCastException.
            value = sharedPreferences.getLong(key, defValue);
        }
        return value;
    }

    public static long readLong(Context context, String key) {
        return readLong(context, key, 0L);
    }

    public static void saveFloat(Context context, String key, float value) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putFloat(key, value).apply();
        }
    }

    public static float readFloat(Context context, String key, float defValue) {
        float value = defValue;
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(DATA_FILE, Context.MODE_PRIVATE);
            value = sharedPreferences.getFloat(key, defValue);
        }
        return value;
    }

    public static float readFloat(Context context, String key) {
        return readFloat(context, key, 0f);
    }
}
