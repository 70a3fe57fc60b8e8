/*
 * Settings screen for the theme color, a notification toggle, and rows for rating, sharing, other
 * apps, feedback and an about dialog. onCreate reads the saved theme index once into
 * selectedTheme, which picks both the activity theme and themeColor, the tint used for headings
 * and dialogs. The theme dialog edits selectedTheme as a pending choice: Cancel reloads it from
 * preferences, and Save stores it and opens the main activity. The notification flag lives in its
 * own preferences file as "YES" or "NO".
 */
package com.dev.callblocker;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.callblocker.utils.PreferenceUtils;

import de.hdodenhof.circleimageview.CircleImageView;

public class Settings_Activity extends AppCompatActivity implements OnClickListener{

	private CheckBox notificationCheckBox;
	private SharedPreferences prefs;
	/**
	 * selectedTheme is the theme index, 0 orange, 1 yellow, 2 green, 3 pink, 4 sky blue.
	 * themeColor is the matching color value, set in onCreate.
	 */
	private int selectedTheme = 0, themeColor;


	/**
	 * Reads the field rather than preferences, so onCreate loads selectedTheme before calling it.
	 * It also runs before setContentView, because views that are already inflated would not pick
	 * up the new theme.
	 */
	private void applyThemeFromPrefs(){

		if(selectedTheme == 0)
			setTheme(R.style.AppThemeOrange);
		else if(selectedTheme == 1)
			setTheme(R.style.AppThemeYelow);
		else if(selectedTheme == 2)
			setTheme(R.style.AppThemeGreen);
		else if(selectedTheme == 3)
			setTheme(R.style.AppThemePink);
		else if(selectedTheme == 4)
			setTheme(R.style.AppThemeSkyBlue);

	}

	/**
	 * Shows a title-less dialog tinted with themeColor, and tapping its textView2 dismisses it.
	 */
	private void showAboutDialog(){

		final Dialog dialog = new Dialog(Settings_Activity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_about);

		TextView textView = dialog.findViewById(R.id.textView2);
		textView.setTextColor(themeColor);

		textView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();

	}

	private void sendFeedbackEmail(){

		// ACTION_SENDTO with a mailto URI offers only apps that handle email. The address comes
		// from the feedback_email string resource, and the body starts empty.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO,
				Uri.fromParts("mailto", getString(R.string.feedback_email), null));

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to "+getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		startActivity(Intent.createChooser(sendIntent, "Send email..."));

	}

	private void showThemeDialog(){


		final Dialog alert = new Dialog(Settings_Activity.this);
		alert.setContentView(R.layout.dialog_theme_color);

		// Stretches the dialog window to full screen width while its height wraps the content.
		// getWindow can return null, hence the check.
		final android.view.Window window = alert.getWindow();
		if (window != null) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}

		final TextView title    = alert.findViewById(R.id.textViewTitle);
		final TextView cancel 	= alert.findViewById(R.id.textViewCancel);
		final TextView save 	= alert.findViewById(R.id.textViewSave);

		title.setBackgroundColor(themeColor);
		cancel.setTextColor(themeColor);
		save.setTextColor(themeColor);

		final ImageView correct_1 = alert.findViewById(R.id.imageViewColor1Correct);
		final ImageView correct_2 = alert.findViewById(R.id.imageViewColor2Correct);
		final ImageView correct_3 = alert.findViewById(R.id.imageViewColor3Correct);
		final ImageView correct_4 = alert.findViewById(R.id.imageViewColor4Correct);
		final ImageView correct_5 = alert.findViewById(R.id.imageViewColor5Correct);

		final CircleImageView color_1 = alert.findViewById(R.id.imageViewColor1);
		final CircleImageView color_2 = alert.findViewById(R.id.imageViewColor2);
		final CircleImageView color_3 = alert.findViewById(R.id.imageViewColor3);
		final CircleImageView color_4 = alert.findViewById(R.id.imageViewColor4);
		final CircleImageView color_5 = alert.findViewById(R.id.imageViewColor5);


		// Shows the tick over the color that matches the current index, and leaves the other ticks
		// as the layout sets them.
		if(selectedTheme == 0)
			correct_1.setVisibility(View.VISIBLE);
		else if(selectedTheme == 1)
			correct_2.setVisibility(View.VISIBLE);
		else if(selectedTheme == 2)
			correct_3.setVisibility(View.VISIBLE);
		else if(selectedTheme == 3)
			correct_4.setVisibility(View.VISIBLE);
		else if(selectedTheme == 4)
			correct_5.setVisibility(View.VISIBLE);


		// Each color click shows only its own tick and sets selectedTheme to its index. Nothing is
		// saved or applied until Save is tapped.
		color_1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				correct_1.setVisibility(View.VISIBLE);
				correct_2.setVisibility(View.GONE);
				correct_3.setVisibility(View.GONE);
				correct_4.setVisibility(View.GONE);
				correct_5.setVisibility(View.GONE);
				selectedTheme = 0;

			}
		});

		color_2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				correct_1.setVisibility(View.GONE);
				correct_2.setVisibility(View.VISIBLE);
				correct_3.setVisibility(View.GONE);
				correct_4.setVisibility(View.GONE);
				correct_5.setVisibility(View.GONE);
				selectedTheme = 1;

			}
		});

		color_3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				correct_1.setVisibility(View.GONE);
				correct_2.setVisibility(View.GONE);
				correct_3.setVisibility(View.VISIBLE);
				correct_4.setVisibility(View.GONE);
				correct_5.setVisibility(View.GONE);
				selectedTheme = 2;

			}
		});

		color_4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				correct_1.setVisibility(View.GONE);
				correct_2.setVisibility(View.GONE);
				correct_3.setVisibility(View.GONE);
				correct_4.setVisibility(View.VISIBLE);
				correct_5.setVisibility(View.GONE);
				selectedTheme = 3;

			}
		});

		color_5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				correct_1.setVisibility(View.GONE);
				correct_2.setVisibility(View.GONE);
				correct_3.setVisibility(View.GONE);
				correct_4.setVisibility(View.GONE);
				correct_5.setVisibility(View.VISIBLE);
				selectedTheme = 4;

			}
		});

		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Cancel discards the pending choice by rereading the stored index, so the next
				// dialog opens on the saved color.
				selectedTheme = PreferenceUtils.getPrefInt(Settings_Activity.this, "pref_selected_theme_color");
				alert.dismiss();

			}
		});


		save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Writes the index and then starts the main activity with CLEAR_TOP. If that
				// activity is already in the task, the activities above it, this one included, are
				// closed.
				PreferenceUtils.putPrefInt(Settings_Activity.this, "pref_selected_theme_color", selectedTheme);
				alert.dismiss();
				Intent intent = new Intent(getApplicationContext(), CallBlockerMainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		alert.show();


	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		// One click handler serves the seven rows registered in onCreate, dispatched by view id.
		switch (view.getId()) {

			case R.id.LineareThemeColor:
				showThemeDialog();
				break;

			case R.id.LinearNotification:

				// Setting the box in code still fires its OnCheckedChangeListener, so tapping the
				// row saves the new value just as tapping the box does.
				if(notificationCheckBox.isChecked())
					notificationCheckBox.setChecked(false);
				else
					notificationCheckBox.setChecked(true);

				break;

			case R.id.LineareRate:
				// Opens the web page when no app handles the market scheme, like More Apps.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.dev.callblocker&hl=en")));
				}
				catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.dev.callblocker&hl=en")));
				}
				break;

			case R.id.LineareShare:

				// Shares plain text through a chooser, with the app name as the subject.
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				share.putExtra(Intent.EXTRA_TEXT, "Hey, I am using Call Blocker. Its pretty cool. Try it out at https://play.google.com/store/apps/details?id=com.dev.callblocker&hl=en");
				startActivity(Intent.createChooser(share, "Share Via"));

				break;

			case R.id.LineareMoreApps:

				// Searches the market scheme for the publisher named by the dev_pub_account
				// string, and falls back to the web store page when no app handles the market URI.
				try {
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://search?q=pub:"+getString(R.string.dev_pub_account))));
				}
				catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/developer?id="+getString(R.string.dev_pub_account))));
				}

				break;

			case R.id.LineareFeedback:
				sendFeedbackEmail();
				break;

			case R.id.LineareAbout:
				showAboutDialog();
				break;
		}

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		selectedTheme = PreferenceUtils.getPrefInt(this, "pref_selected_theme_color");

		applyThemeFromPrefs();

		setContentView(R.layout.settings_activity);
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Settings");

		// The five colors are read in theme-index order so that themeColor matches the theme
		// applied above. For example, a saved index 2 gives the green theme and the green text
		// color.
		int color_1 = ContextCompat.getColor(this, R.color.calculator_color_orange);
		int color_2 = ContextCompat.getColor(this, R.color.calculator_color_yellow);
		int color_3 = ContextCompat.getColor(this, R.color.calculator_color_green);
		int color_4 = ContextCompat.getColor(this, R.color.calculator_color_pink);
		int color_5 = ContextCompat.getColor(this, R.color.calculator_color_sky_blue);

		if(selectedTheme == 0)
			themeColor = color_1;
		else if(selectedTheme == 1)
			themeColor = color_2;
		else if(selectedTheme == 2)
			themeColor = color_3;
		else if(selectedTheme == 3)
			themeColor = color_4;
		else if(selectedTheme == 4)
			themeColor = color_5;

		notificationCheckBox = findViewById(R.id.CheckBoxNotification);

		// The notification setting is kept in its own private preferences file. A missing key
		// defaults to "YES", so notifications start enabled.
		prefs = getSharedPreferences("NOTIFICATION_SETTINGS", MODE_PRIVATE);

		if(prefs.getString("ALLOW_NOTIFICATION", "YES").equals("YES"))
			notificationCheckBox.setChecked(true);
		else
			notificationCheckBox.setChecked(false);

		notificationCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {

				// Writes "YES" or "NO" from the box state, and apply saves without blocking the UI
				// thread.
				Editor editor = prefs.edit();
				if(notificationCheckBox.isChecked())
					editor.putString("ALLOW_NOTIFICATION", "YES");
				else
					editor.putString("ALLOW_NOTIFICATION", "NO");
				editor.apply();

			}
		});

		LinearLayout LineareRate = findViewById(R.id.LineareRate);
		LinearLayout LineareThemeColor = findViewById(R.id.LineareThemeColor);
		LinearLayout LineareShare = findViewById(R.id.LineareShare);
		LinearLayout LineareMoreApps = findViewById(R.id.LineareMoreApps);
		LinearLayout LineareFeedback = findViewById(R.id.LineareFeedback);
		LinearLayout LineareAbout = findViewById(R.id.LineareAbout);
		LinearLayout LinearNotification = findViewById(R.id.LinearNotification);


		LineareRate.setOnClickListener(this);
		LineareThemeColor.setOnClickListener(this);
		LineareShare.setOnClickListener(this);
		LineareMoreApps.setOnClickListener(this);
		LineareFeedback.setOnClickListener(this);
		LineareAbout.setOnClickListener(this);
		LinearNotification.setOnClickListener(this);

		TextView textView1 = findViewById(R.id.TextView01);

		TextView textViewSupportUsTag = findViewById(R.id.textViewSupportUsTag);

		TextView textView2 = findViewById(R.id.TextView02);

		// The three headings take themeColor so they match the theme applied above.
		textView1.setTextColor(themeColor);
		textViewSupportUsTag.setTextColor(themeColor);
		textView2.setTextColor(themeColor);


	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The up arrow, enabled in onCreate, acts as Back.
				onBackPressed();
				consumed = true;
				break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}


}
