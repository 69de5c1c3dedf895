/*
 * Opens the writable database, with the manager's opening flag raised for the duration of the
 * call.
 */
package com.apptimize;

class DatabaseOpenTask extends BaseTask {
    final DatabaseSetupTask setup;

    DatabaseOpenTask(DatabaseSetupTask setup) {
        this.setup = setup;
    }

    @Override
    public void run() {
        setup.database.opening = true;
        setup.database.getWritableDatabase();
        // Reached only if getWritableDatabase returns normally; a throw leaves opening set to
        // true.
        setup.database.opening = false;
    }
}
