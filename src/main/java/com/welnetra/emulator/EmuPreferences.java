package com.welnetra.emulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static wrappers over the default shared preferences.
 */
public class EmuPreferences {

    public static boolean getBoolean(Context context, String key, boolean boolDefault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, boolDefault);
    }

    public static float getFloat(Context context, String key, float floatDefault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Floats and ints are stored as strings. A key written with putFloat or putInt makes
        // getString throw, and a non-numeric string makes the parse throw NumberFormatException.
        String str = prefs.getString(key, ""+floatDefault);
        return Float.parseFloat(str);
    }

    public static int getInt(Context context, String key, int intDefault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = prefs.getString(key, ""+intDefault);
        // Uses the same string storage as getFloat.
        return Integer.parseInt(str);
    }

    public static String getString(Context context, String key, String strDefault) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(key, strDefault);
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.contains(key);
    }

    public static void setDefBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Writes only when the key is absent, so a value the user already chose is never
        // overwritten. commit writes synchronously.
        if (!prefs.contains(key))
            prefs.edit().putBoolean(key, value).commit();
    }

    public static void setDefFloat(Context context, String key, float value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored as a string to match getFloat, so -1.0f becomes "-1.0".
        if (!prefs.contains(key))
            prefs.edit().putString(key, ""+value).commit();
    }

    public static void setDefInt(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Stored as a string to match getInt.
        if (!prefs.contains(key))
            prefs.edit().putString(key, ""+value).commit();
    }

    public static void setDefString(Context context, String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (!prefs.contains(key))
            prefs.edit().putString(key, value).commit();
    }

}
