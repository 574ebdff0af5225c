package com.obvidor.immerse.immerse;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.audeze.penrose";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.52";
  public static final int VERSION_CODE = 52;
}
