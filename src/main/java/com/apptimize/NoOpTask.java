/*
 * Task whose run does nothing; it only keeps a reference to a worker.
 */
package com.apptimize;

class NoOpTask extends BaseTask {
    final Worker worker;

    NoOpTask(Worker worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
    }
}
