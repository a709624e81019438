package com.lorsatec.omguardmonitor.gcm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.optex.optexvisiontablet.gcm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "OPTEX_VISION";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.1.00";
}
