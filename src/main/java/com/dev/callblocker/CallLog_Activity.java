/*
 * Lets the user pick a number from the device call log and hands it back to the activity that
 * started this one. onCreate applies the saved theme, wires up the list and then checks
 * READ_CALL_LOG. When the permission is held, CallLogLoader reads every call log row on a pool
 * thread into four parallel lists (name, number, date, type), which the adapter reads by position.
 * If the permission is refused, a rationale dialog either asks again or closes the screen. Tapping
 * a row returns its number as the "result" extra with RESULT_OK.
 */
package com.dev.callblocker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dev.callblocker.utils.PreferenceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallLog_Activity extends AppCompatActivity {

	ListView listView;
	TextView emptyView;
	/**
	 * The four lists are parallel: index i in each describes the same call, so they are always
	 * appended together, as loadCalls does.
	 */
	ArrayList<String> numbers = new ArrayList<String>();
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> dates = new ArrayList<String>();
	ArrayList<String> types = new ArrayList<String>();

	/**
	 * Builds each row from the lists by position, with getCount taken from numbers. A fresh row
	 * view is inflated on every call, and the recycled view argument is not reused.
	 */
	public BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return numbers.size();
		}

		@SuppressLint({ "ViewHolder", "InflateParams" })
		@Override
		public View getView(int i, View view, ViewGroup viewgroup) {

			View v = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.call_log_activity_list_items_call_locker, null);

			ImageView imageView1 = v.findViewById(R.id.imageView1);
			TextView nameView = v.findViewById(R.id.TextView02);
			TextView numberView = v.findViewById(R.id.textView1);
			TextView dateView = v.findViewById(R.id.TextView01);
			numberView.setText(numbers.get(i));
			dateView.setText(dates.get(i));
			nameView.setText(names.get(i));
			// The one-letter codes come from loadCalls: I, O and M select the platform incoming,
			// outgoing and missed call icons.
			if (types.get(i).equals("I"))
				imageView1.setImageResource(android.R.drawable.sym_call_incoming);
			else if (types.get(i).equals("O"))
				imageView1.setImageResource(android.R.drawable.sym_call_outgoing);
			else if (types.get(i).equals("M"))
				imageView1.setImageResource(android.R.drawable.sym_call_missed);
			else if (types.get(i).equals(""))
				imageView1.setImageResource(R.mipmap.ic_launcher);

			return v;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}
	};

	/**
	 * Runs the query off the UI thread. onPreExecute shows a non-cancelable progress dialog and
	 * swaps in empty lists, doInBackground fills them, and onPostExecute dismisses the dialog and
	 * attaches the adapter. The string result carries no data, because the lists hold the output.
	 */
	private class CallLogLoader extends AsyncTask<String, Void, String> {

		ProgressDialog    progressDialog;

		protected String loadCalls(String... strings) {
			String result = "";
			// A null projection, selection and sort order fetch every column of every row in the
			// provider's default order.
			Cursor managedCursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
			if (managedCursor != null) {
				// Column indexes are looked up once before the loop rather than once per row.
				int number = managedCursor.getColumnIndex(CallLog.Calls.NUMBER);
				int type = managedCursor.getColumnIndex(CallLog.Calls.TYPE);
				int date = managedCursor.getColumnIndex(CallLog.Calls.DATE);
				int name = managedCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);

				while (managedCursor.moveToNext()) {
					String phNumber = managedCursor.getString(number);
					String callType = managedCursor.getString(type);
					String callDate = managedCursor.getString(date);
					String name1 = managedCursor.getString(name);
					// DATE holds epoch milliseconds as text, so it is parsed to a long before the
					// Date is built.
					Date callDayTime = new Date(Long.valueOf(callDate));
					String dir;
					// Maps the provider's numeric TYPE to the one-letter code that getView reads.
					// Any type other than outgoing, incoming or missed falls to default and is
					// shown as incoming.
					switch (Integer.parseInt(callType)) {
					case CallLog.Calls.OUTGOING_TYPE:
						dir = "O";
						break;

					case CallLog.Calls.INCOMING_TYPE:
						dir = "I";
						break;

					case CallLog.Calls.MISSED_TYPE:
						dir = "M";
						break;
					default:
						dir = "I";
						break;

					}
					// Formats in the device's default time zone, day first, with a 24-hour clock.
					DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
					String formattedDate = formatter.format(callDayTime);

					// A cached contact name that is null or empty is shown as "Unknown".
					if (name1 == null)
						name1 = "Unknown";

					if (name1.equals(""))
						name1 = "Unknown";

					names.add(name1);
					numbers.add(phNumber);
					dates.add(formattedDate);
					types.add(dir);

				}
				managedCursor.close();

			}
			return result;
		}

		protected void showResults(String result) {

			// onPostExecute runs on the UI thread, so the dialog and the views can be touched
			// here.
			progressDialog.dismiss();

			// The adapter is attached only after the lists are complete, so the list never reads
			// them while the background thread is still appending.
			listView.setAdapter(adapter);
			// The empty view is shown when no rows were read, which includes the case where the
			// query returned a null cursor.
			if(numbers.size() == 0)
				emptyView.setVisibility(View.VISIBLE);
			else
				emptyView.setVisibility(View.GONE);

		}

		@Override
		protected String doInBackground(String... params) {
			return loadCalls(params);
		}

		@Override
		protected void onPostExecute(String result) {
			showResults(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(CallLog_Activity.this);
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			// Fresh lists are assigned before doInBackground starts, so a second run of the loader
			// does not append to an earlier result. The adapter reads these fields on each call,
			// so it sees the new lists.
			names = new ArrayList<String>();
			numbers = new ArrayList<String>();
			dates = new ArrayList<String>();
			types = new ArrayList<String>();
		}

	}

	/**
	 * Reads the index stored under "pref_selected_theme_color": 0 is orange, up to 4 for sky blue,
	 * and any other value keeps the activity's default theme. It runs before setContentView so
	 * that the inflated views use the chosen theme.
	 */
	private void applyThemeFromPrefs() {

		int color = PreferenceUtils.getPrefInt(this, "pref_selected_theme_color");

		if(color == 0)
			setTheme(R.style.AppThemeOrange);
		else if(color == 1)
			setTheme(R.style.AppThemeYelow);
		else if(color == 2)
			setTheme(R.style.AppThemeGreen);
		else if(color == 3)
			setTheme(R.style.AppThemePink);
		else if(color == 4)
			setTheme(R.style.AppThemeSkyBlue);

	}



	/**
	 * Starts the loader at once when READ_CALL_LOG is held. Otherwise it asks for the permission
	 * with request code 111, and the answer arrives in onRequestPermissionsResult.
	 */
	private void checkCallLogPermission(){

		int callLogPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);
		if(callLogPermission == PackageManager.PERMISSION_GRANTED){

			CallLogLoader loadCall = new CallLogLoader();
			loadCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
		else{

			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG}, 111);

		}

	}


	/**
	 * Yes goes back through checkCallLogPermission, which asks for the permission again. No
	 * finishes the activity without setting a result.
	 */
	private void showPermissionRationale(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
		builder.setTitle("Call Log permission")
				.setMessage("Call blocker needs READ_CALL_LOG permission to read your call log")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						checkCallLogPermission();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyThemeFromPrefs();
		setContentView(R.layout.call_log_activity);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle("Select Number");

		listView = findViewById(R.id.listView1);
		emptyView = findViewById(R.id.textView2);
		emptyView.setVisibility(View.GONE);

		// The tapped position indexes the numbers list directly, and the caller reads the number
		// from the "result" extra.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				Intent data = new Intent();
				data.putExtra("result", numbers.get(position));
				setResult(RESULT_OK, data);
				finish();

			}
		});

		checkCallLogPermission();

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				// The action-bar up arrow, enabled in onCreate, behaves like Back.
				onBackPressed();
				consumed = true;
				break;
		}
		if (!consumed) {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,String[] permissions, int[] grantResults) {

		switch (requestCode) {

			// 111 matches the request code passed in checkCallLogPermission.
			case 111: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					CallLogLoader loadCall = new CallLogLoader();
					loadCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else {

					showPermissionRationale();

				}

			}

		}

	}

}
