/*
 * Registers one string property under ID that applies to every View. Reading converts the numeric
 * view id to its resource entry name, using the Resources captured at registration. Applying
 * always throws.
 */
package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import java.lang.reflect.Method;

/** Registers the view's id, read as its resource entry name (read only), so that rules can match on it. */
class ResourceBindings {
    static final String ID = "id";

    static void register(PropertyRegistry registry, final Resources resources) {
        registry.add(ViewProperty.create(ID, ValueType.stringType, new StringCharSequenceConverter(),
                new Mapper<CharSequence, View>() {
                    @Override
                    public Class<View> getViewClass() {
                        return View.class;
                    }

                    @Override
                    public Method getSetterMethod() throws NoSuchMethodException {
                        return View.class.getMethod("setId", int.class);
                    }

                    @Override
                    public CharSequence read(View view) {
                        // A view without an id reads as null, and no resource lookup is made.
                        if (view.getId() == View.NO_ID) {
                            return null;
                        }
                        try {
                            // For example, the id from @+id/submit reads as "submit". An id
                            // missing from these resources, such as a generated one, throws
                            // NotFoundException, which is also read as null.
                            return resources.getResourceEntryName(view.getId());
                        } catch (Resources.NotFoundException e) {
                            return null;
                        }
                    }

                    @Override
                    public void apply(View view, CharSequence value) {
                        // Every write throws, whatever the view or value, passing the property key
                        // and null.
                        throw new PropertyAccessException(ID, null);
                    }
                }));
    }
}
