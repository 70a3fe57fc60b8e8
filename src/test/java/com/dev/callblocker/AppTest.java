/*
 * Gives every app test one shared harness. startApp builds the main activity with a launch intent,
 * then waits with settle, which idles the main looper between short sleeps so that background
 * results posted back have run. db() opens the app's own database file, so tests can seed tables
 * before a start and check stored rows afterwards. The page, list and shown helpers read rows
 * straight from a page's adapter. pick and confirm drive the latest AlertDialog and settle
 * afterwards. provideContacts registers a fake contacts provider for name lookups and the number
 * picker.
 */
package com.dev.callblocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/** What the app's tests share: the app started as the launcher does, its database and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected final Application app = RuntimeEnvironment.getApplication();

	/** Runs the main looper until the app's AsyncTasks (on the thread pool) have posted their results. */
	protected static void settle() throws InterruptedException {
		// Fifteen rounds of a 20 ms sleep and a looper idle give about 300 ms in total. Background
		// work that takes longer than that is not seen by the assertions that follow.
		for (int i = 0; i < 15; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected CallBlockerMainActivity startApp(Intent intent) throws InterruptedException {
		// setup() takes the activity through create, start, resume and visible, so the fragments'
		// views exist before settle runs.
		CallBlockerMainActivity activity = Robolectric.buildActivity(CallBlockerMainActivity.class, intent).setup().get();
		settle();
		return activity;
	}

	protected CallBlockerMainActivity startApp() throws InterruptedException {
		// Uses the package's launch intent, which has no extras, so the app opens the way the
		// launcher opens it, on page 0.
		return startApp(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Opened lazily and kept for the rest of the test instance, so seeding and checking share one
	 * connection.
	 */
	private SQLiteDatabase db;

	protected SQLiteDatabase db() {
		if (db == null)
			db = app.openOrCreateDatabase("NUMDB1", 0, null);
		return db;
	}

	/** The root view of the app's page: 0 Black List, 1 Blocked Call Log. */
	protected static View page(CallBlockerMainActivity activity, int index) {
		ViewPager pager = activity.findViewById(R.id.pager);
		// Takes the fragment from the adapter and returns its root view. The view is null until
		// the fragment's view has been created.
		return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index).getView();
	}

	protected static ListView list(View page) {
		return page.findViewById(R.id.listView1);
	}

	/** The text of one view in one row of the page's list. */
	protected static String shown(View page, int row, int id) {
		ListView list = list(page);
		// Passing a null convertView makes the adapter build a fresh row, so a row can be read
		// even when it is not laid out on screen.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	protected static String numberInDialog() {
		// editText1 is the number field of the add and edit dialog.
		return ((EditText) latestDialog().findViewById(R.id.editText1)).getText().toString();
	}

	protected static Dialog latestDialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks the entry with this label in the latest list dialog. */
	protected static void pick(String label) throws InterruptedException {
		ListView items = ((AlertDialog) latestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Compares each item's toString with the label and clicks every match. If nothing
			// matches, nothing is clicked, and settle still runs.
			if (label.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, 0);
			}
		}
		settle();
	}

	protected static void confirm() throws InterruptedException {
		((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Plays the phone's contacts: one contact, Alice, whose number is 5551234, found by phone
	 * lookup and by the phone-number picker's result.
	 */
	protected static void provideContacts() {
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new TableProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[]{"display_name", "data1"});
				// Phone-lookup URIs get a row only for 5551234, so any other looked-up number
				// yields an empty cursor, which the pages show as Unknown. Every other URI, such
				// as the picker's data/1 result, always gets the Alice row.
				if (!uri.getPath().startsWith("/phone_lookup/") || "5551234".equals(uri.getLastPathSegment()))
					cursor.addRow(new Object[]{"Alice", "5551234"});
				return cursor;
			}
		});
	}

	/** A content provider that answers queries only. */
	protected abstract static class TableProvider extends ContentProvider {
		/**
		 * onCreate returns true so the provider counts as loaded; insert, update and delete change
		 * nothing and report nothing changed.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}
}
