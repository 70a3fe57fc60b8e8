/*
 * Serves as the app's start command. It stores theme index 2 (green) and opens the app through its
 * launch intent. It then checks the two page titles and prints the visible text of each page. It
 * checks that the primary colour is green, draws the whole window into target/start.png, and
 * checks the permission request made at start and the settings menu item.
 */
package com.dev.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.callblocker.utils.PreferenceUtils;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: opens the app from its launcher intent, prints what each page shows
 * and saves a picture of the window to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

	@Test
	public void launcherOpensBothPagesInSavedThemeWithSettings() throws Exception {
		PreferenceUtils.putPrefInt(app, "pref_selected_theme_color", 2);
		CallBlockerMainActivity activity = startApp();

		ViewPager pager = activity.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals("Black List", pager.getAdapter().getPageTitle(0));
		assertEquals("Blocked Call Log", pager.getAdapter().getPageTitle(1));
		for (int i = 0; i < 2; i++)
			System.out.println("Page " + pager.getAdapter().getPageTitle(i) + ": " + shownText(page(activity, i)));

		TypedArray theme = activity.getTheme().obtainStyledAttributes(new int[]{R.attr.colorPrimary});
		assertEquals(ContextCompat.getColor(app, R.color.calculator_color_green), theme.getColor(0, 0));

		View window = activity.getWindow().getDecorView();
		// The decor view's size comes from layout; Bitmap.createBitmap throws if either side is 0.
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// Three is the size of the call-permission set. Nothing is granted in this test, so the
		// activity requests them as it starts.
		assertEquals("asks for the call permissions at start", 3,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
		assertEquals(Settings_Activity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Walks the view tree depth-first. Only TextViews that are shown contribute, each one
	 * bracketed; other leaf views add nothing.
	 */
	private static String shownText(View view) {
		if (view instanceof TextView)
			return view.isShown() ? "[" + ((TextView) view).getText() + "] " : "";
		String text = "";
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text += shownText(((ViewGroup) view).getChildAt(i));
		return text;
	}
}
