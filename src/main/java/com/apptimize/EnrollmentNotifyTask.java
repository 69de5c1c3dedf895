/*
 * Delivers one test-enrollment notification: it logs a fixed diagnostic message, then hands the
 * stored test info to the listener's onEnrolledInTest. The message is built once in a static
 * initializer by XOR-ing each character of a stored string with a key that cycles through five
 * values.
 */
package com.apptimize;

class EnrollmentNotifyTask extends BaseTask {
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeTestInfo testInfo;
    final ExperimentManager manager;
    private static final String logMessage;

    static {
        // Decode the masked message once at class load
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key depends only on the index modulo 5, so index 7 uses the same key as index 2.
            switch (index % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 114;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        logMessage = new String(chars).intern();
    }
    
    EnrollmentNotifyTask(final ExperimentManager manager, final Apptimize.OnTestEnrollmentChangedListener listener, final ApptimizeTestInfo testInfo) {
        super();
        this.manager = manager;
        this.listener = listener;
        this.testInfo = testInfo;
    }
    
    @Override
    public void run() {
        Diagnostics.log(EnrollmentNotifyTask.logMessage);
        this.listener.onEnrolledInTest(this.testInfo);
    }
}
