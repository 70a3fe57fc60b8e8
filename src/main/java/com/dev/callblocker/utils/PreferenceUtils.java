/*
 * Reads and writes int values by key in the private preferences file "sharedpreferences". A
 * missing key reads as 0, and apply saves in the background while updating memory at once.
 */
package com.dev.callblocker.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtils {
    public static int getPrefInt(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, 0);
    }
    public static void putPrefInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("sharedpreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

}
