package com.app.fotogis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.fotogis";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.65";
  public static final int VERSION_CODE = 84;
}
