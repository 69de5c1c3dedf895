/*
 * Maps a view property onto reflective method calls. The setter is looked up by name, with the
 * stored value class as its single parameter. The getter is either a named no-argument method or,
 * failing that, get+Name with is+Name as a fallback. Both methods are looked up again on every
 * read and write, and reflection failures are rethrown as MissingPropertyException or
 * PropertyAccessException.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Reads and writes a view property by reflection: set+Name and get/is+Name, or a setter and getter named outright. */
public class ReflectivePropertyMapper<T, V> implements Mapper<T, V> {
    private final Class<V> viewClass;
    private final Class<?> valueType;
    private final String propertyName;
    private final String setterName;
    private final String getterName;

    public ReflectivePropertyMapper(Class<V> viewClass, Class<?> valueType, String name) {
        // With one name, the getter name is left null, which makes resolveGetter derive it.
        this(viewClass, valueType, name, "set" + capitalize(name), null);
    }

    private ReflectivePropertyMapper(Class<V> viewClass, Class<?> valueType, String name, String setterName, String getterName) {
        this.viewClass = viewClass;
        this.valueType = valueType;
        this.propertyName = name;
        this.setterName = setterName;
        this.getterName = getterName;
    }

    /** One name (the property), or three (the property, its setter and its getter). */
    public static <T, V> ReflectivePropertyMapper<T, V> forMethod(Class<V> viewClass, Class<?> valueType, String... names) {
        // Two names count as one, so the second is dropped; any names beyond three are not used.
        if (names.length >= 3) {
            return new ReflectivePropertyMapper<T, V>(viewClass, valueType, names[0], names[1], names[2]);
        }
        return new ReflectivePropertyMapper<T, V>(viewClass, valueType, names[0]);
    }

    private static String capitalize(String name) {
        // "text" becomes "Text", giving setText and getText; an empty name stays empty.
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public Class<V> getViewClass() {
        return viewClass;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        return resolveSetter();
    }

    public Method resolveSetter() throws NoSuchMethodException {
        // Class.getMethod finds only public methods, inherited ones included, and the parameter
        // type must match exactly: int.class does not match a setter that takes Integer.
        return viewClass.getMethod(setterName, valueType);
    }

    private Method resolveGetter() throws NoSuchMethodException {
        if (getterName != null) {
            return viewClass.getMethod(getterName);
        }
        try {
            return viewClass.getMethod("get" + capitalize(propertyName));
        } catch (NoSuchMethodException e) {
            return viewClass.getMethod("is" + capitalize(propertyName));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T read(V view) {
        try {
            return (T) resolveGetter().invoke(view);
        } catch (NoSuchMethodException e) {
            throw new MissingPropertyException(propertyName, e);
        } catch (IllegalAccessException e) {
            throw new PropertyAccessException(propertyName, e);
        } catch (InvocationTargetException e) {
            // The accessor's own exception is unwrapped, so the cause recorded is what the
            // accessor threw.
            throw new PropertyAccessException(propertyName, e.getCause());
        }
    }

    @Override
    public void apply(V view, T value) {
        try {
            resolveSetter().invoke(view, value);
        } catch (NoSuchMethodException e) {
            throw new MissingPropertyException(setterName, e);
        } catch (IllegalAccessException e) {
            throw new PropertyAccessException(setterName, e);
        } catch (InvocationTargetException e) {
            throw new PropertyAccessException(setterName, e.getCause());
        }
    }
}
