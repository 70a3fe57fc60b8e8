/*
 * Stand-in for the ad-conversion service's store (see k.java): it counts, per conversion id, how
 * often a conversion was reported, in the app's shared preferences.
 */
package com.google.ads.a;

import android.content.Context;
import android.content.SharedPreferences;

public class g {
    private final SharedPreferences prefs;

    private g(Context context) {
        prefs = context.getSharedPreferences("google_conversion_store", Context.MODE_PRIVATE);
    }

    public static g a(Context context) {
        return new g(context);
    }

    public void a(String id) {
        prefs.edit().putInt(id, b(id) + 1).commit();
    }

    public int b(String id) {
        return prefs.getInt(id, 0);
    }
}
