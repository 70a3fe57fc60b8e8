/*
 * Stand-in for the ad-conversion service behind com.google.ads.a.a and c, which no package
 * registry serves. It holds only the members those two classes call: it builds the conversion
 * ping's URL from the caller's values and hands it to a sender that keeps and logs it. Nothing
 * goes over a network.
 */
package com.google.ads.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class k {

    public enum d {
        GOOGLE_CONVERSION, DOUBLECLICK_CONVERSION
    }

    /** A referrer taken from a click URL: the conversion id it belongs to and its value. */
    public static class b {
        final String id;
        final String referrer;

        b(String id, String referrer) {
            this.id = id;
            this.referrer = referrer;
        }
    }

    /** A conversion ping, filled by chained calls. */
    public static class c {
        String id;
        d type;
        String label;
        String value;
        String extra;
        int count;
        b referrer;

        public c a(String id) {
            this.id = id;
            return this;
        }

        public c a(d type) {
            this.type = type;
            return this;
        }

        public c b(String label) {
            this.label = label;
            return this;
        }

        public c c(String value) {
            this.value = value;
            return this;
        }

        public c d(String extra) {
            this.extra = extra;
            return this;
        }

        /** How often the conversion was reported, as the g store counts it. */
        public c a(int count) {
            this.count = count;
            return this;
        }

        public c a(b referrer) {
            this.referrer = referrer;
            return this;
        }
    }

    /** The sender: keeps every URL it is handed, in order, and logs it. */
    public static class e {
        public final List<String> urls = new ArrayList<String>();

        public synchronized void a(String url, c ping, boolean track, boolean flag, boolean googleConversion) {
            urls.add(url);
            Log.i("GoogleConversionReporter", "Ping kept (not sent): " + url);
        }
    }

    private static final e SENDER = new e();

    private static SharedPreferences referrers(Context context) {
        return context.getSharedPreferences("google_conversion_referrers", Context.MODE_PRIVATE);
    }

    /** Reads the query parameters id and referrer; null when either is missing. */
    public static b a(Uri clickUrl) {
        String id = clickUrl.getQueryParameter("id");
        String referrer = clickUrl.getQueryParameter("referrer");
        if (id == null || referrer == null) {
            return null;
        }
        return new b(id, referrer);
    }

    public static boolean a(Context context, b referrer) {
        return referrers(context).edit().putString(referrer.id, referrer.referrer).commit();
    }

    /** The referrer registered for this conversion id, or null. */
    public static b a(Context context, String id) {
        String referrer = referrers(context).getString(id, null);
        return referrer == null ? null : new b(id, referrer);
    }

    /** A ping goes out when it names its conversion. */
    public static boolean a(Context context, c ping, boolean flag) {
        return ping.id != null && ping.id.length() > 0;
    }

    public static String a(Context context, c ping) {
        Uri.Builder url = new Uri.Builder().scheme("conversion")
                .authority(ping.type.name().toLowerCase()).appendPath(ping.id);
        appendIfSet(url, "label", ping.label);
        appendIfSet(url, "value", ping.value);
        appendIfSet(url, "extra", ping.extra);
        if (ping.count > 0) {
            url.appendQueryParameter("count", String.valueOf(ping.count));
        }
        if (ping.referrer != null) {
            url.appendQueryParameter("referrer", ping.referrer.referrer);
        }
        return url.build().toString();
    }

    private static void appendIfSet(Uri.Builder url, String name, String value) {
        if (value != null) {
            url.appendQueryParameter(name, value);
        }
    }

    public static e a(Context context) {
        return SENDER;
    }
}
