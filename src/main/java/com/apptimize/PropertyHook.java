/*
 * A MethodHook on one setter: after each call it reports the receiving object, the property and
 * the method to the listener, passing on neither the arguments nor the return value.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Hook on a property setter: tells the listener which property of which object the app just set. */
class PropertyHook implements MethodHook {
    final PropertyListener listener;
    final ViewProperty<?, ?, ?> property;
    final Method method;

    PropertyHook(PropertyListener listener, ViewProperty<?, ?, ?> property, Method method) {
        this.listener = listener;
        this.property = property;
        this.method = method;
    }

    @Override
    public void afterCall(Object thisObject, Object[] args, Object result) {
        listener.onPropertySet(thisObject, property, method);
    }
}
