/*
 * Tests the Black List page, which lists numbers from the Number table. The tests start the app,
 * drive its add dialog and list taps through the shared helpers, then check both the shown rows
 * and the stored rows. Adding by typing refuses empty and repeated numbers. Adding from a contact
 * first asks for READ_CONTACTS and then fills the dialog from the phone-number picker. Tapping a
 * row offers Edit and Delete.
 */
package com.dev.callblocker.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.dev.callblocker.AppTest;
import com.dev.callblocker.CallBlockerMainActivity;
import com.dev.callblocker.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The Black List page. */
public class BlockListFragmentTest extends AppTest {

	private CallBlockerMainActivity activity;

	/**
	 * Looked up on every call, because the activity field is replaced at each restart.
	 */
	private View blackList() {
		return page(activity, 0);
	}

	private List<String> stored() {
		List<String> numbers = new ArrayList<>();
		// Reads the stored numbers in row order; the query throws if the Number table does not
		// exist.
		Cursor c = db().rawQuery("SELECT number FROM Number", null);
		while (c.moveToNext())
			numbers.add(c.getString(0));
		c.close();
		return numbers;
	}

	/** Types into the open number dialog and saves. */
	private void save(String number) throws InterruptedException {
		Dialog dialog = latestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(number);
		// button2 is the dialog's save button.
		dialog.findViewById(R.id.button2).performClick();
		settle();
	}

	@Test
	public void showsListedNumbersWithContactNamesOrEmptyText() throws Exception {
		activity = startApp();
		assertEquals(View.VISIBLE, blackList().findViewById(R.id.textView1).getVisibility());

		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		provideContacts();
		// The table is not created here, so these inserts rely on the first start above having
		// created Number.
		db().execSQL("INSERT INTO Number VALUES(null,?,?);", new Object[]{"5551234", "2026-12-1"});
		db().execSQL("INSERT INTO Number VALUES(null,?,?);", new Object[]{"5559999", "2026-12-2"});
		// Restarted so the page loads the new rows and looks up their names.
		activity = startApp();
		assertEquals(View.GONE, blackList().findViewById(R.id.textView1).getVisibility());
		assertEquals("5551234", shown(blackList(), 0, R.id.textView1));
		assertEquals("Alice", shown(blackList(), 0, R.id.TextView02));
		assertEquals("Unknown", shown(blackList(), 1, R.id.TextView02));
	}

	@Test
	public void addTypedNumberRefusesEmptyAndRepeatedNumbers() throws Exception {
		activity = startApp();
		// The same number twice: the first is stored and the second is refused with a toast.
		for (String number : new String[]{"5550001", "5550001"}) {
			blackList().findViewById(R.id.button1).performClick();
			pick("Input Number");
			save(number);
		}
		assertEquals("Number already exists.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, list(blackList()).getCount());
		assertEquals(List.of("5550001"), stored());

		blackList().findViewById(R.id.button1).performClick();
		pick("Input Number");
		// An empty entry is refused before anything is stored.
		save("");
		assertEquals("Number can not be empty.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFromContactAsksPermissionThenPicksPhoneNumber() throws Exception {
		// Granted at an earlier start, so that the app's own request at start is not pending.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_CALL_LOG);
		provideContacts();
		activity = startApp();
		blackList().findViewById(R.id.button1).performClick();
		pick("From Contact");

		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
		// A request made from a fragment carries the fragment's index in the upper 16 bits of the
		// request code, so the low 16 bits give the fragment's own code, 222.
		assertEquals(222, request.requestCode & 0xffff);
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		// The full request code is passed back so the activity routes the result to the fragment;
		// 0 is PERMISSION_GRANTED.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});

		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.getType());
		// The data/1 URI is answered by the fake provider with the Alice row, whose number is
		// 5551234.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
		assertEquals("5551234", numberInDialog());
	}

	@Test
	public void editAndDeleteListedNumber() throws Exception {
		// The app has not started yet in this test, so the table is created here with the columns
		// the inserts fill.
		db().execSQL("CREATE TABLE Number(_id INTEGER PRIMARY KEY, number VARCHAR, sort_date TEXT);");
		db().execSQL("INSERT INTO Number VALUES(null,?,?);", new Object[]{"111", "2026-12-1"});
		activity = startApp();

		list(blackList()).performItemClick(null, 0, 0);
		pick("Edit");
		// Edit opens the dialog filled with the row's current number.
		assertEquals("111", numberInDialog());
		save("222");
		// Saving replaces the row's number in place, leaving one row, 222.
		assertEquals(List.of("222"), stored());
		assertEquals("222", shown(blackList(), 0, R.id.textView1));

		list(blackList()).performItemClick(null, 0, 0);
		pick("Delete");
		confirm();
		assertEquals(List.of(), stored());
		assertEquals(0, list(blackList()).getCount());
	}
}
