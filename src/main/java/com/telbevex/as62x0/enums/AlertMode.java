/*
 * Declares two alert mode constants, comparator and interrupt, in declaration order.
 */
package com.telbevex.as62x0.enums;

public enum AlertMode {
	COMPARATOR,
	INTERRUPT
}
