package com.telbevex.as62x0.utils;

import com.telbevex.as62x0.data.Temperature;

import java.util.Random;

/**
 * Helper to generate and manipulate random values as used for debugging and demonstration.
 */
public class DebugHelper {
  // variables to remember temperature progress in rise / fall direction for each sensor during demo
  private boolean temp1Up = true;
  private boolean temp2Up = true;
  private boolean temp3Up = true;
  // bounds to constraint random values to
  private float upperBounds = 30f;
  private float lowerBounds = 24f;

  /**
   * Each sensor has its own value and direction. The nextTempN calls mutate them, so later calls
   * and generateTempN continue the same curve.
   */
  private float temp1 = 24f;
  private float temp2 = 24.5f;
  private float temp3 = 25f;

  /**
   * Generate next temperature value for a sensor based on a previous value.
   * Alters the previous value by a small random value in the indicated direction.
   * @param value a previous value for the sensor
   * @param rising indicates on which direction the new value will be generated
   * @return the calculated value
   */
  private float nextTemperature(float value, boolean rising) {
    Random rnd = new Random();

    float rndValue = rnd.nextFloat();

    if (rising) {
      // nextFloat is in [0, 1), so each step moves between 0.05 and just under 0.15 degrees. For
      // example, rndValue 0.5 gives +0.1.
      return value + rndValue / 10 + 0.05f;
    } else {
      return value - (rndValue / 10 + 0.05f);
    }
  }

  /**
   * Generate next value for sensor 1. Calculates a value that is random but in a rising or declining
   * direction. The direction reverses at the upper and lower bounds, respectively.
   * @return the calculated value
   */
  public float nextTemp1() {
    temp1 = nextTemperature(temp1, temp1Up);
    // Direction is updated after the step, so a value can pass a bound by up to one step before
    // turning. For example, 29.95 rising can reach about 30.1, and only the next call falls.
    temp1Up = newDirection(temp1, temp1Up);
    return temp1;
  }

  /**
   * Generate next value for sensor 2. Calculates a value that is random but in a rising or declining
   * direction. The direction reverses at the upper and lower bounds, respectively.
   * @return the calculated value
   */
  public float nextTemp2() {
    temp2 = nextTemperature(temp2, temp2Up);
    temp2Up = newDirection(temp2, temp2Up);
    return temp2;
  }

  /**
   * Generate next value for sensor 3. Calculates a value that is random but in a rising or declining
   * direction. The direction reverses at the upper and lower bounds, respectively.
   * @return the calculated value
   */
  public float nextTemp3() {
    temp3 = nextTemperature(temp3, temp3Up);
    temp3Up = newDirection(temp3, temp3Up);
    return temp3;
  }

  /**
   * Generate an array of temperatures for sensor 1
   * @param entries number of temperatures values
   * @param duration time offset between each value
   * @return array of temperatures
   */
  public Temperature[] generateTemp1(int entries, long duration) {
    Temperature[] temperatures = new Temperature[entries];
    // The first timestamp is duration, not 0. For example, 3 entries at 1000 give 1000, 2000,
    // 3000. Zero entries gives an empty array; negative throws NegativeArraySizeException.
    long timestamp = 0L;
    for (int iterator = 0; iterator < entries; iterator++) {
      timestamp += duration;
      float value = nextTemp1();
      temperatures[iterator] = new Temperature(value, timestamp);
    }
    return temperatures;
  }

  /**
   * Generate an array of temperatures for sensor 2
   * @param entries number of temperatures values
   * @param duration time offset between each value
   * @return array of temperatures
   */
  public Temperature[] generateTemp2(int entries, long duration) {
    Temperature[] temperatures = new Temperature[entries];
    long timestamp = 0L;
    for (int iterator = 0; iterator < entries; iterator++) {
      timestamp += duration;
      float value = nextTemp2();
      temperatures[iterator] = new Temperature(value, timestamp);
    }
    return temperatures;
  }

  /**
   * Generate an array of temperatures for sensor 3
   * @param entries number of temperatures values
   * @param duration time offset between each value
   * @return array of temperatures
   */
  public Temperature[] generateTemp3(int entries, long duration) {
    Temperature[] temperatures = new Temperature[entries];
    long timestamp = 0L;
    for (int iterator = 0; iterator < entries; iterator++) {
      timestamp += duration;
      float value = nextTemp3();
      temperatures[iterator] = new Temperature(value, timestamp);
    }
    return temperatures;
  }

  /**
   * Checks temperature limits and reverses rising (in case temperature exceeds an upper bound)
   * or falling (in case temperature exceeds a lower bound) direction.
   * General rising / falling direction is altered by this function, resulting in effects like this:
   * Value starts at 25 degrees, rises to 30 degrees, falls to 24, rises to 30, falls to 24 etc.
   * @param oldValue previously set or measured value
   * @param rising indicates the current rising / falling direction before new value is generated
   * @return new rising / falling direction after the new value is generated
   */
  private boolean newDirection(float oldValue, boolean rising) {
    // upper bound exceeded while rising, start falling
    if (rising && oldValue > upperBounds) {
      // The comparison is strict, so a value exactly at a bound keeps its direction for one more
      // step.
      return false;
    }
    else if (!rising && oldValue < lowerBounds) {
      return true;
    }
    else {
      // Within bounds the current direction is kept.
      return rising;
    }
  }
}
