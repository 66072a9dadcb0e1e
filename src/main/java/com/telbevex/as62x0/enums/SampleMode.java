/*
 * Declares five sample mode constants: four numbered ones followed by sleep.
 */
package com.telbevex.as62x0.enums;

public enum SampleMode {
    SAMPLE8,
    SAMPLE4,
    SAMPLE1,
    SAMPLE14,
    SLEEP
}
