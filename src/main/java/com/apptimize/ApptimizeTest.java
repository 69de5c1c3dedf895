/*
 * The base class that runTest receives, with a required baseline().
 */
package com.apptimize;

/**
 * A code-block test: the app extends it with baseline() and one public no-argument method per variant.
 */
public abstract class ApptimizeTest {
    public abstract void baseline();
}
