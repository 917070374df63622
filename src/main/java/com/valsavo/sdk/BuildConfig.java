package com.valsavo.sdk;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
