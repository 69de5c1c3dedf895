/*
 * Carries optional settings into setup, which uses a default instance in place of null. Only the
 * device name and the LogLevel type are defined here.
 */
package com.apptimize;

/**
 * The options an app hands to setup.
 */
public class ApptimizeOptions {
    /** The levels at which the SDK logs. */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARN, ERROR
    }

    private String deviceName;

    /** The name the dashboard shows for this device, or null for the model name. */
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
