/*
 * Receives system broadcasts and the app's own alarm action. On boot it schedules a repeating
 * wakeup alarm that broadcasts MY_ALARM at the interval BluetoothLeProfile.WAKEUP_TIMER. Every
 * other action is forwarded to ServiceBle, with the action under "cause". A phone-state change
 * also adds "calling", 1 while ringing and 0 otherwise, and while ringing adds "contact", holding
 * the contact name or, without a match, the raw number.
 */
package com.solsavo.robins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

public class BroadcastReceiverSolsavo extends BroadcastReceiver
{

    /**
     * Actions compared with intent.getAction(); only BOOT_EVENT and PHONE_STATE_CHG change
     * behaviour, and the rest are just passed on as the cause.
     */
    public static final String BLE_STATE_CHG      = "android.bluetooth.adapter.action.STATE_CHANGED";
    public static final String NET_STATE_CHG      = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String MY_ALARM           = "com.solsavo.robins.ALARM_INTENT";
    public static final String PHONE_STATE_CHG    = "android.intent.action.PHONE_STATE";
    public static final String BOOT_EVENT         = "android.intent.action.BOOT_COMPLETED";
    public static final String TIME_SET           = "android.intent.action.TIME_SET";
    public static final String TIME_ZONE_CHG      = "android.intent.action.TIMEZONE_CHANGED";
    public static final String DATE_CHANGED       = "android.intent.action.DATE_CHANGED";
    
    private static final String INFO_TAG = "com.solsavo.robins";
    
    /**
     * Looks up a display name for the number in the contacts provider, using the provider's
     * PHONE_NUMBERS_EQUAL function. Returns null when no row matches or the name column is absent.
     */
    private String getName(Context context, String phoneNumber)
    {
        String name = null;
        String phoneSelection = "PHONE_NUMBERS_EQUAL(data1,?,0)";
        String[] phoneSelectionArgs = { String.valueOf(phoneNumber)};
        Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
                null, 
                phoneSelection, 
                phoneSelectionArgs, 
                null); 
        
        int cnt = c.getCount();
        if(cnt > 0)
        {
            c.moveToFirst();
            do
            {
                int i = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                if(i >= 0)
                {
                    String num = c.getString(i);
                    // comparePhoneNumber returns true for every pair, so the first row with a
                    // NUMBER column supplies the name.
                    if(comparePhoneNumber(num, phoneNumber))
                    {
                        i = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                        if(i >= 0)
                        {
                            name = c.getString(i);
                        }
                        break;
                    }
                }
            }while(c.moveToNext());
        }
        
        c.close();
        return name;
    }
    
    private boolean comparePhoneNumber(String phone1, String phone2)
    {
        return true;
    }
    
    public void onReceive(Context context, Intent intent) 
    {
        String cause = intent.getAction();
        
        if(cause.equals(BOOT_EVENT))
        {
            Log.i(INFO_TAG, "system booted.");
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent myIntent = new Intent(BroadcastReceiverSolsavo.MY_ALARM);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
            // A trigger time of 0 on the elapsed clock is already past, so the first alarm fires
            // at once and then repeats at the interval.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, BluetoothLeProfile.WAKEUP_TIMER, alarmIntent);
        }
        else
        {
            Intent serviceIntent = new Intent(context, ServiceBle.class);        
            serviceIntent.putExtra("cause", cause);
            if(cause.equals(PHONE_STATE_CHG))
            {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);            
                if(state != null && state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {            
                    String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER); // get phone number
                    // When no contact matches, the raw number is sent as the contact instead.
                    String contact = getName(context, phoneNumber);
                    serviceIntent.putExtra("calling", 1);
                    if(contact != null)
                    {
                        Log.i(INFO_TAG, contact);
                        serviceIntent.putExtra("contact", contact);
                    }
                    else
                    {
                        Log.i(INFO_TAG, String.valueOf(phoneNumber));
                        serviceIntent.putExtra("contact", phoneNumber);
                    }
                }
                else
                {                
                    // Any state other than ringing, including a missing one, reports calling as 0.
                    Log.i(INFO_TAG, String.valueOf(state));   
                    serviceIntent.putExtra("calling", 0);
                }
            }
           
            context.startService(serviceIntent);
        }
    }
}
