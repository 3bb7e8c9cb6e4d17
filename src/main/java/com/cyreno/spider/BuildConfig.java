package com.cyreno.spider;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyreno.spider";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.6.2.4842";
  public static final int VERSION_CODE = 4842;
}
