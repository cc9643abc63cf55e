package hu.belnenia.ats_ble;

import hu.belnenia.ats_ble.model.Role;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "hu.belnenia.ats_ble";
  public static final String APP_CENTER_KEY = "YOUR_APP_CENTER_KEY";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "user";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.0.42";
  public static final Boolean CALIBRATION_MODE = false;
  public static final Role ROLE = Role.USER;
  public static final Boolean WRITE_LOG = false;
}
