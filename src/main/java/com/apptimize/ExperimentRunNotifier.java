/*
 * Delivers an experiment-run callback to the listener with the enrollment's experiment name, its
 * variant name, and whether this is the first run.
 */
package com.apptimize;

class ExperimentRunNotifier extends BaseTask {
    final Apptimize.OnExperimentRunListener listener;
    final Enrollment enrollment;
    final boolean firstRun;
    final ExperimentManager owner;

    ExperimentRunNotifier(ExperimentManager owner, Apptimize.OnExperimentRunListener listener, Enrollment enrollment, boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.enrollment = enrollment;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        // The names are read from the enrollment when the task runs, not when it is built.
        listener.onExperimentRun(enrollment.getExperimentName(), enrollment.getVariantName(), firstRun);
    }
}
