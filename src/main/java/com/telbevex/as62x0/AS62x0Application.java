/*
 * Holds app-wide temperature state: a receiver registered at startup turns each temperature
 * broadcast into a sample for the live data source, and also for the recording data source while
 * recording is on. Screens switch between live and recorded data through the replay flag, because
 * getDataSource hands out the recording set while replaying. A main-thread handler can drive a
 * simulator that broadcasts readings for three sensors through the same receiver path, so
 * simulated and device samples are handled alike. Each process start also wipes the default shared
 * preferences.
 */
package com.telbevex.as62x0;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.data.TemperatureDataSource;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.services.ble.BluetoothLeService;
import com.telbevex.as62x0.utils.DebugHelper;

import java.util.HashMap;

public class AS62x0Application extends Application {
    private static final String TAG = AS62x0Application.class.getSimpleName();

    /**
     * Decides whether the receiver copies each sample into recordDataSource; the receiver runs on
     * the main thread, where this flag is read.
     */
    private boolean isRecording = false;
    /**
     * Only decides which set getDataSource returns; it does not stop samples from reaching
     * dataSource.
     */
    private boolean isReplaying = false;

    private String recordFile = "";

    private TemperatureDataSource dataSource;
    /**
     * Null until setRecording(true) or setRecordDataSource runs, so turning replay on before
     * either makes getDataSource return null.
     */
    private TemperatureDataSource recordDataSource;

    private HashMap<Integer, String> sensorTitles;

    private Handler handler = new Handler(Looper.getMainLooper());
    private DebugHelper debugHelper = new DebugHelper();

    public TemperatureDataSource getDataSource() {
        if (isReplaying){
            return recordDataSource;
        }
        return dataSource;
    }

    public TemperatureDataSource getRecordDataSource() {
        return recordDataSource;
    }

    public void setRecordDataSource(TemperatureDataSource ds) {
        this.recordDataSource = ds;
    }

    public void setReplaying(boolean value) {
        this.isReplaying = value;
    }

    public void setRecording(boolean value) {
        this.isRecording = value;
        // Turning recording on always starts a fresh, empty set and drops the previous recording;
        // turning it off keeps the set so it can still be replayed or read through
        // getRecordDataSource.
        if (value) {
            Log.i(TAG, "attach new recording DataSet");
            recordDataSource = new TemperatureDataSource(getApplicationContext());
        }
    }

    public void setRecordFile(String name) {
        recordFile = name;
    }

    public String getRecordFile() {
        return recordFile;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes to it show through
     * getSensorTitles.
     */
    public void setSensorTitles(HashMap<Integer, String> sensorTitles) {
        this.sensorTitles = sensorTitles;
    }

    public HashMap<Integer, String> getSensorTitles() {
        return sensorTitles;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate Application");

        // Clearing the default preferences on every process start means anything saved there lasts
        // only for one run of the app.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear().apply();

        // The live set is built before the receiver is registered, so the first broadcast never
        // finds it null.
        dataSource = new TemperatureDataSource(getApplicationContext());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_TEMPERATURE);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(this, gattUpdateReceiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void startDebugger() {
        startSensorSimulator();
    }

    public void startSensorSimulator() {
        debugDataUpdate();
    }

    public void stopSensorSimulator() {
        // A null token removes every pending callback on this handler, so one call stops all
        // simulator loops, however many were started.
        handler.removeCallbacksAndMessages(null);
    }

    // ---------------------------------------------------------------------------------------------
    // Broadcast receiver for temperature data
    // ---------------------------------------------------------------------------------------------

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BluetoothLeService.ACTION_DATA_TEMPERATURE.equals(action)) {
                Bundle extras = intent.getExtras();
                // Broadcasts missing the value or the sensor name are dropped; the single-sample
                // flag falls back to false, and a missing timestamp reads as 0.
                if (extras.containsKey(BluetoothLeService.EXTRA_TEMPERATURE_VALUE) &&
                        extras.containsKey(BluetoothLeService.EXTRA_SENSOR)) {

                    float temperature = extras.getFloat(BluetoothLeService.EXTRA_TEMPERATURE_VALUE);
                    boolean singleSample = extras.getBoolean(BluetoothLeService.EXTRA_SINGLE_SAMPLE, false);
                    // valueOf throws IllegalArgumentException for a string that matches no Sensor
                    // constant name, so senders must pass the constant's exact name.
                    Sensor extraSensor = Sensor.valueOf(extras.getString(BluetoothLeService.EXTRA_SENSOR));
                    long timestamp = extras.getLong(BluetoothLeService.EXTRA_TEMPERATURE_TIMESTAMP);

                    // Every accepted sample reaches the live set; the recording set gets the same
                    // values only while recording is on.
                    dataSource.addTemperature(temperature, timestamp, singleSample, extraSensor);

                    if (isRecording) {
                        recordDataSource.addTemperature(temperature, timestamp, singleSample, extraSensor);
                    }
                }
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // Debugger Helper
    // ---------------------------------------------------------------------------------------------

    private void debugDataUpdate() {
        // Each tick, 125 ms apart, sends one sample per sensor and then re-posts
        // itself. Every extra start call adds another parallel loop.
        handler.postDelayed(() -> {
            // These intents carry no timestamp extra, so the receiver stores each simulated sample
            // with timestamp 0, and the false flag marks them as stream samples.
            float temperature1 = debugHelper.nextTemp1();
            Intent b1 = new Intent(BluetoothLeService.ACTION_DATA_TEMPERATURE);
            b1.putExtra(BluetoothLeService.EXTRA_SENSOR, Sensor.SENSOR1.toString());
            b1.putExtra(BluetoothLeService.EXTRA_TEMPERATURE_VALUE, temperature1);
            b1.putExtra(BluetoothLeService.EXTRA_SINGLE_SAMPLE, false);
            sendBroadcast(b1);

            float temperature2 = debugHelper.nextTemp2();
            Intent b2 = new Intent(BluetoothLeService.ACTION_DATA_TEMPERATURE);
            b2.putExtra(BluetoothLeService.EXTRA_SENSOR, Sensor.SENSOR2.toString());
            b2.putExtra(BluetoothLeService.EXTRA_TEMPERATURE_VALUE, temperature2);
            b2.putExtra(BluetoothLeService.EXTRA_SINGLE_SAMPLE, false);
            sendBroadcast(b2);

            float temperature3 = debugHelper.nextTemp3();
            Intent b3 = new Intent(BluetoothLeService.ACTION_DATA_TEMPERATURE);
            b3.putExtra(BluetoothLeService.EXTRA_SENSOR, Sensor.SENSOR3.toString());
            b3.putExtra(BluetoothLeService.EXTRA_TEMPERATURE_VALUE, temperature3);
            b3.putExtra(BluetoothLeService.EXTRA_SINGLE_SAMPLE, false);
            sendBroadcast(b3);

            // Re-posting from inside the callback keeps the loop running until stopSensorSimulator
            // clears the handler.
            debugDataUpdate();
        }, 125);
    }

    // ---------------------------------------------------------------------------------------------
    // Application Lifecycle Methods
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
