package com.zenvolor.parisdolmusu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zenvolor.parisdolmusu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "x64";
  public static final int VERSION_CODE = 12;
  public static final String VERSION_NAME = "1.6.0.1";
}
