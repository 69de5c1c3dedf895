/*
 * Three constants whose declaration order gives them the ordinals 0, 1 and 2.
 */
package com.apptimize;

/**
 * The three kinds that EnumOrdinalMap numbers.
 */
enum Kind {
    PRIMARY, SECONDARY, TERTIARY
}
