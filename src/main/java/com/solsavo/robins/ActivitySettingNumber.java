/*
 * Asks for a whole number for one setting, showing its title and current value as a hint, and
 * returns the number to the caller under "number" with result code 1. Invalid input leaves the
 * screen open and returns nothing.
 */
package com.solsavo.robins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class ActivitySettingNumber extends Activity {
	private EditText mEditText;
	private Button mButtonOk;
	private int mSettingId;
	private int mSettingValue;

	public void onOk(){
		String text=mEditText.getText().toString();
		// Only non-empty digit strings pass, so "007" gives 7 while "-5" or "1.5" are ignored.
		if (!text.isEmpty()&&
			text.matches("^[0-9]*$")){
			int number;
			try{
				number=Integer.valueOf(text);
			}catch(NumberFormatException e){
				// too large for an int
				return;
			}
			// The result goes back on the starting intent, so its id and value extras travel with
			// it.
			Intent intent=getIntent();
			intent.putExtra("number",number);
			setResult(1,intent);
			finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_number);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent intent=getIntent();
		Bundle data=intent.getExtras();
		// Requires extras holding "id" and "value", as ActivitySetting supplies them.
		mSettingId=data.getInt("id");
		mSettingValue=data.getInt("value");

		mEditText=findViewById(R.id.editText_setting_number);
		mButtonOk=findViewById(R.id.button_setting_ok);
		
		setTitle(Settings.getTitle(mSettingId));
		mEditText.setHint(String.valueOf(mSettingValue));
		
		mButtonOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onOk();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_setting_number, menu);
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
}
