package com.calrenor.warehouse.picking;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calrenor.warehouse.picking";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final int VERSION_CODE = 330;
    public static final String VERSION_NAME = "5.4";
}
