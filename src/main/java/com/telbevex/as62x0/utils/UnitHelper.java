package com.telbevex.as62x0.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.Battery;
import com.telbevex.as62x0.enums.RSSI;
import com.telbevex.as62x0.services.ble.GattAttributes;

// Common way to handle units and conversion

public class UnitHelper {
    /**
     * Converts the raw RSSI value into the enumeration used in the UI.
     * @param rssi the value to get the enumeration for
     * @return the enumeration
     */
    public static RSSI getRssiEnum(int rssi) {
        // check bounds for RSSI
        if (rssi < -95) {
            // Ranges: below -95 is bad, -95 to -81 is poor, -80 to -71 is OK, and -70 or higher is
            // good.
            return RSSI.RSSI_BAD;
        } else if (rssi < -80) {
            return RSSI.RSSI_POOR;
        } else if (rssi < -70) {
            return RSSI.RSSI_OK;
        } else {
            return RSSI.RSSI_GOOD;
        }
    }

    /**
     * Converts the raw battery level into the enumeration used in the UI.
     * @param level the value to get the enumeration for
     * @return the enumeration
     */
    public static Battery getBatteryEnum(Integer level) {
        // check bounds for battery
        if (level > GattAttributes.BATTERY_FULL) {
            // Ranges: 91 and above is full, 51 to 90 is high, 21 to 50 is low, and 20 or below is
            // empty. A null level throws NullPointerException on unboxing.
            return Battery.BATTERY_FULL;
        } else if (level > GattAttributes.BATTERY_HIGH) {
            return Battery.BATTERY_HIGH;
        } else if (level > GattAttributes.BATTERY_LOW) {
            return Battery.BATTERY_LOW;
        } else {
            return Battery.BATTERY_EMPTY;
        }
    }


    /**
     * Whether or not the temperature unit of the measured temperatures is currently set to Celsius.
     * @param context a context to retrieve the content resolver and localization files
     * @return true if the current settings indicate to use Celsius unit, false otherwise
     */
    public static boolean isCelsius(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the resource default until the "celsius" preference is stored.
        return sharedPref.getBoolean(C.KEY_SHARED_CELSIUS, context.getResources().getBoolean(R.bool.unit_default_celsius));
    }

    /**
     * Gets the label of the currently selected temperature unit.
     *
     * @param context a context to retrieve the content resolver and localization files
     * @return the Celsius label if the current settings indicate to use Celsius unit, the Fahrenheit label otherwise
     */
    public static String getTemperatureUnit(Context context) {
        String temperatureUnit;
        if (isCelsius(context)) {
            temperatureUnit = context.getResources().getString(R.string.label_celsius);
        } else {
            temperatureUnit = context.getResources().getString(R.string.label_fahrenheit);
        }
        return temperatureUnit;
    }

    /**
     * Converts a temperature range (difference) from Celsius to Fahrenheit: ΔT × 9/5.
     */
    public static float rangeToFahrenheit(float value) {
        // No +32 offset, because it cancels in a difference: a 5 °C span is 9 °F.
        return value * 1.8f;
    }

    /**
     * Converts a temperature from Celsius to Fahrenheit: (°C × 9/5) + 32.
     */
    public static float temperatureToFahrenheit(float value) {
        // For example, 25 °C gives 77 °F.
        return value * 1.8f + 32f;
    }
}
