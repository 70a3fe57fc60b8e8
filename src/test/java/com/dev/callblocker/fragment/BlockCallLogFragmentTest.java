/*
 * Tests the Blocked Call Log page. open() seeds the Log table with number and date pairs, then
 * starts the app and keeps page 1's root view. The tests check the row order and contact names,
 * deleting one entry after confirmation, and clearing the log. When the log is empty, clearing
 * only shows a toast; otherwise it removes every row after confirmation and shows the empty text.
 */
package com.dev.callblocker.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.DatabaseUtils;
import android.view.View;

import com.dev.callblocker.AppTest;
import com.dev.callblocker.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Blocked Call Log page. */
public class BlockCallLogFragmentTest extends AppTest {

	private View logPage;

	private void open(String... numbersAndDates) throws InterruptedException {
		// IF NOT EXISTS lets seeding work whether or not the app has already created the table.
		db().execSQL("CREATE TABLE IF NOT EXISTS Log(_id INTEGER PRIMARY KEY, number VARCHAR, date VARCHAR);");
		// Arguments come in pairs of number then date; an odd count throws on the missing date.
		for (int i = 0; i < numbersAndDates.length; i += 2)
			db().execSQL("INSERT INTO Log VALUES(null,?,?);", new Object[]{numbersAndDates[i], numbersAndDates[i + 1]});
		logPage = page(startApp(), 1);
	}

	private long logged() {
		return DatabaseUtils.queryNumEntries(db(), "Log");
	}

	@Test
	public void showsLoggedCallsLatestFirstWithNamesAndDates() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		provideContacts();
		open("5551234", "14/12/2026 09:00:00", "5559999", "15/12/2026 10:30:00");
		assertEquals(View.GONE, logPage.findViewById(R.id.textView1).getVisibility());
		// The second-inserted entry, which has the later date, is row 0, so the newest call is
		// listed first.
		assertEquals("5559999", shown(logPage, 0, R.id.TextView01));
		// 5559999 has no contact and shows Unknown, while 5551234 resolves to Alice.
		assertEquals("Unknown", shown(logPage, 0, R.id.textView1));
		assertEquals("15/12/2026 10:30:00", shown(logPage, 0, R.id.textView3));
		assertEquals("Alice", shown(logPage, 1, R.id.textView1));
	}

	@Test
	public void deleteOneEntry() throws Exception {
		open("5550001", "14/12/2026 09:00:00", "5550002", "15/12/2026 10:30:00");
		// Tapping row 0 targets 5550002, the newest, so only 5550001 remains.
		list(logPage).performItemClick(null, 0, 0);
		confirm();
		assertEquals(1, logged());
		assertEquals("5550001", shown(logPage, 0, R.id.TextView01));
	}

	@Test
	public void clearSaysNoRecordsWhenEmptyElseDeletesAllAfterConfirm() throws Exception {
		open();
		logPage.findViewById(R.id.button1).performClick();
		// With no rows, the clear button only toasts and asks nothing.
		assertEquals("No records found", ShadowToast.getTextOfLatestToast());

		// A second start replaces logPage with the new activity's page.
		open("5550001", "14/12/2026 09:00:00", "5550002", "15/12/2026 10:30:00");
		logPage.findViewById(R.id.button1).performClick();
		confirm();
		assertEquals(0, logged());
		assertEquals(0, list(logPage).getCount());
		assertEquals(View.VISIBLE, logPage.findViewById(R.id.textView1).getVisibility());
	}
}
