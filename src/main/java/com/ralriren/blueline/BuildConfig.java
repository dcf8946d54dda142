package com.ralriren.blueline;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
