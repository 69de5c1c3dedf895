package com.apptimize;

class DatabaseSetupTask extends BaseTask {
    final DatabaseManager owner;

    DatabaseSetupTask(DatabaseManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.runSafely(DatabaseManager.TAG, new DatabaseOpenTask(this));
    }
}
