/*
 * Implemented by nodes that expose their bucket ranges through getFilters.
 */
package com.apptimize;

// A node that takes in only the users whose cohort bucket lies in one of its ranges.
interface BucketTarget {
    BucketRangeSet getFilters();
}
