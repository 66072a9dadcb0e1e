/*
 * Holds one immutable temperature sample: a reading, its timestamp and two flags, single and
 * breakpoint, where a single reading is always also marked as a breakpoint.
 */
package com.telbevex.as62x0.data;

public class Temperature {

    public final float temperature;
    public final long timestamp;
    public final boolean breakpoint; /* break-point between measurements ? */
    public final boolean single; /* single value returned ? */


    public Temperature(float aTemperatureVal, long aTimeVal) {
        this.temperature = aTemperatureVal;
        this.timestamp = aTimeVal;
        this.single = false;
        this.breakpoint = false;
    }

    /**
     * A single value forces breakpoint on: single=true with isBreakPoint=false gives
     * breakpoint=true, and only both false gives false.
     */
    public Temperature(float aTemperatureVal, long aTimeVal, boolean single, boolean isBreakPoint) {
        this.temperature = aTemperatureVal;
        this.timestamp = aTimeVal;
        this.single = single;
        this.breakpoint = single | isBreakPoint;
    }

    @Override
    public String toString() {
        return "Temperature{" +
                "temperature=" + temperature +
                ", timestamp=" + timestamp +
                ", breakpoint=" + breakpoint +
                ", single=" + single +
                '}';
    }
}
