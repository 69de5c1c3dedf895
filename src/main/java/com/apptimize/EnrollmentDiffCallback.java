/*
 * Forwards each diff result unchanged to ExperimentManager, whose notify methods read the
 * enrollment listener under its lock and post the call to the main thread.
 */
package com.apptimize;

/** Hears from Snapshot.diff which tests the user entered and left, and tells ExperimentManager's enrollment listener. */
class EnrollmentDiffCallback {
    final ExperimentManager manager;

    EnrollmentDiffCallback(ExperimentManager manager) {
        this.manager = manager;
    }

    void onEnrolled(Enrollment enrollment) {
        manager.notifyEnrolled(enrollment);
    }

    void onUnenrolled(Enrollment enrollment, Apptimize.UnenrollmentReason reason) {
        manager.notifyUnenrolled(enrollment, reason);
    }
}
