package com.apptimize;

// A flag left by the obfuscator; it stays 0.
class InstanceCounter {
    static int count;
}
