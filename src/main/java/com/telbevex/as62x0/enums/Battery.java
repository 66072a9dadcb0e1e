/*
 * Declares four battery level constants, ordered from empty to full.
 */
package com.telbevex.as62x0.enums;

public enum Battery {
    BATTERY_EMPTY,
    BATTERY_LOW,
    BATTERY_HIGH,
    BATTERY_FULL
}
