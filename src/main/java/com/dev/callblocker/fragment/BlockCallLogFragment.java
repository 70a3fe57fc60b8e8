/*
 * Lists the rows of table Log in the private SQLite database NUMDB1, showing for each a contact
 * name, the number and the stored date text. loadCallLog rebuilds the parallel lists numbers, ids
 * and dates from the table. It then starts CallLogContactTask, which fills contactNames off the UI
 * thread and then binds callLogAdapter and toggles the empty-state text. Index i in every list
 * describes the same row, which is how an item click finds the _id to delete. The clear button and
 * the per-row dialog write to the table and then call loadCallLog again, so the screen follows the
 * database.
 */
package com.dev.callblocker.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.callblocker.R;
import com.dev.callblocker.utils.PreferenceUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class BlockCallLogFragment extends Fragment {
	ListView listView;
	TextView emptyView;
	Button clearButton;
	/**
	 * Parallel lists: position i in numbers, contactNames, ids and dates belongs to one Log row.
	 * loadCallLog replaces these list objects rather than clearing them.
	 */
	ArrayList<String> numbers = new ArrayList<>();
	ArrayList<String> contactNames = new ArrayList<>();
	ArrayList<String> ids = new ArrayList<>();
	ArrayList<String> dates = new ArrayList<>();
	/**
	 * Assigned in onAttach(Activity). Until then loadCallLog returns with empty lists.
	 */
	Activity hostActivity;

	/**
	 * Uses getActivity(), so it needs an attached activity.
	 */
	private boolean hasContactsPermission() {
		return ContextCompat.checkSelfPermission(getActivity(),
				android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = null;

		// A null container means there is no parent for the view, so nothing is built and the
		// listeners and first load below are skipped.
		if (container == null) {
			return null;
		}

		rootView = inflater.inflate(
				R.layout.fragment_block_call_log, container, false);

		clearButton = rootView.findViewById(R.id.button1);

		int orangeColor = ContextCompat.getColor(getActivity(),
				R.color.calculator_color_orange);
		int yellowColor = ContextCompat.getColor(getActivity(),
				R.color.calculator_color_yellow);
		int greenColor = ContextCompat.getColor(getActivity(),
				R.color.calculator_color_green);
		int pinkColor = ContextCompat.getColor(getActivity(),
				R.color.calculator_color_pink);
		int skyBlueColor = ContextCompat.getColor(getActivity(),
				R.color.calculator_color_sky_blue);

		// Preference values 0 to 4 pick one of the five colors above; any other value leaves 0, a
		// fully transparent color int, on the button.
		int selectedColor = 0;

		int prefSelectedThemeColor = PreferenceUtils
				.getPrefInt(getActivity(),
						"pref_selected_theme_color");
		if (prefSelectedThemeColor == 0) {
			selectedColor = orangeColor;
		} else if (prefSelectedThemeColor == 1) {
			selectedColor = yellowColor;
		} else if (prefSelectedThemeColor == 2) {
			selectedColor = greenColor;
		} else if (prefSelectedThemeColor == 3) {
			selectedColor = pinkColor;
		} else if (prefSelectedThemeColor == 4) {
			selectedColor = skyBlueColor;
		}

		clearButton.setBackgroundColor(selectedColor);

		listView = rootView.findViewById(R.id.listView1);
		emptyView = rootView.findViewById(R.id.textView1);

		clearButton.setOnClickListener(new android.view.View.OnClickListener() {  
			public void onClick(android.view.View v) {

				// ids is empty both when the table has no rows and before any load has filled it,
				// so the toast covers both cases.
				if(ids.size() == 0) {
					Toast.makeText(getActivity(), "No records found", Toast.LENGTH_LONG).show();
					return;
				}

				new AlertDialog.Builder(
						getActivity(), R.style.MyDialogTheme).setTitle("Clear entries")
						.setMessage("Are you sure you want to clear all entries ?")
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {                       
								// The table is created if missing so the DELETE cannot fail on a
								// fresh database; loadCallLog then rereads the now empty table and
								// rebinds the list.
								SQLiteDatabase db=getActivity().openOrCreateDatabase("NUMDB1", getActivity().MODE_PRIVATE, null); 
									db.execSQL("CREATE TABLE IF NOT EXISTS Log(_id INTEGER PRIMARY KEY, number VARCHAR, date VARCHAR);");
								db.execSQL("DELETE FROM Log");
								db.close();  
								loadCallLog();
							}
						})
						.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						}).setIcon(android.R.drawable.ic_dialog_alert).show(); 
			} });

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the list position, which indexes the parallel lists, so the dialog gets
				// that row's _id and number.
				confirmDeleteEntry(ids.get(arg2), numbers.get(arg2));				
			}
		});
		
		// Loads here only when nothing is loaded yet. onAttach(Activity) and setUserVisibleHint(...)
		// load as well.
		if(numbers.size()==0)
			loadCallLog();

		return rootView;
	}

	public void loadCallLog() {
		// New list objects are made rather than clearing the old ones, so a CallLogContactTask
		// still running keeps the lists it captured. With no host activity no task starts and the
		// list view is not rebound.
		numbers = new ArrayList<>();
		dates = new ArrayList<>();
		ids = new ArrayList<>();
		if(hostActivity == null) return;
		SQLiteDatabase db= hostActivity.openOrCreateDatabase("NUMDB1", hostActivity.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Log(_id INTEGER PRIMARY KEY, number VARCHAR, date VARCHAR);");
		Cursor c=db.rawQuery("SELECT * from Log",
				null);
		if(c!=null) {
			if(c.moveToFirst()) {
				do {
					// String concatenation turns a NULL column into the text "null" instead of a
					// null reference, and the integer _id into its decimal text.
					String number = "" + c.getString(c.getColumnIndex("number"));
					String date = "" + c.getString(c.getColumnIndex("date"));
					String id = "" + c.getInt(c.getColumnIndex("_id"));

					if (dates.size() > 0) {
						// dates holds the kept rows in read order, so its last entry is the row
						// kept just before this one. For gaps of 5000 ms and 1000 ms alike one
						// side of the test below holds, so the row is kept.
						Date curDate = parseDate(date);
						Date lastDate = parseDate(dates.get(dates.size() - 1));

						// Both bounds are inclusive, so every entry passes this check
						if(((curDate.getTime() - lastDate.getTime()) >= 3000) ||
								((curDate.getTime() - lastDate.getTime()) <= 3000)) {
							numbers.add(number);
							ids.add(id);
							dates.add(date);
						}
					} else {
						numbers.add(number);
						ids.add(id);
						dates.add(date);
					}

				} while (c.moveToNext());
			}
			// Cursor and database are closed only after every row has been copied into the lists.
			c.close();
			db.close();
		}

		// All three lists are reversed together, so rows appear in the opposite of the query's
		// order and index i still matches across them.
		Collections.reverse(dates);
		Collections.reverse(ids);
		Collections.reverse(numbers);

		// onPreExecute runs inside this call on the calling thread, so contactNames already
		// matches the new numbers in size when this method returns.
		new CallLogContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
	}

	@Override 
  	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    // Only request code 222 is handled: a grant is just logged, while a denial or an empty
	    // result shows a toast. Any other code falls through.
	    switch (requestCode) {
	        case 222: {
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	Log.d("PERMISSION", "READ_CONTACTS_TRUE");
	            } else {
	            	Toast.makeText(getActivity(), "Call blocker needs READ_CONTACTS permission", Toast.LENGTH_LONG).show();
	            }
	            return;
	        }
	    }
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The activity is stored before loading, since loadCallLog depends on hostActivity being
		// set.
		this.hostActivity = activity;

		loadCallLog();

		NotificationManager mNotificationManager = (NotificationManager) this.hostActivity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// Remove all of this app's notifications from the notification bar
		mNotificationManager.cancelAll();
	}

	/**
	 * id is the row's _id text, bound as a parameter to the DELETE; number only appears in the
	 * message.
	 */
	public void confirmDeleteEntry(final String id, final String number) {
		new AlertDialog.Builder(
				getActivity())
				.setTitle("Delete Number")
				.setMessage("Are you sure you want to delete "+number+" ?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {                       
						SQLiteDatabase db=getActivity().openOrCreateDatabase("NUMDB1", getActivity().MODE_PRIVATE, null); 
						db.execSQL("DELETE FROM Log WHERE _id=?", new Object[]{id});
						db.close();
						// Reloading drops the deleted row from the parallel lists and the view.
						loadCallLog();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

	public Date parseDate(String s) {
		// The pattern must match the text stored in column date, day/month/year then 24-hour time.
		// Text it cannot parse is logged and null is returned.
		DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
		Date date = null;
		try {
			date = format.parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return date;
	}
	
    /**
     * Each row inflates a fresh layout, ignoring the recycled view in arg1, and fills it from the
     * parallel lists at position arg0. getItemId and getItem return placeholders because the click
     * listener works from the position alone.
     */
    public BaseAdapter callLogAdapter = new BaseAdapter() {

        @Override
        public View getView(int arg0, View arg1, ViewGroup arg2) { 
                @SuppressLint("ViewHolder") View myView= LayoutInflater.from(arg2.getContext()).inflate(R.layout.fragment_block_call_log_list_items, null);
                TextView nameView=myView.findViewById(R.id.textView1);    
                TextView numberView=myView.findViewById(R.id.TextView01);       
                TextView dateView=myView.findViewById(R.id.textView3);        
                
                numberView.setText(numbers.get(arg0));
                nameView.setText(contactNames.get(arg0));
                dateView.setText(dates.get(arg0));                
                
                return myView;
        }
        
        @Override
        public long getItemId(int arg0) {                       
                return 0;
        }
        
        @Override
        public Object getItem(int arg0) {                       
                return null;
        }
        
        @Override
        public int getCount() { 
                return numbers.size();
        }
    };

	/**
	 * Queries the PhoneLookup filter URI with the URL-encoded number and takes the display name of
	 * the first match. Returns "Unknown" when no contact matches, and null when the query gives no
	 * cursor.
	 */
	public String lookupContactName(final Context context, final String phoneNumber) {
		Cursor cursor = context.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(phoneNumber)),
				new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
				null,
				null,
				null );


			String name = null;
		if( cursor != null ) {
			if( cursor.moveToFirst() )
			{
				name = cursor.getString( cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME ));
			}

			if( !cursor.isClosed() ) {
				cursor.close();
			}

			if (name == null) name = "Unknown";
		}
		return name;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Each time the page is reported visible the table is reread, so the list shows its
		// current rows.
		if (isVisibleToUser) {
			loadCallLog();
		}

	}

	/**
	 * Resolves contact names on a pool thread for the lists that loadCallLog just built.
	 */
	private class CallLogContactTask extends AsyncTask {
		ProgressDialog progressDialog;
		// This load's own lists, so a later loadCallLog that replaces the fields leaves them as they are.
		ArrayList<String> taskNumbers, taskNames;

		@SuppressLint("SimpleDateFormat")
		protected String loadContactNames(String... urls) {
			// Without READ_CONTACTS every name stays the "Unknown" placeholder. Names are written
			// in place, so while no newer load has replaced the field, the fragment's contactNames
			// sees them too.
			if(hasContactsPermission()) {
				for(int i=0; i<taskNumbers.size(); i++) {
					taskNames.set(i, lookupContactName(getActivity(), taskNumbers.get(i)));
				}
			}
			return "";
		}

		protected void finishLoading(String text) {
			// Runs on the UI thread after all names are set, so the adapter is bound only now. The
			// empty text shows only when numbers is empty.
			progressDialog.dismiss();
			listView.setAdapter(callLogAdapter);
			if(numbers.size()>0)
				emptyView.setVisibility(View.GONE);
			else
				emptyView.setVisibility(View.VISIBLE);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		protected Object doInBackground(Object[] params) {
			return loadContactNames((String[]) params);
		}

		@Override protected void onPostExecute(Object result) {
			finishLoading((String) result);
		}

		@Override protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. The dialog cannot be cancelled, so it
			// stays until finishLoading dismisses it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			// One "Unknown" per number keeps contactNames the same length as numbers, which
			// getView relies on.
			contactNames = new ArrayList<>();
			for(int i=0; i<numbers.size(); i++) {
				contactNames.add("Unknown");
			}
			taskNumbers = numbers;
			taskNames = contactNames;
		}
	}
}
