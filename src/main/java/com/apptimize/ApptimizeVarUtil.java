/*
 * Static accessors let callers outside the package read an ApptimizeVar's fields, and derive its
 * key from type, nested type and name.
 */
package com.apptimize;

/**
 * Static accessors for the fields of an ApptimizeVar.
 */
public class ApptimizeVarUtil {
    public static <T> T getDefaultValue(ApptimizeVar<T> var) {
        return var.defaultValue;
    }

    public static String getName(ApptimizeVar<?> var) {
        return var.name;
    }

    public static String getType(ApptimizeVar<?> var) {
        return var.type;
    }

    public static String getNestedType(ApptimizeVar<?> var) {
        return var.nestedType;
    }

    /**
     * The key is built from type, nested type and name, in that order; how they are joined is left
     * to StringUtil.buildKey.
     */
    public static String getKey(ApptimizeVar<?> var) {
        return StringUtil.buildKey(var.type, var.nestedType, var.name);
    }
}
