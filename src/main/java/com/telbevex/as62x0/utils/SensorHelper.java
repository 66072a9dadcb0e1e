package com.telbevex.as62x0.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.enums.Sensor;

/**
 * Helpers to get and set the sensors connected to the application.
 */
public class SensorHelper {
  /**
   * Gets the currently setup and maybe connected sensors.
   * @param context a context to retrieve the content resolver and localization files
   * @return the count of sensors that are set up
   */
  public static int getSensorCount(Context context) {
    int counter = 0;
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    // Only the address keys decide whether a sensor counts as set up. A stored name alone does not
    // count.
    if (sharedPref.contains(C.KEY_SENSOR_1_ADDRESS)) {
      counter++;      // found sensor1
    }

    if (sharedPref.contains(C.KEY_SENSOR_2_ADDRESS)) {
      counter++;      // found sensor2
    }

    if (sharedPref.contains(C.KEY_SENSOR_3_ADDRESS)) {
      counter++;      // found sensor3
    }

    return counter;
  }

  /**
   * Removes settings associated with a sensor.
   * @param context a context to retrieve the sharedPreferences
   * @param sensor the sensor which settings should be removed
   */
  public static void removeSensor(Context context, Sensor sensor) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    // A null sensor throws NullPointerException at the switch. Any other constant changes nothing.
    switch (sensor) {
      case SENSOR1:
        // Only address and name are removed. The sensorNBLName key written by saveSensor stays.
        // apply writes to disk asynchronously, but later reads through SharedPreferences already
        // see the removal.
        sharedPref.edit().remove(C.KEY_SENSOR_1_ADDRESS).remove(C.KEY_SENSOR_1_NAME).apply();
        break;

      case SENSOR2:
        sharedPref.edit().remove(C.KEY_SENSOR_2_ADDRESS).remove(C.KEY_SENSOR_2_NAME).apply();
        break;

      case SENSOR3:
        sharedPref.edit().remove(C.KEY_SENSOR_3_ADDRESS).remove(C.KEY_SENSOR_3_NAME).apply();
        break;
    }
  }

  /**
   * Stores the sensor name and address.
   * @param context a context
   * @param sensor the selected sensor
   * @param address the address of the sensor
   * @param name the name of the sensor
   * @param blName the Bluetooth name of the sensor
   */
  public static void saveSensor(Context context, Sensor sensor, String address, String name, String blName) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    switch (sensor) {
      case SENSOR1:
        // All three keys go through one editor and one apply, so this call stores address,
        // Bluetooth name and name together.
        sharedPref.edit()
            .putString(C.KEY_SENSOR_1_ADDRESS, address)
                .putString(C.KEY_SENSOR_1_BL_NAME, blName)
            .putString(C.KEY_SENSOR_1_NAME, name)
            .apply();
        break;

      case SENSOR2:
        sharedPref.edit()
            .putString(C.KEY_SENSOR_2_ADDRESS, address)
                .putString(C.KEY_SENSOR_2_BL_NAME, blName)
            .putString(C.KEY_SENSOR_2_NAME, name)
            .apply();
        break;

      case SENSOR3:
        sharedPref.edit()
            .putString(C.KEY_SENSOR_3_ADDRESS, address)
                .putString(C.KEY_SENSOR_3_BL_NAME, blName)
            .putString(C.KEY_SENSOR_3_NAME, name)
            .apply();
        break;
    }
  }

  /**
   * Check if a given sensor is setup.
   * @param context the application context
   * @param sensor the sensor to check for
   * @return true if the sensor is set up
   */
  public static boolean hasSensor(Context context, Sensor sensor) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    switch (sensor) {
      case SENSOR1:
        // Set up means the address key exists, the same rule getSensorCount uses.
        return sharedPref.contains(C.KEY_SENSOR_1_ADDRESS);

      case SENSOR2:
        return sharedPref.contains(C.KEY_SENSOR_2_ADDRESS);

      case SENSOR3:
        return sharedPref.contains(C.KEY_SENSOR_3_ADDRESS);
    }

    // Reached only for enum constants other than the three sensors.
    return false;
  }

  /**
   * Check if a name is setup for a given sensor.
   * @param context the application context
   * @param sensor the sensor to check for
   * @return true if a name is set up for the sensor
   */
  public static boolean hasName(Context context, Sensor sensor) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    switch (sensor) {
      case SENSOR1:
        return sharedPref.contains(C.KEY_SENSOR_1_NAME);

      case SENSOR2:
        return sharedPref.contains(C.KEY_SENSOR_2_NAME);

      case SENSOR3:
        return sharedPref.contains(C.KEY_SENSOR_3_NAME);
    }

    return false;
  }

  /**
   * Gets the address of a given sensor.
   * @param context a context to retrieve the content resolver and localization files
   * @param sensor the sensor to get the address from
   * @return the address, null in case no address is known
   */
  public static String getDeviceAddress(Context context, Sensor sensor) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    switch (sensor) {
      case SENSOR1:
        // Missing keys return null rather than an empty string.
        return sharedPref.getString(C.KEY_SENSOR_1_ADDRESS, null);

      case SENSOR2:
        return sharedPref.getString(C.KEY_SENSOR_2_ADDRESS, null);

      case SENSOR3:
        return sharedPref.getString(C.KEY_SENSOR_3_ADDRESS, null);
    }

    return null;
  }

  /**
   * Gets the name of a given sensor.
   * @param context a context to retrieve the content resolver and localization files
   * @param sensor the sensor to get the name from
   * @return the name, null in case no name is known
   */
  public static String getName(Context context, Sensor sensor) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    switch (sensor) {
      case SENSOR1:
        return sharedPref.getString(C.KEY_SENSOR_1_NAME, null);

      case SENSOR2:
        return sharedPref.getString(C.KEY_SENSOR_2_NAME, null);

      case SENSOR3:
        return sharedPref.getString(C.KEY_SENSOR_3_NAME, null);
    }

    return null;
  }
}
