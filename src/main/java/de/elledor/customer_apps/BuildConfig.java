package de.elledor.customer_apps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sic.taxibutton";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taxi";
  public static final int VERSION_CODE = 1132;
  public static final String VERSION_NAME = "9.9.33";
}
