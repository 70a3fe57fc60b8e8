/*
 * Tests adding a number from the phone's call log. A fake call-log provider holds two calls. On
 * the black list page, the add button and then "From Call Log" start CallLog_Activity for a
 * result. That activity asks for READ_CALL_LOG; a denial shows a rationale dialog, and confirming
 * it after the permission is granted lists the calls. Tapping a row finishes the activity with the
 * number, which then fills the main screen's number dialog.
 */
package com.dev.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

/** Adding a number from the phone's call log. */
public class CallLogActivityTest extends AppTest {

	@Test
	public void callLogAsksPermissionListsCallsAndReturnsTappedNumber() throws Exception {
		// Two calls: an incoming one with a name and a missed one whose name is null.
		ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new TableProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor calls = new MatrixCursor(new String[]{"number", "type", "date", "name"});
				calls.addRow(new Object[]{"5550101", CallLog.Calls.INCOMING_TYPE, "1765800000000", "Bob"});
				calls.addRow(new Object[]{"5550202", CallLog.Calls.MISSED_TYPE, "1765803600000", null});
				return calls;
			}
		});
		CallBlockerMainActivity main = startApp();
		page(main, 0).findViewById(R.id.button1).performClick();
		pick("From Call Log");
		ShadowActivity.IntentForResult request;
		// Skips requests whose intent has no explicit component, until the one naming a class
		// appears.
		do {
			request = shadowOf(main).getNextStartedActivityForResult();
		} while (request.intent.getComponent() == null);
		assertEquals(CallLog_Activity.class.getName(), request.intent.getComponent().getClassName());

		CallLog_Activity callLog = Robolectric.buildActivity(CallLog_Activity.class, request.intent).setup().get();
		assertEquals(111, shadowOf(callLog).getLastRequestedPermission().requestCode);
		// -1 is PERMISSION_DENIED, which makes the activity show its rationale dialog.
		callLog.onRequestPermissionsResult(111, new String[]{Manifest.permission.READ_CALL_LOG}, new int[]{-1});
		AlertDialog rationale = (AlertDialog) latestDialog();
		assertTrue(rationale.isShowing());
		// Granted before confirm(), so that the call list can load once the rationale is accepted,
		// as the two-row count below shows.
		shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
		confirm();

		ListView calls = callLog.findViewById(R.id.listView1);
		assertEquals(2, calls.getCount());
		View missed = calls.getAdapter().getView(1, null, calls);
		// A null cached name is shown as Unknown.
		assertEquals("Unknown", ((TextView) missed.findViewById(R.id.TextView02)).getText().toString());
		// The date is printed as dd/MM/yyyy HH:mm:ss. The pattern pins only the year, which the
		// mid-December timestamp keeps in 2025 in any time zone.
		assertTrue(((TextView) missed.findViewById(R.id.TextView01)).getText().toString().matches("\\d\\d/\\d\\d/2025 \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(android.R.drawable.sym_call_missed,
				shadowOf(((ImageView) missed.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());

		// Row 0 is the incoming call from 5550101. Its number comes back under the "result" extra.
		calls.performItemClick(null, 0, 0);
		assertTrue(callLog.isFinishing());
		Intent result = shadowOf(callLog).getResultIntent();
		assertEquals("5550101", result.getStringExtra("result"));
		// Delivers the result to the main activity, which puts the number into the number dialog.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		assertEquals("5550101", numberInDialog());
	}
}
