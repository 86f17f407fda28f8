package com.beldanix.app.swtch;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beldanix.app.swtch.cn";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro_cn";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "2.0.7";
  public static final String API_DOMAIN = "release";
}
