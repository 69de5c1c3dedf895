package com.apptimize;

class ReloadTask extends ApptimizeConfig {
    final ReloadManager owner;

    ReloadTask(ReloadManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.reload();
    }
}
