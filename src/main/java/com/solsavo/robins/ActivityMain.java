/*
 * Main screen that starts and binds the BLE service, shows live step, time, distance and
 * heart-rate values from the watch, and keeps a map centered on the phone's location. Service
 * state changes reach doAtBleState. The ready state closes the connect wait dialog, and any other
 * state opens the login screen for a result once. If the login result is anything other than 1,
 * this screen finishes. Watch modes are tracked in mWatchMode: the photo menu item asks the
 * service to switch the watch into remote mode, and the photo screen opens when that mode is
 * reported. The map and location updates follow the activity's create, pause, resume, save and
 * destroy calls.
 */
package com.solsavo.robins;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.LatLng;

public class ActivityMain extends Activity implements AMapLocationListener , LocationSource{
	
	/* Activity cause */
	public static final String TO_CONNECT_CAUSE = "com.solsavo.robins.to.connnect";
	/**
	 * Sent as the "cause" extra when onCreate starts the service.
	 */
	public static final String ACTIVITY_MAIN_CAUSE = "com.solsavo.robins.activity.main";
	/* Ble service */
	private ServiceBle mServiceBle = null;
	/* Debug tag */
	private static final String INFO_TAG = "com.solsavo.robins";
	/* Controller in main interface */
	private ProgressDialog mWaitDialog;
	private ProgressDialog mModeWaitDlg;
	private ViewParameter mParamGroupView;
	/* Map view */
	private MapView mMapView;
	private AMap mAMap;
	/* Location */
	private LocationManagerProxy mLocationMgr;
	private LocationSource.OnLocationChangedListener mLocationListener;
	/* Running data */
	private int mSteps = 0;
	private int mSeconds = 0;
	private int mDistance = 0;
	/* Watch in different mode, -1 is unknown */
	private int mWatchMode = -1;
	/**
	 * Keeps the login screen from being launched again while it is open; onActivityResult clears
	 * it.
	 */
	private boolean mHasOpenLogin = false;
	
	/* Service state did change */
	private ServiceBle.BluetoothLeProxy mBleProxy = new ServiceBle.BluetoothLeProxy(){
		public void onStateChanged(int oldstate , final int newstate){
			ActivityMain.this.runOnUiThread(new Runnable(){
				public void run(){
					doAtBleState(newstate);
				}
			});
		}
		public void onNew(int needUpdateFont, int needUpdateSystem){}
		public void onUpdate(int step, int percent){}
		public void onScanFailed(){}
		public void onSettingChanged(int setid){}
		public void onWatchModeChanged(int mode){
			// Every reported mode is stored for the photo menu's switch. Reaching remote mode also
			// closes the mode wait dialog through enterPhotoActivity.
			mWatchMode = mode;
			// When enter photo mode, start photo activity immediately
			if(mWatchMode == BluetoothLeProfile.WM_REMOTE)
				enterPhotoActivity();
		} 
		public void onKeyPress(){}
		public void onSportsDataUpdated(final int id, final int data){
			ActivityMain.this.runOnUiThread(new Runnable(){
				public void run(){
					/* Steps */
					if(id == BluetoothLeProfile.RT_STEP){
						/* Update to group view */
						mSteps = data;
						mParamGroupView.setSteps(mSteps);
						/* Update distance from step length */
						if(mServiceBle != null){
							Settings si = mServiceBle.getSettings();
							if(si != null){
								int dist = si.getSettings(Settings.STEP_DISTANCE);
								// Distance is steps times the STEP_DISTANCE setting divided by
								// 100, truncated: 1000 steps with a setting of 70 give 700.
								// Without a service or settings, the distance keeps its last
								// value.
								mDistance = mSteps * dist / 100;
								mParamGroupView.setDistance(mDistance);
							}
						}
					}
					/* Seconds */
					if(id == BluetoothLeProfile.RT_SEC){
						mSeconds = data;
						mParamGroupView.setTime(mSeconds);
						// Speed is refreshed only once elapsed seconds are nonzero; a zero report
						// updates the time alone.
						if(mSeconds != 0)
							mParamGroupView.setSpeed();
					}
					/* Heart rate */
					if(id == BluetoothLeProfile.RT_HRM){
						mParamGroupView.setHr(data);
					}
				}
			});
		}
	};
	
	/* Service connection, fetch state from Ble service */
	private ServiceConnection mConn = new ServiceConnection(){
		public void onServiceConnected(ComponentName name, IBinder service){
			mServiceBle = ((ServiceBle.ServiceBleBinder)service).getService();
			mServiceBle.RegisterListener(mBleProxy);
			// The mode is read before the state is handled, so the photo check below and the menu
			// see the current mode.
			mWatchMode = mServiceBle.getWatchMode();
			/* One time */
			int state = mServiceBle.getBleState();
			doAtBleState(state);
			/* Check update */
			mServiceBle.checkUpdate();
			/* Start enter photo activity */
			if(mWatchMode == BluetoothLeProfile.WM_REMOTE)
				enterPhotoActivity();
			else
				closeEnterModeDialog();
		}
		public void onServiceDisconnected(ComponentName name){
			if(mServiceBle != null) 
				mServiceBle.UnregisterListener(mBleProxy);
			mServiceBle = null;
		}
	};
	/* Do according to state */
	private void doAtBleState(int state){
		/* Close wait dialog upon validated */
		if(state == BluetoothLeProfile.STATE_READY){	
			// The ready state only closes the connect dialog and never opens login.
			if(mWaitDialog.isShowing())
				mWaitDialog.cancel();
			return;
		}
		/* Jump to login interface */
		if(mServiceBle != null && !mHasOpenLogin){
			runOnUiThread(new Runnable(){
				public void run(){
					Intent intent = new Intent(ActivityMain.this, ActivityLogin.class);
					ActivityMain.this.startActivityForResult(intent, 1);
					mHasOpenLogin = true;
				}
			});
		}
	}
	
	/* Enter photo mode wait dialog and close it */
	private void showEnterModeDialog(){
		// Does nothing if the dialog has not been created.
		if(mModeWaitDlg != null){
			mModeWaitDlg.show();
			mModeWaitDlg.setCancelable(false);
			mModeWaitDlg.setMessage(this.getResources().getString(R.string.photo_enter_mode_wait));
		}
	}
	private void closeEnterModeDialog(){
		if(mModeWaitDlg != null && mModeWaitDlg.isShowing())
			mModeWaitDlg.cancel();
	}
	/**
	 * Called both at service connect and from the mode callback; the mode dialog is closed before
	 * the photo screen starts.
	 */
	private void enterPhotoActivity(){
		closeEnterModeDialog();
		Intent intent = new Intent(this, ActivityPhoto.class);
		startActivity(intent);
	}
	
	/* On create and on destroy */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.setTitle(R.string.main_title);
        /* Stay screen on */
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
    	/* Group view */
        mParamGroupView = findViewById(R.id.view_parameter);
        
        mMapView = findViewById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);
        
        initMaps();
        
    	/* Start watch service */
    	Intent scannerIntent = new Intent(this, ServiceBle.class);
    	// The service is started as well as bound, so it keeps running after this screen unbinds,
    	// until it is stopped.
    	scannerIntent.putExtra("cause", ActivityMain.ACTIVITY_MAIN_CAUSE);
    	startService(scannerIntent);
    	
    	/* Bind watch service */
    	Intent intent = new Intent(this, ServiceBle.class);
    	bindService(intent, mConn , Context.BIND_AUTO_CREATE);
    	
    	/* Enter mode dialog */
		mModeWaitDlg = new ProgressDialog(this);
    	
    	/* Connect wait dialog */
    	mWaitDialog = new ProgressDialog(this);
    	// Non-cancelable; only a ready state in doAtBleState closes it.
    	mWaitDialog.show();
    	mWaitDialog.setCancelable(false);
    	mWaitDialog.setMessage(getResources().getString(R.string.service_wait));
    }
	@Override
	protected void onPause(){
		super.onPause();
		mMapView.onPause();
		// Location updates stop while paused; deactivate destroys the manager, so activate builds
		// a new one on resume.
		deactivate();
	}
	@Override
	protected void onResume(){
		super.onResume();
		mMapView.onResume();
		activate(mLocationListener);
		mAMap.setMyLocationEnabled(true);
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
    	if(mServiceBle != null)
    		mServiceBle.UnregisterListener(mBleProxy);
    	// Unregisters before unbinding so mode and data callbacks stop reaching this screen.
    	unbindService(mConn);
    	mWaitDialog.dismiss();
	
		mMapView.onDestroy();
	}
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
    /* Activity result */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	/* Login activity */
    	if(requestCode == 1){
    		// Clearing the flag lets a later non-ready state open login again. The login screen
    		// sets result 1 on ready; backing out or any other result ends this screen.
    		mHasOpenLogin = false;
    		if(resultCode != 1)
    			ActivityMain.this.finish();
    	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /* Item id that was clicked on */
    	int id = item.getItemId();
    	/* Setting */
        if (id == R.id.action_settings){
        	Intent intent = new Intent(this, ActivitySetting.class);
        	startActivity(intent);
        	return true;
        }
        /* Enter into photo mode */
        if(id == R.id.action_photo){
        	// With the mode unknown, the tap is consumed but nothing is sent.
        	if(mWatchMode == -1) return true;
        	
        	switch(mWatchMode){
	        	case BluetoothLeProfile.WM_NORMAL:
	        	case BluetoothLeProfile.WM_REMOTE:
	        	case BluetoothLeProfile.WM_MISSED:
	        	case BluetoothLeProfile.WM_CALLING:
	        	case BluetoothLeProfile.WM_STANDBY:
	        		if(mServiceBle != null){
		        		Message msg = Message.obtain();
		        		msg.what = BluetoothLeProfile.MSG_MODE;
		        		// Asks the watch for remote mode; the dialog stays up until
		        		// onWatchModeChanged reports WM_REMOTE and opens the photo screen.
		        		msg.arg1 = BluetoothLeProfile.WM_REMOTE;
		        		mServiceBle.sendMessage(msg);
		        		
		        		showEnterModeDialog();
	        		}
	        		break;
	        	// Update, sport and charge modes refuse the switch: only a toast is shown and no
	        	// message is sent.
	        	case BluetoothLeProfile.WM_UPDATE:
	        	case BluetoothLeProfile.WM_SPORT:
	        	case BluetoothLeProfile.WM_CHARGE:
	        		{
	        			/* Can't enter */
	        			Toast toast = Toast.makeText(this, this.getResources()
	        					.getString(R.string.photo_enter_mode_fail), Toast.LENGTH_SHORT);
	        			toast.show();
	        		}
	        		break;
	        	default:
	        		break;
        	}
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /* Initialize map */
    private void initMaps(){
    	mAMap = mMapView.getMap();
    	mAMap.setLocationSource(this);
    	mAMap.setOnMyLocationChangeListener(mOnMyLocationChanged);
    	
    	UiSettings settings = mAMap.getUiSettings();
    	if(settings != null){
    		settings.setMyLocationButtonEnabled(true);
    		settings.setScaleControlsEnabled(true);
    		// With zoom and scroll gestures off and the camera recentered on each fix, the map
    		// stays at zoom 18 around the current position.
    		settings.setZoomGesturesEnabled(false); // Disable zoom gestures
    		settings.setScrollGesturesEnabled(false); // Disable scroll gestures
    		settings.setCompassEnabled(true);
    	}
    	mAMap.setMyLocationEnabled(true);
    	/* Zoom camera */
    	mAMap.moveCamera(CameraUpdateFactory.zoomTo(18));
    }
    /* Location source listener */
    private LatLng mLastPosition = null;
    private AMap.OnMyLocationChangeListener mOnMyLocationChanged = new AMap.OnMyLocationChangeListener(){
    	public void onMyLocationChange(Location location){
    		LatLng currLatlng = new LatLng(location.getLatitude(), location.getLongitude());
    		// changeLatLng moves the center only, keeping the current zoom.
    		mAMap.moveCamera(CameraUpdateFactory.changeLatLng(currLatlng));
    	}
    };

	/**
	 * These plain Android location callbacks are left empty; only the AMapLocation overload acts.
	 */
	@Override
	public void onLocationChanged(Location location) {}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
    
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A fix is forwarded only with error code 0 and accuracy under 100, so an accuracy of 150
		// is dropped. The map's listener comes from activate.
		if(amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0
            	&& amapLocation.getAccuracy() < 100){
			if (mLocationListener != null && amapLocation != null) {
				mLocationListener.onLocationChanged(amapLocation);// display the latest location on the map
            }
		}
	}

	@Override
	public void activate(OnLocationChangedListener listener) {
		mLocationListener = listener;
		// The manager is created once per activation, with this activity as the AMap location
		// listener and GPS enabled.
		if(mLocationMgr == null){
			mLocationMgr = LocationManagerProxy.getInstance(this);
			//Set IAmapLocationListener, the second parameter is the time of Location refresh, Unit: millisecond
			//The third parameter is the distance of Location refresh, Unit: meter
			mLocationMgr.requestLocationData("lbs", 1000, 10, this);
			mLocationMgr.setGpsEnable(true);
		}
	}

	@Override
	public void deactivate() {
		// Clears the listener, stops updates and destroys the manager; nulling it lets the next
		// activate create a fresh one.
		mLocationListener = null;
        if (mLocationMgr != null) {
        	mLocationMgr.removeUpdates(this);
            mLocationMgr.destory();
        }
        mLocationMgr = null;
	}
}
