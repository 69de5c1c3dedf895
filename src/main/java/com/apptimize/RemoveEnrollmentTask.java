/*
 * Removes the enrollment for the variant id held by its RemoveVariantTask, through the global
 * manager's ExperimentManager. It first asks Apptimize.guard to check at VERBOSE level and stops
 * if logIfDisabled returns true. Without a manager, it logs a warning and stops.
 */
package com.apptimize;

class RemoveEnrollmentTask extends BaseTask {
    private static final String[] logMessages = new String[2];

    final RemoveVariantTask owner;

    // decodes the masked log messages
    static {
        String[] encoded = {"", ""};
        // Each message is XORed character by character with a mask that cycles every five
        // positions, then interned.
        for (int k = 0; k < encoded.length; k++) {
            char[] chars = encoded[k].toCharArray();
            for (int i = 0, n = chars.length; i < n; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 52;
                        break;
                    case 1:
                        mask = 120;
                        break;
                    case 2:
                        mask = 99;
                        break;
                    case 3:
                        mask = 87;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            logMessages[k] = new String(chars).intern();
        }
    }

    RemoveEnrollmentTask(RemoveVariantTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // A null guard skips this check entirely and goes on to the manager check.
        if (Apptimize.guard != null && Apptimize.guard.logIfDisabled(
                ApptimizeOptions.LogLevel.VERBOSE, Apptimize.logTag, logMessages[0])) {
            return;
        }
        if (Apptimize.manager == null) {
            Logger.warn(Apptimize.logTag, logMessages[1]);
            return;
        }
        // The variant id is read from the owning RemoveVariantTask at run time.
        Apptimize.manager.getExperimentManager().removeEnrollment(owner.variantId);
    }
}
