/*
 * Declares four signal strength constants, ordered from bad to good.
 */
package com.telbevex.as62x0.enums;

public enum RSSI {
    RSSI_BAD,
    RSSI_POOR,
    RSSI_OK,
    RSSI_GOOD
}
