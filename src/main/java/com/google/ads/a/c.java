/*
 * Sends a ping off the calling thread. A new thread asks k.a(context, ping) for a url and, only
 * when one comes back, passes it with the flags to k.a(context).a. Exceptions are logged on that
 * thread and never reach the caller.
 */
package com.google.ads.a;

import android.content.Context;
import android.util.Log;

public abstract class c {
    protected void a(final Context context, final k.c ping, final boolean track, final boolean flag, final boolean googleConversion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = k.a(context, ping);
                    if (url != null) {
                        k.a(context).a(url, ping, track, flag, googleConversion);
                    }
                } catch (Exception ex) {
                    Log.e("GoogleConversionReporter", "Error sending ping", ex);
                }
            }
        }).start();
    }
}
