package it.dratetra.iacademy;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.dratetra.iacademy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iacademy";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "5.0";
  public static final String APPTYPE = "release";
  public static final String AUTHORITY = "it.dratetra.iacademy.provider";
  public static final boolean ENTERPRISE_STORE = false;
  public static final String FILE_AUTHORITY = "it.dratetra.iacademy.fileprovider";
  public static final boolean STANDALONEAPP = false;
  public static final boolean USER_MESSAGES = true;
}
