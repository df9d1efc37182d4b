package com.hg.deadlydesert;

public final class BuildConfig {
    
    public static final boolean DEBUG = false;
    
}
