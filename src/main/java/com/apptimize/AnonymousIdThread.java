/*
 * A thread whose run() wraps AnonymousIdReadTask in Logger.runSafely, with AppEnvironment.logTag
 * and tag, so the read happens off the caller's thread and lands in idRef. The caller keeps the
 * same AtomicReference. The result is visible there only after the task has run; until then the
 * reference holds whatever the caller put in it.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

final class AnonymousIdThread extends Thread {
    private final static String tag;
    
    static {
        // tag is computed once, when the class is loaded, before any instance exists.
        tag = decrypt("");
    }

    // XOR-decodes a string constant with a five-value key
    private static String decrypt(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 85;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 14;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the pooled instance, so equal results share one String.
        return new String(chars).intern();
    }
    
    final Context context;
    final AtomicReference<String> idRef;
    
    /**
     * @param context Context handed to the posted task
     * @param idRef reference handed to the posted task
     */
    AnonymousIdThread(final Context context, final AtomicReference<String> idRef) {
        this.context = context;
        this.idRef = idRef;
    }
    
    @Override
    public void run() {
        Logger.runSafely(AppEnvironment.logTag, new AnonymousIdReadTask(this), tag);
        
    }
}
