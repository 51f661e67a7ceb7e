package com.zalvorio.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalvorio.app.uptodown";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uptodown";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.0.1-uptodown";
  public static final boolean ZALVORIO_QA_PRO_UNLOCK = false;
}
