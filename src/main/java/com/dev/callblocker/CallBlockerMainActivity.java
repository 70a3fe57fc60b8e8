/*
 * Shows the app's main screen. Before the layout is inflated, it applies the theme index saved in
 * preferences. It then fills a two-page ViewPager with the black list and the blocked call log,
 * and opens on the log page when the launch intent carries the rejection notification's extra. It
 * asks for the call permissions last, once the pager exists. The settings menu item opens
 * Settings_Activity.
 */
package com.dev.callblocker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dev.callblocker.fragment.BlockCallLogFragment;
import com.dev.callblocker.fragment.BlockListFragment;
import com.dev.callblocker.pager.TabPagerAdapter;
import com.dev.callblocker.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class CallBlockerMainActivity extends AppCompatActivity {

	/**
	 * Same order as the index stored under pref_selected_theme_color: 0 orange, 1 yellow, 2 green,
	 * 3 pink, 4 sky blue.
	 */
	private static final int[] THEMES = {R.style.AppThemeOrange, R.style.AppThemeYelow,
			R.style.AppThemeGreen, R.style.AppThemePink, R.style.AppThemeSkyBlue};

	/**
	 * CallReceiver needs these to see ringing calls with their number and to end them.
	 */
	private static final String[] CALL_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG};

	private void applyThemeFromPrefs() {

		// Index 0 to 4 picks one of five themes; any other value leaves the theme unchanged.
		int color = PreferenceUtils.getPrefInt(this, "pref_selected_theme_color");
		if (color >= 0 && color < THEMES.length)
			setTheme(THEMES[color]);

	}

	/**
	 * Asks for all three permissions in one request as soon as any one of them is missing, so the
	 * system dialog covers the whole set. The request code is 1.
	 */
	private void checkCallPermissions() {

		for (String permission : CALL_PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, CALL_PERMISSIONS, 1);
				// Returns after the first missing permission, so at most one request is made per
				// call even when several are missing.
				return;
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView inflates the layout.
		applyThemeFromPrefs();
		setContentView(R.layout.activity_main);

		// The order of insertion fixes the page indexes: 0 is the black list and 1 is the log,
		// which the setCurrentItem(1) below relies on.
		List<Fragment> pages = new ArrayList<Fragment>();
		pages.add(new BlockListFragment());
		pages.add(new BlockCallLogFragment());

		ViewPager pager = findViewById(R.id.pager);
		pager.setAdapter(new TabPagerAdapter(getSupportFragmentManager(), pages));

		// The rejection notification opens the app on the blocked call log.
		if (getIntent().hasExtra("NotificationMessage"))
			pager.setCurrentItem(1);

		// Runs on every creation, including each restart after a theme change. The check is cheap
		// once everything is granted.
		checkCallPermissions();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the settings item is handled here; every other id falls through to the superclass.
		if (item.getItemId() == R.id.action_settings) {
			startActivity(new Intent(this, Settings_Activity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
