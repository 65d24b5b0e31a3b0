package ua.com.telvolio.SteelTPV_Comandero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ua.com.telvolio.SteelTPV_Comandero";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1001025;
  public static final String VERSION_NAME = "1.1.25";
}
