/*
 * Subclasses decide in get() how the value is obtained, as UserKeyVariable does.
 */
package com.apptimize;

/**
 * A value that a public call reads on the SDK's dispatcher.
 */
abstract class Variable<T> {
    public abstract T get();
}
