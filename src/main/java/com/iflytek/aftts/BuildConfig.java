package com.iflytek.aftts;

public final class BuildConfig {

    public static final boolean DEBUG = true;

}
