/*
 * Declares typed dynamic variables. Each factory fixes the type tag, and for lists and maps the
 * element tag, and the constructor then registers the new variable with VariableRegistry. The
 * facade's getValue returns defaultValue when no core is running. For example,
 * createListOfIntegers("sizes", defaults) stores type "list" and nestedType "int", and
 * createMapOfDoubles stores "dictionary" and "double".
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/**
 * A dynamic variable that the app declares: its value comes from the user's variant, else its default.
 * A list or map variable also names the type of its elements (nestedType).
 */
public class ApptimizeVar<T> {
    // The type names that a variable and the server's variant must share.
    static final String STRING = "string";
    static final String BOOLEAN = "boolean";
    static final String INTEGER = "int";
    static final String DOUBLE = "double";
    /**
     * A list or map variable uses LIST or DICTIONARY as its type and one of the four scalar tags
     * as its nestedType.
     */
    static final String LIST = "list";
    static final String DICTIONARY = "dictionary";

    final String name;
    final String type;
    /**
     * Null for the four scalar types.
     */
    final String nestedType;
    /**
     * May be null, since the factories accept null defaults.
     */
    final T defaultValue;

    /**
     * Package-private, so the static factories are the public way to create a variable.
     */
    ApptimizeVar(String name, String type, String nestedType, T defaultValue) {
        this.name = name;
        this.type = type;
        this.nestedType = nestedType;
        this.defaultValue = defaultValue;
        // Runs on every construction, so each factory call registers a new object even when the
        // name repeats.
        VariableRegistry.register(this);
    }

    public static ApptimizeVar<String> createString(String name, String defaultValue) {
        return new ApptimizeVar<String>(name, STRING, null, defaultValue);
    }

    public static ApptimizeVar<Boolean> createBoolean(String name, Boolean defaultValue) {
        return new ApptimizeVar<Boolean>(name, BOOLEAN, null, defaultValue);
    }

    public static ApptimizeVar<Integer> createInteger(String name, Integer defaultValue) {
        return new ApptimizeVar<Integer>(name, INTEGER, null, defaultValue);
    }

    public static ApptimizeVar<Double> createDouble(String name, Double defaultValue) {
        return new ApptimizeVar<Double>(name, DOUBLE, null, defaultValue);
    }

    public static ApptimizeVar<List<String>> createListOfStrings(String name, List<String> defaultValue) {
        return new ApptimizeVar<List<String>>(name, LIST, STRING, defaultValue);
    }

    public static ApptimizeVar<List<Boolean>> createListOfBooleans(String name, List<Boolean> defaultValue) {
        return new ApptimizeVar<List<Boolean>>(name, LIST, BOOLEAN, defaultValue);
    }

    public static ApptimizeVar<List<Integer>> createListOfIntegers(String name, List<Integer> defaultValue) {
        return new ApptimizeVar<List<Integer>>(name, LIST, INTEGER, defaultValue);
    }

    public static ApptimizeVar<List<Double>> createListOfDoubles(String name, List<Double> defaultValue) {
        return new ApptimizeVar<List<Double>>(name, LIST, DOUBLE, defaultValue);
    }

    public static ApptimizeVar<Map<String, String>> createMapOfStrings(String name, Map<String, String> defaultValue) {
        return new ApptimizeVar<Map<String, String>>(name, DICTIONARY, STRING, defaultValue);
    }

    public static ApptimizeVar<Map<String, Boolean>> createMapOfBooleans(String name,
            Map<String, Boolean> defaultValue) {
        return new ApptimizeVar<Map<String, Boolean>>(name, DICTIONARY, BOOLEAN, defaultValue);
    }

    public static ApptimizeVar<Map<String, Integer>> createMapOfIntegers(String name,
            Map<String, Integer> defaultValue) {
        return new ApptimizeVar<Map<String, Integer>>(name, DICTIONARY, INTEGER, defaultValue);
    }

    public static ApptimizeVar<Map<String, Double>> createMapOfDoubles(String name, Map<String, Double> defaultValue) {
        return new ApptimizeVar<Map<String, Double>>(name, DICTIONARY, DOUBLE, defaultValue);
    }
}
