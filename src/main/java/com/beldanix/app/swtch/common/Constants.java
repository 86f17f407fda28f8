/*
 * Shared compile-time values: extra and bundle key names, device and store type IDs, BLE command
 * codes, a broadcast action name and three integer request codes.
 */
package com.beldanix.app.swtch.common;

public class Constants {
	public static final boolean DEBUG = true;

	/**
	 * Extra key, so the sending and reading code must use this same constant.
	 */
	public static final String EXTRA_CALLER_ACTIVITY  = "caller_activity";

	public static final int DEVICE_TYPE_ID = 1;
	public static final int DEVICE_TYPE_ID_STR = 1;

	public static final int STORE_TYPE_ID = 1; // STORE_GOOGLE
	/**
	 * Store codes are not contiguous; no value 2 is defined between Google and T Store.
	 */
	public static final int  STORE_GOOGLE = 1; // GG Play Store
	public static final int  STORE_T_STORE = 3; // SKT T Store
	public static final int  STORE_KT_OLLEH = 4; // KT Olleh Store
	public static final int  STORE_LG_U_PLUS = 5; // LGT U+ Store
	public static final int  STORE_NAVER = 6; // Naver Store
	public static final int  STORE_SAMSUNG = 7; // Samsung Store

	/**
	 * Each key is a distinct string, so extras put under different keys in one Bundle never
	 * overwrite each other.
	 */
	public static final String BUNDLE_KEY = "bundle_key";
	public static final String BUNDLE_NO_KEY = "bundle_no_key";
	public static final String BUNDLE_BOARD_NUMBER_KEY = "bundle_boardNumber_key";
	public static final String BUNDLE_BOARD_TYPE_KEY = "bundle_board_type_key";
	public static final String BUNDLE_LEVEL_KEY = "bundle_level_key";
	public static final String BUNDLE_MODE_KEY = "bundle_mode_key";
	public static final String BUNDLE_MODE_2_KEY = "bundle_mode_2_key";

	public static final String BUNDLE_TIME_M_KEY = "bundle_time_m_key";
	public static final String BUNDLE_TIME_S_KEY = "bundle_time_s_key";
	public static final String BUNDLE_IMAGE_DETAIL_KEY = "bundle_image_detail_key";
	public static final String BUNDLE_IMAGE_POSITION_KEY = "bundle_image_position_key";

	public static final String BUNDLE_IS_MAIN_KEY = "bundle_is_main_key";
	public static final String BUNDLE_RECORD_ID_KEY = "bundle_record_id_key";
	public static final String BUNDLE_RIGHT_VALUE_KEY = "bundle_right_value_key";
	public static final String BUNDLE_LEFT_VALUE_KEY = "bundle_left_value_key";
	/**
	 * Unlike the other bundle keys, its value has no "bundle_" prefix; readers must use the
	 * constant, not a retyped string.
	 */
	public static final String BUNDLE_DEVICE_ID_KEY = "device_id_key";

	/**
	 * BLE codes are kept as short lowercase strings, so any String.equals comparison against other
	 * text is exact and case-sensitive.
	 */
	public static final String BLE_MODE_DATA = "aa";
	public static final String BLE_BTN_DATA = "53";
	public static final String BLE_PUMPING_DATA = "51";
	public static final String BLE_POWER_OFF = "52";
	public static final String BLE_TIME = "ac";
	public static final String BLE_MY_SETTING = "54";
	public static final String BLE_MY_SETTING_LIST = "a4";
	public static final String BLE_BATTERY = "ab";

	/**
	 * Broadcast action name; senders and receivers match only if both use this exact string.
	 */
	public static final String MY_SETTING_DATA_RECEIVER = "com.beldanix.app.swtch.mysetting.data";


	/**
	 * Request codes 1000 to 1002, distinct so a result handler can tell which request returned.
	 */
	public static final int History_detail = 1000;
	public static final int Login = 1001;
	public static final int LogOut = 1002;
}
