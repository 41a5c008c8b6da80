package com.torsarel.subject;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torsarel.literature";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "literature";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.7";
}
