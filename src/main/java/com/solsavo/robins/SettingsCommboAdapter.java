/*
 * Lists the choices of one option setting for a picker, one row per value from 0 to getValueMax
 * minus one, and marks the value given to setChecked with a checkmark. Labels come from
 * Settings.stringByValue.
 */
package com.solsavo.robins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class SettingsCommboAdapter extends BaseAdapter {

	private Context mContext;
	private int mSettingCount;
	private int mSettingValue;
	private int mSettingId;
	
	public SettingsCommboAdapter(Context context, int settingId) {
		mContext = context;
		mSettingId = settingId;
		// Ids without choices get -1 from getValueMax, which becomes 0 so the list is empty rather
		// than negative.
		mSettingCount = Settings.getValueMax(mSettingId);
		if (mSettingCount < 0)
			mSettingCount = 0;
	}
	
	/**
	 * Values out of range are ignored; mSettingValue starts at 0, so the first choice is checked
	 * until this is called.
	 */
	public void setChecked(int value) {
		if (value >= 0 && value < mSettingCount) {
			mSettingValue = value;
		}
	}
	
	public int getChecked() {
		return mSettingValue;
	}

	@Override
	public int getCount() {
		return mSettingCount;
	}

	@Override
	public Object getItem(int position) {
		int maxValue = Settings.getValueMax(mSettingId); 
		if (position < 0 || position >= maxValue)
			return null;

		// Returns the label's string resource id, boxed, not the text itself.
		return Integer.valueOf(Settings.stringByValue(mSettingId, position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mContext != null && position >= 0  && position < mSettingCount) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.settings_commbo_item, null);

			TextView commboItem = convertView.findViewById(R.id.textView_setting_commbo_value);
			commboItem.setText(Settings.stringByValue(mSettingId, position));
			
			ImageView commboChecked = convertView.findViewById(R.id.imageView_setting_commbo_checked);
			if (position == mSettingValue)
				commboChecked.setVisibility(View.VISIBLE);
			else
				commboChecked.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
}
