package com.dratania;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "app.dratania.prod.android.react";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 13200;
  public static final String VERSION_NAME = "6.0.4";
  public static final String IntercomApiKey = "YOUR_INTERCOM_API_KEY";
  public static final String IntercomAppId = "YOUR_INTERCOM_APP_ID";
}
