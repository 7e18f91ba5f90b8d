package com.selnenix.cartunes;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selnenix.cartunes";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "paid";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "2.2.6";
  // Fields from product flavor: paid
  public static final boolean HAS_ADS = false;
  public static final boolean HAS_IAP = false;
  public static final boolean IS_FREE = false;
  public static final boolean IS_PRO = true;
}
