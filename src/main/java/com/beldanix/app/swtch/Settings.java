/*
 * Holds the fixed settings for this regional build: location, default units, login switches, API
 * endpoint and keys, and help links. GetRegisterIntent and GetLoginIntent build the intents that
 * open the phone-number registration and login screens.
 */
package com.beldanix.app.swtch;

import android.app.Activity;
import android.content.Intent;

import com.beldanix.app.swtch.activity.login.PhoneNumberLoginActivity;
import com.beldanix.app.swtch.activity.login.SmsPhoneNumberUpdateActivity;
import com.beldanix.app.swtch.data.net.model.Types;

public class Settings {
  public static final String ENV = "production_cn";
  /**
   * defaultLocation reuses this value, so the two always match.
   */
  public static final Types.Location appLocation = Types.Location.LOCATION_CH;
  public static final Types.Location defaultLocation = appLocation;
  /**
   * Boxed Boolean, so a condition that reads it unboxes it.
   */
  public static final Boolean API_LOGIN_ENABLED = true;
  public static final Boolean PIGEON_INFO_ENABLED = false;
  /**
   * WeChat is on exactly when API login is, because this copies that flag.
   */
  public static final Boolean WECHAT_ENABLED = API_LOGIN_ENABLED;
  public static final Types.HeightUnit defaultHeightUnit = Types.HeightUnit.UNIT_CM;
  public static final Types.WeightUnit defaultWeightUnit = Types.WeightUnit.UNIT_KG;
  public static final Types.QuantityUnit defaultQuantityUnit = Types.QuantityUnit.UNIT_ML;
  public static final boolean USE_UNSAFE_CLIENT = false;
  // API platform settings
  public static final String PLATFORM = "ANDROID";
  // API base path
  public static final String API_BASE = "https://app.vendor-service.example/";
  // API authentication
  public static final String API_KEY = "YOUR_API_KEY";
  public static final String PIGEON_INFO_USERNAME = "";
  public static final String PIGEON_INFO_PASSWORD = "";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  // Extra links
  public static final String FAQ_URL = "http://www.vendor.example/service/app_introduction/info_1.aspx";
  public static final String ICP_CASE_URL = "https://beian.miit.gov.cn/";
  public static final String TERMS_URL = "http://www.vendor.example/service/app_introduction/info_2.aspx";

  /**
   * Opens the SMS phone-number update screen with type 1 under BUNDLE_TYPE_ID rather than using a
   * separate register screen.
   */
  public static Intent GetRegisterIntent(Activity activity) {
    Intent registerIntent = new Intent(activity, SmsPhoneNumberUpdateActivity.class);
    registerIntent.putExtra(SmsPhoneNumberUpdateActivity.BUNDLE_TYPE_ID, 1);
    return registerIntent;
  }

  /**
   * Opens the phone-number login screen with no extras.
   */
  public static Intent GetLoginIntent(Activity activity) {
    return new Intent(activity, PhoneNumberLoginActivity.class);
  }
}
