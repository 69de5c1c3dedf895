/*
 * Two final flags set at construction; the getters return them unchanged, so a config never
 * changes after it is built.
 */
package com.apptimize;

// What setup tells UserStateManager about the staged rollout: whether it is on, and whether a stored state wins.
class RolloutConfig {
    private final boolean enabled;
    private final boolean useStoredState;

    RolloutConfig(boolean enabled, boolean useStoredState) {
        this.enabled = enabled;
        this.useStoredState = useStoredState;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean useStoredState() {
        return useStoredState;
    }
}
