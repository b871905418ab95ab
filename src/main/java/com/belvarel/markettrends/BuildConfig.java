package com.belvarel.markettrends;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belvarel.markettrends";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "store";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "2.9";
}
