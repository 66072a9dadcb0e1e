package com.telbevex.as62x0.utils;

import java.util.Locale;

/**
 * Centralized helpers to format strings in several UI elements.
 *
 * All static functions format according to "Locale.US" by design.
 */

public class FormatHelper {
    /**
     * Creates a format that represents the sensor data view.
     * @param value the values of the reading
     * @param units the units of the reading
     * @return a formatted string
     */
    public static String formatForSensorDataView(double value, String units) {
        // Locale.US keeps a dot as the decimal separator on every device. 23.456 with "°C" gives
        // "23.46 °C".
        return String.format(Locale.US, "%.2f %s", value, units);
    }

    /**
     * Creates a format that represents the Low Alert Threshold/High Alert Threshold Text Box.
     * @param value the values of the reading
     * @param units the units of the reading
     * @return a formatted string
     */
    public static String formatForAlertThresholdView(double value, String units) {
        // One decimal and no space before the unit: 23.46 with "°C" gives "23.5°C".
        return String.format(Locale.US, "%.1f%s", value, units);
    }

    /**
     * Creates a format that represents the format that is used in the sample combo button.
     * For simplicity, sensor data and sample combo data are formatted exactly in the same way.
     * @param value the values of the reading
     * @param units the units of the reading
     * @return a formatted string
     */
    public static String formatForSampleComboButton(double value, String units) {
        return formatForSensorDataView(value, units);
    }

    /**
     * Creates a format for temperature values with one decimal place.
     * @param value the temperature value
     * @return a formatted string
     */
    public static String formatTemperature(double value) {
        return String.format(Locale.US, "%.1f", value);
    }

    /**
     * Creates a format for the number picker in AlertThreshold Popup View.
     * @param value the value of the picker
     * @return a formatted string
     */
    public static String formatForAlertThresholdNumberPicker(int value) {
        // Pads to two digits: 5 gives "05". Wider values are not cut, so 123 gives "123".
        return String.format(Locale.US, "%02d", value);
    }

    /**
     * Creates a format for the fraction number picker in AlertThreshold Popup View.
     * @param value the value of the picker
     * @return a formatted string
     */
    public static String formatForAlertThresholdFractionNumberPicker(int value) {
        // Width one adds no padding: 7 gives "7".
        return String.format(Locale.US, "%01d", value);
    }
}
