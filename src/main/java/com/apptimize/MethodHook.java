/*
 * A single method that receives the hooked call's receiver, its arguments and its returned value.
 */
package com.apptimize;

/** A callback that the method-hook engine runs after a hooked method returns. */
interface MethodHook {
    void afterCall(Object thisObject, Object[] args, Object result);
}
