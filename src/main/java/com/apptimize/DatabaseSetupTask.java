package com.apptimize;

class DatabaseSetupTask extends ApptimizeConfig {
    final DatabaseManager owner;

    DatabaseSetupTask(DatabaseManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.post(DatabaseManager.TAG, new DatabaseOpenTask(this));
    }
}
