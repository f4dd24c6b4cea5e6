package com.jallano.cdws;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
