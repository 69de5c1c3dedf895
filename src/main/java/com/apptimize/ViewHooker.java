/*
 * Installs method hooks on view classes so that registered listeners can learn about views and
 * item positions. The constructor checks for one class by name, logging on success and recording a
 * CLASS_NOT_FOUND event otherwise, then loads a fixed list of classes and, in each one found,
 * registers a ViewGroupMethodHook on a method that takes a ViewGroup and an int. hookView
 * separately hooks a method across a trackable view's class hierarchy with a ViewMethodHook. Both
 * hook types receive this instance, which holds the positions map and the listener list.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ViewHooker {

    static final String TAG = ViewHooker.class.getSimpleName();
    /**
     * Names used for reflection and logging, filled once by the static block below and read by
     * index throughout.
     */
    private static final String[] STRINGS;
    private boolean warned = false;
    /**
     * Guards hookClasses so that one instance hooks the classes at most once.
     */
    private boolean hooked = false;

    static {
        String[] encoded = new String[] {
                "", "", "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            // The key cycles through five values by character position.
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 84;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    SdkContext sdkContext;
    ActivityBridge bridge;

    /**
     * Weak keys let an item be collected once nothing else refers to it, and its stored position
     * is dropped with it.
     */
    final Map<Object, Integer> positions = new WeakHashMap<Object, Integer>();
    /**
     * Copy-on-write lets listeners be iterated while others are being added.
     */
    final List<ViewHookListener> listeners = new CopyOnWriteArrayList<ViewHookListener>();

    public static boolean isTrackable(View view) {
        return ReflectionUtils.isInstanceOf(view, STRINGS[0]);
    }

    public ViewHooker(SdkContext sdkContext, ClassLoader classLoader, ScopedTaskRunner runtime) {
        this.sdkContext = sdkContext;
        this.bridge = sdkContext.getActivityBridge();

        try {
            Class.forName(STRINGS[2]);
            Logger.info(TAG, STRINGS[1]);
        } catch (ClassNotFoundException e) {
            runtime.getDispatcher().record(EventType.CLASS_NOT_FOUND);
        }

        hookClasses(classLoader);
    }

    /**
     * Synchronized so that concurrent calls register their hooks one at a time.
     */
    public synchronized void hookView(View view) {
        if (isTrackable(view)) {
            MethodInvoker.hookMethodInHierarchy(view.getClass(), STRINGS[10], new ViewMethodHook(this));
        }
    }

    private void hookClasses(ClassLoader classLoader) {
        // Read once before the loop; a non-zero value stops after the first candidate class,
        // whether or not that class loaded.
        int flags = SdkContext.flags;
        if (hooked) {
            return;
        }
        hooked = true;

        String[] classes = new String[] {
                STRINGS[4], STRINGS[3], STRINGS[6], STRINGS[5]
        };
        for (String className : classes) {
            try {
                // A class this loader cannot find is skipped without logging, and the loop moves
                // on.
                Class<?> clazz = classLoader.loadClass(className);
                hookItemMethod(clazz);
            } catch (ClassNotFoundException e) {
            }
            if (flags != 0) {
                break;
            }
        }
    }

    private void hookItemMethod(Class<?> clazz) {

        Method method;
        try {
            method = ReflectionUtils.getMethod(clazz, STRINGS[7], ViewGroup.class, Integer.TYPE);
            MethodInvoker.registerHook(method, new ViewGroupMethodHook(this));

        } catch (NoSuchMethodException e) {
            // Each class that lacks the method logs an error with the exception, while the warning
            // appears only once.
            logMissingHooks();
            Logger.error(TAG, STRINGS[8], e);
        }
    }

    public void addListener(ViewHookListener listener) {
        listeners.add(listener);
    }

    public Integer getPosition(Object item) {
        // Returns null for an item with no recorded position.
        return positions.get(item);
    }

    private void logMissingHooks() {
        // Only log this message once
        if (!warned) {
            Logger.warn(TAG, STRINGS[9]);
            warned = true;
        }
    }
}
