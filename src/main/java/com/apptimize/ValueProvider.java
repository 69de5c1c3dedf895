/*
 * Looks up a value by string key; callers receive a plain Object and cast it.
 */
package com.apptimize;

/**
 * Supplies a value by key.
 */
public interface ValueProvider {
    Object getValue(String key);
}
