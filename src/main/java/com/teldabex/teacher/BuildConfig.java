package com.teldabex.teacher;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.teldabex.teacher";

  public static final String BUILD_TYPE = "release";

  public static final String Env = "1";

  public static final int VERSION_CODE = 120;

  public static final String VERSION_NAME = "1.2.0";

  public static final String DOMAIN = "https://app.example";

  public static final String BUCKET = "amp-prod";
}
