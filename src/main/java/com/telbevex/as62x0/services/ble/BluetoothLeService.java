/*
 * Runs an Android service that connects over Bluetooth LE to temperature sensor devices and keeps
 * one GATT connection per device address. Three sensor slots, SENSOR1 to SENSOR3, can each be
 * bound to one of those addresses. Public calls and a main-looper loop that ticks every INTERVAL
 * queue reads and writes per connection. scheduleBleOperation and processQueue let only one run at
 * a time, and each GATT callback clears the running flag and starts the next. Characteristic
 * values become broadcast intents, and temperature samples are scaled and checked against
 * service-wide thresholds to raise or clear an alarm that lights the sensor LED and loops a sound.
 * Shared preferences seed the per-sensor state in onCreate, and a listener then pushes later
 * changes to the bound sensors.
 */
package com.telbevex.as62x0.services.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.AlertMode;
import com.telbevex.as62x0.enums.SampleMode;
import com.telbevex.as62x0.enums.Sensor;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BluetoothLeService extends Service {
    /**
     * Log tag taken from the class name, used by every log call here.
     */
    protected String TAG = BluetoothLeService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Per-sensor cached register images; configureStatus and configureSensor serialize these
     * objects, so a change to a field only reaches the device when one of those methods writes it.
     */
    private Map<Sensor, SensorStatus> sensorStatusMap = new HashMap<>();
    private Map<Sensor, SensorConfiguration> sensorConfigMap = new HashMap<>();
    private Map<Sensor, SampleMode> sensorSampleModeMap = new HashMap<>();
    /**
     * Alarm state per sensor. Active means the alarm was raised for the current excursion;
     * triggered (interrupt mode only) means the follow-up sample was seen and the delayed clear
     * was posted.
     */
    private Map<Sensor, Boolean> sensorAlarmActiveMap = new HashMap<>();
    private Map<Sensor, Boolean> sensorAlarmTriggeredMap = new HashMap<>();
    private Map<Sensor, Boolean> sensorAlarmEnabledMap = new HashMap<>();
    private Map<Sensor, Boolean> sensorConnectedMap = new HashMap<>();
    /**
     * Wall-clock deadline in ms for each sensor's next periodic sample; 0 from initSensorData
     * makes the first loop tick sample at once.
     */
    private Map<Sensor, Long> sensorNextSampleMap = new HashMap<>();
    /**
     * Number of consecutive comparator-mode samples at or above the high threshold, compared
     * against consecutiveFaults.
     */
    private Map<Sensor, Integer> sensorConsecutiveCountMap = new HashMap<>(); // for comparator alarm mode

    /**
     * Per-sensor protocol flag passed to connect as newProtocol; it picks the temperature scaling
     * and the threshold encoding. A sensor with no entry reads as 0.0 degrees.
     */
    private Map<Sensor, Boolean> sensorFamilyMap = new HashMap<>();
    /**
     * Last battery level and RSSI per device address, filled by the read callbacks and returned by
     * the readBatteryStatus and readRssiStatus getters on later calls.
     */
    private Map<String, Integer> addressBatteryMap = new HashMap<>();
    private Map<String, Integer> addressRssiMap = new HashMap<>();
    /**
     * Every GATT opened through connect, keyed by address, including devices not bound to a sensor
     * slot; disconnectUnusedSensors closes those unbound ones.
     */
    private Map<String, BluetoothGatt> pairedSensorsMap = new HashMap<>();
    /**
     * Sensor slot to GATT and address to slot. After connect to a new address, at most one address
     * maps to a given slot.
     */
    private Map<Sensor, BluetoothGatt> sensorGattMap = new HashMap<>();
    private Map<String, Sensor> deviceSensorMap = new HashMap<>();
    /**
     * True once services are known and startConfiguration ran; false after any disconnect.
     * isSensorReady gates the periodic loop on it.
     */
    private Map<String, Boolean> deviceReadyMap = new HashMap<>();

    /**
     * Outstanding acknowledgements per sensor: execute adds one when the stack accepts a request,
     * and a successful read or write callback takes one off. An error disconnect or initSensorData
     * resets them to 0.
     */
    private Map<Sensor, Integer> sensorReadBalance = new HashMap<>();
    private Map<Sensor, Integer> sensorWriteBalance = new HashMap<>();
    /**
     * Weak keys let a queue and its running flag disappear once nothing else references the GATT
     * object.
     */
    private WeakHashMap<BluetoothGatt, ConcurrentLinkedQueue<BleOperation>> gattOperationsQueueMap = new WeakHashMap<>();
    private WeakHashMap<BluetoothGatt, Boolean> gattRunningMap = new WeakHashMap<>();

    /**
     * Wall-clock deadlines for the loop's periodic work; 0 makes each run on the first tick.
     */
    private long nextAlertCheck = 0;
    private long nextBatteryCheck = 0;
    private long nextRssiCheck = 0;
    private long debugTimestamp = 0;

    // Some constants.
    private static final long INTERVAL = 100; // ms

    /**
     * Broadcast actions sent by broadcastUpdate. Each intent carries EXTRA_DEVICE_ADDRESS, plus
     * EXTRA_SENSOR when the address is bound to a slot.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.telbevex.as62x0.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.telbevex.as62x0.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.telbevex.as62x0.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "com.telbevex.as62x0.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DATA_TEMPERATURE =
            "com.telbevex.as62x0.ACTION_DATA_TEMPERATURE";
    public final static String ACTION_DATA_ALARM =
            "com.telbevex.as62x0.ACTION_DATA_ALARM";
    public final static String ACTION_DATA_BATTERY =
            "com.telbevex.as62x0.ACTION_DATA_BATTERY";
    public final static String ACTION_DATA_RSSI =
            "com.telbevex.as62x0.ACTION_DATA_RSSI";

    public final static String EXTRA_DATA =
            "com.telbevex.as62x0.EXTRA_DATA";
    public final static String EXTRA_TEMPERATURE_VALUE =
            "com.telbevex.as62x0.EXTRA_TEMPERATURE_VALUE";
    public final static String EXTRA_TEMPERATURE_TIMESTAMP =
            "com.telbevex.as62x0.EXTRA_TEMPERATURE_TIMESTAMP";
    public final static String EXTRA_ALARM_ACTIVE =
            "com.telbevex.as62x0.EXTRA_ALARM_ACTIVE";
    public final static String EXTRA_SINGLE_SAMPLE =
            "com.telbevex.as62x0.EXTRA_SINGLE_SAMPLE";
    public final static String EXTRA_SENSOR =
            "com.telbevex.as62x0.EXTRA_SENSOR";
    public final static String EXTRA_DEVICE_ADDRESS =
            "com.telbevex.as62x0.EXTRA_DEVICE_ADDRESS";

    /**
     * ACTION_DATA_AVAILABLE is not added, so receivers using this filter get no alert-bit or
     * generic characteristic reads.
     */
    public static IntentFilter makeGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_DATA_TEMPERATURE);
        intentFilter.addAction(ACTION_DATA_ALARM);
        intentFilter.addAction(ACTION_DATA_BATTERY);
        intentFilter.addAction(ACTION_DATA_RSSI);
        return intentFilter;
    }

    /**
     * Called once the device's services are known, either right after connecting with a cached
     * service list or from onServicesDiscovered. Clearing the running flag lets the first queued
     * operation start.
     */
    private void startConfiguration(BluetoothGatt gatt, String address, Sensor sensor) {
        // ready to receive commands
        deviceReadyMap.put(address, true);
        gattRunningMap.put(gatt, false);

        // The broadcast goes out even for an unbound address; only a bound sensor gets its
        // registers written.
        broadcastUpdate(sensor, address, new Intent(ACTION_GATT_SERVICES_DISCOVERED));

        if (sensor != null) {
            initConfig(sensor);
        }
    }

    /**
     * Queues four writes in order: color index from the slot ordinal (SENSOR1 gets 0 if it is the
     * first constant), both alarm thresholds, the configuration register, then the status
     * register. processQueue runs them one at a time in that order.
     */
    private void initConfig(Sensor sensor) {
        setColor(sensor, sensor.ordinal());
        setAlarmThreshold(sensor, lThresh, hThresh);
        configureSensor(sensor, sensorConfigMap.get(sensor));
        configureStatus(sensor, sensorStatusMap.get(sensor));
    }

    /**
     * Returns null for an address not bound to a slot.
     */
    public Sensor getSensor(String address) {
        return deviceSensorMap.get(address);
    }

    // callbacks
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // RSSI results are cached and broadcast only on success, but the running flag is cleared
        // in any case so the queue keeps moving.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            String address = gatt.getDevice().getAddress();
            Sensor sensor = deviceSensorMap.get(address);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Intent intent = new Intent(ACTION_DATA_RSSI);
                intent.putExtra(EXTRA_DATA, rssi);
                addressRssiMap.put(address, rssi);
                broadcastUpdate(sensor, address, intent);
            }
            gattRunningMap.put(gatt, false);
            processQueue(gatt);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            Sensor sensor = deviceSensorMap.get(address);
            Intent intent;
            // A successful connect installs a fresh empty queue, dropping whatever was pending for
            // this GATT, and then either discovers services or configures straight away when the
            // stack already has them.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                sensorConnectedMap.put(sensor, true);
                intent = new Intent(ACTION_GATT_CONNECTED);
                broadcastUpdate(sensor, address, intent);

                gattOperationsQueueMap.put(gatt, new ConcurrentLinkedQueue<>());
                gattRunningMap.put(gatt, false);
                if (gatt.getServices().size() == 0) {
                    gatt.discoverServices();
                } else {
                    startConfiguration(gatt, address, sensor);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (sensor != null) {
                    Log.i(TAG, sensor.toString() + " disconnected from GATT server.");
                } else {
                    Log.i(TAG, address + " disconnected from GATT server.");
                }
                // A clean disconnect only marks the device not ready and drops its queue; no
                // reconnect is attempted.
                deviceReadyMap.put(address, false);
                gattOperationsQueueMap.remove(gatt);
                gattRunningMap.put(gatt, false);
                sensorConnectedMap.put(sensor, false);
                intent = new Intent(ACTION_GATT_DISCONNECTED);
                broadcastUpdate(sensor, address, intent);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // disconnected with error
                deviceReadyMap.put(address, false);
                // An error disconnect of a bound sensor zeroes its ack balances, since no
                // callbacks will come for requests still in flight, and asks the same GATT object
                // to reconnect.
                if (sensor != null) {
                    gattRunningMap.put(gatt, false);
                    gattOperationsQueueMap.remove(gatt);

                    sensorReadBalance.put(sensor, 0);
                    sensorWriteBalance.put(sensor, 0);

                    // try reconnect
                    if(gatt.connect()) {
                        Log.i(TAG, sensor + " reconnection initialized");
                    } else {
                        Log.e(TAG, sensor + " reconnection NOT initialized");
                    }
                    sensorConnectedMap.put(sensor, false);
                    intent = new Intent(ACTION_GATT_DISCONNECTED);
                    broadcastUpdate(sensor, address, intent);
                } else {
                    // An error disconnect of a device not linked to a sensor is not retried. Its
                    // GATT is closed and forgotten.
                    gatt.close();
                    // Exceptions from the removal are swallowed so the callback finishes.
                    try {
                        pairedSensorsMap.remove(gatt.getDevice().getAddress());
                    } catch (Exception ignored) { }
                }
            } else {
                // status and/or newstate are not fine, log info
                String stateDescription = "UNKNOWN";
                String statusDescription = "UNKNOWN";

                // Builds readable names for the log line only; codes other than those listed stay
                // UNKNOWN.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING: stateDescription = "STATE_CONNECTING"; break;
                    case BluetoothProfile.STATE_CONNECTED: stateDescription = "STATE_CONNECTED"; break;
                    case BluetoothProfile.STATE_DISCONNECTING: stateDescription = "STATE_DISCONNECING"; break;
                }

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    statusDescription = "GATT_SUCCESS";
                } else if (status == BluetoothGatt.GATT_FAILURE){
                    statusDescription = "GATT_FAILURE";
                }
                Log.i(TAG, "connection state callback with status " + status + " " + statusDescription + " and " + newState + " " + stateDescription + " for sensor " + sensor);
            }
        }

        // On failed discovery nothing is done, so the device stays not ready and the loop skips
        // it.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            Sensor sensor = deviceSensorMap.get(address);
            // Marks the slot connected again before configuring, since it is already paired with
            // this GATT.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sensorConnectedMap.put(sensor, true);
                startConfiguration(gatt, address, sensor);
            }
        }

        // A successful read decrements the ack balance only for a bound sensor; the value is
        // parsed and broadcast whatever characteristic it came from.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            String address = gatt.getDevice().getAddress();
            Sensor sensor = deviceSensorMap.get(address);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (sensor != null) {
                    // manage ble read balance
                    int readBalance = sensorReadBalance.get(sensor) - 1;
                    sensorReadBalance.put(sensor, readBalance);
                }

                sensorConnectedMap.put(sensor, true);
                Intent intent = buildBroadcastReadIntent(sensor, gatt, characteristic);
                broadcastUpdate(sensor, address, intent);
            }
            // Cleared on failure too, so one failed read does not stall later operations on this
            // connection.
            gattRunningMap.put(gatt, false);
            processQueue(gatt);
        }

        // Writes broadcast nothing; they only settle the ack balance and release the queue for the
        // next operation.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            String address = gatt.getDevice().getAddress();
            Sensor sensor = deviceSensorMap.get(address);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (sensor != null) {
                    // manage ble write balance
                    int writeBalance = sensorWriteBalance.get(sensor) - 1;
                    sensorWriteBalance.put(sensor, writeBalance);
                }
            }
            gattRunningMap.put(gatt, false);
            processQueue(gatt);
        }

        // Notifications are parsed like reads but only for bound sensors, and they leave the
        // operation queue alone because no queued request is waiting on them.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String address = gatt.getDevice().getAddress();
            Sensor sensor = deviceSensorMap.get(address);
            if (sensor != null) {
                Intent intent = buildBroadcastReadIntent(sensor, gatt, characteristic);
                broadcastUpdate(sensor, address, intent);
            }
        }
    };

    /**
     * Adds the slot name and address extras, then sends the intent as a broadcast.
     */
    private void broadcastUpdate(Sensor sensor, String address, final Intent intent) {
        if (sensor != null) {
            intent.putExtra(EXTRA_SENSOR, sensor.toString());
        }
        intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
        sendBroadcast(intent);
    }

    /**
     * Turns a characteristic value into an intent by UUID: temperature (with the alarm state
     * machine), alert bit, battery level, or a generic first byte. It may queue writes and start
     * or stop the alarm sound as side effects.
     */
    private Intent buildBroadcastReadIntent(Sensor sensor,
                                            BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic) {
        if (GattAttributes.CELSIUS0_REG0.equals(characteristic.getUuid().toString())) {
            final Intent intent = new Intent(ACTION_DATA_TEMPERATURE);
            final int flag = BluetoothGattCharacteristic.FORMAT_UINT16;
            // getIntValue reads the two bytes little-endian and the swap makes it big-endian:
            // bytes 0x0C, 0x80 read as 0x800C and swap to 0x0C80 = 3200.
            short temperatureValueShort = characteristic.getIntValue(flag, 0).shortValue();
            // the sensor sends the bytes in reversed order
            temperatureValueShort = Short.reverseBytes(temperatureValueShort);

            // Stays 0.0 when the address has no slot or the slot has no protocol flag.
            double temperatureValue = 0;
            if (sensor != null && sensorFamilyMap.get(sensor) != null) {
                if (temperatureValueShort > 32769.0) { // negative value as unsigned
                    temperatureValueShort -= 65536;
                }
                // With the family flag one count is 1/128: a raw value of 3200 gives 25.0. Otherwise
                // it is 1/256, the 12-bit value of 0.0625 shifted left by 4 (see calculateThreshold).
                temperatureValue = temperatureValueShort * (sensorFamilyMap.get(sensor) ? 0.0078125 : 0.00390625);
            }

            // check for alarm:
            if (sensorAlarmEnabledMap.get(sensor)) {
                // Interrupt mode: a sample at or beyond either threshold raises the alarm once,
                // the next such sample schedules the clear, and later ones change nothing until
                // the temperature returns inside.
                if (AlertMode.INTERRUPT.equals(alertMode)) {
                    // check for high / low threshold
                    if (temperatureValue >= hThresh || temperatureValue <= lThresh) {
                        // Both flags are read from the maps filled by initSensorData, so each slot
                        // must have been initialised.
                        boolean isAlarmActive = sensorAlarmActiveMap.get(sensor);
                        boolean isAlarmTriggered = sensorAlarmTriggeredMap.get(sensor);
                        // First out-of-range sample: write 0 to the alert bit, then checkAlarmLED
                        // sees the alarm not yet active and sets the alert status on the device.
                        if (!isAlarmActive && !isAlarmTriggered) {
                            // no Alarm yet - set it and turn on LED on AS62XX
                            resetAlertBit(sensor);
                            checkAlarmLED(sensor);
                            sensorAlarmActiveMap.put(sensor, true);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            if (prefs.getBoolean(C.KEY_SHARED_RING, getResources().getBoolean(R.bool.alert_default_ring))) {
                                ring();
                            }

                            intent.putExtra(EXTRA_ALARM_ACTIVE, true);
                        } else if (isAlarmActive && !isAlarmTriggered) {
                            // alarm was active and condition still true => turn off LED on AS62XX
                            Log.i(TAG, "Thread: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                            // Second out-of-range sample: report the alarm as inactive at once,
                            // and after 2000 ms on the main looper stop the sound and clear the
                            // alert status on the device.
                            sensorAlarmTriggeredMap.put(sensor, true);
                            intent.putExtra(EXTRA_ALARM_ACTIVE, false);
                            // Runs on the main looper, so the sound and status change happen on
                            // the same thread as the sampling loop.
                            handler.postDelayed(() -> {
                                Log.i(TAG, "Handler Thread: " + Thread.currentThread().getName() + "-" + Thread.currentThread().getId());
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                                if (player != null && player.isPlaying()) {
                                    if (prefs.getBoolean(C.KEY_SHARED_RING, getResources().getBoolean(R.bool.alert_default_ring))) {
                                        player.pause();
                                        player.seekTo(0);
                                    }
                                }

                                // Clearing alert and setting paired returns the device status to
                                // its normal paired state.
                                SensorStatus status = sensorStatusMap.get(sensor);
                                status.setAlert(false);
                                status.setPaired(true);
                                configureStatus(sensor, status);
                            }, 2000);
                        }
                    } else {
                        // temperature is within the thresholds => clear alarm
                        sensorAlarmActiveMap.put(sensor, false);
                        // Back inside the thresholds: both flags reset, so the next excursion
                        // starts from the first case again.
                        sensorAlarmTriggeredMap.put(sensor, false);
                        intent.putExtra(EXTRA_ALARM_ACTIVE, false);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        if (player != null && player.isPlaying()) {
                            if (prefs.getBoolean(C.KEY_SHARED_RING, getResources().getBoolean(R.bool.alert_default_ring))) {
                                player.pause();
                                player.seekTo(0);
                            }
                        }

                        SensorStatus status = sensorStatusMap.get(sensor);
                        status.setAlert(false);
                        status.setPaired(true);
                        configureStatus(sensor, status);
                    }
                } else if (AlertMode.COMPARATOR.equals(alertMode)) {
                    // Comparator mode has hysteresis: the alarm is raised at or above hThresh and
                    // only cleared at or below lThresh; samples in between change nothing.
                    boolean isAlarmActive = sensorAlarmActiveMap.get(sensor);
                    if (temperatureValue >= hThresh && !isAlarmActive) {
                        int consecutiveCount = sensorConsecutiveCountMap.get(sensor);
                        consecutiveCount++;
                        // With consecutiveFaults = 3 the stored count goes 1, 2, and the third
                        // high sample computes 3 and raises the alarm; the map keeps 2 until a low
                        // sample resets it.
                        if (consecutiveCount >= consecutiveFaults) {
                            // threshold is reached for several times => Alarm
                            resetAlertBit(sensor);
                            checkAlarmLED(sensor);
                            sensorAlarmActiveMap.put(sensor, true);

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                            if (prefs.getBoolean(C.KEY_SHARED_RING, getResources().getBoolean(R.bool.alert_default_ring))) {
                                if (!player.isPlaying()) { ring(); }
                            }

                            intent.putExtra(EXTRA_ALARM_ACTIVE, true);
                        } else {
                            sensorConsecutiveCountMap.put(sensor, consecutiveCount);
                        }
                    } else if (temperatureValue <= lThresh) {
                        sensorConsecutiveCountMap.put(sensor, 0);
                        sensorAlarmActiveMap.put(sensor, false);
                        intent.putExtra(EXTRA_ALARM_ACTIVE, false);

                        // change to not alarm
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                        // The sound is stopped only when no slot still has an active alarm, since
                        // one player serves all sensors.
                        if (!sensorAlarmActiveMap.containsValue(true)) {
                            if (player != null && player.isPlaying()) {
                                if (prefs.getBoolean(C.KEY_SHARED_RING, getResources().getBoolean(R.bool.alert_default_ring))) {
                                    player.pause();
                                    player.seekTo(0);
                                }
                            }
                        }

                        SensorStatus status = sensorStatusMap.get(sensor);
                        status.setAlert(false);
                        status.setPaired(true);
                        configureStatus(sensor, status);

                    }
                }
            } else {
                // With the alarm disabled every temperature intent reports the alarm as inactive.
                intent.putExtra(EXTRA_ALARM_ACTIVE, false);
            }
            // Extras common to every temperature intent; EXTRA_SINGLE_SAMPLE is true only for a
            // slot in SLEEP mode.
            intent.putExtra(EXTRA_TEMPERATURE_VALUE,(float)temperatureValue);
            intent.putExtra(EXTRA_TEMPERATURE_TIMESTAMP,System.currentTimeMillis());
            intent.putExtra(EXTRA_SINGLE_SAMPLE, sensorSampleModeMap.get(sensor) == SampleMode.SLEEP);
            return intent;
        } else if (GattAttributes.ALARM_BIT.equals(characteristic.getUuid().toString())) {
            // The alert bit is read every 250 ms by the loop; a nonzero value is written back to 0
            // when the slot's alarm is enabled.
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            final int flag =  BluetoothGattCharacteristic.FORMAT_UINT8;
            int alertState = characteristic.getIntValue(flag, 0);
            // reset Alert Bit if alert mode is enabled
            if (alertState != 0 && sensorAlarmEnabledMap.get(sensor)) {
                resetAlertBit(sensor);
            }
            return intent;
        } else if (GattAttributes.BATT_LEVEL.equals(characteristic.getUuid().toString())) {
            // Battery level is one unsigned byte, cached per address so readBatteryStatus can
            // return it on a later call.
            Intent intent = new Intent(ACTION_DATA_BATTERY);
            int flag = BluetoothGattCharacteristic.FORMAT_UINT8;
            int batteryLevel = characteristic.getIntValue(flag, 0);

            String address = gatt.getDevice().getAddress();
            intent.putExtra(EXTRA_DATA, batteryLevel);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);

            addressBatteryMap.put(address, batteryLevel);
            return intent;
        } else {
            Intent intent = new Intent(ACTION_DATA_AVAILABLE);
            // Any other characteristic, such as a threshold register read, is reported as the
            // decimal string of its first byte only.
            int intValue = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            intent.putExtra(EXTRA_DATA, String.valueOf(intValue));
            return intent;
        }
    }

    /**
     * Service-wide alarm thresholds in degrees, shared by all sensors; onCreate loads them and
     * setAlarmThreshold overwrites them with the rounded values.
     */
    private double lThresh;
    private double hThresh;

    @Override
    public void onCreate() {
        // A looping alarm sound from the app's raw resources; player stays null if
        // MediaPlayer.create fails, and every use checks for that except the comparator ring path.
        Uri uri = Uri.parse("android.resource://com.telbevex.as62x0/" + R.raw.alarm);
        if (uri != null) {
            player = MediaPlayer.create(this, uri);
            if (player != null) {
                player.setLooping(true);
            }
        }

        // get alarm values from shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The resource defaults are in hundredths of a degree, so a default of 2500 gives 25.0.
        lThresh = prefs.getFloat(C.KEY_SHARED_LTHRESH, getResources().getInteger(R.integer.sensor_default_low_alert_threshold)/100f);
        hThresh = prefs.getFloat(C.KEY_SHARED_HTHRESH, getResources().getInteger(R.integer.sensor_default_high_alert_threshold)/100f);
        // The alert mode is service-wide and copied into each slot's configuration by
        // initSensorData, so it must be set before those calls.
        if (prefs.getBoolean(C.KEY_SHARED_COMPARATOR,getResources().getBoolean(R.bool.alert_default_comparator))) {
            alertMode = AlertMode.COMPARATOR;
        } else {
            alertMode = AlertMode.INTERRUPT;
        }

        // Slot maps are filled before the loop starts, since the loop and callbacks unbox values
        // from them without null checks.
        initSensorData(Sensor.SENSOR1);
        initSensorData(Sensor.SENSOR2);
        initSensorData(Sensor.SENSOR3);

        startServiceLoop();

        // Registered last, after the state its handlers change is in place; onDestroy unregisters
        // it.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Resets one slot to preference-based defaults: configuration, status, alarm flags, sample
     * mode SAMPLE4 due at once, and zero ack balances. disconnect calls it again so a freed slot
     * starts clean.
     */
    private void initSensorData(Sensor sensor) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        SensorConfiguration config = new SensorConfiguration();
        config.setAlarm(prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled)));
        // The stored preference is an index into a resource array of fault counts, and the chosen
        // value also overwrites the service-wide consecutiveFaults.
        consecutiveFaults = getResources().getIntArray(R.array.alert_default_consecutive_fault_values)[prefs.getInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, getResources().getInteger(R.integer.alert_default_consecutive_fault_index))];
        config.setConsecutiveFaults(consecutiveFaults);
        config.setAlertMode(alertMode);
        config.setSampleRate(SampleMode.SAMPLE4);
        config.setSleepMode(false);

        SensorStatus status = new SensorStatus();
        status.setLed(prefs.getBoolean(C.KEY_SHARED_LED, getResources().getBoolean(R.bool.sensor_default_led)));
        status.setPaired(true);

        // Nothing is written to a device here; the cached objects are sent when initConfig runs
        // after connecting.
        sensorAlarmActiveMap.put(sensor, false);
        sensorAlarmTriggeredMap.put(sensor, false);
        sensorAlarmEnabledMap.put(sensor, prefs.getBoolean(C.KEY_SHARED_ALERT,getResources().getBoolean(R.bool.unit_default_alert)));
        sensorConfigMap.put(sensor, config);
        sensorStatusMap.put(sensor, status);
        sensorConsecutiveCountMap.put(sensor, 0);
        sensorSampleModeMap.put(sensor, SampleMode.SAMPLE4);
        sensorNextSampleMap.put(sensor, 0L);

        sensorReadBalance.put(sensor, 0);
        sensorWriteBalance.put(sensor, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        return START_STICKY;
    }

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Both references are cached, so later calls return true without another lookup.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager)
                    getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                return false;
            }
        }
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection gets initialized successfully.
     */
    public boolean connect(String address, Sensor sensor, Boolean newProtocol) {
        // initialize must have succeeded first; otherwise connect returns false without touching
        // any map.
        if (bluetoothManager == null || bluetoothAdapter == null || address == null) {
            return false;
        }
        // A known address reuses its GATT instead of opening a second connection.
        BluetoothGatt bluetoothGatt = pairedSensorsMap.get(address);
        if (bluetoothGatt != null) {
            // Binding an existing GATT to a slot updates both lookup maps; the protocol flag is
            // kept when newProtocol is null.
            if (sensor != null) {
                sensorGattMap.put(sensor, bluetoothGatt);
                deviceSensorMap.put(address, sensor);

                if (newProtocol != null) {
                    sensorFamilyMap.put(sensor, newProtocol);
                }

                // When any slot has alarms enabled, the newly bound slot is enabled as well.
                if (sensorAlarmEnabledMap.containsValue(true)) {
                    if (!sensorAlarmEnabledMap.get(sensor)) {
                        sensorAlarmEnabledMap.put(sensor, true);
                    }
                }
            }

            // Disconnected or disconnecting GATTs are reconnected. A connected one bound to a slot
            // has its pending queue cleared and its configuration rewritten, and a connecting one
            // is left alone; both return true.
            final int connectionState = bluetoothManager.getConnectionState(bluetoothGatt.getDevice(), BluetoothProfile.GATT);
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED || connectionState == BluetoothProfile.STATE_DISCONNECTING) {
                return bluetoothGatt.connect();
            } else {
                if (sensor != null && connectionState == BluetoothGatt.STATE_CONNECTED) {
                    ConcurrentLinkedQueue<BleOperation> deviceQueue = gattOperationsQueueMap.get(bluetoothGatt);
                    if (deviceQueue != null) {
                        deviceQueue.clear();
                    }
                    initConfig(sensor);
                }
                return true;
            }
        }

        // Unknown address: open a new GATT directly, not by auto-connect. The callbacks then drive
        // discovery and configuration.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }

        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);

        // associate new gatt with sensor and unassociate old gatt
        if (sensor != null) {
            // The slot is pointed at the new GATT before any callback can arrive, since the
            // callbacks find the slot through deviceSensorMap.
            sensorGattMap.put(sensor, bluetoothGatt);
            if (newProtocol != null) {
                sensorFamilyMap.put(sensor, newProtocol);
            }

            // assume that sensor and address are actually new, remove old entries
            Iterator<Map.Entry<String, Sensor>> iterator = deviceSensorMap.entrySet().iterator();
            // Drops any older address bound to this slot, so one slot never has two addresses.
            while (iterator.hasNext()) {
                if (iterator.next().getValue().equals(sensor)) {
                    iterator.remove();
                }
            }
            deviceSensorMap.put(address, sensor);
        }
        // Stored even when no slot is given, so the address can be pinged or read by address
        // later.
        pairedSensorsMap.put(address, bluetoothGatt);
        return true;
    }

    /**
     * Unbinds the slot, closes its GATT and resets the slot's cached state. A slot with no GATT,
     * or a call before initialize, does nothing.
     */
    public void disconnect(Sensor sensor) {
        BluetoothGatt gatt = sensorGattMap.get(sensor);
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        String address = gatt.getDevice().getAddress();

        // Mappings are removed first, so callbacks arriving during teardown no longer find this
        // slot.
        sensorGattMap.remove(sensor);
        deviceSensorMap.remove(address);
        pairedSensorsMap.remove(address);

        gatt.disconnect();
        gatt.close();
        sensorConnectedMap.put(sensor, false);

        initSensorData(sensor);
    }

    /**
     * Closes every paired GATT whose address is not bound to a slot and drops entries with a null
     * GATT.
     */
    public void disconnectUnusedSensors() {
        if (bluetoothAdapter == null) {
            return;
        }

        // Keys are collected first and removed after the loop, because removing from
        // pairedSensorsMap while iterating its key set would throw
        // ConcurrentModificationException.
        Set<String> toRemove = new HashSet<>();
        for (String key: pairedSensorsMap.keySet()) {
            BluetoothGatt gatt = pairedSensorsMap.get(key);
            if (gatt != null) {
                if (!deviceSensorMap.containsKey(key)) {
                    // sensor is not configured -> shut down gatt
                    toRemove.add(key);
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                toRemove.add(key);
            }
        }
        for (String key: toRemove) {
            pairedSensorsMap.remove(key);
        }
    }

    /**
     * Closes only GATTs bound to a slot; pairedSensorsMap entries and the slot state stay as they
     * are.
     */
    public void close() {
        closeSensor(Sensor.SENSOR1);
        closeSensor(Sensor.SENSOR2);
        closeSensor(Sensor.SENSOR3);
    }

    private void closeSensor(Sensor sensor) {
        BluetoothGatt gatt = sensorGattMap.get(sensor);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            sensorGattMap.remove(sensor);
        }
    }

    /**
     * Teardown order: stop preference callbacks, stop the loop from reposting, close connections,
     * then release the player.
     */
    @Override
    public void onDestroy() {
        // stop prefs listener
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        // stop service
        running = false;
        // running=false stops a tick already posted, and removeCallbacks drops the pending one.
        handler.removeCallbacks(runnable);

        // close gattservers
        close();

        if (player != null) {
            player.release();
        }
    }

    /**
     * Both wrappers drop the request when the adapter, GATT or characteristic is missing;
     * otherwise they queue it and may start it at once.
     */
    private void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Sensor sensor, String debug) {
        if (bluetoothAdapter == null || gatt == null || characteristic == null) {
            return;
        }
        scheduleBleOperation(new BleOperation(gatt, BleOperationType.READ, characteristic, sensor, debug));
    }

    private void writeCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Sensor sensor, String debug) {
        if (bluetoothAdapter == null || gatt == null || characteristic == null) {
            return;
        }
        scheduleBleOperation(new BleOperation(gatt, BleOperationType.WRITE, characteristic, sensor, debug));
    }

    /**
     * Synchronized on the service together with processQueue, so the GATT callbacks and the
     * main-looper loop do not both poll a queue or set its running flag at the same time.
     */
    private synchronized void scheduleBleOperation(BleOperation ble) {
        BluetoothGatt gatt = ble.getGatt();
        if (gatt == null) {
            return;
        }
        ConcurrentLinkedQueue<BleOperation> deviceQueue = gattOperationsQueueMap.get(gatt);
        if (deviceQueue == null) {
            deviceQueue = new ConcurrentLinkedQueue<>();
            gattOperationsQueueMap.put(gatt, deviceQueue);
        }

        // A read is dropped when any queued operation, read or write, already targets the same
        // characteristic object; this stops the 250 ms alert-bit reads from piling up behind a
        // slow link. Writes are always queued.
        if (ble.type == BleOperationType.READ) {
            boolean found = false;
            for (BleOperation op : gattOperationsQueueMap.get(gatt)) {
                BluetoothGattCharacteristic characteristic = op.getCharacteristic();
                if (characteristic == null) {
                    continue; // an RSSI operation has no characteristic
                }
                if (characteristic.equals(ble.getCharacteristic())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                deviceQueue.add(ble);
            }
        } else {
            deviceQueue.add(ble);
        }
        // Starts the operation right away if the connection is idle; otherwise it waits for the
        // running one's callback.
        processQueue(gatt);
    }

    /**
     * Only one GATT operation per connection may be in flight. The running flag is set before
     * execute() and cleared by the read, write and RSSI callbacks, by execute() when the stack
     * takes no request, and by connection changes. Each of those then calls back here to start
     * the next operation.
     */
    private synchronized void processQueue(BluetoothGatt gatt) {
        ConcurrentLinkedQueue<BleOperation> deviceQueue = gattOperationsQueueMap.get(gatt);
        // execute the next operation only if no ble operation is running
        if (deviceQueue == null) {
            return;
        }
        // No flag yet means nothing has run on this GATT, so it counts as idle.
        boolean runningAlready = false;
        if (gattRunningMap.containsKey(gatt)) {
            runningAlready = gattRunningMap.get(gatt);
        }
        if (!runningAlready) {
            BleOperation operation = deviceQueue.poll();
            if (operation != null) {
                gattRunningMap.put(gatt, true);
                operation.execute();
            }
        }
    }

    /**
     * Lights the alarm only on the transition to active; an already active alarm is not rewritten.
     */
    private void checkAlarmLED(Sensor sensor) {
        boolean alarmIsEnabled = sensorAlarmEnabledMap.get(sensor);
        boolean alarmIsActive = sensorAlarmActiveMap.get(sensor);

        if (alarmIsEnabled && !alarmIsActive) {
            alarmLED(sensor);
        }
    }

    // config register
    @SuppressWarnings("unused")
    private void checkConfigRegister(Sensor sensor) {
        // Reads the configuration register; a missing service or characteristic ends in the
        // NullPointerException handler, which does nothing either way.
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                readCharacteristic(bluetoothGatt,
                        bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_CELSIUS_0))
                                .getCharacteristic(UUID.fromString(GattAttributes.CELSIUS0_REG1)), sensor, "check config register");
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    // alert bit
    private void checkAlertBit(Sensor sensor) {
        // Queues a read of the alert bit; the result is handled in buildBroadcastReadIntent.
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                readCharacteristic(bluetoothGatt,
                        bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_ALARM_STATUS))
                                .getCharacteristic(UUID.fromString(GattAttributes.ALARM_BIT)), sensor, "check alert bit");
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Writes 0 to the alert bit. setValue changes the shared characteristic object at once, even
     * though the write itself is only queued.
     */
    private void resetAlertBit(Sensor sensor) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_ALARM_STATUS))
                        .getCharacteristic(UUID.fromString(GattAttributes.ALARM_BIT));
                characteristic.setValue(0x00, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeCharacteristic(bluetoothGatt, characteristic, sensor, "reset alert bit");
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    // handler for service intervals

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One tick of the service loop. Readiness is taken once per tick, then due samples, RSSI every
     * 5 s when enabled, battery every 15 s when enabled, and the alert bit every 250 ms are
     * queued, and the tick reposts itself.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            if (!running) {
                return;
            }

            // All deadlines compare against this one timestamp, so work that comes due shortly
            // after it waits for the next tick.
            long ts = System.currentTimeMillis();
            boolean ready1 = isSensorReady(Sensor.SENSOR1);
            boolean ready2 = isSensorReady(Sensor.SENSOR2);
            boolean ready3 = isSensorReady(Sensor.SENSOR3);

            // A positive delay means a sample was just queued; the next deadline is counted from
            // this tick, not from the old deadline.
            if (ready1) {
                long delay = scheduledSample(Sensor.SENSOR1, ts);
                if (delay > 0) {
                    sensorNextSampleMap.put(Sensor.SENSOR1, ts + delay);
                }
            }
            if (ready2) {
                long delay = scheduledSample(Sensor.SENSOR2, ts);
                if (delay > 0) {
                    sensorNextSampleMap.put(Sensor.SENSOR2, ts + delay);
                }
            }
            if (ready3) {
                long delay = scheduledSample(Sensor.SENSOR3, ts);
                if (delay > 0) {
                    sensorNextSampleMap.put(Sensor.SENSOR3, ts + delay);
                }
            }

            // The 5 s interval counts from the check, whether or not any sensor was ready.
            if (autoRefreshRssi && nextRssiCheck < ts) {
                if (ready1) {
                    readRssiStatus(Sensor.SENSOR1);
                }
                if (ready2) {
                    readRssiStatus(Sensor.SENSOR2);
                }
                if (ready3) {
                    readRssiStatus(Sensor.SENSOR3);
                }
                nextRssiCheck = ts + 5000;
            }

            if (autoRefreshBattery && nextBatteryCheck < ts) {
                if (ready1) {
                    readBatteryStatus(Sensor.SENSOR1);
                }
                if (ready2) {
                    readBatteryStatus(Sensor.SENSOR2);
                }
                if (ready3) {
                    readBatteryStatus(Sensor.SENSOR3);
                }
                nextBatteryCheck = ts + 15000;
            }

            // The alert bit is read for ready sensors regardless of alarm settings; only the
            // response handling looks at them.
            if (nextAlertCheck < ts) {
                if (ready1) {
                    checkAlertBit(Sensor.SENSOR1);
                }
                if (ready2) {
                    checkAlertBit(Sensor.SENSOR2);
                }
                if (ready3) {
                    checkAlertBit(Sensor.SENSOR3);
                }
                nextAlertCheck = ts + 250;
            }

            // Reposts after each tick, so ticks are INTERVAL apart plus the time a tick takes.
            handler.postDelayed(this, INTERVAL);
        }
    };

    // LocalBinder
    public class LocalBinder extends Binder {
        /**
         * Local-binding clients call this to get the running service instance directly.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * BigDecimal(value) keeps the double's exact binary value before HALF_UP rounding, e.g.
     * round(23.456, 2) gives 23.46.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Converts degrees to the register's raw form with its bytes swapped, because setValue with
     * FORMAT_UINT16 writes the low byte first. Protocol flag: 25.0 / 0.0078125 = 3200 = 0x0C80,
     * swapped to 0x800C, sent as bytes 0x0C, 0x80.
     */
    private int calculateThreshold(double threshold, Sensor sensor) {
        short thresholdShort;
        // A negative threshold is wrapped to its two's complement: -10.0 gives -1280, 65536 - 1280
        // = 64256 = 0xFB00.
        if (sensorFamilyMap != null && sensorFamilyMap.get(sensor) != null && sensorFamilyMap.get(sensor)) {
            threshold /= 0.0078125;
            if (threshold < 0) {
                threshold = 65536.0 + threshold;
            }
            thresholdShort = Short.reverseBytes((short) threshold);
        } else {
            // Without the flag the value is a 12-bit count of 0.0625 degrees shifted into the top
            // bits: 25.0 gives 400, times 16 gives 6400 = 0x1900; -10.0 gives -160, 4096 - 160 =
            // 3936, times 16 = 62976 = 0xF600.
            threshold /= 0.0625;
            if (threshold < 0) {
                threshold = 4096.0 + threshold;
            }
            threshold *= 16;
            thresholdShort = Short.reverseBytes((short) threshold);
        }
        return thresholdShort;
    }

    /**
     * Rounds to two places and stores both thresholds service-wide before queueing the low (REG2)
     * and high (REG3) register writes. The shared values change only when the slot has a GATT.
     */
    private void setAlarmThreshold(Sensor sensor, double lowThreshold, double highThreshold) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                // Assigned before the writes, so the alarm check on the next sample already uses
                // the new limits.
                lThresh = round(lowThreshold, 2);
                hThresh = round(highThreshold, 2);

                BluetoothGattCharacteristic characteristicLo = bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_CELSIUS_0))
                        .getCharacteristic(UUID.fromString(GattAttributes.CELSIUS0_REG2));
                characteristicLo.setValue(calculateThreshold(lThresh, sensor), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                writeCharacteristic(bluetoothGatt, characteristicLo, sensor, "write low alert threshold for sensor " + sensor);
                BluetoothGattCharacteristic characteristicHi = bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_CELSIUS_0))
                        .getCharacteristic(UUID.fromString(GattAttributes.CELSIUS0_REG3));
                characteristicHi.setValue(calculateThreshold(hThresh, sensor), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                writeCharacteristic(bluetoothGatt, characteristicHi, sensor, "write high alert threshold for sensor " + sensor);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * The result arrives as the generic ACTION_DATA_AVAILABLE intent holding only the register's
     * first byte.
     */
    public void readAlarmThreshold(Sensor sensor, boolean hi){
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                if (hi) {
                    readCharacteristic(bluetoothGatt,
                            bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_CELSIUS_0))
                                    .getCharacteristic(UUID.fromString(GattAttributes.CELSIUS0_REG3)), sensor, "read high alert threshold for sensor " + sensor);
                } else {
                    readCharacteristic(bluetoothGatt,
                            bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_CELSIUS_0))
                                    .getCharacteristic(UUID.fromString(GattAttributes.CELSIUS0_REG2)), sensor, "read low alert threshold for sensor " + sensor);
                }
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Clears the triggered flag and, when disabling an active alarm, resets the device's alert
     * status; in all cases rewrites the configuration register with the new alarm bit.
     */
    public void setAlarmEnabled(Sensor sensor, boolean enable){
        sensorAlarmEnabledMap.put(sensor, enable);
        sensorAlarmTriggeredMap.put(sensor, false);
        if (!enable && sensorAlarmActiveMap.get(sensor)) {
            sensorAlarmActiveMap.put(sensor, false);
            SensorStatus status = sensorStatusMap.get(sensor);
            status.setAlert(false);
            status.setPaired(true);
            configureStatus(sensor, status);
        }

        SensorConfiguration config = sensorConfigMap.get(sensor);
        config.setAlarm(enable);
        configureSensor(sensor, config);
    }

    /**
     * SLEEP switches the device to single-shot sleep and stops the loop's periodic reads, so
     * samples then come only from readSingleSample. Other modes run continuously, and the first
     * read is due one interval after the call.
     */
    public void setSampleMode(Sensor sensor, SampleMode mode) {
        SensorConfiguration config = sensorConfigMap.get(sensor);
        sensorSampleModeMap.put(sensor, mode);

        if (mode == SampleMode.SLEEP) {
            config.setSingleShotConversion(true);
            config.setSleepMode(true);
        } else {
            config.setSingleShotConversion(false);
            config.setSleepMode(false);
        }
        config.setSampleRate(mode);
        configureSensor(sensor, config);

        // set next timestamp for sample
        if (mode != SampleMode.SLEEP) {
            long interval = intervalForSampleMode(mode);
            sensorNextSampleMap.put(sensor, System.currentTimeMillis() + interval);
        }
    }

    /**
     * Poll period in ms per sample mode; SLEEP and any unlisted mode give 0, which scheduledSample
     * treats as no reschedule.
     */
    private long intervalForSampleMode(SampleMode mode) {
        switch (mode) {
            case SAMPLE1:
                return 1000;
            case SAMPLE4:
                return 250;
            case SAMPLE8:
                return 125;
            case SAMPLE14:
                return 4000;
            default:
                return 0;
        }
    }

    /**
     * Returns the next interval when a sample was just queued, otherwise 0. SAMPLE4 with next =
     * 1000 at ts = 1100 reads and returns 250, and the loop sets next to 1350.
     */
    private long scheduledSample(Sensor sensor, long ts) {
        SampleMode sampleMode = sensorSampleModeMap.get(sensor);
        if (sampleMode != SampleMode.SLEEP) {
            // check and read sample
            long next = sensorNextSampleMap.get(sensor);
            if (next < ts) {
                readSingleSample(sensor);
                return intervalForSampleMode(sampleMode);
            }
        }
        return 0;
    }

    /**
     * alertMode is shared by all slots, so the last call decides how every sensor's temperatures
     * are judged, while only this slot's register is rewritten.
     */
    public void setAlarmMode(Sensor sensor, AlertMode mode) {
        SensorConfiguration config = sensorConfigMap.get(sensor);
        config.setAlertMode(mode);
        alertMode = mode;
        configureSensor(sensor, config);
    }

    /**
     * Shared comparator fault count, last set by initSensorData, the preference listener or
     * setAlarmConsecutiveFaults.
     */
    private int consecutiveFaults = 1;
    public void setAlarmConsecutiveFaults(Sensor sensor, int faults) {
        SensorConfiguration config = sensorConfigMap.get(sensor);
        consecutiveFaults = faults;
        config.setConsecutiveFaults(faults);
        configureSensor(sensor, config);
    }

    /**
     * Sets the LED flag in the cached status and writes the whole status byte to the device.
     */
    public void activateLEDs(Sensor sensor, boolean state) {
        SensorStatus status = sensorStatusMap.get(sensor);
        status.setLed(state);
        configureStatus(sensor, status);
    }

    /**
     * Set in onCreate from preferences and changed by setAlarmMode; read by the temperature alarm
     * logic.
     */
    private AlertMode alertMode;

    /**
     * Loop guard: startServiceLoop sets it and onDestroy clears it, which makes a pending tick
     * return without reposting.
     */
    private boolean running;

    /**
     * The ping flag stays set in the cached status and is sent again with every later status write
     * until alarmLED clears it.
     */
    public void pingSensor(Sensor sensor) {
        SensorStatus status = sensorStatusMap.get(sensor);

        status.setPing(true);

        configureStatus(sensor, status);
    }

    /**
     * Pings a device by address with a fresh status holding only the ping flag. No slot is given,
     * so no ack balance is counted.
     */
    public void pingSensor(String address) {
        BluetoothGatt bluetoothGatt = pairedSensorsMap.get(address);
        if (bluetoothGatt != null) {
            try {
                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_STATUS_MODE))
                        .getCharacteristic(UUID.fromString(GattAttributes.DEMO_STATUS));
                SensorStatus status = new SensorStatus();
                status.setPing(true);
                characteristic.setValue(status.getStatus(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeCharacteristic(bluetoothGatt, characteristic, null, "ping device with address " + address);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(address) != null) {
                    boolean ready = deviceReadyMap.get(address);
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Marks the slot paired in its cached status and sends it.
     */
    public void pairSensor(Sensor sensor) {
        SensorStatus status = sensorStatusMap.get(sensor);

        status.setPaired(true);

        configureStatus(sensor, status);
    }

    private boolean isRecording = false;
    /**
     * Only slots bound to an address are visited; a null sensor changes the recording flag on all
     * of them, and every visited slot has its status written, changed or not.
     */
    public void setRecord(boolean record, Sensor sensor) {
        isRecording = record;
        Collection<Sensor> sensors = deviceSensorMap.values();
        SensorStatus status;
        for (Sensor devSensor : sensors) {
            status = sensorStatusMap.get(devSensor);
            if (sensor == null || sensor.equals(devSensor)) {
                status.setRecording(record);
            }
            configureStatus(devSensor, status);
        }
    }

    /**
     * Marks the alarm active and sends a status with the alert flag set and the recording, paired
     * and ping flags cleared.
     */
    private void alarmLED(Sensor sensor) {
        Log.d(TAG, "Alarm LED activated");
        SensorStatus status = sensorStatusMap.get(sensor);

        sensorAlarmActiveMap.put(sensor, true);
        status.setAlert(true);
        status.setRecording(false);
        status.setPaired(false);
        status.setPing(false);

        configureStatus(sensor, status);
    }

    public SampleMode getSampleMode(Sensor sensor) {
        return sensorSampleModeMap.get(sensor);
    }

    /**
     * A slot never connected has no entry and counts as not connected.
     */
    public boolean isSensorConnected(Sensor sensor) {
        return sensorConnectedMap.get(sensor) != null && sensorConnectedMap.get(sensor);
    }

    /**
     * The index is written as one unsigned byte; initConfig passes the slot ordinal.
     */
    public void setColor(Sensor sensor, int index) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_STATUS_MODE))
                        .getCharacteristic(UUID.fromString(GattAttributes.DEMO_COLOR));
                characteristic.setValue(index, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeCharacteristic(bluetoothGatt, characteristic, sensor, "set sensor color to " + index + " for sensor " + sensor);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Queues a fresh battery read and returns the level cached from an earlier read, so the first
     * call for an address returns C.BLE_BATTERY_UNAVAILABLE.
     */
    public int readBatteryStatus(Sensor sensor) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                readCharacteristic(bluetoothGatt,
                        bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_BATTERY))
                        .getCharacteristic(UUID.fromString(GattAttributes.BATT_LEVEL)), sensor, "read battery for sensor " + sensor);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return C.BLE_BATTERY_UNAVAILABLE;
                    }
                }
                return C.BLE_BATTERY_UNAVAILABLE;
            }

            if (addressBatteryMap.containsKey(bluetoothGatt.getDevice().getAddress())) {
                return addressBatteryMap.get(bluetoothGatt.getDevice().getAddress());
            }
        }

        return C.BLE_BATTERY_UNAVAILABLE;
    }

    /**
     * Same as the slot version but looked up by address and counted against no slot.
     */
    public int readBatteryStatus(String address) {
        BluetoothGatt bluetoothGatt = pairedSensorsMap.get(address);
        if (bluetoothGatt != null) {
            try {
                readCharacteristic(bluetoothGatt,
                        bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_BATTERY))
                                .getCharacteristic(UUID.fromString(GattAttributes.BATT_LEVEL)), null, "read battery for device with address " + address);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(address) != null) {
                    boolean ready = deviceReadyMap.get(address);
                    if (!ready) {
                        return C.BLE_BATTERY_UNAVAILABLE;
                    }
                }
                return C.BLE_BATTERY_UNAVAILABLE;
            }

            if (addressBatteryMap.containsKey(address)) {
                return addressBatteryMap.get(address);
            }
        }

        return C.BLE_BATTERY_UNAVAILABLE;
    }

    /**
     * Queues an RSSI read and returns the last cached value for the address, or
     * C.BLE_RSSI_UNAVAILABLE when none has arrived yet.
     */
    public int readRssiStatus(String address) {
        BluetoothGatt bluetoothGatt = pairedSensorsMap.get(address);
        if (bluetoothGatt != null) {
            try {
                scheduleBleOperation(new BleOperation(bluetoothGatt, BleOperationType.RSSI, null, null, null));
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return C.BLE_RSSI_UNAVAILABLE;
                    }
                }
                return C.BLE_RSSI_UNAVAILABLE;
            }

            if (addressRssiMap.containsKey(address)) {
                return addressRssiMap.get(address);
            }
        }

        return C.BLE_RSSI_UNAVAILABLE;
    }

    /**
     * RSSI operations carry no characteristic, so duplicate checks in scheduleBleOperation skip
     * them and each call adds one.
     */
    public int readRssiStatus(Sensor sensor) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                scheduleBleOperation(new BleOperation(bluetoothGatt, BleOperationType.RSSI, null, sensor, null));
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return C.BLE_RSSI_UNAVAILABLE;
                    }
                }
                return C.BLE_RSSI_UNAVAILABLE;
            }

            if (addressRssiMap.containsKey(bluetoothGatt.getDevice().getAddress())) {
                return addressRssiMap.get(bluetoothGatt.getDevice().getAddress());
            }
        }

        return C.BLE_RSSI_UNAVAILABLE;
    }

    /**
     * Queues one temperature read; the loop calls it on schedule, and in SLEEP mode it is the only
     * way to get a sample.
     */
    public void readSingleSample(Sensor sensor) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                readCharacteristic(bluetoothGatt,
                bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_CELSIUS_0))
                        .getCharacteristic(UUID.fromString(GattAttributes.CELSIUS0_REG0)), sensor, "read single sample for sensor " + sensor);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Writes the cached configuration as a 16-bit value to the configuration register.
     */
    private void configureSensor(Sensor sensor, SensorConfiguration config) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_CELSIUS_0))
                        .getCharacteristic(UUID.fromString(GattAttributes.CELSIUS0_REG1));
                characteristic.setValue(config.getConfiguration(), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                writeCharacteristic(bluetoothGatt, characteristic, sensor, "write configuration for sensor " + sensor);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Ready requires a bound GATT and a true ready flag for its address; a missing flag counts as
     * not ready.
     */
    private boolean isSensorReady(Sensor sensor) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        return bluetoothGatt != null && deviceReadyMap.containsKey(bluetoothGatt.getDevice().getAddress()) && deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
    }

    /**
     * Writes the cached status as one unsigned byte to the status characteristic.
     */
    private void configureStatus(Sensor sensor, SensorStatus status) {
        BluetoothGatt bluetoothGatt = sensorGattMap.get(sensor);
        if (bluetoothGatt != null) {
            try {
                BluetoothGattCharacteristic characteristic = bluetoothGatt.getService(UUID.fromString(GattAttributes.SERVICE_STATUS_MODE))
                        .getCharacteristic(UUID.fromString(GattAttributes.DEMO_STATUS));
                characteristic.setValue(status.getStatus(), BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                writeCharacteristic(bluetoothGatt, characteristic, sensor, "write status for sensor " + sensor);
            } catch (NullPointerException e) {
                if (deviceReadyMap.get(bluetoothGatt.getDevice().getAddress()) != null) {
                    boolean ready = deviceReadyMap.get(bluetoothGatt.getDevice().getAddress());
                    if (!ready) {
                        return;
                    }
                }
            }
        }

    }

    private MediaPlayer player; // media player for the alarm sound

    /**
     * One queued GATT request. It holds the GATT and characteristic weakly, so a queued item does
     * not keep a closed connection alive.
     */
    private enum BleOperationType { READ, WRITE, RSSI, DISCONNECT }
    private class BleOperation {
        private final Sensor sensor;
        private final WeakReference<BluetoothGatt> weakGatt;
        private final WeakReference<BluetoothGattCharacteristic> weakCharacteristic;
        private final String debugDescription;
        private final BleOperationType type;

        /**
         * A null debug text is replaced so logs always have a description.
         */
        public BleOperation(BluetoothGatt gatt, BleOperationType type, BluetoothGattCharacteristic characteristic, Sensor sensor, String debug) {
            this.sensor = sensor;
            weakGatt = new WeakReference<>(gatt);
            weakCharacteristic = new WeakReference<>(characteristic);
            if (debug != null) {
                debugDescription = debug;
            } else {
                debugDescription = "description not available";
            }
            this.type = type;
        }

        public BleOperationType getType() {
            return type;
        }

        public Sensor getSensor() {
            return sensor;
        }

        public BluetoothGatt getGatt() {
            return weakGatt.get();
        }

        /**
         * Builds a log label from the slot name, or the address for unbound devices, plus the type
         * and characteristic UUID when there is one.
         */
        public String getDescription() {
            BluetoothGattCharacteristic characteristic = weakCharacteristic.get();
            if (characteristic != null) {
                return getName() + " " + type + " " + characteristic.getUuid();
            } else {
                return getName() + " " + type;
            }
        }

        public String getName() {
            String name;
            if (sensor != null) {
                name = sensor.toString();
            } else {
                BluetoothGatt gatt = weakGatt.get();
                if (gatt != null && gatt.getDevice() != null) {
                    name = gatt.getDevice().getAddress();
                } else {
                    name = "UNKNOWN DEVICE";
                }
            }
            return name;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return weakCharacteristic.get();
        }

        /**
         * Failures here are silent. A request the stack rejects leaves its ack count unchanged;
         * as no callback will come for it, the next operation starts at once.
         */
        public void execute() {
            try {
                BluetoothGatt gatt = weakGatt.get();
                BluetoothGattCharacteristic characteristic = weakCharacteristic.get();
                if (gatt != null) {
                    // Each branch sets requested to whether the stack took the request; false
                    // clears the running flag and moves to the next operation, because no callback
                    // will follow.
                    boolean requested = type == BleOperationType.DISCONNECT;
                    if (type == BleOperationType.READ) {
                        if (characteristic != null) {
                            requested = gatt.readCharacteristic(characteristic);
                            if (requested) {
                                if (sensor != null) {
                                    // add ble operation ack
                                    int readBalance = sensorReadBalance.get(sensor);
                                    sensorReadBalance.put(sensor, readBalance + 1);
                                }
                            }
                        }
                    } else if (type == BleOperationType.WRITE) {
                        if (characteristic != null) {
                            requested = gatt.writeCharacteristic(characteristic);
                            if (requested) {
                                if (sensor != null) {
                                    // add ble operation ack
                                    int writeBalance = sensorWriteBalance.get(sensor);
                                    sensorWriteBalance.put(sensor, writeBalance + 1);
                                }
                            }
                        }
                    } else if (type == BleOperationType.RSSI) {
                        // The RSSI callback is what clears the running flag for this type.
                        requested = gatt.readRemoteRssi();
                    } else if (type == BleOperationType.DISCONNECT) {
                        pairedSensorsMap.remove(gatt.getDevice().getAddress());
                        gatt.disconnect();
                        gatt.close();
                    }
                    if (!requested) {
                        gattRunningMap.put(gatt, false);
                        processQueue(gatt);
                    }
                }
            } catch (NullPointerException ignored) { }
        }
    }

    // Sensor related data
    private boolean autoRefreshRssi = false;
    /**
     * Loop switches: RSSI polling is off by default, battery polling on; both can be toggled by
     * clients.
     */
    private boolean autoRefreshBattery = true;

    public boolean isRecording() {
        return isRecording;
    }

    public void setAutoRefreshRssi(boolean autoRefreshRssi) {
        this.autoRefreshRssi = autoRefreshRssi;
    }

    public void setAutoRefreshBattery(boolean autoRefreshBattery) {
        this.autoRefreshBattery = autoRefreshBattery;
    }

    /**
     * Starts the looping sound only if it is not already playing; exceptions from the player are
     * logged and ignored.
     */
    private void ring() {
        try {
            if (player != null && !player.isPlaying()) {
                player.start();
            }
        } catch (Exception e) {
            Log.w(TAG, "trying to play alarm but exception occured. ", e);
        }
    }


    /**
     * Reacts to preference changes by pushing the new value to every slot bound to an address;
     * unbound slots keep their old cached settings.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> {
        switch (key) {
            // A change to either threshold rewrites both, read fresh from preferences for each
            // bound slot.
            case C.KEY_SHARED_LTHRESH:
            case C.KEY_SHARED_HTHRESH:
                for (Map.Entry<String,Sensor> entry : deviceSensorMap.entrySet()) {
                    setAlarmThreshold(entry.getValue(),
                            sharedPreferences.getFloat(C.KEY_SHARED_LTHRESH, getResources().getInteger(R.integer.sensor_default_low_alert_threshold)/100f),
                            sharedPreferences.getFloat(C.KEY_SHARED_HTHRESH, getResources().getInteger(R.integer.sensor_default_high_alert_threshold)/100f));
                }
                break;
            // The stored value is an index into the resource array, as in initSensorData.
            case C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX:
                for (Map.Entry<String,Sensor> entry : deviceSensorMap.entrySet()) {
                    consecutiveFaults = getResources().getIntArray(R.array.alert_default_consecutive_fault_values)[sharedPreferences.getInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, getResources().getInteger(R.integer.alert_default_consecutive_fault_index))];
                    setAlarmConsecutiveFaults(entry.getValue(), consecutiveFaults);
                }
                break;
            // Turning ringing off while the sound plays stops it and rewinds it.
            case C.KEY_SHARED_RING:
                if (player != null && player.isPlaying()) {
                    if (!sharedPreferences.getBoolean(C.KEY_SHARED_RING, getResources().getBoolean(R.bool.alert_default_ring))) {
                        // stop alarm sound
                        player.pause();
                        player.seekTo(0);
                    }
                }
            // Pushes the LED preference into each bound slot's status.
            case C.KEY_SHARED_LED:
                for (Map.Entry<String,Sensor> entry : deviceSensorMap.entrySet()) {
                    activateLEDs(entry.getValue(), sharedPreferences.getBoolean(C.KEY_SHARED_LED, getResources().getBoolean(R.bool.sensor_default_led)));
                }
                break;
            // Applies the alert preference per slot, then clears any alarm still active and stops
            // the sound.
            case C.KEY_SHARED_ALERT:
                for (Map.Entry<String,Sensor> entry : deviceSensorMap.entrySet()) {
                    setAlarmEnabled(entry.getValue(), sharedPreferences.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled)));
                    if (sensorAlarmActiveMap.get(entry.getValue())) {
                        sensorAlarmActiveMap.put(entry.getValue(), false);
                        sensorAlarmTriggeredMap.put(entry.getValue(), false);
                        SensorStatus status = sensorStatusMap.get(entry.getValue());
                        status.setAlert(false);
                        status.setPaired(true);
                        configureStatus(entry.getValue(), status);

                        if (player != null && player.isPlaying()) {
                            // stop alarm sound
                            player.pause();
                            player.seekTo(0);
                        }
                    }
                }
                break;
            // The comparator and interrupt keys are opposite switches for the same shared mode.
            case C.KEY_SHARED_COMPARATOR:
                for (Map.Entry<String, Sensor> entry : deviceSensorMap.entrySet()) {
                    if (sharedPreferences.getBoolean(C.KEY_SHARED_COMPARATOR, true)) {
                        setAlarmMode(entry.getValue(), AlertMode.COMPARATOR);
                    } else {
                        setAlarmMode(entry.getValue(), AlertMode.INTERRUPT);
                    }
                }
                break;
            case C.KEY_SHARED_INTERRUPT:
                for (Map.Entry<String, Sensor> entry : deviceSensorMap.entrySet()) {
                    if (sharedPreferences.getBoolean(C.KEY_SHARED_INTERRUPT, false))  {
                        setAlarmMode(entry.getValue(), AlertMode.INTERRUPT);
                    } else {
                        setAlarmMode(entry.getValue(), AlertMode.COMPARATOR);
                    }
                }
                break;
            default:
                break;
        }
    };

    /**
     * The first tick runs after INTERVAL on the main looper.
     */
    private void startServiceLoop() {
        debugTimestamp = System.currentTimeMillis();
        running = true;
        handler.postDelayed(runnable, INTERVAL);
    }
}
