package com.dornelor.boostify;

public final class BuildConfig {
  public static final String APPLICATION_ID="com.dornelor.boostify.w4b";
  public static final String BUILD_TYPE="debug";
  public static final String FLAVOR="business";
  public static final String VERSION_NAME="0.9.0-beta (F9F60ED)";
  public static final int VERSION_CODE=150;
  public static final boolean DEBUG=Boolean.parseBoolean("true");
}
