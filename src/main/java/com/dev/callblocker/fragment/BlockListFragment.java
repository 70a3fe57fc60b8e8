/*
 * Manages the numbers stored in table Number of the private SQLite database NUMDB1, each row with
 * an _id and a yyyy-MM-dd sort_date. loadNumbers reads the rows oldest day first into the parallel
 * lists ids, numbers and contactNames. It then either binds numberAdapter at once or, with
 * READ_CONTACTS granted, lets ContactNameTask fill in names first. New numbers come from a contact
 * pick, from CallLog_Activity or from typing. All three paths end in showNumberDialog, which
 * inserts or updates a row and reloads; tapping a row offers edit, through the same dialog, or
 * delete.
 */
package com.dev.callblocker.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.callblocker.CallLog_Activity;
import com.dev.callblocker.R;
import com.dev.callblocker.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BlockListFragment extends Fragment {
	ListView listView;
	TextView emptyView;
	Button addButton;
	EditText numberInput;
	/**
	 * Parallel lists: position i in ids, numbers and contactNames describes one row. loadNumbers
	 * replaces these list objects.
	 */
	ArrayList<String> ids = new ArrayList<>();
	ArrayList<String> numbers = new ArrayList<>();
	ArrayList<String> contactNames = new ArrayList<>();
	/**
	 * Request code for the contact picker, matched in onActivityResult.
	 */
	int pickContactRequest = 12;
	/**
	 * Set by setUserVisibleHint(...) when it has already loaded, so view creation does not load a
	 * second time.
	 */
	private boolean dataLoaded = false;
	/**
	 * Button color chosen in onCreateView and reused for the text of the add/edit dialog buttons.
	 */
	private int themeColor = 0;

	private boolean hasContactsPermission() {
		return ContextCompat.checkSelfPermission(getActivity(),
				android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Queries the PhoneLookup filter URI with the URL-encoded number and takes the first match's
	 * display name. Gives "Unknown" for no match and null when the query returns no cursor.
	 */
	public static String lookupContactName(final Context context, final String phoneNumber) {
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
	
	public void pickContact()
    {
	        Uri uri = Uri.parse("content://contacts");
	        Intent intent = new Intent(Intent.ACTION_PICK,uri);
	        // setType clears the data URI given to the Intent constructor, so the picker is chosen
	        // by the phone-number MIME type.
	        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
	        startActivityForResult(intent, pickContactRequest);
    }
        
        public void showAddOptions()
        {
        	// Choices are matched by their label text below, so a changed label must be changed in
        	// both places.
        	final  CharSequence[] options = {"From Contact", "From Call Log", "Input Number", "Cancel"};
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);
		    builder.setTitle("Add Number to Blacklist");
		   
		    builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (String
						.valueOf(options[item]).equals("From Contact")) {
					
					if (hasContactsPermission()) {
						pickContact();
					} else {
						// Without the permission the picker is not opened here;
						// onRequestPermissionsResult opens it after a grant under code 222.
						requestPermissions(new String[]{android.Manifest.permission.READ_CONTACTS}, 222);
					}
				}
					
				else if (String.valueOf(options[item]).equals(
						"From Call Log")) {
					Intent intent = new Intent(getActivity(),
							CallLog_Activity.class);
					// The chosen number comes back in the "result" extra, read under code 21 in
					// onActivityResult.
					startActivityForResult(intent, 21);
				} else if (String.valueOf(options[item]).equals(
						"Input Number")) {
					// An empty number and an empty id open a blank dialog whose save inserts a new
					// row.
					showNumberDialog("", "");
				} else if (String.valueOf(options[item]).equals(
						"Cancel")) {
					dialog.dismiss();
				}

			}
		});
		builder.show();
        }
        
    /**
     * Builds today's date as yyyy-MM-dd, the form stored in sort_date and ordered by in
     * loadNumbers.
     */
    public String currentDate()
    {
        Calendar cal = Calendar.getInstance();
        // Two digits each, as SQLite's date() needs to read the text.
        String date = String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.DATE));
        // Calendar.MONTH counts from 0, so January gives 0 + 1, formatted as "01".
        String month =  String.format(Locale.ENGLISH, "%02d", cal.get(Calendar.MONTH) + 1);
        String year = String.valueOf(cal.get(Calendar.YEAR));
        return year + "-" + month + "-" + date;
    }
        

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = null;

		// A null container means there is no parent for the view, so nothing is built and no load
		// runs.
		if (container == null) {
			return null;
		}

		rootView = inflater.inflate(
				R.layout.fragment_block_list, container, false);

		addButton = rootView.findViewById(R.id.button1);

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

		int selectedColor = 0;

		int pref_selected_theme_color = PreferenceUtils
				.getPrefInt(getActivity(),
						"pref_selected_theme_color");
		// Values 0 to 4 select the five colors; any other value leaves 0, a transparent color int.
		if (pref_selected_theme_color == 0) {
			selectedColor = orangeColor;
		} else if (pref_selected_theme_color == 1) {
			selectedColor = yellowColor;
		} else if (pref_selected_theme_color == 2) {
			selectedColor = greenColor;
		} else if (pref_selected_theme_color == 3) {
			selectedColor = pinkColor;
		} else if (pref_selected_theme_color == 4) {
			selectedColor = skyBlueColor;
		}
		this.themeColor = selectedColor;
		addButton.setBackgroundColor(selectedColor);

		listView = rootView.findViewById(R.id.listView1);
		emptyView = rootView.findViewById(R.id.textView1);

		addButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
					showAddOptions();
				}
			});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {

				final CharSequence[] options1 = {"Edit", "Delete"};
				AlertDialog.Builder optionsDialog = new AlertDialog.Builder(
						getActivity());
				optionsDialog.setTitle("Select action");
				optionsDialog.setItems(options1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Option 0 edits, passing the row's _id so the save updates that row. Any
						// other choice deletes by number text.
						if(i==0) {
							showNumberDialog(numbers.get(position),ids.get(position));
						} else {
							confirmDelete(numbers.get(position));
						}
					}
				});
				optionsDialog.show();
			}
		});

		// Loads here only when setUserVisibleHint has not already loaded for this view.
		if(! this.dataLoaded) loadNumbers();

		return rootView;
	}

	/**
	 * Needs the view built, for emptyView and listView, and an attached activity. The empty text
	 * shows until the load ends.
	 */
	public void loadNumbers() {
		this.emptyView.setVisibility(View.VISIBLE);
		ids = new ArrayList<>();
		numbers = new ArrayList<>();
		contactNames = new ArrayList<>();
		SQLiteDatabase db= getActivity().openOrCreateDatabase("NUMDB1", getActivity().MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS Number(_id INTEGER PRIMARY KEY, number VARCHAR, sort_date TEXT);");
		// date(sort_date) orders rows by stored day, oldest first. Edits leave sort_date
		// unchanged, so an edited number keeps its place.
		Cursor c=db.rawQuery("SELECT * from Number ORDER BY date(sort_date) ASC ",
				null);

		if(c!=null) {
			if(c.moveToFirst()) {
				do {
					String id = "" + c.getInt(c.getColumnIndex("_id"));
					String number = "" + c.getString(c.getColumnIndex("number"));
					ids.add(id);
					numbers.add(number);
					// A placeholder name per row keeps contactNames aligned with numbers until the
					// task fills it.
					contactNames.add("Unknown");
				} while (c.moveToNext());
			}
			c.close();
			db.close();
		}

		// Without READ_CONTACTS no lookup can run, so the list is bound right away with the
		// placeholders.
		if(hasContactsPermission()) {
			new ContactNameTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			listView.setAdapter(numberAdapter);
			if(numbers.size()>0)
				emptyView.setVisibility(View.GONE);
			else
				emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override 
  	public void onActivityResult(int reqCode, int resultCode, Intent data) {
  		super.onActivityResult(reqCode, resultCode, data);
	    
  		if(reqCode==pickContactRequest) 
  		{
	        if(data != null) {
		        // The picker's data URI is queried for the phone number, which prefills the add
		        // dialog.
		        Uri uri = data.getData();
		        String number="";
		        String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
		        Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
		        if(cursor != null){
		            cursor.moveToFirst();
		            int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		            // Reading the number is wrapped, so any failure shows a toast and leaves
		            // number empty; the dialog opens either way.
		            try{
		                number = cursor.getString(numberIndex);
		            }catch (Exception e){
		            	Toast.makeText(getActivity(), "Please check READ_CONTACTS permission", Toast.LENGTH_LONG).show();
		            }
		            showNumberDialog(number, "");
		            cursor.close();
		        }
    		}
		}
	    else if(reqCode==21) 
  		{
		    // A null data intent opens nothing; otherwise the "result" extra prefills the add
		    // dialog.
		    if(data != null) {
				String result=data.getStringExtra("result");
				showNumberDialog(result, "");
			}
  		}	
    }
	    
	@Override 
  	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case 222: {
	            // Code 222 comes from the From Contact option: a grant opens the picker right
	            // away, while a denial shows a toast.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	pickContact();
	            } else {
	            	Toast.makeText(getActivity(), "Call blocker needs READ_CONTACTS permission", Toast.LENGTH_LONG).show();
	            }
	            return;
	        }
	    }
    }

	/**
	 * An empty id means insert a new row dated today; any other id updates that row's number.
	 * number prefills the input with the cursor at its end.
	 */
	public void showNumberDialog(final String number, final String id) {
		final Dialog dialog = new Dialog(
				getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_add_number);
		TextView saveButton = dialog.findViewById(R.id.button2);
		TextView cancelButton = dialog.findViewById(R.id.button1);

		saveButton.setTextColor(this.themeColor);
		cancelButton.setTextColor(this.themeColor);

		// numberInput is a field that points at the newest dialog's input, which its save listener
		// reads.
		numberInput = dialog.findViewById(R.id.editText1);
		numberInput.setText(number);
		numberInput.setSelection(numberInput.getText().length());
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				dialog.dismiss();
			} });
		saveButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				String newNumber =  numberInput.getText().toString();
				if(! newNumber.equals("")) {
					// Duplicates are checked against the loaded numbers list by exact text, so the
					// same digits written differently count as distinct.
					if(numbers.contains(newNumber)) {
						Toast.makeText(getActivity(), "Number already exists.", Toast.LENGTH_LONG).show();
					} else {
						String date = currentDate();
						SQLiteDatabase db=getActivity().openOrCreateDatabase("NUMDB1", getActivity().MODE_PRIVATE, null);
						db.execSQL("CREATE TABLE IF NOT EXISTS Number(_id INTEGER PRIMARY KEY, number VARCHAR, sort_date TEXT);");
						if (id.equals("")) {
							// Passing null for _id lets SQLite assign the key.
							db.execSQL("INSERT INTO Number VALUES(null,?,?);", new Object[]{newNumber, date});
						} else {
							db.execSQL("UPDATE Number SET number=? WHERE _id=?", new Object[]{newNumber, id});
						}
						db.close();
						dialog.dismiss();
						// Reloading makes the saved row, and its name, appear in the list.
						loadNumbers();
					}
				} else {
					Toast.makeText(getActivity(), "Number can not be empty.", Toast.LENGTH_LONG).show();
				}

			}
		});
		dialog.show();
	}

	public void confirmDelete(final String number) {
		new AlertDialog.Builder(
				getActivity(), R.style.MyDialogTheme)
				.setTitle("Delete Number")
				.setMessage("Are you sure you want to delete "+number+" ?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db=getActivity().openOrCreateDatabase("NUMDB1", getActivity().MODE_PRIVATE, null);
						// Deletes every row whose number text equals the one shown, rather than
						// matching by _id.
						db.execSQL("DELETE FROM Number WHERE number=?", new Object[]{number});
						db.close();
						loadNumbers();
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

	/**
	 * Rows are inflated fresh for each position. The name is set only when contactNames has an
	 * entry at that position; otherwise the layout's own text stays.
	 */
	public BaseAdapter numberAdapter = new BaseAdapter() {
		
		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) { 
			@SuppressLint("ViewHolder") View myView= LayoutInflater.from(arg2.getContext()).inflate(R.layout.fragment_block_list_list_items, null);
			TextView nameView=myView.findViewById(R.id.TextView02);		
			TextView numberView=myView.findViewById(R.id.textView1);		
			
			numberView.setText(numbers.get(arg0));
			if(contactNames.size()>arg0)
			   nameView.setText(contactNames.get(arg0));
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

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Reloads whenever getView() is non-null, whatever the visibility flag says.
		if(this.getView() != null) {
			// false is set when no view exists yet, so the next onCreateView does the load
			// instead.
			this.dataLoaded = true;
			this.loadNumbers();
		} else {
			this.dataLoaded = false;
		}
		}


	/**
	 * Only started by loadNumbers after READ_CONTACTS is confirmed, so loadContactNames does not
	 * check the permission again.
	 */
	private class ContactNameTask extends AsyncTask {
		ProgressDialog progressDialog;
		// This load's own lists, so a later loadNumbers that replaces the fields leaves them as they are.
		ArrayList<String> taskNumbers, taskNames;

		protected String loadContactNames(String... urls) {
			for(int i=0; i<taskNumbers.size(); i++) {
				// Each lookup replaces its placeholder in place, at the same index as its number.
				taskNames.set(i, lookupContactName(getActivity(), taskNumbers.get(i)));
			}
			return "";
		}

		protected void finishLoading(String text) {
			progressDialog.dismiss();
			// Runs on the UI thread once all names are set: it dismisses the dialog, binds the
			// adapter and shows the empty text only when numbers is empty.
			listView.setAdapter(numberAdapter);
			if(numbers.size()>0)
				emptyView.setVisibility(View.GONE);
			else
				emptyView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadContactNames((String[]) params);
		}

		@Override protected void onPostExecute(Object result) {
			finishLoading((String) result);
		}

		@Override protected void onPreExecute() {
			// Runs on the UI thread inside executeOnExecutor, before doInBackground. The
			// non-cancelable dialog stays until finishLoading dismisses it.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("Please wait...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			taskNumbers = numbers;
			taskNames = contactNames;
		}
	}
}
