/*
 * Its run does nothing, so passing it as the next task simply ends a chain of steps.
 */
package com.apptimize;

/** The last step of a reload that needs nothing more. */
class LoadDoneTask extends BaseTask {
    @Override
    public void run() {
    }
}
