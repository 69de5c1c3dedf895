/*
 * Wraps a task for a BackgroundRunner. When run, it builds a RunOnThreadBody from this runner and
 * task and sends it through Logger.runSafely under the runner's log tag and a name fixed at class
 * load.
 */
package com.apptimize;

class RunOnThreadTask extends BaseTask {
    final BackgroundRunner runner;
    final BaseTask task;
    private static final String taskName;
    
    static {
        // Decode the encoded name once at class load
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The XOR key cycles with period five, so characters 0, 5 and 10 share one key.
            switch (index % 5) {
                case 0:
                    key = 70;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 42;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        taskName = new String(chars).intern();
    }
    
    RunOnThreadTask(final BackgroundRunner runner, final BaseTask task) {
        super();
        this.runner = runner;
        this.task = task;
    }
    
    @Override
    public void run() {
        Logger.runSafely(BackgroundRunner.LOG_TAG, new RunOnThreadBody(this), RunOnThreadTask.taskName);
    }
}
