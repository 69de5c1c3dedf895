/*
 * Turns the app package's first-install time into a decimal string, reading the package info of
 * the running app's own package.
 */
package com.apptimize;

import android.content.Context;
import android.content.pm.PackageManager;

// Gives an id for this installation of the app: the time at which the package was first installed.
class InstallIdProvider {
    static String getInstallId(Context context) {
        try {
            return String.valueOf(PackageInfoUtils.getFirstInstallTime(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0)));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn(AppEnvironment.logTag, String.valueOf(e.getMessage()), e);
            // An unknown package name is logged and gives an empty id instead of throwing.
            return "";
        }
    }
}
