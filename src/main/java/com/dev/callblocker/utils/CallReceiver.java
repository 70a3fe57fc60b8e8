/*
 * Blocks incoming calls whose number matches a stored block list. On a ringing broadcast,
 * onReceive reloads the list from the Number table of database NUMDB1 and compares each entry with
 * the caller's number. On the first match it ends the call through reflection, may show a
 * notification, and writes the number and a timestamp to the Log table. The static callHandled
 * flag keeps later ringing broadcasts for the same call from being handled again, and an idle or
 * offhook broadcast clears it. A boot-completed broadcast opens DummyActivity.
 */
package com.dev.callblocker.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dev.callblocker.CallBlockerMainActivity;
import com.dev.callblocker.DummyActivity;
import com.dev.callblocker.R;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Set at the start of onReceive and read by logCall, so logCall works only after onReceive has
     * run on this instance.
     */
    Context context;
    /**
     * Static, so every instance of the receiver shares it: "" means the current ringing has not
     * been handled, and "Done" means it has.
     */
    static String callHandled = "";
    ArrayList<String> blockedNumbers= new ArrayList<>();

    /**
     * The fixed ID 0 makes each new notification replace the previous one instead of stacking.
     */
    private void showNotification(Context context, String  message) {
        final int NOTIFY_ID = 0; // ID of notification

        Intent intent = new Intent(context,CallBlockerMainActivity.class);
        intent.putExtra("NotificationMessage", "Message");

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras on each notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);



        // Notification.Builder.build() exists only from Jelly Bean on, so older devices use
        // getNotification(). The two branches otherwise build the same notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle("Call Blocker")
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(contentIntent).setAutoCancel(true);

            Notification notification = builder.getNotification();
            notificationManager.notify(NOTIFY_ID, notification);
        } else {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle("Call Blocker")
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);

            Notification notification = builder.build();
            notificationManager.notify(NOTIFY_ID, notification);

        }

    }

    /**
     * Gets getITelephony from the manager's runtime class, makes it accessible and calls it, then
     * calls endCall on the returned object. Any failure is logged and swallowed, so the
     * notification below is still shown even when the call was not ended.
     */
    private void rejectCall(Context context,String number) {
        TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {

            Log.v("GETTING TELE SERVICE", "Get getTeleService...");

            // Reflection is needed to reach the hidden ITelephony interface

            Class c = Class.forName(telephonyService.getClass().getName());
            Method m = c.getDeclaredMethod("getITelephony");
            m.setAccessible(true);
            Object telephonyInterface = m.invoke(telephonyService);
            // Get the endCall method from ITelephony
            c = Class.forName(telephonyInterface.getClass().getName());
            m = c.getDeclaredMethod("endCall");
            m.invoke(telephonyInterface); // Call ITelephony.endCall()

        } catch (Exception e) { // Many things can go wrong with reflection
            // calls
            e.printStackTrace();
            Log.e("GETTING TELE SERVICE",
                    "FATAL ERROR: could not connect to telephony subsystem");
            Log.e("GETTING TELE SERVICE", "Exception object: " + e);
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("NOTIFICATION_SETTINGS",Context.MODE_PRIVATE);

        // A missing setting reads as "YES", so notifications are on by default, and any stored
        // value ending in "YES" counts as enabled.
        if(sharedPreferences.getString("ALLOW_NOTIFICATION","YES").endsWith("YES")) {
            showNotification(context,"Call rejected from "+number);
        }

    }

    /**
     * Day comes before month, which is the text stored in column date by logCall. The English locale
     * keeps the digits Latin whatever the device language.
     */
    public String currentTimestamp() {

        Date dNow = new Date();
        SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
        return ft.format(dNow);
    }

    public void loadBlockedNumbers(Context context)
    {

        // Starting from a new list keeps repeated loads from adding duplicate entries.
        blockedNumbers = new ArrayList<String>();
        SQLiteDatabase mydatabase = context.openOrCreateDatabase("NUMDB1", Context.MODE_PRIVATE, null);
        // Creating the table first lets a first run query an empty table instead of failing.
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS Number(_id INTEGER PRIMARY KEY, number VARCHAR, sort_date TEXT);");
        // Rows whose sort_date date() cannot parse give NULL, which SQLite sorts first in
        // ascending order. The order only decides which entry is tested first.
        String query = "SELECT * from Number ORDER BY date(sort_date) ASC ";
        Cursor cursor = mydatabase.rawQuery(query, null);

        String number;
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {

                    // The "" + concatenation turns a NULL number column into the string "null"
                    // rather than a null element.
                    number ="" + cursor.getString(cursor.getColumnIndex("number"));
                    blockedNumbers.add(number);
                } while (cursor.moveToNext());
            }
            cursor.close();
            mydatabase.close();
        }
    }

    /**
     * Uses the context field rather than a parameter and creates the Log table if it is absent.
     * The null _id lets SQLite assign the next row id, and the number and date are bound as
     * parameters.
     */
    public void logCall(String number, String date) {

        SQLiteDatabase mydatabase = context.openOrCreateDatabase("NUMDB1", Context.MODE_PRIVATE, null);
        mydatabase.execSQL("CREATE TABLE IF NOT EXISTS Log(_id INTEGER PRIMARY KEY, number VARCHAR, date VARCHAR);");
        mydatabase.execSQL(
                "INSERT INTO Log VALUES(null,?,?);",
                new Object[]{number, date});

        mydatabase.close();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("RECEIVE","CALLED");
        this.context = context;
        // A broadcast without a state extra, such as boot completion, skips call handling and only
        // reaches the action check below.
        if (intent.getStringExtra("state")==null||TelephonyManager.EXTRA_STATE_RINGING==null)
        {


        }else {
            // Only a ringing broadcast that arrives while the flag is empty goes on to the
            // block-list check.
            if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_RINGING) && callHandled.equals("")) {

            loadBlockedNumbers(context);

            Log.d("STATE", intent.getStringExtra("state"));
            String phoneNumber = intent.getStringExtra("incoming_number");
            for (int i = 0; phoneNumber != null && i < blockedNumbers.size(); i++) {
                // Set inside the loop, so an empty block list or a broadcast without the caller's
                // number leaves the flag empty and the next ringing broadcast checks again.
                callHandled = "Done";
                String destinationNumber = blockedNumbers.get(i);
                // The two passes strip at most two leading zeros. "09876543210" becomes
                // "9876543210" (ten digits, tested with contains), and "00919876543210" becomes
                // "919876543210" (twelve digits, tested as a prefix).
                if (destinationNumber.startsWith("0"))
                    destinationNumber = destinationNumber.substring(1, destinationNumber.length());
                if (destinationNumber.startsWith("0"))
                    destinationNumber = destinationNumber.substring(1, destinationNumber.length());

                // A ten-digit entry may match anywhere in the caller's number, so "+919876543210"
                // matches "9876543210". Other lengths must match as a prefix.
                // An entry left empty by the stripping matches no one. The first match ends the loop,
                // so one call is rejected, logged and notified once.
                if (destinationNumber.length() == 10 && phoneNumber.contains(destinationNumber)) {
                    rejectCall( context,phoneNumber);
                    logCall(phoneNumber, currentTimestamp());
                    break;

                } else if (destinationNumber.length() > 0 && phoneNumber.startsWith(destinationNumber)) {
                    rejectCall(context,phoneNumber);
                    logCall(phoneNumber, currentTimestamp());
                    break;
                }
            }
        }
        else if (intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_IDLE) || intent.getStringExtra("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
        {
            // Clearing the flag once the call is idle or answered lets the next incoming call be
            // checked.
            callHandled = "";
        }
        }

        // An activity started from a receiver's context needs FLAG_ACTIVITY_NEW_TASK, because that
        // context is not an activity.
        if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {
            Intent dummyIntent = new Intent(context, DummyActivity.class);
            dummyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dummyIntent);
        }

    }
}
