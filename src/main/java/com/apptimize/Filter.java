/*
 * Return true to keep the given key/value entry in the result.
 */
package com.apptimize;

import java.util.Map;

/** Chooses the entries of an AttributeStore that filterProperties returns. */
interface Filter {
    boolean accepts(Map.Entry<String, Object> entry);
}
