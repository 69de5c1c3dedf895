/*
 * Lets a comparison treat a missing key as if it held a default value.
 */
package com.apptimize;

/** Supplies the value of a key that an attribute map lacks, when two maps are compared. */
interface AttributeDefaults {
    Object getDefault(String key);
}
