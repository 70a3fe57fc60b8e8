/*
 * Builds a k.c ping from the id, label, value and optional extra, then hands it to c's threaded
 * sender when k.a(context, ping, flag) returns true. The type is DOUBLECLICK_CONVERSION for
 * instances of b and GOOGLE_CONVERSION otherwise. Only the GOOGLE_CONVERSION type passes the id to
 * g.a(context) and adds values from it and from k.a(context, id) before sending. The static
 * a(Context, Uri) logs every outcome.
 */
package com.google.ads.a;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class a extends c {
    private final Context context;
    private final String id;
    private final String label;
    private final String value;
    private final String extra;
    private final boolean flag;
    private final k.d type;

    public a(Context context, String id, String label, String value, String extra, boolean flag) {
        this.context = context;
        this.id = id;
        this.label = label;
        this.value = value;
        this.extra = extra;
        this.flag = flag;
        // The runtime class is already fixed while this constructor runs, so a b instance reaching
        // here through super gets DOUBLECLICK_CONVERSION.
        this.type = this instanceof b ? k.d.DOUBLECLICK_CONVERSION : k.d.GOOGLE_CONVERSION;
    }

    /**
     * Passes a null extra, so a() never calls ping.d.
     */
    public a(Context context, String id, String label, String value, boolean flag) {
        this(context, id, label, value, null, flag);
    }

    public static void a(Context context, String id, String label, String value, boolean flag) {
        new a(context, id, label, value, flag).a();
    }

    public static boolean a(Context context, Uri clickUrl) {
        boolean registered = false;
        if (clickUrl == null) {
            Log.e("GoogleConversionReporter", "Failed to register referrer from a null click url");
        } else {
            String url = String.valueOf(clickUrl);
            Log.i("GoogleConversionReporter", "Registering: " + url);
            k.b referrer = k.a(clickUrl);
            if (referrer == null) {
                Log.w("GoogleConversionReporter", "Failed to parse referrer from: " + url);
            } else {
                registered = k.a(context, referrer);
                if (registered) {
                    Log.i("GoogleConversionReporter", "Successfully registered: " + url);
                } else {
                    Log.w("GoogleConversionReporter", "Failed to register: " + url);
                }
            }
        }
        // False for a null uri, an unparsed referrer, or a false result from k.a(context,
        // referrer).
        return registered;
    }

    public void a() {
        boolean googleConversion = true;
        k.c ping = new k.c().a(this.id).a(this.type).b(this.label).c(this.value);
        if (this.extra != null) {
            ping.d(this.extra);
        }
        if (this.type == k.d.GOOGLE_CONVERSION) {
            g store = g.a(this.context);
            store.a(this.id);
            ping.a(store.b(this.id));
        }
        // When this returns false, nothing is sent.
        if (k.a(this.context, ping, this.flag)) {
            try {
                if (this.type == k.d.GOOGLE_CONVERSION) {
                    ping.a(k.a(this.context, this.id));
                } else {
                    // Tells the sender the ping is not GOOGLE_CONVERSION.
                    googleConversion = false;
                }
                a(this.context, ping, true, this.flag, googleConversion);
            } catch (Exception ex) {
                // Catches only failures raised before the thread starts; the thread logs its own
                // failures.
                Log.e("GoogleConversionReporter", "Error sending ping", ex);
            }
        }
    }
}
