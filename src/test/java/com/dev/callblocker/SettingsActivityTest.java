/*
 * Tests the Settings screen row by row. The notification row toggles a string stored in
 * NOTIFICATION_SETTINGS. The theme colour dialog discards its choice on cancel; on save it stores
 * the index and restarts the main activity with CLEAR_TOP, and later screens use the new theme.
 * The rate and more-apps rows open store links, and open web pages instead when no app resolves
 * those links. The share and feedback rows wrap their intents in a chooser, and the About dialog
 * closes from its own text view.
 */
package com.dev.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.dev.callblocker.utils.PreferenceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The Settings screen. */
public class SettingsActivityTest extends AppTest {

	/**
	 * JUnit makes a new test instance per method, so each test gets a freshly set-up settings
	 * activity.
	 */
	private final Settings_Activity settings = Robolectric.setupActivity(Settings_Activity.class);

	private Intent clickRow(int id) {
		settings.findViewById(id).performClick();
		// Returns null when the click started no activity.
		return shadowOf(settings).getNextStartedActivity();
	}

	private String notificationSetting() {
		// The "unset" default tells an absent key apart from the stored YES and NO.
		return app.getSharedPreferences("NOTIFICATION_SETTINGS", 0).getString("ALLOW_NOTIFICATION", "unset");
	}

	private int themeIndex() {
		return PreferenceUtils.getPrefInt(app, "pref_selected_theme_color");
	}

	@Test
	public void notificationRowStoresNoThenYes() {
		// Starting from nothing stored, the first click stores NO and the second stores YES.
		settings.findViewById(R.id.LinearNotification).performClick();
		assertEquals("NO", notificationSetting());
		settings.findViewById(R.id.LinearNotification).performClick();
		assertEquals("YES", notificationSetting());
	}

	@Test
	public void themeColourCancelKeepsStoredSaveStoresItForEveryScreen() {
		settings.findViewById(R.id.LineareThemeColor).performClick();
		Dialog dialog = latestDialog();
		dialog.findViewById(R.id.imageViewColor4).performClick();
		// 0 is View.VISIBLE: picking a colour shows its check mark before anything is saved.
		assertEquals(0, dialog.findViewById(R.id.imageViewColor4Correct).getVisibility());
		dialog.findViewById(R.id.textViewCancel).performClick();
		// Cancel leaves the stored index at 0, the orange entry.
		assertEquals(0, themeIndex());

		settings.findViewById(R.id.LineareThemeColor).performClick();
		dialog = latestDialog();
		// Reopening marks colour 1, the stored index 0, and not the cancelled colour 4, so the
		// dialog reflects what is stored.
		assertEquals(0, dialog.findViewById(R.id.imageViewColor1Correct).getVisibility());
		dialog.findViewById(R.id.imageViewColor3).performClick();
		// Colour 3 saves index 2, which maps to the green theme.
		dialog.findViewById(R.id.textViewSave).performClick();
		assertEquals(2, themeIndex());
		Intent main = shadowOf(settings).getNextStartedActivity();
		assertEquals(CallBlockerMainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// A different screen created afterwards has green as its primary colour, so the saved
		// index applies outside the main activity too.
		CallLog_Activity other = Robolectric.setupActivity(CallLog_Activity.class);
		assertEquals(ContextCompat.getColor(app, R.color.calculator_color_green),
				other.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary}).getColor(0, 0));
	}

	@Test
	public void rateShareMoreAppsFeedbackAndAboutRows() {
		assertEquals("market://details?id=com.dev.callblocker&hl=en", clickRow(R.id.LineareRate).getDataString());

		// The share intent arrives wrapped in a chooser, under EXTRA_INTENT.
		Intent share = clickRow(R.id.LineareShare).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));

		String account = app.getString(R.string.dev_pub_account);
		// With activity checks off, Robolectric records the intent whether or not anything could
		// handle it, so the store search URI is seen.
		assertEquals(Uri.parse("market://search?q=pub:" + account), clickRow(R.id.LineareMoreApps).getData());
		Uri web = Uri.parse("http://play.google.com/store/apps/developer?id=" + account);
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), browser);
		Uri rateWeb = Uri.parse("http://play.google.com/store/apps/details?id=com.dev.callblocker&hl=en");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, rateWeb), browser);
		// With checks on, starting an intent that nothing resolves fails. Only the two web URIs
		// are registered, so both rows must fall back to them.
		shadowOf(app).checkActivities(true);
		assertEquals("without a store app, the web page", web, clickRow(R.id.LineareMoreApps).getData());
		assertEquals(rateWeb, clickRow(R.id.LineareRate).getData());
		// Turned off again, so the rows below record their intents without a resolver.
		shadowOf(app).checkActivities(false);

		Intent mail = clickRow(R.id.LineareFeedback).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// The mailto URI's scheme-specific part is the bare feedback address.
		assertEquals(app.getString(R.string.feedback_email), mail.getData().getSchemeSpecificPart());

		settings.findViewById(R.id.LineareAbout).performClick();
		Dialog about = latestDialog();
		// textView2 in the About dialog dismisses it.
		about.findViewById(R.id.textView2).performClick();
		assertFalse(about.isShowing());
	}
}
