package com.galvitra;

public final class BuildConfig {
    /** Name of the build type. */
    public static final String BUILD_TYPE = "debug";

    /** Application identifier used by Android and by system package managers. */
    public static final String APPLICATION_ID = "com.galvitra";

    /** Tells whether this is a debug build. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Version number stored in the app's installation metadata and used for updates. */
    public static final int VERSION_CODE = 68;

    /** Version visible to the end user. */
    public static final String VERSION_NAME = "1.39.0";
}
