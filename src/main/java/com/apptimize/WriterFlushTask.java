/*
 * Flushes the diagnostics writer, if one exists, while holding the writer's lock, and clears the
 * pending-flush flag after a successful flush. A failed flush is logged with the preset error
 * message, and flushPending keeps its earlier value.
 */
package com.apptimize;

class WriterFlushTask extends BaseTask {
    private static final String flushErrorMessage;

    final Diagnostics owner;

    // decodes the masked log message
    static {
        char[] chars = "".toCharArray();
        // The mask cycles with index mod 5; for example, index 5 uses the case-0 mask 70.
        for (int i = 0, n = chars.length; i < n; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 70;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 102;
                    break;
                case 3:
                    mask = 60;
                    break;
                default:
                    mask = 35;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        flushErrorMessage = new String(chars).intern();
    }

    WriterFlushTask(Diagnostics owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.writer != null) {
            // Locking on the writer serializes this flush with other code that synchronizes on the
            // same writer.
            synchronized (owner.writer) {
                try {
                    owner.writer.flush();
                    owner.flushPending = false;
                } catch (Exception e) {
                    Logger.error(Diagnostics.TAG, flushErrorMessage, e);
                }
            }
        }
    }
}
