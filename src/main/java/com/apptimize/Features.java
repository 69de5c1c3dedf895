package com.apptimize;

/** Flag left by the obfuscator; nothing sets it. */
class Features {
    static boolean debugEnabled;
}
