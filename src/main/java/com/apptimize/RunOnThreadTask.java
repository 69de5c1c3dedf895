package com.apptimize;

class RunOnThreadTask extends BaseTask {
    final BackgroundRunner owner;
    final BaseTask runnable;
    private static final String taskName;
    
    static {
        // Decode the obfuscated name once at class load
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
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
    
    RunOnThreadTask(final BackgroundRunner owner, final BaseTask runnable) {
        super();
        this.owner = owner;
        this.runnable = runnable;
    }
    
    @Override
    public void run() {
        Logger.runSafely(BackgroundRunner.LOG_TAG, new RunOnThreadBody(this), RunOnThreadTask.taskName);
    }
}
