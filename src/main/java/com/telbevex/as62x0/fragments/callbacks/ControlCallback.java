/*
 * Declares what a fragment may ask of its hosting component: connection checks and BLE scan
 * handling, pairing and unpairing, status reads, sample mode and recording control, and record
 * import and export. The Sensor overloads and the address overloads let one query serve a paired
 * sensor or a scanned device.
 */
package com.telbevex.as62x0.fragments.callbacks;

import android.bluetooth.le.ScanResult;

import com.telbevex.as62x0.data.TemperatureDataSource;
import com.telbevex.as62x0.enums.SampleMode;
import com.telbevex.as62x0.enums.Sensor;

import java.util.List;

/**
 * Operations fragments call on their host. Several come in two overloads, taking either a Sensor
 * or an address string.
 */
public interface ControlCallback {

    boolean isSensorConnected(Sensor sensor);

    SampleMode getSampleMode(Sensor sensor);

    void pingSensor(String address);

    void pingSensor(Sensor sensor);

    /**
     * Returns nothing, so a sample taken here is not handed back through this call.
     */
    void readSingleSample(final Sensor sensor);

    void clearSelectedScannedSensor();

    void connectSensor(String address);

    void disconnectUnusedSensors();

    void addScanResult(ScanResult result);

    void showScanProgress(boolean enabled);

    /**
     * Both RSSI and battery reads return a plain int, with no separate failure signal in the
     * signature.
     */
    int readRssiStatus(String address);

    int readRssiStatus(Sensor sensor);

    int readBatteryStatus(String address);

    int readBatteryStatus(Sensor sensor);

    /**
     * Setter counterpart of getSampleMode.
     */
    void setSampleMode(Sensor sensor, SampleMode sampleMode);

    void setRecord(boolean enable, final Sensor sensor);

    void unpairSensor(Sensor sensor);

    /**
     * The address, name and productId are strings, the same form used by the address overloads and
     * selectScannedSensor.
     */
    void pairSensor(Sensor sensor, String bdAddress, String name, String productId);

    void selectScannedSensor(String bdAddress, String name);

    boolean isReplaying();

    void importRecord(String fileName);

    void importSensorTitle(String fileName);

    /**
     * Each sensor state is one row of string fields.
     */
    void saveRecord(TemperatureDataSource recordDataSource, List<String[]> sensorStates);
}
