package com.apptimize;

class ExperimentRunNotifier extends ApptimizeConfig {
    final Apptimize.OnExperimentRunListener listener;
    final ABVariant abVariant;
    final boolean firstRun;
    final ExperimentManager owner;

    ExperimentRunNotifier(ExperimentManager owner, Apptimize.OnExperimentRunListener listener, ABVariant abVariant, boolean firstRun) {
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
