/*
 * Checked exception that carries only a message text, so callers must declare or catch it.
 */
package com.apptimize;

public class ConfigException extends Exception {
    public ConfigException(String text) {
        super(text);
    }
}
