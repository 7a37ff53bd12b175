package com.galvitra;

public final class BuildConfig {
    /** Nazwa trybu kompilacji. */
    public static final String BUILD_TYPE = "debug";

    /** Identyfikator aplikacji używany przez Android oraz systemowe menedżery pakietów. */
    public static final String APPLICATION_ID = "com.galvitra";

    /** Informuje, czy jest to kompilacja debugowa. */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Numer wersji zapisany w metadanych instalacji aplikacji i używany przy aktualizacjach. */
    public static final int VERSION_CODE = 68;

    /** Wersja widoczna dla użytkownika końcowego. */
    public static final String VERSION_NAME = "1.39.0";
}
