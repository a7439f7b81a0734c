package com.norlanex.losrega;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
