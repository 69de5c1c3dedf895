/*
 * Opens the database indirectly, by running a DatabaseOpenTask through Logger.runSafely under the
 * DatabaseManager log tag.
 */
package com.apptimize;

class DatabaseSetupTask extends BaseTask {
    final DatabaseManager database;

    DatabaseSetupTask(DatabaseManager database) {
        this.database = database;
    }

    @Override
    public void run() {
        Logger.runSafely(DatabaseManager.TAG, new DatabaseOpenTask(this));
    }
}
