package com.apptimize;

/**
 * Supplies an object of type E.
 */
public interface Provider<E> {

    E get();
}
