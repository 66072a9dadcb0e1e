/*
 * Declares eight navigation target constants, each naming one screen or page.
 */
package com.telbevex.as62x0.enums;

public enum NavigationTarget {
    ABOUT,
    COMPARISON,
    DEMO,
    ALERT_SETTINGS,
    ADVANCED_SETTINGS,
    GENERAL_SETTINGS,
    MY_RECORDS,
    SCHEMATIC
}
