/*
 * Feeds a list view with the settings screen: a fixed table of rows, each a setting id with a row
 * type, drawn from a Settings instance set through setSettings. setContext must be called before
 * rows are built, or getView inflates nothing. setUpdate records firmware update progress, and
 * displayUpdateItem uses it to switch the version row between showing the version and showing a
 * progress bar. Callers map between list positions and setting ids with getSettingsId and
 * getPosition.
 */
package com.solsavo.robins;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SettingsAdapter extends BaseAdapter {

	/**
	 * Row kinds: COMMBO shows an option label, SWITCH an on/off image, NUMBER the raw value,
	 * BUTTON hides the detail image, and GROUP is a blank separator.
	 */
	public static final int TYPE_COMMBO = 0;
	public static final int TYPE_SWITCH = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_BUTTON = 3;
	public static final int TYPE_GROUP = 4;
	public static final int TYPE_MAX = 5;
		
	private class SettingsItem {
		int settingId;
		int type;
		public SettingsItem(int id, int ty) {
			this.settingId = id;
			this.type = ty;
		}

		public int id() {
			return this.settingId;
		}
		
		public int type() {
			return this.type;
		}
	}

	/**
	 * Array order fixes list positions (18 rows). Separators carry id -1, so getPosition(-1)
	 * returns 5, the first separator. BLE_SERVICE and FONT_VERSION have no row.
	 */
	private SettingsItem [] items = {
			new SettingsItem(Settings.LANGUAGE, TYPE_COMMBO),
			new SettingsItem(Settings.LENGTH_UNIT, TYPE_COMMBO),
			new SettingsItem(Settings.PRESS_UNIT, TYPE_COMMBO),
			new SettingsItem(Settings.TEMP_UNIT, TYPE_COMMBO),
			new SettingsItem(Settings.DATE_FMT, TYPE_COMMBO),

			new SettingsItem(-1, TYPE_GROUP),
			new SettingsItem(Settings.HOURS_24, TYPE_SWITCH),
			new SettingsItem(Settings.SHAKE, TYPE_SWITCH),
			new SettingsItem(Settings.BRIGHT, TYPE_SWITCH),
			new SettingsItem(Settings.WAKE_UP, TYPE_SWITCH),

			new SettingsItem(-1, TYPE_GROUP),
			new SettingsItem(Settings.STEP_DISTANCE, TYPE_NUMBER),
			new SettingsItem(Settings.HR_TARGET, TYPE_NUMBER),
			new SettingsItem(Settings.HR_ALARM, TYPE_NUMBER),

			new SettingsItem(-1, TYPE_GROUP),
			new SettingsItem(Settings.SOFT_VERSION, TYPE_BUTTON),
			new SettingsItem(Settings.LOGOUT, TYPE_BUTTON),

			new SettingsItem(-1, TYPE_GROUP),
	};
	
	private Context mContext = null;
	/**
	 * Update state is written only by setUpdate and read only by displayUpdateItem.
	 */
	private boolean mIsUpdating = false;
	private int mUpdateStep = 0;
	private int mUpdatePercent = 0;
	private Settings mSettings = null;
	
	/**
	 * Any step other than UPDATE_FINISHED counts as a running update. Nothing here redraws the
	 * list, so the new state shows only when rows are next built.
	 */
	public void setUpdate(int step, int percent) {
		mUpdateStep = step; 
		mUpdatePercent = percent;
		if (mUpdateStep == BluetoothLeProfile.UPDATE_FINISHED)
			mIsUpdating = false;
		else
			mIsUpdating =true;
	}
	
	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setSettings(Settings settings) {
		this.mSettings = settings;
	}
	
	public int getSettingsType(int position) {
		if (position < 0 || position >= items.length)
			return -1;
		return items[position].type;
	}

	public int getSettingsId(int position) {
		if (position < 0 || position >= items.length)
			return -1;
		return items[position].settingId;
	}
	
	/**
	 * Linear scan that returns the first match, or -1 when no row has this id.
	 */
	public int getPosition(int settingId) {
		int position = -1; 
		for (int i = 0; i < items.length; i++) {
			if (items[i].settingId == settingId) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	@Override
	public int getCount() {
		return items.length;
	}

	@Override
	public Object getItem(int position) {
		if (position < 0 || position >= items.length)
			return null;

		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Each valid call inflates a fresh layout rather than reusing convertView. If mContext is
		// null, the convertView passed in is returned untouched, and it may be null.
		if (position < 0 || position >= items.length)
			return null;
		
		if (mContext != null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			
			TextView titleView = null; 
			ImageView logoView = null;
			
			TextView itemView = null;
			ImageView itemSwitch = null;
			
			int type = items[position].type();
			if (type == TYPE_GROUP) {
				convertView = inflater.inflate(R.layout.settings_group, null);
				TextView groupTitleView = convertView.findViewById(R.id.textView_settings_group);
				groupTitleView.setText("");
			} else {
				// Only switch rows use settings_switch; option, number and button rows share
				// settings_item and its value text view.
				if (type == TYPE_SWITCH) {
					convertView = inflater.inflate(R.layout.settings_switch, null);
					titleView = convertView.findViewById(R.id.textView_settings_switch_item);
					logoView = convertView.findViewById(R.id.imageView_settings_switch_image);
				} else {
					convertView = inflater.inflate(R.layout.settings_item, null);
					titleView = convertView.findViewById(R.id.textView_settings_title);
					logoView = convertView.findViewById(R.id.imageView_settings_logo);
					if (type == TYPE_BUTTON) {
						ImageView view = convertView.findViewById(R.id.imageView_settings_detail); 
						// INVISIBLE keeps the space the image takes, so button rows stay aligned
						// with option rows.
						view.setVisibility(View.INVISIBLE);
					}
				}
				
				titleView.setText(Settings.getTitle(items[position].id()));
				logoView.setImageResource(Settings.getLogo(items[position].id()));
				
				// With no Settings set, rows show only their title and logo.
				if (mSettings != null) {
					int settingId = items[position].settingId;
					int settingValue = mSettings.getSettings(settingId);
					switch (type) {
					case TYPE_COMMBO:
						itemView = convertView.findViewById(R.id.textView_settings_value);
						itemView.setText(Settings.stringByValue(settingId, settingValue));
						break;
					case TYPE_SWITCH:
						itemSwitch = convertView.findViewById(R.id.ImageView_settings_switch_switch);
						// Only 0 counts as off; any other stored value shows the on image.
						if (settingValue == 0) {
							itemSwitch.setImageResource(R.drawable.set_swt_off);
						} else {
							itemSwitch.setImageResource(R.drawable.set_swt_on);
						}
						break;
					case TYPE_NUMBER:
						itemView = convertView.findViewById(R.id.textView_settings_value);
						itemView.setText(String.valueOf(settingValue));
						break;
					case TYPE_BUTTON:
						// LOGOUT rows get only a title and logo; the version row alone gets the
						// value text and progress bar.
						if (settingId == Settings.SOFT_VERSION) {
							itemView = convertView.findViewById(R.id.textView_settings_value);
							ProgressBar progressBar = convertView.findViewById(R.id.progressBar_update);
							displayUpdateItem(titleView, logoView, itemView, progressBar);
						}
						break;
					default:
						break;
					}
				}
			}
		}
		return convertView;
	}

	/**
	 * The logo doubles as an indicator: it and the title are active only when idle with the new
	 * flag set. While an update runs, the text shows step and percent; otherwise it shows the
	 * decoded version and the bar is removed.
	 */
	private void displayUpdateItem(TextView titleText, ImageView imageView, TextView textView, ProgressBar progressBar) {
		int version = mSettings.getSettings(Settings.SOFT_VERSION);
		boolean isNew = mSettings.getNew();
		if (!mIsUpdating && isNew) {
			titleText.setEnabled(true);
			imageView.setVisibility(View.VISIBLE);
		} else {
			titleText.setEnabled(false);
			imageView.setVisibility(View.INVISIBLE);
		}
		if (mIsUpdating) {
			if (progressBar != null && textView != null) {
				progressBar.setVisibility(View.VISIBLE);
				String prompt = null;
				// Steps other than the resource and system steps get no prompt, so only the
				// percent is shown, e.g. "45%".
				if (mUpdateStep == BluetoothLeProfile.UPDATE_RESOURCE) {
					prompt = mContext.getResources().getString(R.string.setting_up_res);
				}
				if (mUpdateStep == BluetoothLeProfile.UPDATE_SYSTEM) {
					prompt = mContext.getResources().getString(R.string.setting_up_sys);
				}
				if (prompt == null)
					prompt = "";
				textView.setText(prompt + String.valueOf(mUpdatePercent) + "%");
				
				// Scales the percent to the bar's range with integer math: a maximum of 1000 and
				// 45% give 450.
				int maximum = progressBar.getMax();
				progressBar.setProgress(maximum * mUpdatePercent / 100);
			}
		} else {
			StringBuffer msg = new StringBuffer();
			msg.append(mContext.getResources().getString(R.string.setting_version_title));
			// Bits 12-15 are the major number, bits 8-11 the minor, and the low byte a build
			// number padded to three digits: 0x1203 gives "V1.2(003) ".
			msg.append(String.format("V%d.%d(%03d) ", (version & 0xf000) >> 12, (version & 0xf00) >> 8, version & 0xff));
			textView.setText(msg.toString());
			// GONE, unlike INVISIBLE, frees the bar's space in the row.
			progressBar.setVisibility(View.GONE);
		}

	}
}
