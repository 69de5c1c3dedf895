package com.apptimize;

// Flag left by the obfuscator; nothing sets it.
final class BuildConfig {
    static boolean debugMode;

    private BuildConfig() {
    }
}
