package com.apptimize;

class DatabaseOpenTask extends BaseTask {
    final DatabaseSetupTask setup;

    DatabaseOpenTask(DatabaseSetupTask setup) {
        this.setup = setup;
    }

    @Override
    public void run() {
        setup.owner.opening = true;
        setup.owner.getWritableDatabase();
        setup.owner.opening = false;
    }
}
