/*
 * Reflection lookups that climb from a class up through its superclasses.
 */
package com.apptimize;

import java.lang.reflect.Method;

/** Reflection helpers that look through the class hierarchy. */
class ReflectionUtils {
    /** Whether the object's class or one of its superclasses has the given name. */
    static boolean isInstanceOf(Object object, String className) {
        // A null object has no class, so the loop never runs and the answer is false. Names are
        // compared fully qualified, and interfaces are not checked.
        for (Class<?> c = object == null ? null : object.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** The method of that name and parameters declared by the class or its nearest superclass that has it. */
    static Method getMethod(Class<?> type, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                // Unlike getMethod, getDeclaredMethod also sees private and protected methods, and
                // setAccessible lets them be invoked.
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        // This is reached only after Object.class has been searched without a match.
        throw new NoSuchMethodException(type.getName() + '.' + name);
    }
}
