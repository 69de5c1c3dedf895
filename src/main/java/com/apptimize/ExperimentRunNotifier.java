package com.apptimize;

class ExperimentRunNotifier extends BaseTask {
    final Apptimize.OnExperimentRunListener listener;
    final Enrollment abVariant;
    final boolean firstRun;
    final ExperimentManager owner;

    ExperimentRunNotifier(ExperimentManager owner, Apptimize.OnExperimentRunListener listener, Enrollment abVariant, boolean firstRun) {
        this.owner = owner;
        this.listener = listener;
        this.abVariant = abVariant;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        listener.onExperimentRun(abVariant.getExperimentName(), abVariant.getVariantName(), firstRun);
    }
}
