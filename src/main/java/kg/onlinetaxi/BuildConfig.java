package kg.onlinetaxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kg.onlinetaxi.ultraosh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ultraosh";
  public static final int VERSION_CODE = 115;
  public static final String VERSION_NAME = "4.4.115";
}
