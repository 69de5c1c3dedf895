package com.apptimize;

import java.lang.reflect.Method;

/**
 * Logs a method and then dispatches its invocation with the captured receiver, result and arguments.
 */
final class MethodInvocation extends Variable<Object> {
    final Method method;
    final Object thisObject;
    final Object result;
    final Object[] args;

    MethodInvocation(Method method, Object thisObject, Object result, Object[] args) {
        this.method = method;
        this.thisObject = thisObject;
        this.result = result;
        this.args = args;
    }

    private static final String NAME;
    static {
        // @formatter:off
        final String encoded = "";
        final char[] keys = { 31, 127, 114, 85, 8 };
        // @formatter:on
        // Decode the XOR-masked string.
        char[] chars = encoded.toCharArray();
        for (int j = 0; j < chars.length; j++) {
            chars[j] ^= keys[j % keys.length];
        }
        NAME = new String(chars).intern();
    }

    @Override
    public Object get() {
        DebugLogger.logKeyValue(NAME, method);
        return MethodInvoker.dispatchInvocation(thisObject, method, result, args);
    }
}
