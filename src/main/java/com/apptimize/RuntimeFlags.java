package com.apptimize;

// Holds an opaque obfuscator flag; nothing sets it.
class RuntimeFlags {
    static boolean enabled;
}
