package com.dalrira.powermaster;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalrira.powermaster";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "QK_PowerMaster360_V3";
  public static final int VERSION_CODE = 305;
  public static final String VERSION_NAME = "3.5.1100_VER_32516591336602";
}
