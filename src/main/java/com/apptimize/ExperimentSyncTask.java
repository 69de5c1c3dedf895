/*
 * On the primary sync hub, tries to load experiments, falls back when no attempt succeeds, and
 * then finishes the loader in either case. A non-primary hub returns before any loading, fallback
 * or finish.
 */
package com.apptimize;

class ExperimentSyncTask extends BaseTask {
    private static final String fallbackMessage;

    final ExperimentLoader owner;
    final ScopedTaskRunner env;

    // decodes the masked log message
    static {
        char[] chars = "".toCharArray();
        for (int i = 0, n = chars.length; i < n; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 125;
                    break;
                case 1:
                    mask = 127;
                    break;
                case 2:
                    mask = 57;
                    break;
                case 3:
                    mask = 67;
                    break;
                default:
                    mask = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        fallbackMessage = new String(chars).intern();
    }

    ExperimentSyncTask(ExperimentLoader owner, ScopedTaskRunner env) {
        this.owner = owner;
        this.env = env;
    }

    @Override
    public void run() {
        // Read once up front, so every check in the loop sees the same value.
        boolean debugMode = StringUtil.debugFlag;
        if (!env.getSyncHub().isPrimary()) {
            return;
        }
        boolean loaded = false;
        // With debugMode false, up to two attempts are made and the loop stops at the first
        // success; with it true, the loop ends after one attempt, success or not. Example:
        // debugMode false, first tryLoad fails and the second succeeds, giving two calls and
        // loaded true.
        for (int i = 0; i < 2; i++) {
            if (owner.tryLoad()) {
                loaded = true;
                if (!debugMode) {
                    break;
                }
            }
            if (debugMode) {
                break;
            }
        }
        // fallback runs only when every attempt failed; finish follows either way.
        if (!loaded) {
            Logger.info(ExperimentLoader.LOG_TAG, fallbackMessage);
            owner.fallback();
        }
        owner.finish();
    }
}
