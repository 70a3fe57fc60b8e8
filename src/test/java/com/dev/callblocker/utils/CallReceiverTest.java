/*
 * Tests CallReceiver through phone-state broadcasts. A RINGING from a number in the Number table
 * is logged in the Log table and raises a notification, unless NOTIFICATION_SETTINGS holds NO.
 * Each call is checked once, and IDLE or OFFHOOK starts a new call. Tapping the notification opens
 * the log page, and opening it clears the notification.
 */
package com.dev.callblocker.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.callblocker.AppTest;
import com.dev.callblocker.CallBlockerMainActivity;
import com.dev.callblocker.R;

import java.util.List;

import org.junit.Test;

/** Ringing calls from listed numbers are rejected, logged and notified. */
public class CallReceiverTest extends AppTest {

	/**
	 * Seeds the black list, creating the Number table first if the app has not yet done so.
	 */
	private void list(String... numbers) {
		db().execSQL("CREATE TABLE IF NOT EXISTS Number(_id INTEGER PRIMARY KEY, number VARCHAR, sort_date TEXT);");
		for (String number : numbers)
			db().execSQL("INSERT INTO Number VALUES(null,?,?);", new Object[]{number, "2026-12-15"});
	}

	private void phoneState(String state, String number) {
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra("state", state).putExtra("incoming_number", number));
		// Idles the main looper so that the receiver has handled the broadcast before the test
		// reads anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Rings once from this number after the last call ended; says whether it was logged as blocked. */
	private boolean blocked(String number) {
		long before = logged();
		// IDLE first ends any previous call, so that the next RINGING is checked.
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
		return logged() > before;
	}

	private long logged() {
		// The table is created if missing, so that counting works before anything has been logged.
		db().execSQL("CREATE TABLE IF NOT EXISTS Log(_id INTEGER PRIMARY KEY, number VARCHAR, date VARCHAR);");
		return android.database.DatabaseUtils.queryNumEntries(db(), "Log");
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void callBlockedOnFreshInstallShowsInLogAndNotificationOpensIt() throws Exception {
		list("5550001");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550001");

		Notification notification = notifications().get(0);
		assertEquals("Call rejected from 5550001", notification.extras.getString(Notification.EXTRA_TEXT));
		// Starts the app with the intent saved in the notification's PendingIntent, as a tap
		// would.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		CallBlockerMainActivity activity = startApp(tap);

		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		ListView log = list(page(activity, 1));
		assertEquals(1, log.getCount());
		android.view.View row = log.getAdapter().getView(0, null, log);
		assertEquals("5550001", ((TextView) row.findViewById(R.id.TextView01)).getText().toString());
		// The logged date uses the dd/MM/yyyy HH:mm:ss form.
		assertTrue(((TextView) row.findViewById(R.id.textView3)).getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		assertTrue("opening the log clears the notification", notifications().isEmpty());
	}

	@Test
	public void leadingZerosDroppedTenDigitsMatchAnywhereOthersAsPrefix() {
		// Leading zeros are stripped before matching: 09876543210 becomes 9876543210 and 00123
		// becomes 123. Ten digits match anywhere, so +919876543210 is blocked. Shorter numbers
		// match only as a prefix: 1234567 is blocked and 5123 is not. +9198765 does not contain
		// all ten digits, so it is not blocked.
		list("09876543210", "00123");
		assertTrue(blocked("+919876543210"));
		assertTrue(blocked("1234567"));
		assertEquals(false, blocked("5123"));
		assertEquals(false, blocked("+9198765"));
	}

	@Test
	public void oneCheckPerCallAndNoNotificationWhenTurnedOff() {
		app.getSharedPreferences("NOTIFICATION_SETTINGS", 0).edit().putString("ALLOW_NOTIFICATION", "NO").commit();
		list("777");
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// A RINGING with no number logs nothing and does not use up the check, so 7770 below is
		// still checked.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "7770");
		// 7770 starts with 777 and is logged once; the repeated RINGING in the same call adds
		// nothing.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "7770");
		assertEquals("a repeated RINGING is not checked again", 1, logged());
		// OFFHOOK also ends the call, so the next RINGING is checked again.
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		phoneState(TelephonyManager.EXTRA_STATE_RINGING, "7771");
		assertEquals(2, logged());
		assertTrue(notifications().isEmpty());
	}
}
