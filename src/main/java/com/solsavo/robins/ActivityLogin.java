/*
 * Lets the user type a device number and asks the BLE service to find the device named with an
 * "RB" prefix, showing progress until the link is ready. It binds to ServiceBle and registers a
 * listener proxy. Every state change, plus the state read once at connect, goes through onState
 * onto the UI thread, where onStateHandler updates the wait dialog and records mState. The search
 * button is enabled once six characters are entered, and a tap sends a MSG_FIND message only while
 * the recorded state is idle or scanning. Reaching the ready state sets result 1 and finishes; a
 * scan failure reveals the failed prompt.
 */
package com.solsavo.robins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ActivityLogin extends Activity {
	
	/* Ble service */
	private ServiceBle mServiceBle = null;
	/* Debug tag */
	private static final String INFO_TAG = "com.solsavo.robins";
	/* Always hold the ble state */
	private static final int UNKNOWN_STATE = -1;
	/**
	 * Starts as unknown, so search taps are ignored until the service reports a state; it changes
	 * only at the end of onStateHandler.
	 */
	private int mState = UNKNOWN_STATE;
	/* Controller in login interface */
	private EditText mNumberEditText;
	private ProgressDialog mWaitDialog;
	private Button mSearchButton;
	private TextView mFailedPrompt;
	
	/* At every change of Bluetooth state */
	private void onState(final int state){
		// Service callbacks may arrive off the UI thread, so dialog work is posted to it. The
		// finishing and destroyed check skips late states once the screen is closing, such as
		// after the ready state has called finish.
		runOnUiThread(new Runnable(){
			public void run(){
				if(!ActivityLogin.this.isFinishing() && !ActivityLogin.this.isDestroyed())
					onStateHandler(state);
			}
		});
	}
	
	private void onStateHandler(int state){
		/* Verify */
		if(mWaitDialog == null) return;
		
		// Reset to non-cancelable for every state; only the scan case turns it back on, so the
		// user can dismiss the dialog while scanning but not during close, connect, discovery or
		// init.
		mWaitDialog.setCancelable(false);
		switch(state){
		case UNKNOWN_STATE:
			mWaitDialog.setMessage(getResources().getString(R.string.service_wait));
			mWaitDialog.show();
			break;
		// Falls through after making the dialog cancelable, sharing the message-and-show step of
		// the other busy states.
		case BluetoothLeProfile.STATE_SCAN:
			mWaitDialog.setCancelable(true);
		case BluetoothLeProfile.STATE_CLOSE:
		case BluetoothLeProfile.STATE_CONNECT:
		case BluetoothLeProfile.STATE_DISCOVERY:
		case BluetoothLeProfile.STATE_INIT:
			// In the process
			int resid = mServiceBle.getStateDescResId(state);
			mWaitDialog.setMessage(getResources().getString(resid));
			mWaitDialog.show();
			break;
		case BluetoothLeProfile.STATE_IDLE:
			// Cancel dialog
			mWaitDialog.cancel();
			break;
		case BluetoothLeProfile.STATE_READY:
			// Remove dialog
			mWaitDialog.cancel();
			// Report success and close
			setResult(1);
			ActivityLogin.this.finish();
			break;
		default:
			break;
		}
		// Recorded for every state, including unknown and unmatched ones, so onSearchClick tests
		// the latest value.
		mState = state;
	}
	
	/* Message send to BLE */
	private void onSearchClick(){
		/* Only at this state */
		if(mState == BluetoothLeProfile.STATE_IDLE || mState == BluetoothLeProfile.STATE_SCAN){
			String number = mNumberEditText.getText().toString();
			/* Verify */
			if(number == null || number.equals("") || mServiceBle == null) return;
			/* Prefix RB */
			String iden = "RB" + number;
			// Typing 123456 sends the string "RB123456" as the message object.
			Message msg = Message.obtain();
			msg.what = BluetoothLeProfile.MSG_FIND;
			msg.obj = iden;
			
			mServiceBle.sendMessage(msg);
			/* Hide failed prompt */
			mFailedPrompt.setVisibility(View.INVISIBLE);
			/* Open progress indicator */
			if(!mWaitDialog.isShowing())
				mWaitDialog.show();
		}
	}
	
	/* Ble service listener */
	private ServiceBle.BluetoothLeProxy mBleProxy = new ServiceBle.BluetoothLeProxy(){
		public void onStateChanged(int oldstate, int newstate){
			ActivityLogin.this.onState(newstate);
		}
		public void onSettingChanged(int setid){}
		public void onWatchModeChanged(int mode){}
		public void onSportsDataUpdated(int id, int data){}
		public void onKeyPress(){}
		public void onNew(int needUpdateFont, int needUpdateSystem){}
		public void onUpdate(int step, int percent){}
		
		public void onScanFailed(){
			// Touches views, so it runs on the UI thread; showing the prompt and dropping the
			// dialog lets the user search again.
			ActivityLogin.this.runOnUiThread(new Runnable(){
				public void run(){
					mFailedPrompt.setVisibility(View.VISIBLE);
					if(mWaitDialog.isShowing())
						mWaitDialog.cancel();
				}
			});
		}
	};
	
	/* Service connection, fetch state from Ble service */
	private ServiceConnection mConn = new ServiceConnection(){
		public void onServiceConnected(ComponentName name, IBinder service){
			mServiceBle = ((ServiceBle.ServiceBleBinder)service).getService();
			mServiceBle.RegisterListener(mBleProxy);
			
			/* One time */
			int state = mServiceBle.getBleState();
			ActivityLogin.this.onState(state);
		}
		
		public void onServiceDisconnected(ComponentName name){
			if(mServiceBle != null) 
				mServiceBle.UnregisterListener(mBleProxy);
			// With the field null, onSearchClick returns without sending.
			mServiceBle = null;
		}
	};
	
	/* Enable search once the number is long enough */
	private TextWatcher mEditWatcher = new TextWatcher(){
		public void afterTextChanged(Editable s){
			// Six characters minimum: "12345" keeps the button disabled and "123456" enables it.
			if(s.length() >= 6)
				mSearchButton.setEnabled(true);
			else
				mSearchButton.setEnabled(false);
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void onTextChanged(CharSequence s, int start, int before, int count){}
	};
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        /* Stay screen on */
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        /* Get controllers */
        mSearchButton = findViewById(R.id.button_login_search);
        mFailedPrompt = findViewById(R.id.textView_login_failed);
        mNumberEditText = findViewById(R.id.editText_login_number);
        
        mFailedPrompt.setVisibility(View.INVISIBLE);
        
        mSearchButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){ 
        		ActivityLogin.this.onSearchClick();
        	}
        });
        
        mNumberEditText.addTextChangedListener(mEditWatcher);
        mSearchButton.setEnabled(false);
        // Wait dialog
        mWaitDialog = new ProgressDialog(this);
        // Shows the service-wait dialog before the bind completes; the first real state replaces
        // its message.
        this.onState(UNKNOWN_STATE);
    	/* Bind watch service */
    	Intent intent = new Intent(this, ServiceBle.class);
        bindService(intent, mConn , Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before unbinding so the proxy stops receiving callbacks for a destroyed
        // screen.
        if(mServiceBle != null)
            mServiceBle.UnregisterListener(mBleProxy);
        unbindService(mConn);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) return true;
        return super.onOptionsItemSelected(item);
    }
}
