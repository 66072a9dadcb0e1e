/*
 * Declares the screen changes a fragment can ask its host for: navigation targets with or without
 * a sensor, pairing screens, records, advanced settings and detail views per sensor type.
 */
package com.telbevex.as62x0.fragments.callbacks;

import com.telbevex.as62x0.enums.NavigationTarget;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.enums.SensorType;

public interface NavigationCallback {

    void setContentDetailMode(boolean detail);

    void navigateTo(NavigationTarget target);

    void showAdvancedSettings();

    void navigateTo(NavigationTarget target, Sensor sensor);

    void showPairingDetails(Sensor sensor, String bdAddress, String name, String productId, boolean withoutBack);

    void showPairingSearch(Sensor sensor);

    void showRecord();

    void showDetailFragment(SensorType sensorType);

}
