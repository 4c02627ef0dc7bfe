/*
 * A LinearLayout that inflates parameter_view and shows heart rate, steps, distance, time and
 * speed in text views with a typeface loaded from the assets. Each setter updates its view only
 * when the value changes. Speed is computed from the stored distance and time, so setSpeed must be
 * called after those change.
 */
package com.solsavo.robins;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewParameter extends LinearLayout{
	TextView mHrText;
	TextView mSpeedText;
	TextView mDistanceText;
	TextView mTimeText;
	TextView mStepText;
	
	Context mContext;
	
	int mSteps;
	int mHr;
	int mDistance;
	int mTime;
	
	private static final String INVALID = "---";
	
	public ViewParameter(Context context) {
		super(context);

		//initialize and personalize widget(s)
		
		initView(context); 
	}
	
	public ViewParameter(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//initialize and personalize widget(s)
		
		initView(context); 
	}
	
	private void initView(Context context){
		LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		layoutInflater.inflate(R.layout.parameter_view, this, true); 
		mContext = context;
		
		// The -1 starting values make the setX(0) calls below differ from what is stored, so every
		// view gets its initial text.
		mSteps = -1;
		mTime = -1;
		mDistance = -1;
		mHr = -1;
		// Must run before setFont and the setters, which use the view fields it fills.
		initWidgetMember();
		setFont();
		setHr(0);
		setSteps(0);
		setDistance(0);
		setTime(0);
		setSpeed();
	}
	
	public void setFont() {
		AssetManager manager = mContext.getAssets();
		if (manager != null) {
			Typeface typeface = Typeface.createFromAsset(manager, "anc_re.ttf_");
			mHrText.setTypeface(typeface);
			mSpeedText.setTypeface(typeface);
			mDistanceText.setTypeface(typeface);
			mTimeText.setTypeface(typeface);
			mStepText.setTypeface(typeface);
		}
	}

	private void initWidgetMember() {
		this.mHrText = findViewById(R.id.textView_hr_value);
		this.mSpeedText = findViewById(R.id.textView_speed_value);
		this.mDistanceText = findViewById(R.id.textView_distance_value);
		this.mTimeText = findViewById(R.id.textView_time_value);
		this.mStepText = findViewById(R.id.textView_step_value);
	}
	
	public void setHr(int hr) {
		// Skips the redraw when the value is unchanged.
		if (hr != mHr) {
			this.mHr = hr;
			this.mHrText.setText(String.valueOf(this.mHr));
		}
	}
	
	/**
	 * Not called by setDistance or setTime. It computes distance * 3.6 / time: 1000 and 300 give
	 * "12.00", and a time of 0 shows "0".
	 */
	public void setSpeed() {
		String speed = "0";
		if (mTime != 0)
			speed = String.format("%.2f", (mDistance * 1.0) * 3.6 / mTime);
		this.mSpeedText.setText(speed);
	}

	public void setDistance(int distance) {
		if (distance != mDistance) {
			this.mDistance = distance;
			// Divides by 1000 and keeps two decimals: 1234 shows "1.23".
			String dis = String.format("%.2f", (this.mDistance * 1.0)/1000);
			this.mDistanceText.setText(dis);
		}
	}

	public void setTime(int time) {
		if (time != mTime) {
			this.mTime = time;
			// Splits seconds into minutes and padded seconds: 125 shows 2'05".
			String t = String.format("%d'%02d\"", this.mTime / 60, this.mTime % 60);
			this.mTimeText.setText(t);
		}
	}

	public void setSteps(int steps) {
		if (steps != mSteps) {
			this.mSteps = steps;
			this.mStepText.setText(String.valueOf(this.mSteps));
		}
	}
}
