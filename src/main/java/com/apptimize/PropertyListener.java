/*
 * The target is the object whose setter ran, passed without a type.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Receives the calls of hooked property setters. */
interface PropertyListener {
    void onPropertySet(Object target, ViewProperty<?, ?, ?> property, Method method);
}
