package com.apptimize;

// A flag that nothing sets.
final class BuildConfig {
    static boolean debugMode;

    private BuildConfig() {
    }
}
