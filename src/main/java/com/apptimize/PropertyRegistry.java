/*
 * Keeps a registry of view properties keyed by view class name and property name, and installs
 * hooks on their setter methods. add registers a property and then hooks the setter its mapper
 * reports, while bind hooks further setters. Hooks are installed only if setListener was called
 * beforehand. find resolves one property for a view by walking from its runtime class up through
 * its superclasses. collectProperties walks that same chain and serializes every registered
 * property it meets into a JSON array, logging and skipping failures.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PropertyRegistry {

    /**
     * Simple class name, assigned at the end of the static initializer together with MESSAGES.
     */
    public static final String TAG;

    /**
     * The outer key is a view class's fully qualified name and the inner key is a property name;
     * registering the same pair again replaces the earlier property.
     */
    private final Map<String, Map<String, ViewProperty<?, ?, ?>>> properties = new HashMap<>();

    /**
     * This only logs: a property whose view value is a Drawable or ViewStyle and whose name Worker
     * does not allow is still registered after the warning.
     */
    private static void validate(ViewProperty<?, ?, ?> viewProperty) {
        Class<?> valueClass = viewProperty.getConverter().getViewValueClass();
        if ((Drawable.class.isAssignableFrom(valueClass) || ViewStyle.class.isAssignableFrom(valueClass)) &&
                !Worker.isAllowed(viewProperty.getName())) {
            Logger.warn(TAG, MESSAGES[2] +
                    viewProperty.getName() +
                    MESSAGES[1]);
        }
    }

    /**
     * The property is keyed by the view class of its mapper, so lookups by a view's runtime class
     * or its superclasses find it; the same instance is returned.
     */
    public ViewProperty register(ViewProperty<?, ?, ?> viewProperty) {
        int counter = ValueType.counter;
        String className = viewProperty.getViewConverter().getViewClass().getName();
        validate(viewProperty);

        // The inner map is created the first time a property is registered for that class.
        if(!this.properties.containsKey(className)){
            this.properties.put(className, new HashMap<String, ViewProperty<?, ?, ?>>());
        }
        this.properties.get(className).put(viewProperty.getName(), viewProperty);
        if (BaseTask.flag) {
            counter++;
            ValueType.counter = counter;
        }
        return viewProperty;
    }

    /**
     * The setter is hooked only when a listener exists. The listener in effect now is captured in
     * the PropertyHook, so a later setListener does not reach hooks already installed. The setter
     * is recorded on the property after its hook is registered. Without a listener nothing is
     * hooked and a warning is logged.
     */
    private void attach(final ViewProperty<?,?,?> viewProperty, final Method setter) {
        if (listener != null) {
            HookEngine.registerHook(setter, new PropertyHook(listener, viewProperty, setter));
            viewProperty.addMethod(setter);
            if (ValueType.counter == 0) {
                return;
            }
        }
        Logger.warn(TAG, MESSAGES[3]);
    }

    /**
     * Registration runs before the setter lookup. A property whose setter cannot be found
     * therefore stays registered and findable, but gets no hook, and the failure is logged as
     * critical instead of being thrown.
     */
    public <S, T, V> ViewProperty<S, T, V> add(ViewProperty<S, T, V> viewProperty) {
        register(viewProperty);
        try {
            attach(viewProperty, viewProperty.getViewConverter().getSetterMethod());
        } catch (NoSuchMethodException error) {
            Logger.critical(TAG, MESSAGES[0] + viewProperty.getName(), error);
        }
        return viewProperty;
    }

    /**
     * Hooks an extra setter for an already built property without touching the class map.
     */
    public void bind(ViewProperty<?, ?, ?> viewProperty, Method setter) {
        attach(viewProperty, setter);
    }

    public ViewProperty<?, ?, ?> find(Object view, String viewPropertyName) {
        return findInHierarchy(view.getClass(), viewPropertyName);
    }

    /**
     * Recursion climbs superclasses, so a property registered on a base class applies to all its
     * subclasses, and a same-named entry on a subclass shadows it. For example, with a name
     * registered on both TextView and View, a Button lookup stops at TextView. The method returns
     * null after passing Object, whose superclass is null.
     */
    private ViewProperty<?, ?, ?> findInHierarchy(Class<?> klass, String viewPropertyName){
        if(klass == null){
            return null;
        }
        Map<String, ViewProperty<?, ?, ?>> map = this.properties.get(klass.getName());
        if(map != null && map.containsKey(viewPropertyName)){
            return map.get(viewPropertyName);
        } else {
            return findInHierarchy(klass.getSuperclass(), viewPropertyName);
        }
    }

    /**
     * Unlike find, this gathers properties from every level of the hierarchy. A name registered on
     * both a subclass and a base class is therefore serialized twice, with the subclass entry
     * first.
     */
    public JSONArray collectProperties(View view) {
        int counter = ValueType.counter;
        Class<?> klass = view.getClass();

        JSONArray items = new JSONArray();
        while(klass != null) {
            Map<String, ViewProperty<?,?,?>> map = this.properties.get(klass.getName());
            if (map != null || counter != 0) {
                for (ViewProperty<?, ?, ?> property : map.values()) {
                    try {
                        JSONObject jsonViewProp = property.toJson(view);
                        // A property whose value reads as null is logged and left out of the
                        // array.
                        if (jsonViewProp == null) {
                            Logger.verbose(TAG, String.format(MESSAGES[6], property.getName(), view));
                            if (counter == 0) {
                                continue;
                            }
                        }
                        items.put(jsonViewProp);
                    } catch (JSONException e) {
                        Logger.error(TAG, String.format(MESSAGES[4], property.getName(), view), e);
                    } catch (PropertyAccessException e) {
                        // Missing properties are only reported in verbose mode
                        if (e instanceof MissingPropertyException && (!DebugFlags.verbose && counter == 0)) {
                            continue;
                        }
                        Logger.verbose(TAG, String.format(MESSAGES[5], property.getName(), view), e);
                    }
                    if (counter != 0) {
                        break;
                    }
                }
            }
            // Moving to the superclass makes base-class properties follow those of the subclass.
            klass = klass.getSuperclass();
            if (counter != 0) {
                break;
            }
        }

        return items;
    }

    /**
     * Target for setter hooks; attach reads it each time a setter is hooked.
     */
    private PropertyListener listener;

    public void setListener(PropertyListener listener) {
        this.listener = listener;
    }

    /**
     * Seven log message fragments in slots 0 to 6, filled by the static initializer below.
     */
    private static final String[] MESSAGES;

    // Decodes the encoded string constants.
    static {
        // Each pass of the outer loop decodes one constant. The switch on the previous pass's
        // marker chooses its slot: the first pass (marker -1) fills slot 0, marker 0 fills slot 1,
        // and so on, until marker 5 fills slot 6.
        String[] strings = new String[7];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode: while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            // A one-character input goes straight to the transform; otherwise the end check runs
            // first and sends control back to the transform one character at a time.
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        // The key cycles through five values by position modulo 5, so positions 0
                        // and 5 use the same key.
                        switch (pos % 5) {
                            case 0:
                                key = 66;
                                break;
                            case 1:
                                key = 92;
                                break;
                            case 2:
                                key = 83;
                                break;
                            case 3:
                                key = 99;
                                break;
                            default:
                                key = 68;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if ((limit = limit) != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if ((limit = limit) <= pos) {
                    // Interning makes equal decoded strings share one String instance.
                    String decoded = new String(buffer).intern();
                    int end = limit;
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = strings;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = strings;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = strings;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = strings;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = strings;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            // MESSAGES is published only after all seven slots are set; TAG comes
                            // from the class name and is not decoded.
                            MESSAGES = strings;
                            TAG = PropertyRegistry.class.getSimpleName();
                            break decode;
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }
}
