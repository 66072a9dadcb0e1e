/*
 * Declares three sensor constants, numbered one to three in order.
 */
package com.telbevex.as62x0.enums;

public enum Sensor {
	SENSOR1,
	SENSOR2,
	SENSOR3
}
