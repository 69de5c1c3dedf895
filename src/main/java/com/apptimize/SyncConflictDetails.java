/*
 * Packs a reported conflict into a map of five entries: the sync key, the method name, the
 * arguments as one string, and the remote and local checksums boxed as Long values.
 */
package com.apptimize;

// Details of a SYNC_CONFLICT: the call another process reported and the two checksums that disagree.
class SyncConflictDetails extends java.util.HashMap<String, Object> {
    SyncConflictDetails(ProcessSyncRouter router, String key, String method, Object[] args, long remote, long local) {
        put("key", key);
        put("method", method);
        // Arrays.toString flattens the arguments into one readable string: for example {1, "a"}
        // becomes "[1, a]", and a null array becomes "null".
        put("args", java.util.Arrays.toString(args));
        put("remote", remote);
        put("local", local);
    }
}
