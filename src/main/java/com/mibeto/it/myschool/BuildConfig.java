package com.mibeto.it.myschool;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mibeto.it.myschool";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sudatelLive";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "16.4.1";
  public static final String BASE_URL = "http://203.0.113.10:2979/myschool_connect/guardians/";
}
