package com.lanbefen.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.recharge.app.prod";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionRechargefr";
  public static final int VERSION_CODE = 170;
  public static final String VERSION_NAME = "1.0.170";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
