/*
 * Gathers shared constants: preference key strings for three sensors and for device settings,
 * fixed battery and signal values, and a table of current-mode values.
 */
package com.telbevex.as62x0;

@SuppressWarnings("unused")
public class C {
    /**
     * Each sensor uses the same three keys that differ only in the digit, so adding a sensor means
     * adding a matching triple.
     */
    public static final String KEY_SENSOR_1_BL_NAME = "sensor1BLName";
    public static final String KEY_SENSOR_1_NAME = "sensor1Name";
    public static final String KEY_SENSOR_1_ADDRESS = "sensor1Address";

    public static final String KEY_SENSOR_2_BL_NAME = "sensor2BLName";
    public static final String KEY_SENSOR_2_NAME = "sensor2Name";
    public static final String KEY_SENSOR_2_ADDRESS = "sensor2Address";

    public static final String KEY_SENSOR_3_BL_NAME = "sensor3BLName";
    public static final String KEY_SENSOR_3_NAME = "sensor3Name";
    public static final String KEY_SENSOR_3_ADDRESS = "sensor3Address";

    /**
     * 0xFF is 255, the largest value an unsigned byte can hold.
     */
    public static final int BLE_BATTERY_UNAVAILABLE = 0xFF;
    public static final int BLE_RSSI_UNAVAILABLE = 0x0;
    
    public static final float CURRENT_MODE_SLEEP = 0.0f;
    /**
     * Modes 1 to 8 rise in steps of 1.5, so mode n is n × 1.5; for example, mode 4 gives 4 × 1.5 =
     * 6.0. Mode 14 breaks the pattern at 0.375, a quarter of mode 1.
     */
    public static final float CURRENT_MODE_1 = 1.5f;
    public static final float CURRENT_MODE_2 = 3.0f;
    public static final float CURRENT_MODE_3 = 4.5f;
    public static final float CURRENT_MODE_4 = 6.0f;
    public static final float CURRENT_MODE_5 = 7.5f;
    public static final float CURRENT_MODE_6 = 9.0f;
    public static final float CURRENT_MODE_7 = 10.5f;
    public static final float CURRENT_MODE_8 = 12.0f;
    public static final float CURRENT_MODE_14 = 0.375f;

    public static final String KEY_SHARED_LED = "led";
    public static final String KEY_SHARED_COMPARATOR = "comparator";
    public static final String KEY_SHARED_RING = "ring";
    public static final String KEY_SHARED_ALERT = "alert";
    public static final String KEY_SHARED_INTERRUPT = "interrupt";

    public static final String KEY_SHARED_HTHRESH = "highThreshold";
    public static final String KEY_SHARED_LTHRESH = "lowThreshold";

    public static final String KEY_SHOW_ABOUT = "showAbout";

    public static final String KEY_SHARED_FAHRENHEIT = "fahrenheit";
    public static final String KEY_SHARED_CELSIUS = "celsius";

    public static final String KEY_SHARED_CONSECUTIVE_FAULT_INDEX = "consecutiveFaultIndex";
}
