/*
 * The single static field defaults to false and is shared by the whole process.
 */
package com.apptimize;

/** A flag that nothing sets. */
class Features {
    static boolean debugEnabled;
}
