/*
 * Runs as a foreground Android service that owns a BluetoothLeProfile and an AncsServer and turns
 * intents passed to onStartCommand (alarm, Bluetooth state, phone call, time changes) into profile
 * messages. Clients bind through ServiceBleBinder and register BluetoothLeProxy listeners, which
 * are handed to the profile as MSG_REGISTER messages; the service's own proxy rewrites the
 * notification text on each state change. When the profile reports STATE_READY, the watch's font
 * and system versions from Settings are compared with those in the local version.txt, and MSG_NEW
 * is sent if the watch is older. DownloadAsyncTask fetches version.txt and, as needed,
 * resource.bin and system.bin into ".d" files, moves them into place, then runs the comparison
 * again.
 */
package com.solsavo.robins;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ServiceBle extends Service {
	public static final String REG_KEY = "Register";
	public static final String UNREG_KEY = "Unregister";
	private static final String INFO_TAG = "com.solsavo.robins";
	private static final int NOTIFICATION_ID = 1;
	/**
	 * Callbacks a listener implements; listeners reach the profile only as message objects through
	 * RegisterListener and UnregisterListener.
	 */
	public interface BluetoothLeProxy {
		void onStateChanged(int oldState, int newState);
		void onUpdate(int step, int percent);
		void onNew(int needUpdateFont, int needUpdateSystem);
		void onKeyPress();
		void onSportsDataUpdated(int id, int data);
		void onWatchModeChanged(int mode);
		void onSettingChanged(int settingId);
		void onScanFailed();
	}
	
	private BluetoothLeProfile mBleProfile;
	private AncsServer mAncsServer;
	private PendingIntent mPendingIntent;
	private SharedPreferences mPreferences;
	private String mWatchName = "";
	/**
	 * Set by checkUpdate and cleared in onPostExecute, so checkUpdate starts no second task while
	 * one is pending.
	 */
	private boolean mIsCheckingUpdate = false;
	/**
	 * Written by the background task: cleared at its start, set by parseVersion, then read to
	 * choose which binaries to download.
	 */
	private boolean mNeedUpdateFont = false;
	private boolean mNeedUpdateSystem = false;
	/**
	 * The service's own listener; only state changes matter here, and every other callback does
	 * nothing.
	 */
	private BluetoothLeProxy mProxy = new BluetoothLeProxy() {
		public void onSettingChanged(int settingId) {}
		public void onWatchModeChanged(int mode) {}
		public void onStateChanged(int state, int newState) {			
			updateMessage(getStateDescResId(newState));
			if (newState == BluetoothLeProfile.STATE_READY)	judgeNewVersion();
		}
		public void onSportsDataUpdated(int id, int data) {}
		public void onUpdate(int step, int percent) {}
		public void onNew(int needUpdateFont, int needUpdateSystem) {}
		public void onKeyPress() {}
		public void onScanFailed() {}
	};	
	private final IBinder mBinder = new ServiceBleBinder();
	
	/**
	 * Filled by refreshLocalVersion from version.txt; while they are 0, no watch version of 0 or
	 * above counts as outdated, so no MSG_NEW is sent.
	 */
	private int mLocalResVer = 0;
	private int mLocalSysVer = 0;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		Intent intentApp = new Intent(this, ActivityMain.class);
		// Tapping the notification opens ActivityMain.
		mPendingIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intentApp, 0);
		
		runAtForeground();
		// The profile starts after the foreground notification and its listener is registered
		// before its first state change, so the notification's text follows every state.
		mBleProfile = new BluetoothLeProfile(this);
		RegisterListener(mProxy);
		mAncsServer = new AncsServer(this, (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE));
		mAncsServer.openServer();
	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Rereads version.txt on every start request, so the comparison uses whatever the last
		// download left in place.
		refreshLocalVersion();
		String cause = intent.getStringExtra("cause");
		if (cause != null) {
			// map the broadcast cause to a profile message id
			int cmdId = -1;
			if (cause.equals(BroadcastReceiverSolsavo.MY_ALARM)) {
				cmdId = BluetoothLeProfile.MSG_TIMER_WAKEUP;
			} else if (cause.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				cmdId = BluetoothLeProfile.MSG_BLE_STATE;
			} else if (cause.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				cmdId = BluetoothLeProfile.MSG_PHONE_CALL;
			} else if (cause.equals(Intent.ACTION_TIME_CHANGED) || cause.equals(Intent.ACTION_DATE_CHANGED) || cause.equals(Intent.ACTION_TIMEZONE_CHANGED)){
				cmdId = BluetoothLeProfile.MSG_DATE_CHG;
			}
			if (cmdId != -1) {
				if (cmdId == BluetoothLeProfile.MSG_PHONE_CALL) {
					Message msg = Message.obtain();
					msg.what = BluetoothLeProfile.MSG_PHONE_CALL;
					// Only CALL_STATE_RINGING counts as an incoming call; any other state, or a
					// missing "calling" extra, defaults to idle and cancels the call on both the
					// profile and the ANCS server.
					if (intent.getIntExtra("calling", TelephonyManager.CALL_STATE_IDLE) == TelephonyManager.CALL_STATE_RINGING) {
						String contact = intent.getStringExtra("contact");
						// A missing contact becomes a single space, so msg.obj is never null and
						// differs from the empty string that signals the end of a call.
						if (contact == null) contact = " ";
						 msg.obj = contact;
						mAncsServer.incomeCalling(contact);
					} else {
						msg.obj = "";
						mAncsServer.cancelCalling();
					}
					mBleProfile.SendMessage(msg);
				} else {
					// Date and time changes go to the ANCS server as well as the profile.
					if (cmdId == BluetoothLeProfile.MSG_DATE_CHG) mAncsServer.notifyTimeChanged();
					mBleProfile.SendEmptyMessage(cmdId);
				}
			}
		}
		// START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Registration takes effect only when the profile handles the message; calls made before
	 * mBleProfile exists are dropped, which is why onCreate creates the profile first.
	 */
	public void RegisterListener(BluetoothLeProxy proxy) {
		if (proxy != null) {
			Message msg = Message.obtain();
			msg.what = BluetoothLeProfile.MSG_REGISTER;
			msg.obj = proxy;
			if (mBleProfile != null) 
				mBleProfile.SendMessage(msg);
		}
	}
	
	public void UnregisterListener(BluetoothLeProxy proxy) {
		if (proxy != null) {
			Message msg = Message.obtain();
			msg.what = BluetoothLeProfile.MSG_UNREGISTER;
			msg.obj = proxy;
			if (mBleProfile != null) 
				mBleProfile.SendMessage(msg);
		}
	}
	
	public int getBleState() {
		return mBleProfile.getState();
	}
	
	public int getWatchMode() {
		return mBleProfile.getWatchMode();
	}
	
	public String getSavedWatchName() {
		return mBleProfile.readWatchName();
	}
	
	/**
	 * Maps a profile state index to a notification string; two consecutive states share
	 * service_ble_connect. Index 6 gives service_ble_ready, and a state below 0 or at or above
	 * STATE_MAX gives -1.
	 */
	public int getStateDescResId(int state) {
		int resIds[] = {
			R.string.service_ble_close,
			R.string.service_ble_idle,
			R.string.service_ble_scan,
			R.string.service_ble_connect,
			R.string.service_ble_connect,
			R.string.service_ble_init,
			R.string.service_ble_ready};
		return state < 0 || state >= BluetoothLeProfile.STATE_MAX ? -1 : resIds[state];
	}
	
	public Settings getSettings() {
		return mBleProfile.getSettings();
	}
	
	public void sendMessage(Message msg) {
		if (mBleProfile != null) 
			mBleProfile.SendMessage(msg);
	}
	
	public void checkUpdate() {
		if (!mIsCheckingUpdate) {	
			Log.i(INFO_TAG, "start check update...");
			mIsCheckingUpdate = true;
			new DownloadAsyncTask().execute();
		}
	}
	
	public class ServiceBleBinder extends Binder {
		public ServiceBle getService(){
			return ServiceBle.this;
		}
	};
	
	/**
	 * Runs from onPostExecute after a successful task; the comparison is repeated only if the
	 * watch is already ready, otherwise it waits for the next READY state seen by the proxy.
	 */
	public void onDownloadSuccess() {
		refreshLocalVersion();
		if (getBleState() == BluetoothLeProfile.STATE_READY) 
			judgeNewVersion();
	}
	
	private void refreshLocalVersion() {
		try {
			// If the file is missing or unreadable, the exception is only logged and the previous
			// versions stay in place.
			InputStream isLocal = openFileInput(DownloadAsyncTask.FN_VERSION_TXT);
			VersionParse vpLocal = new VersionParse(isLocal);
			vpLocal.parse();						
			mLocalResVer = vpLocal.getResourceVersion();
			mLocalSysVer = vpLocal.getSystemVersion();
			isLocal.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A part is flagged only when the watch's version is strictly lower: watch system 3, resource
	 * 5 against local 4, 5 sends arg1=0 and arg2=1. Nothing is sent when Settings is null or
	 * neither part is older.
	 */
	public void judgeNewVersion() {
		Settings settings = getSettings();
		if (settings != null) {
			int watchResVer = settings.getSettings(Settings.FONT_VERSION);
			int watchSysVer = settings.getSettings(Settings.SOFT_VERSION);
			boolean needUpdateResource = false;
			boolean needUpdateSystem = false;
			Log.i(INFO_TAG, "watchVersion is " + watchSysVer + "," + watchResVer);
			Log.i(INFO_TAG, "localVersion is " + mLocalSysVer + "," + mLocalResVer);
			if (watchResVer < mLocalResVer) 
				needUpdateResource = true;
			if (watchSysVer < mLocalSysVer) 
				needUpdateSystem = true;
			if (needUpdateSystem || needUpdateResource) {
				Message msg = Message.obtain();
				msg.what = BluetoothLeProfile.MSG_NEW;
				msg.arg1 = needUpdateResource ? 1 : 0;
				msg.arg2 = needUpdateSystem ? 1 : 0;
				mBleProfile.SendMessage(msg);
			}
		}
	}
	
	public class DownloadAsyncTask extends AsyncTask<Void, Void, Integer> {
		public final static String FN_RESOURCE_BIN = "resource.bin";
		public final static String FN_SYSTEM_BIN = "system.bin";
		public final static String FN_VERSION_TXT = "version.txt";
		private static final String DownloadUrlPath =  "http://updates.example/firmware/";
		
		@Override
		protected Integer doInBackground(Void... params) {
			boolean ret = true;
			mNeedUpdateSystem = false;
			mNeedUpdateFont = false;
			ret = downloadFile(FN_VERSION_TXT);
			if (ret) {
				parseVersion();
				if (mNeedUpdateFont) {
					ret = downloadFile(FN_RESOURCE_BIN);
					if (ret) renameDownloadFile(FN_RESOURCE_BIN);
				}
				if (mNeedUpdateSystem) {
					// The system binary is still attempted when the resource download failed.
					if (downloadFile(FN_SYSTEM_BIN)) renameDownloadFile(FN_SYSTEM_BIN);
					else ret = false;
				}
				if (ret) {
					if (mNeedUpdateFont || mNeedUpdateSystem) {
						renameDownloadFile(FN_VERSION_TXT);
					}
				}
			}

			return ret ? 1 : 0;
		}
	
		@Override
		protected void onPostExecute(Integer result) {
			// Cleared whatever the result, so a later checkUpdate can retry.
			mIsCheckingUpdate = false;
			if (result == 1) {
				onDownloadSuccess();
			}
		}
		
		// replaces the file with its downloaded ".d" copy, if there is one
		private void renameDownloadFile(String fn) {
			File fnew = new File(getFilesDir().getAbsolutePath() + "/" + fn);
			File fdown = new File(getFilesDir().getAbsolutePath() + "/" + fn + ".d");
			if (fdown.exists()) {
				if (fnew.exists()) fnew.delete();
				fdown.renameTo(fnew);
			}
		}
		
		/**
		 * Streams the URL into "<filename>.d" in private storage in 1 KB chunks, so the live file
		 * is untouched until renameDownloadFile; any exception is logged and yields false.
		 */
		private boolean downloadFile(String filename) {
			boolean ret = false;
			try {
				Log.i(INFO_TAG, "Download " + filename + " ...");
				URL url = new URL(DownloadUrlPath + filename);
				try (InputStream is = url.openStream();
						OutputStream os = openFileOutput(filename + ".d", Context.MODE_PRIVATE)) {
					byte[] b = new byte[1024];
					int num, total = 0;
					// The loop stops when read returns -1 at end of stream, or 0.
					while((num = is.read(b)) > 0) {
						os.write(b, 0, num);
						total += num;
					}
					Log.i(INFO_TAG, "Download " + filename + " " + total + " bytes");
				}
				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
		
		private void parseVersion() {
			// Both flags start true, so when no local version.txt can be opened or parsed both
			// binaries are fetched; once it parses they are cleared and set only where the
			// download is strictly newer, e.g. local resource 2 against downloaded 3 sets
			// mNeedUpdateFont.
			mNeedUpdateSystem = mNeedUpdateFont = true;
			try {
				InputStream isLocal = openFileInput(FN_VERSION_TXT);
				VersionParse vpLocal = new VersionParse(isLocal);
				vpLocal.parse();			
				
				mNeedUpdateSystem = mNeedUpdateFont = false;
				
				InputStream isDown = openFileInput(FN_VERSION_TXT + ".d");
				VersionParse vpDown = new VersionParse(isDown);
				vpDown.parse();			
							
				if (vpLocal.getResourceVersion() < vpDown.getResourceVersion()) {
					mNeedUpdateFont = true;
				} else {
					Log.i(INFO_TAG, "Resource version is newest!!!");
				}
				if (vpLocal.getSystemVersion() < vpDown.getSystemVersion()) {
					mNeedUpdateSystem = true;
				} else {
					Log.i(INFO_TAG, "System version is newest!!!");
				}
				isLocal.close();
				isDown.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}		
		}
	}
	
    @SuppressLint("NewApi")
	private Notification buildNotifyMessage(String msg) {
		String notificationTitle = getResources().getString(R.string.service_foreground_title);
		Notification.Builder builder = new Notification.Builder(this);
		builder.setContentTitle(notificationTitle);
		if (!msg.equals("")) {
			builder.setContentText(msg);
		}
		builder.setSmallIcon(R.drawable.fore_grd_icon);
		builder.setTicker(getResources().getString(R.string.service_foreground_ticker));
		builder.setContentIntent(mPendingIntent);
		builder.setOngoing(true);
		return builder.build();
	}
	
	private void runAtForeground() {
		Notification notification = buildNotifyMessage("");
		// updateMessage reuses NOTIFICATION_ID, so each state update replaces this foreground
		// notification rather than adding another.
		startForeground(NOTIFICATION_ID, notification);
	}
	
	private void updateMessage(int descResId) {
		String message = getResources().getString(descResId);
		Notification notification = buildNotifyMessage(message);
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
