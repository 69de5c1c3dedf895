/*
 * Both methods start from the class's binary name; forContext adds "@" and this process's pid only
 * outside the primary process, e.g. "@4123" for pid 4123.
 */
package com.apptimize;

// Names of message endpoints: the endpoint class's name, qualified by the process for a process-bound endpoint.
class EndpointNames {
    static String forClass(Class<?> endpoint) {
        return endpoint.getName();
    }

    static String forContext(ScopedTaskRunner context, Class<?> endpoint) {
        return forClass(endpoint) + (context.getSyncHub().isPrimary() ? "" : "@" + android.os.Process.myPid());
    }
}
