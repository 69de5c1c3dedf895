/*
 * Looks up a key the descriptor lacks as a property of the bound view through the registry. A
 * value in the bound map is preferred over the view's own live value.
 */
package com.apptimize;

import android.view.View;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;

/** While matching rules, supplies a key the descriptor lacks: that property of the view (its original if overridden). */
class BindingContext implements AttributeDefaults {
    private final PropertyRegistry registry;
    private final View view;
    private final Map<ViewProperty<?, ?, ?>, Object> boundValues;

    BindingContext() {
        this(null, null, Collections.<ViewProperty<?, ?, ?>, Object>emptyMap());
    }

    BindingContext(PropertyRegistry registry, View view, Map<ViewProperty<?, ?, ?>, Object> boundValues) {
        this.registry = registry;
        this.view = view;
        this.boundValues = boundValues;
    }

    @Override
    public Object getDefault(String key) {
        // The no-argument constructor leaves both registry and view null, so every lookup through
        // it gives null.
        if (registry == null || view == null) {
            return null;
        }
        ViewProperty<?, ?, ?> property = registry.find(view, key);
        if (property == null) {
            return null;
        }
        // A property present in the bound map wins even when its mapped value is null, because
        // containsKey is tested rather than the result of get.
        if (boundValues.containsKey(property)) {
            return boundValues.get(property);
        }
        // A read that fails with either exception is treated like an unknown key and gives null,
        // so the match goes on.
        try {
            return property.getValue(view);
        } catch (JSONException e) {
            return null;
        } catch (PropertyAccessException e) {
            return null;
        }
    }
}
