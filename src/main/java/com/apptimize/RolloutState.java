/*
 * Each constant pairs an int value with a fraction. Only ACTIVE and PENDING have a nonzero
 * fraction, and UNSET alone has a negative value.
 */
package com.apptimize;

// A device's state in the staged rollout. The value is what the override file holds; the fraction is the
// share of anonymous ids that the state takes.
enum RolloutState {
    UNSET(-1, 0.0),
    INACTIVE(0, 0.0),
    ACTIVE(1, 0.5),
    CONTROL(2, 0.0),
    PENDING(3, 0.5);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
