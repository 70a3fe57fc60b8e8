/*
 * Sets the static created flag and finishes immediately on creation. Nothing here resets the flag,
 * so it stays true for the rest of the process.
 */
package com.dev.callblocker;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class DummyActivity extends Activity {

	public static boolean created = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dummy_activity);
		created = true;
		finish();

	}
	
}
