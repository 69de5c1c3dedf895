/*
 * The class itself never assigns reporter, so it stays null until outside code sets it.
 */
package com.apptimize;

// The SDK's runner in this process; EnvironmentFlushTask starts its dashboard link (reporter) in the primary process.
class ExperimentRunner {
    SyncManager reporter;
}
