package com.lantavo.spark.dpweb;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.lantavo.spark.dpweb";
}
