/*
 * Runs a portrait camera screen whose shutter is a key press reported by the bound ServiceBle,
 * while screen taps refocus. The surface callbacks open and release the camera, and isPreview,
 * mCamera and mTempPictureData hold the shared state. A shot stops the preview and keeps its JPEG
 * bytes until OK saves them under DCIM or Cancel drops them; either way backPreview restarts the
 * preview. The activity finishes when the service reports a BLE state other than ready or a watch
 * mode other than WM_REMOTE, and the back key asks the service for WM_NORMAL instead of closing
 * directly.
 */
package com.solsavo.robins;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ActivityPhoto extends Activity {
	private static final String INFO_TAG= "com.solsavo.robins";
	
	
	/**
	 * True only while the preview runs; takePicture, onTouchEvent and releaseCamera check it
	 * before calling into mCamera.
	 */
	private boolean isPreview=false;
	private Camera mCamera;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ImageButton mImgBtnCamera;
	/**
	 * Index of the camera to open, from 0 up to Camera.getNumberOfCameras()-1, advanced by
	 * switchCamera.
	 */
	private int mCameraNo=0;
	private int mWatchMode;
	private Button mButtonOK;
	private Button mButtonCancel;
	private TextView mTextPrompt;
	private Point mScreenSize;
	

	/**
	 * JPEG bytes of the last shot, held from onPictureTaken until savePicture or backPreview; null
	 * when no shot waits.
	 */
	private byte[] mTempPictureData=null;
	
	private ServiceBle.BluetoothLeProxy mBleProxy=new ServiceBle.BluetoothLeProxy(){

		@Override
		public void onStateChanged(int oldState, int newState) {
			// Service callbacks are moved to the UI thread before acting on the activity.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					if (newState!=BluetoothLeProfile.STATE_READY){
						finish();
					}
				}
				
			});
			
		}

		@Override
		public void onWatchModeChanged(int mode) {
			mWatchMode=mode;
			if (mWatchMode!=BluetoothLeProfile.WM_REMOTE){
				finish();
			}
		}

		@Override
		public void onNew(int needUpdateFont, int needUpdateSystem) {
			
		}

		@Override
		public void onUpdate(int step, int percent) {
			
		}

		@Override
		public void onKeyPress() {
			// takePicture runs on the UI thread because it uses the camera and the isPreview flag
			// that the view handlers also use.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					takePicture();
				}
				
			});
		}

		@Override
		public void onSportsDataUpdated(int id, int data) {
			
		}

		@Override
		public void onSettingChanged(int setid) {
			
		}

		@Override
		public void onScanFailed() {
			
		}
	};
	
	private ServiceBle mServiceBle=null;
	private ServiceConnection mConn=new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceBle=((ServiceBle.ServiceBleBinder)service).getService();
			// The listener is registered before the state check, so a later state change also
			// reaches onStateChanged.
			mServiceBle.RegisterListener(mBleProxy);
			if (mServiceBle.getBleState()!=BluetoothLeProfile.STATE_READY){
				finish();
			}
			// Once bound, the prompt string resource is sent to the service under MSG_RMT_DSP.
			Message msg=Message.obtain();
			msg.what=BluetoothLeProfile.MSG_RMT_DSP;
			msg.obj=getResources().getString(R.string.photo_watch_prompt_chinese);
			mServiceBle.sendMessage(msg);
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBle=null;
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		boolean ret=false;
		// The back key is always consumed; with the service bound it only requests WM_NORMAL, and
		// the screen closes only if onWatchModeChanged or onStateChanged later finishes it.
		// Without a bound service the press does nothing.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			if (mServiceBle!=null){
				Message msg=Message.obtain();
				msg.what=BluetoothLeProfile.MSG_MODE;
				msg.arg1=BluetoothLeProfile.WM_NORMAL;
				mServiceBle.sendMessage(msg);
			}
			ret=true;
		}else{
			ret=super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// releaseCamera may run again after surfaceDestroyed already ran it; it then finds mCamera
		// null and isPreview false and does nothing.
		releaseCamera();
		if (mServiceBle!=null){
			mServiceBle.UnregisterListener(mBleProxy);
			mServiceBle=null;
		}
		// The listener is removed before unbinding so the service stops calling back into the
		// destroyed activity.
		unbindService(mConn);
	}
	
	private void takePicture(){
		if (mCamera!=null){
			// A press is ignored while a shot is taken or awaits OK or Cancel, because isPreview
			// is cleared here until backPreview.
			if (isPreview){
				isPreview=false;
				mCamera.takePicture(null, null, mJpegCallback);
			}
		}
	}
	
	/**
	 * Logs the supported flash modes, picture sizes, preview sizes and fps ranges under INFO_TAG;
	 * param is only read.
	 */
	private void displayCameraParameter(Camera.Parameters param){
		List<String> flashMode=param.getSupportedFlashModes();
		Log.i(INFO_TAG, "flash mode:");
		if (flashMode!=null)
			for (String m:flashMode){
				if (m!=null)Log.i(INFO_TAG, "- "+m);
			}
		
		List<Camera.Size> pictureSize=param.getSupportedPictureSizes();
		Log.i(INFO_TAG, "picture size:");
		for (Camera.Size sz:pictureSize){
			Log.i(INFO_TAG, "- "+sz.width+"*"+sz.height);
		}
		
		List<Camera.Size> previewSize=param.getSupportedPreviewSizes();
		Log.i(INFO_TAG, "preview size:");
		for (Camera.Size sz:previewSize){
			Log.i(INFO_TAG, "- "+sz.width+"*"+sz.height);
		}
		
		List<int[]> fpsRange=param.getSupportedPreviewFpsRange();
		Log.i(INFO_TAG, "fps range: ");
		for (int[] range:fpsRange){
			StringBuffer strRange=new StringBuffer();
			// Each range prints as its values, each followed by a comma, such as "15000,30000,".
			for (int r:range){
				strRange.append(String.valueOf(r)+",");
			}
			Log.i(INFO_TAG, "- "+strRange);
		}
	}
	
	// first preview size that fits the portrait screen (width and height swapped)
	private Point getFitSize(Camera.Parameters param){
		// Preview sizes are landscape, so a size fits when its height is within the screen width
		// and its width within the screen height; on a 720*1280 screen 1920*1080 fails and
		// 1280*720 passes, giving (720,1280). With a null list or no fit the result stays (0,0).
		// The display size is also stored in mScreenSize.
		Point size=new Point();
		size.y=0;
		size.x=0;
		
		WindowManager wm=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display=wm.getDefaultDisplay();
		mScreenSize=new Point();
		display.getSize(mScreenSize);
		
		List<Camera.Size> previewSize=param.getSupportedPreviewSizes();
		if (previewSize!=null){
			
			for (Camera.Size sz:previewSize){
				if (sz==null)continue;
				if (sz.height<=mScreenSize.x &&
					sz.width<=mScreenSize.y) {
					size.x=sz.height;
					size.y=sz.width;
					break;
				}
			}
		}
		return size;
	}
	
	private void initCamera(){
		// Opens a camera only when no preview runs; an index at or above the camera count leaves
		// mCamera unchanged.
		if(!isPreview){
			int cameraCnt=Camera.getNumberOfCameras();
			if (mCameraNo<cameraCnt)
				mCamera=Camera.open(mCameraNo);
		}
		if(mCamera!=null&&!isPreview){
			try{
				Camera.Parameters parameters=mCamera.getParameters();
				displayCameraParameter(parameters);
				// The fitted size goes only to the surface holder; the parameters written back by
				// setParameters are the ones just read.
				Point size=getFitSize(parameters);
				mSurfaceHolder.setFixedSize(size.x, size.y);
				mCamera.setParameters(parameters);
				// Rotates the preview 90 degrees for the portrait layout; setPreviewDisplay comes
				// before startPreview so frames reach the surface.
				mCamera.setDisplayOrientation(90);
				mCamera.setPreviewDisplay(mSurfaceHolder);
				mCamera.startPreview();
				mCamera.autoFocus(null);
			}catch(Exception e){
				e.printStackTrace();
			}
			isPreview=true;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// requestWindowFeature has to come before setContentView, which the platform enforces.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_photo);
		
		initWidgetMember();
		Intent intent=new Intent(this,ServiceBle.class);
		// BIND_AUTO_CREATE starts ServiceBle if needed; the rest of the setup happens in mConn
		// once connected.
		bindService(intent,mConn,Context.BIND_AUTO_CREATE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Each touch-down refocuses while previewing; returning true consumes every touch event.
		if (event.getAction()==MotionEvent.ACTION_DOWN){
			if (isPreview)
				mCamera.autoFocus(null);
		}
		return true;
	}

	
	private void initWidgetMember(){
		mButtonOK=findViewById(R.id.button_photo_ok);
		mButtonCancel=findViewById(R.id.button_photo_cancel);
		mTextPrompt=findViewById(R.id.textView_photo_prompt);
		mImgBtnCamera=findViewById(R.id.imageButton_camera);
		mSurfaceView=findViewById(R.id.surfaceView_photo);
		// OK and Cancel stay hidden until a shot is taken.
		mButtonOK.setVisibility(View.INVISIBLE);
		mButtonCancel.setVisibility(View.INVISIBLE);
		mSurfaceHolder=mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(mSurfaceHolderCallback);
		mImgBtnCamera.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
		mButtonOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				savePicture();
			}
		});
		mButtonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				backPreview();
			}
		});
	}
	
	private SurfaceHolder.Callback mSurfaceHolderCallback=new SurfaceHolder.Callback(){
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// initCamera runs here because the preview needs the holder's surface to exist.
			initCamera();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// surfaceCreated opens the camera again on the new surface.
			releaseCamera();
		}
	};
	private Camera.PictureCallback mJpegCallback=new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// isPreview stays cleared so that backPreview restarts the preview and new key
			// presses are ignored until then.
			camera.stopPreview();
			mTempPictureData=data;
			shootSound();
			mTextPrompt.setVisibility(View.INVISIBLE);
			mButtonOK.setVisibility(View.VISIBLE);
			mButtonCancel.setVisibility(View.VISIBLE);
			isPreview=false;
		}
	};

	public void shootSound() {
		AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		// The click sound plays only when the notification stream volume is above zero.
		int volume = audioManager.getStreamVolume( AudioManager.STREAM_NOTIFICATION);
		if (volume!= 0){
			MediaPlayer shootMP = MediaPlayer.create(this, Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			if (shootMP!=null){
				shootMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Each player releases itself when playback ends, so repeated shots do not
						// leave players open.
						mp.release();
					}
				});
				shootMP.start();
			}
		}
	}
	protected void savePicture(){
		// With no pending picture the save is skipped and only backPreview runs.
		if (mTempPictureData!=null){
			
			// Gives a path like <external storage>/DCIM/Camera/solsavo.<millis>.jpg. The
			// millisecond timestamp keeps successive shots under distinct names.
			String fn=String.format(
					"/Camera/solsavo.%d.jpg", System.currentTimeMillis());
		    String filename=Environment.getExternalStorageDirectory() + File.separator +
		    	Environment.DIRECTORY_DCIM+fn;
		    
		    try {
		    	Log.i(INFO_TAG, filename);
		        // Creates DCIM/Camera when missing; if it cannot be made, the stream open fails
		        // with FileNotFoundException.
		        new File(filename).getParentFile().mkdirs();
		        FileOutputStream outStream = new FileOutputStream(filename);
		        try {
		        	outStream.write(mTempPictureData);
		        } finally {
		        	outStream.close();
		        }
		        
		        // The media scanner broadcast makes the saved file show up in media listings.
		        Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		        Uri uri = Uri.fromFile(new File(filename));  
		        intent.setData(uri);
		        sendBroadcast(intent);
		        
		    } catch (FileNotFoundException e) {
		        e.printStackTrace();
		        return;
		    } catch (IOException e) {
		        e.printStackTrace();
		        return;
		    }
		}
		// The preview returns once the picture is saved; after a failed write the picture stays
		// for OK to try again or Cancel to drop it.
		backPreview();
	}
	protected void backPreview(){
		// Needs an open camera; clears the pending picture and returns the screen to the preview
		// state with the prompt shown.
		mTempPictureData=null;
		mCamera.startPreview();
		isPreview=true;
		mButtonOK.setVisibility(View.INVISIBLE);
		mButtonCancel.setVisibility(View.INVISIBLE);
		mTextPrompt.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo, menu);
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
	
	private void switchCamera(){
		int cameraCnt=Camera.getNumberOfCameras();
		
		// Cycles through cameras: with two, index 0 becomes 1 and 1 becomes 0; with one it stays
		// 0.
		if (mCameraNo<cameraCnt-1)mCameraNo++;
		else mCameraNo=0;
	
		// releaseCamera clears isPreview, which initCamera requires before it opens the new index.
		releaseCamera();
		initCamera();
	}
	
	private void releaseCamera(){
		// stopPreview runs only while previewing, and the null check lets this method run
		// repeatedly.
		if(isPreview)mCamera.stopPreview();
		isPreview=false;
		if (mCamera!=null)mCamera.release();
		mCamera=null;
	}
	
}
