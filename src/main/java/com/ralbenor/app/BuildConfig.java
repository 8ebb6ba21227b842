package com.ralbenor.app;

/** Build constants used by application code. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralbenor.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.2-beta";

    public static final String DEFAULT_SERVER = "https://ralbenor-server.example";
    public static final String DEFAULT_TOKEN = "";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String SERVER_POINTER = "https://raw.githubusercontent.com/example-owner/RalbeNor/main/server.txt";
}
