package com.brinoren.iptv.standard;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.forcetech.android.live";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "vol";
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "5.56_vol";
}
