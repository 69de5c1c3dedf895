/*
 * Reads the first-install timestamp, in milliseconds since the epoch, from a PackageInfo.
 */
package com.apptimize;

import android.content.pm.PackageInfo;

class PackageInfoUtils {
    public static long getFirstInstallTime(PackageInfo pi) {
        return pi.firstInstallTime;
    }
}
