package com.cylelia.androradio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
