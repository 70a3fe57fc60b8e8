/*
 * Its constructor makes a pick DOUBLECLICK_CONVERSION, with null context and strings.
 */
package com.google.ads.a;

public class b extends a {
    protected b() {
        super(null, null, null, null, false);
    }
}
