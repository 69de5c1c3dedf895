package com.apptimize;

/** A goal that a view fires: its trigger type and goal id. */
interface MetricRecord {
    String getType();

    Long getValue();
}
