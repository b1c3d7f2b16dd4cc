package com.fenbetor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.taltalia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "domestic";
  public static final int VERSION_CODE = 624;
  public static final String VERSION_NAME = "4.3.4";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
