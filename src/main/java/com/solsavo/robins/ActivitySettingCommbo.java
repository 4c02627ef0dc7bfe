package com.solsavo.robins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Chooser for one combo setting. It reads the "id" and "value" extras, shows the choices with the
 * current one checked, and returns the tapped choice as "checked" with result code 1.
 */
public class ActivitySettingCommbo extends Activity {
	private ListView mListView;
	private SettingsCommboAdapter mAdapter;
	private int mSettingId;
	private int mSettingValue;

	public void onChoose(int position){
		// Reuses the launching intent, so "id" and "value" go back along with "checked".
		Intent intent=getIntent();
		intent.putExtra("checked",position);
		setResult(1,intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_commbo);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent=getIntent();
		Bundle data=intent.getExtras();
		mSettingId=data.getInt("id");
		mSettingValue=data.getInt("value");

		mListView=findViewById(R.id.listView_commbo);

		setTitle(Settings.getTitle(mSettingId));
		mAdapter=new SettingsCommboAdapter(this,mSettingId);
		mAdapter.setChecked(mSettingValue);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long rowId) {
				onChoose(position);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_setting_commbo, menu);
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
