/*
 * Keeps the raw values of a fixed set of settings in an array indexed by setting id, and maps ids
 * and option values to drawable and string resource ids through static tables. SettingsAdapter
 * reads values and labels from one instance to draw its rows, and SettingsCommboAdapter asks
 * getValueMax and stringByValue to list the choices of one setting. Setting ids (0..15) and option
 * values are separate number ranges that overlap, so a value only has meaning together with its
 * id.
 */
package com.solsavo.robins;

public final class Settings {
	/**
	 * Setting ids index settingValues, and ids below 15 also index logo and title. The option
	 * constants further down share numbers with ids: LENGTH_UNIT and LENGTH_FEET are both 1.
	 */
	public static final int LANGUAGE = 0;
	public static final int SOFT_VERSION = 12;
	public static final int FONT_VERSION = 15;
	public static final int LOGOUT = 13;
	public static final int BLE_SERVICE = 14;
	/**
	 * Sizes settingValues, so the highest id accepted by getSettings and setSettings is 15
	 * (FONT_VERSION).
	 */
	public static final int SETTINGS_MAX = 16;
	
	public static final int LANG_CHINESE = 0;
	public static final int LANG_ENGLISH = 1;
	public static final int LANG_MAX = 2;
	
	public static final int LENGTH_UNIT = 1;
	public static final int LENGTH_METER = 0;
	public static final int LENGTH_FEET = 1;
	public static final int LENGTH_MAX = 2;
	
	public static final int PRESS_UNIT = 2;
	public static final int PRESS_HPA = 0;
	public static final int PRESS_INHG = 1;
	public static final int PRESS_MAX = 2;
	
	public static final int TEMP_UNIT = 3;
	public static final int TEMP_C = 0;
	public static final int TEMP_F = 1;
	public static final int TEMP_MAX = 2;
	
	public static final int DATE_FMT = 4;
	public static final int DATE_MMDD = 0;
	public static final int DATE_DDMM = 1;
	public static final int DATE_MAX = 2;
	
	public static final int HOURS_24 = 5;
	public static final int SHAKE = 6;
	public static final int BRIGHT = 7;
	public static final int WAKE_UP = 8;
	
	public static final int STEP_DISTANCE = 9;
	public static final int HR_TARGET = 10;
	public static final int HR_ALARM = 11;
	
	/**
	 * Indexed by setting id. There are 15 entries, so FONT_VERSION (15) is out of range and
	 * getLogo returns -1 for it.
	 */
	private static final int []logo = {
		R.drawable.set_11_lang,
		R.drawable.set_12_length,
		R.drawable.set_13_press,
		R.drawable.set_14_temp,
		R.drawable.set_15_date,
		R.drawable.set_21_24h,
		R.drawable.set_22_shake,
		R.drawable.set_23_bright,
		R.drawable.set_nothing,
		R.drawable.set_31_step,
		R.drawable.set_32_target,
		R.drawable.set_33_alarm,
		R.drawable.set_new,
		R.drawable.set_nothing,
		R.drawable.set_nothing,
	};

	/**
	 * Same id indexing as logo; index 12 (SOFT_VERSION) is the update row title and 13 is logout.
	 */
	private static final int []title = {
		R.string.settings_language,
		R.string.settings_length,
		R.string.settings_press,
		R.string.settings_temp,
		R.string.settings_date,
		R.string.settings_24hours,
		R.string.settings_shake,
		R.string.settings_bright,
		R.string.settings_wakeup,
		R.string.settings_step_dis,
		R.string.settings_target,
		R.string.settings_alarm,
		R.string.settings_update,
		R.string.settings_logout,
		R.string.settings_service,
	};
	
	private static final int []langString = {
		R.string.settings_chinese,
		R.string.settings_english
	};
	
	private static final int []lengthString = {
		R.string.settings_meter,
		R.string.settings_feet,
	};
	
	private static final int []pressString = {
		R.string.settings_hpa,
		R.string.settings_inhg
	};
	
	private static final int [] tempString = {
		R.string.settings_cel,
		R.string.settings_fah,
	};
	
	private static final int []dateString = {
		R.string.settings_mmdd,
		R.string.settings_ddmm
	};
	
	/**
	 * Every slot starts at 0. What a slot means depends on its id: an option index for the five
	 * option settings, zero or non-zero for switches, or a plain number.
	 */
	private int []settingValues = new int[SETTINGS_MAX];
	/**
	 * Read by SettingsAdapter.displayUpdateItem; when it is true and no update is running, the
	 * version row's title is enabled and its logo shown.
	 */
	private boolean mNew = false;
	
	/**
	 * A -1 result for a bad id looks the same as a stored -1.
	 */
	public int getSettings(int id) {
		if (id >= 0 && id < SETTINGS_MAX) {
			return settingValues[id];
		} else
			return -1;
	}

	/**
	 * Ids out of range are dropped without notice, and value is not checked against getValueMax.
	 */
	public void setSettings(int id, int value) {
		if (id >= 0 && id < SETTINGS_MAX) {
			settingValues[id] = value;
		}
	}

	public static int getLogo(int id) {
		if (id >= 0 && id < logo.length) {
			return logo[id];
		}
		return -1;
	}
	
	public static int getTitle(int id) {
		if (id >= 0 && id < title.length) {
			return title[id];
		}
		return -1;
	}

	/**
	 * The cases have no break, so a value that fails its range check falls into the next case. All
	 * bounds are 2, so such a value fails every later check and reaches default: (LANGUAGE, 1)
	 * gives settings_english, while (LANGUAGE, 5) gives -1.
	 */
	public static int stringByValue(int id, int value) {
		switch (id) {
		case LANGUAGE:
			if (value >= 0 && value < Settings.LANG_MAX)
				return langString[value];
		case LENGTH_UNIT:
			if (value >= 0 && value < Settings.LENGTH_MAX)
				return lengthString[value];
		case PRESS_UNIT:
			if (value >= 0 && value < Settings.PRESS_MAX)
				return pressString[value];
		case TEMP_UNIT:
			if (value >= 0 && value < Settings.TEMP_MAX)
				return tempString[value];
		case Settings.DATE_FMT:
			if (value >= 0 && value < Settings.DATE_MAX)
				return dateString[value];
		default:
			return -1;
		}
	}
	
	/**
	 * Returns the number of choices for the five option settings and -1 for any other id.
	 * SettingsCommboAdapter uses this as its item count.
	 */
	public static int getValueMax(int id) {
		int ret = -1;
		switch (id) {
		case Settings.LANGUAGE:
			ret = Settings.LANG_MAX;
			break;
		case Settings.LENGTH_UNIT:
			ret = Settings.LENGTH_MAX;
			break;
		case Settings.PRESS_UNIT:
			ret = Settings.PRESS_MAX;
			break;
		case Settings.TEMP_UNIT:
			ret = Settings.TEMP_MAX;
			break;
		case Settings.DATE_FMT:
			ret = Settings.DATE_MAX;
			break;
		}
		return ret;
	}
	
	public void setNew(boolean isNew) {
		mNew = isNew;
	}
	
	public boolean getNew() {
		return mNew;
	}
}
