package com.soltanix.BCALMXP;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
