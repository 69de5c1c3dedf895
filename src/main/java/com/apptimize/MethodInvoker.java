/*
 * A static registry mapping reflected Methods to lists of hooks, plus the dispatch that runs them.
 * registerHook and hookMethodInHierarchy fill the registry and report whether HookEngine says
 * hooking is available. dispatchInvocation looks up a method's hooks, runs each with the call's
 * receiver, arguments and result, and returns the result unchanged. A tracing flag, on by default,
 * also writes every dispatched method to DebugLogger.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hooks by method, and the entry the native hook engine calls after a hooked method; without the engine none fire. */
class MethodInvoker {
    static final String TAG = MethodInvoker.class.getSimpleName();
    private static final Map<Method, List<MethodHook>> hooks = new ConcurrentHashMap<Method, List<MethodHook>>();
    /**
     * volatile, so a change made on one thread is seen by the threads that dispatch.
     */
    private static volatile boolean tracing = true;

    static boolean registerHook(Method method, MethodHook hook) {
        List<MethodHook> list = hooks.get(method);
        if (list == null) {
            // CopyOnWriteArrayList lets dispatch iterate over a method's hooks while new ones are
            // added.
            list = new CopyOnWriteArrayList<MethodHook>();
            hooks.put(method, list);
        }
        list.add(hook);
        // The hook is stored even when hooking is unavailable; the return value only reports
        // availability.
        return HookEngine.isHookingAvailable();
    }

    /** Hooks every method of that name declared by the class or its superclasses. */
    static boolean hookMethodInHierarchy(Class<?> type, String name, MethodHook hook) {
        boolean hooked = false;
        // Walks up to Object and matches by name only, so every overload of that name in each
        // class gets the hook.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    // Once any registration reports availability, |= keeps the result true; with
                    // no matching method, the result is false.
                    hooked |= registerHook(method, hook);
                }
            }
        }
        return hooked;
    }

    static void disableTracing() {
        tracing = false;
    }

    static void enableTracing() {
        tracing = true;
    }

    /** Runs the hooks of the method after it returned; gives back its result. */
    static Object dispatchInvocation(Object thisObject, Method method, Object result, Object[] args) {
        if (tracing) {
            DebugLogger.logKeyValue(TAG, method);
        }
        List<MethodHook> list = hooks.get(method);
        if (list != null) {
            for (final MethodHook hook : list) {
                try {
                    hook.afterCall(thisObject, args, result);
                } catch (RuntimeException e) {
                    Logger.error(TAG, method.getName(), e);
                }
            }
        }
        return result;
    }
}
