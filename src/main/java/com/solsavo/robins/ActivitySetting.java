/*
 * Shows settings in a ListView backed by SettingsAdapter, loaded from the bound ServiceBle once
 * its BLE state is ready; any other state finishes the screen. Row clicks dispatch by row type:
 * switches toggle at once, while combo and number rows open ActivitySettingCommbo or
 * ActivitySettingNumber with the list position as request code, and onActivityResult turns their
 * answer into a setting request. Each request goes out as MSG_SETTINGS and blocks input with a
 * dialog until the service reports onSettingChanged. Update flags from onNew and progress from
 * onUpdate are passed to the adapter for display.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class ActivitySetting extends Activity {
	private static final String INFO_TAG= "com.solsavo.robins";
	private SettingsAdapter mAdapter=new SettingsAdapter();
	private ListView mListSettings;
	private Settings mSettings=null;
	/**
	 * Update flags last reported by onNew; a value of 1 in either marks the settings new, and both
	 * are sent with MSG_UPDATE.
	 */
	private int mNeedUpdateFont=0;
	private int mNeedUpdateSystem=0;
	private ProgressDialog mWaitDialog;
	private ProgressDialog mSettingWaitDlg;
	
	private ServiceBle mServiceBle=null;
	/**
	 * Last step and percent given to the adapter, kept so repeated onUpdate values cause no
	 * redraw.
	 */
	private int mUpStep=0;
	private int mPercent=0;
	
	private ServiceConnection mConn=new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceBle=((ServiceBle.ServiceBleBinder)service).getService();
			mServiceBle.RegisterListener(mBleProxy);
			// doAtBleState then either finishes or loads the settings for the current state.
			mServiceBle.judgeNewVersion();
			int state=mServiceBle.getBleState();
			doAtBleState(state);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (mServiceBle!=null){
				mServiceBle.UnregisterListener(mBleProxy);
			}
			mServiceBle=null;
		}
	};

	/**
	 * Opens the choice screen with the setting id and its current value; the list position is the
	 * request code, which onActivityResult maps back to the row.
	 */
	private void onCommboClick(View v,int position){
		if (mSettings!=null){
			int id=mAdapter.getSettingsId(position);
			int vcurr=mSettings.getSettings(id);
			
			Intent intent=new Intent(ActivitySetting.this,ActivitySettingCommbo.class);
			Bundle data=new Bundle();
			data.putInt("id", id);
			data.putInt("value", vcurr);
			intent.putExtras(data);
			startActivityForResult(intent,position);
		}
	}
	
	private void onSwitchClick(View v,int position){
		if (mSettings!=null&&mServiceBle!=null){
			int id=mAdapter.getSettingsId(position);
			int vcurr=mSettings.getSettings(id);
			// Any nonzero value toggles to 0 and 0 toggles to 1, so 2 becomes 0.
			if (vcurr==0){
				vcurr=1;
			}else{
				vcurr=0;
			}
			requestSetSetting(id,vcurr);
		}
	}
	
	/**
	 * Sends the id as arg1 and the value as arg2, then keeps the wait dialog up until
	 * onSettingChanged closes it.
	 */
	private void requestSetSetting(int id,int value){
		Message msg=Message.obtain();
		msg.what=BluetoothLeProfile.MSG_SETTINGS;
		msg.arg1=id;
		msg.arg2=value;
		mServiceBle.sendMessage(msg);
		showSettingWaitDialog();
	}
	
	private void onNumberClick(View v,int position){
		if (mSettings!=null){
			int id=mAdapter.getSettingsId(position);
			int vcurr=mSettings.getSettings(id);
			Intent intent=new Intent(ActivitySetting.this,ActivitySettingNumber.class);
			Bundle data=new Bundle();
			data.putInt("id", id);
			data.putInt("value", vcurr);
			intent.putExtras(data);
			startActivityForResult(intent,position);
		}
	}
	
	private void onButtonClick(View v,int position){
		if (mSettings!=null){
			int id=mAdapter.getSettingsId(position);
			// Logout sends MSG_LOGOUT and closes the screen without waiting for an answer.
			if (id==Settings.LOGOUT&&mServiceBle!=null){
				Message msg=Message.obtain();
				msg.what=BluetoothLeProfile.MSG_LOGOUT;
				mServiceBle.sendMessage(msg);
				finish();
			}
			if (id==Settings.SOFT_VERSION&&mServiceBle!=null){
				TextView title=v.findViewById(R.id.textView_settings_title);
				// The version row requests an update only while its title view is enabled, passing
				// both onNew flags.
				if (title.isEnabled()){
					Message msg=Message.obtain();
					msg.what=BluetoothLeProfile.MSG_UPDATE;
				    msg.arg1=mNeedUpdateFont;
					msg.arg2=mNeedUpdateSystem;
					mServiceBle.sendMessage(msg);
				}
			}
		}
	}
	
	private void doAtBleState(int state){
		// Runs on connect and on each state change; a ready state dismisses the startup dialog and
		// reloads the settings from the service.
		if (state!=BluetoothLeProfile.STATE_READY){
			finish();
		}else{
			mWaitDialog.cancel();
			mSettings=mServiceBle.getSettings();
			if (mSettings!=null){
				mAdapter.setSettings(mSettings);
				// Loading marks the settings new when either update flag from onNew is 1.
				mSettings.setNew(mNeedUpdateFont==1||mNeedUpdateSystem==1);
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private ServiceBle.BluetoothLeProxy mBleProxy=new ServiceBle.BluetoothLeProxy(){
		@Override
		public void onStateChanged(final int oldState, final int newState) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					doAtBleState(newState);
				}
			});
		}
		
		@Override
		public void onSettingChanged(final int setid){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					ActivitySetting.this.onSettingChanged(setid);
				}
			});
		}
		
		@Override
		public void onNew(final int needUpdateFont, final int needUpdateSystem) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Log.i(INFO_TAG, "ActivitySetting onNew "+needUpdateFont+","+needUpdateSystem);
					mNeedUpdateFont=needUpdateFont;
					mNeedUpdateSystem=needUpdateSystem;
					if (mSettings!=null){
						if (mNeedUpdateFont==1
							||mNeedUpdateSystem==1){
							mSettings.setNew(true);
						}else{
							mSettings.setNew(false);
						}
					}
					
					mAdapter.notifyDataSetChanged();
				}
			});
			
		}

		@Override
		public void onUpdate(final int step, final int percent) {
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (mAdapter!=null &&
						(mPercent!=percent||mUpStep!=step)){
						mUpStep=step;
						mPercent=percent;
						mAdapter.setUpdate(step,percent);
						mAdapter.notifyDataSetChanged();
					}
				}
			});
			
		}

		@Override
		public void onKeyPress() {
		}

		@Override
		public void onWatchModeChanged(int mode) {
		}

		@Override
		public void onSportsDataUpdated(int id, int data) {
			
		}

		@Override
		public void onScanFailed() {
			
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mListSettings=findViewById(R.id.list_settings);
		mAdapter.setContext(this);
		mListSettings.setAdapter(mAdapter);
		mListSettings.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long rowId) {
				int type=mAdapter.getSettingsType(position);
				switch(type){
				case SettingsAdapter.TYPE_COMMBO:onCommboClick(v, position);break;
				case SettingsAdapter.TYPE_SWITCH:onSwitchClick(v, position);break;
				case SettingsAdapter.TYPE_NUMBER:onNumberClick(v, position);break;
				case SettingsAdapter.TYPE_BUTTON:onButtonClick(v, position);break;
				}
			}
		});
		
		Intent intent=new Intent(this,ServiceBle.class);
		bindService(intent,mConn,Context.BIND_AUTO_CREATE);
		
		mSettingWaitDlg=new ProgressDialog(this);
		mWaitDialog = new ProgressDialog(this);
		// ServiceConnection callbacks arrive on the main thread after onCreate returns, so
		// mWaitDialog exists before doAtBleState cancels it.
		mWaitDialog.show();
		mWaitDialog.setCancelable(false);
		mWaitDialog.setMessage(getResources().getString(R.string.service_wait));
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data){
		// Result code 1 is what ActivitySettingNumber sets on OK; any other result leaves the
		// setting unchanged.
		if(resultCode==1&&data!=null){
			int listIndex=requestCode;
			int id=mAdapter.getSettingsId(listIndex);
			// A position whose id is -1 sends nothing.
			if (id!=-1){
				Bundle bdata=data.getExtras();
				if (mAdapter.getSettingsType(listIndex)==SettingsAdapter.TYPE_COMMBO){
					int checked=bdata.getInt("checked");
					// A checked value of -1 sends nothing.
					if (checked!=-1){
						requestSetSetting(id,checked);
					}
				}else
				if (mAdapter.getSettingsType(listIndex)==SettingsAdapter.TYPE_NUMBER){
					int number=bdata.getInt("number");
					requestSetSetting(id,number);
				}
			}
		}
	}
	
	@Override
	public void onDestroy(){
		if (mServiceBle!=null)
			mServiceBle.UnregisterListener(mBleProxy);
		unbindService(mConn);
		// Both dialogs are dismissed so they do not outlive the activity window.
		mWaitDialog.dismiss();
		mSettingWaitDlg.dismiss();
		super.onDestroy();
	}
	
	private void showSettingWaitDialog(){
		if (mSettingWaitDlg!=null){
			mSettingWaitDlg.show();
			mSettingWaitDlg.setCancelable(false);
			mSettingWaitDlg.setMessage(getResources().getString(R.string.service_ble_setting));
		}
	}
	private void closeSettingWaitDialog(){
		if (mSettingWaitDlg!=null){
			mSettingWaitDlg.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void onSettingChanged(int setid){
		// Any setting change redraws the list and closes the wait dialog, whichever id arrived.
		mAdapter.notifyDataSetChanged();
		closeSettingWaitDialog();
	}
}
