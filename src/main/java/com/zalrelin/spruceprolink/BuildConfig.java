package com.zalrelin.spruceprolink;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalrelin.northfield";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "northfield";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.11.0.2";
}
