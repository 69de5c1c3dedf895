/*
 * Turns the three state enums into booleans at construction, so a decision is fixed once made;
 * each field compares with one constant, so a null state reads as false.
 */
package com.apptimize;

// The targeting outcome for one node of the metadata tree.
class EvalDecision {
    final boolean enabled;
    final boolean notDenied;
    final boolean allowed;

    EvalDecision(EnabledState enabled, DenyState denied, AllowState allowed) {
        this.enabled = enabled == EnabledState.ENABLED;
        this.notDenied = denied == DenyState.NOT_DENIED;
        this.allowed = allowed == AllowState.ALLOWED;
    }

    // The decision above the root: enabled, not denied, no override.
    static EvalDecision initial() {
        return new EvalDecision(EnabledState.ENABLED, DenyState.NOT_DENIED, AllowState.NOT_ALLOWED);
    }
}
