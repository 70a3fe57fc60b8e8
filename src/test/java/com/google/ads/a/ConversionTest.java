/*
 * Tests the conversion calls in com.google.ads.a. a.a(context, Uri) returns true only when the URI
 * has a referrer parameter, and false without one or for null. A later a.a(context, id, label,
 * value, flag) call places a google_conversion URL in the list returned by k.a(context).urls. That
 * URL has the id as its last path segment and the label, value and registered referrer as query
 * parameters.
 */
package com.google.ads.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Conversion reporting through com.google.ads.a.a, with the ad service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void referrerRegisteredFromClickUrlNotFromNull() {
		assertTrue(a.a(context, Uri.parse("http://localhost/click?id=123&referrer=campaign")));
		assertFalse(a.a(context, Uri.parse("http://localhost/click?id=123")));
		assertFalse(a.a(context, null));
	}

	@Test
	public void conversionHandsSenderGoogleConversionUrlWithReferrer() throws Exception {
		// The referrer is registered first, so that it appears on the URL built afterwards.
		a.a(context, Uri.parse("http://localhost/click?id=123&referrer=campaign"));
		List<String> urls = k.a(context).urls;
		// Counts the URLs already present, so the check reads only the one added by this call.
		int before = urls.size();
		a.a(context, "123", "signup", "2.5", false);
		// The URL can arrive asynchronously, so this polls for up to about one second. If none
		// arrives, get(before) throws.
		for (int i = 0; i < 50 && urls.size() == before; i++)
			Thread.sleep(20);
		Uri sent = Uri.parse(urls.get(before));
		assertEquals("google_conversion", sent.getAuthority());
		assertEquals("123", sent.getLastPathSegment());
		assertEquals("signup", sent.getQueryParameter("label"));
		assertEquals("2.5", sent.getQueryParameter("value"));
		assertEquals("campaign", sent.getQueryParameter("referrer"));
	}
}
