/*
 * Exposes a record as a type string and a Long value, read through two getters only.
 */
package com.apptimize;

/** A participation that a view fires: its trigger type and variant id. */
interface MetricRecord {
    String getType();

    Long getValue();
}
