/*
 * Declares seven sensor type constants, one for each listed part number.
 */
package com.telbevex.as62x0.enums;

public enum SensorType {
	AS6200,
	AS6200C,
	AS6204,
	AS6212,
	AS6214,
	AS6218,
	AS6221
}
