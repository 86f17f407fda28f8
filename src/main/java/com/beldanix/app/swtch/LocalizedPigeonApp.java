/*
 * Sends analytics to Baidu StatService and logs each call under one tag: startAnalytics starts the
 * service, sendAnalyticsLog opens a named page and sendAnalyticsLogEnd closes it.
 */
package com.beldanix.app.swtch;

import android.app.Activity;
import android.util.Log;

import com.baidu.mobstat.StatService;
import com.beldanix.app.swtch.common.PigeonApp;

public class LocalizedPigeonApp extends PigeonApp {

  @Override
  public void startAnalytics(Activity activity) {
    Log.i("PIGEON-SWITCH-CN", "start baidu analytics");
    StatService.start(activity);
  }

  @Override
  public void sendAnalyticsLog(Activity activity, String event) {
    Log.i("PIGEON-SWITCH-CN", "send to baidu analytics:" + event);
    StatService.onPageStart(activity, event);
  }

  /**
   * Not an override, so it can only be called through this subclass; pass the same event name used
   * to open the page.
   */
  public void sendAnalyticsLogEnd(Activity activity, String event) {
    Log.i("PIGEON-SWITCH-CN", "send to baidu analytics end:" + event);
    StatService.onPageEnd(activity, event);
  }
}
