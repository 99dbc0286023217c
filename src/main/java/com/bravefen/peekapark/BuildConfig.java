package com.bravefen.peekapark;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
