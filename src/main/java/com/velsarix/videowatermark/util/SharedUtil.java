package com.velsarix.videowatermark.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: one SharedPreferences file, set up once by the Application with its context.
 * Missing values read as null, 0 and false.
 */
public class SharedUtil {

    private static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("videowatermark", Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return preferences.getString(key, null);
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }
}
