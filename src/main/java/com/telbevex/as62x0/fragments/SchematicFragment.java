/*
 * Shows a live schematic for one BLE sensor: its latest temperature, sample mode, estimated
 * current draw, battery level, signal strength and alarm state. Readings arrive as
 * BluetoothLeService broadcasts handled by gattUpdateReceiver, and settings arrive through
 * prefsListener; both push values into the bound views. Commands go out through ControlCallback
 * and screen changes through NavigationCallback, both taken from the host context in onAttach.
 * Delayed or repeating work (temperature clear, single-sample decay, chart refresh, alert loop
 * restarts) goes through one main-looper Handler, and onResume and onPause register and unregister
 * the receiver, the listener and the chart loop as pairs. On a configuration change the layout is
 * inflated again into the same root FrameLayout, and the views are bound and set up again.
 */
package com.telbevex.as62x0.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.ViewCollections;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.enums.NavigationTarget;
import com.telbevex.as62x0.enums.SampleMode;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.fragments.callbacks.ControlCallback;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.services.ble.BluetoothLeService;
import com.telbevex.as62x0.utils.FormatHelper;
import com.telbevex.as62x0.utils.MediaHelper;
import com.telbevex.as62x0.utils.SensorHelper;
import com.telbevex.as62x0.utils.UnitHelper;
import com.telbevex.as62x0.views.AlertThresholdButton;
import com.telbevex.as62x0.views.CurrentConsumptionButton;
import com.telbevex.as62x0.views.CurrentConsumptionChart;
import com.telbevex.as62x0.views.SampleModeButton;
import com.telbevex.as62x0.views.SelectableSampleModeButton;
import com.telbevex.as62x0.views.SingleSampleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * The views are bound by ButterKnife and bound again whenever the layout is inflated again, so any
 * method that touches them reads the current set of bindings. Most view access is null-checked,
 * and the alert methods act only when every view they need is present.
 */
public class SchematicFragment extends Fragment {

    /**
     * Public tag for fragment transactions, also reused as the log tag below.
     */
    public static final String FRAGMENT_TAG = SchematicFragment.class.getSimpleName();

    private static final String TAG = FRAGMENT_TAG;
    /**
     * Argument key for the sensor's enum name; newInstance writes it and onCreate parses it back
     * with Sensor.valueOf.
     */
    private static final String PARAM_SENSOR = "sensor";
    /**
     * Keys for two parallel arrays written in onSaveInstanceState; entries at the same index form
     * one chart point, and they are restored only when both arrays exist and have equal length.
     */
    private static final String KEY_CURRENT_CHART_TIMESTAMPS = "keyCurrentChartTimestamps";
    private static final String KEY_CURRENT_CHART_VALUES = "keyCurrentChartValues";

    /**
     * The sensor that this fragment represents the schematic for.
     */
    private Sensor sensor;
    @BindView(R.id.temperature)
    protected TextView tempTextView;
    @BindView(R.id.sensorType)
    protected TextView sensorType;
    @BindView(R.id.amperemeter)
    protected ImageView amperemeter;
    @BindView(R.id.rssiView)
    protected ImageView rssiView;
    @BindView(R.id.batteryView)
    protected ImageView batteryView;
    @BindView(R.id.btnSampleMode)
    protected SampleModeButton sampleModeButton;
    @BindView(R.id.btnSampleMode2)
    protected SampleModeButton sampleModeButton2;
    @BindView(R.id.view_temp_chip)
    protected View tempChipView;
    @BindView(R.id.btnAlert)
    protected Switch alertSwitch;
    @BindView(R.id.btnAlertThresholds)
    protected AlertThresholdButton alertThresholdButton;
    @BindView(R.id.chip)
    protected View chip;
    @BindView(R.id.alertView)
    protected ImageView alertView;
    @BindView(R.id.alertActiveView)
    protected ImageView alertActiveView;
    @BindView(R.id.view_view_alert)
    protected View alertTo;
    @BindView(R.id.view_view_view_alert)
    protected View alertFrom;
    @BindView(R.id.alert)
    protected ImageView alert;
    @BindView(R.id.btnSampleLost)
    protected View btnConnectionLost;
    @BindView(R.id.alert_inactive)
    protected ImageView alertInactive;
    @BindView(R.id.alert_active)
    protected ImageView alertActive;
    @BindView(R.id.amperemeterDescription)
    protected TextView amperemeterDescription;
    @BindView(R.id.btnComparison)
    protected TextView btnComparison;
    @BindView(R.id.btnDemo1)
    protected TextView btnDemo1;
    @BindView(R.id.btnDemo2)
    protected TextView btnDemo2;
    @BindView(R.id.btnDemo3)
    protected TextView btnDemo3;
    @BindView(R.id.tabs)
    protected View tabs;
    @BindView(R.id.controlHolderScrollView)
    protected View controlHolderScrollView;
    @BindView(R.id.controlHolderRow1)
    protected View controlHolderRow1;
    @BindView(R.id.controlHolderRow2)
    protected View controlHolderRow2;
    @BindView(R.id.borderSingleSample)
    protected View singleSampleBorder;
    @BindView(R.id.btnSingleSample)
    protected SingleSampleButton singleSampleButton;
    /**
     * Every border in this list is painted with the sensor colour in initView.
     */
    @BindViews({R.id.borderSample14, R.id.borderSleep, R.id.borderSample1, R.id.borderSample4, R.id.borderSample8, R.id.borderSchematic, R.id.borderSingleSample})
    List<View> borderViews;
    /**
     * The same five buttons are also bound one by one below: this list is used to attach the
     * shared listener and colour, and the single fields set the checked state.
     */
    @BindViews({R.id.btnSampleMode14, R.id.btnSampleMode1, R.id.btnSampleMode4, R.id.btnSampleMode8, R.id.btnSampleModeSleep})
    List<SelectableSampleModeButton> sampleModeButtons;
    @BindView(R.id.btnSampleMode14)
    protected SelectableSampleModeButton sampleModeButton14;
    @BindView(R.id.btnSampleMode1)
    protected SelectableSampleModeButton sampleModeButton1;
    @BindView(R.id.btnSampleMode4)
    protected SelectableSampleModeButton sampleModeButton4;
    @BindView(R.id.btnSampleMode8)
    protected SelectableSampleModeButton sampleModeButton8;
    @BindView(R.id.btnSampleModeSleep)
    protected SelectableSampleModeButton sampleModeButtonSleep;
    @BindView(R.id.btnTemperatureUnit)
    protected TextView btnTemperatureUnit;
    @BindView(R.id.btnSchematic)
    protected CurrentConsumptionButton btnSchematic;
    @BindView(R.id.btnSchematic2)
    protected CurrentConsumptionButton btnSchematic2;
    @BindView(R.id.schematic_holder)
    protected RelativeLayout container;
    @BindView(R.id.labelTemperatureValue)
    protected TextView temperatureLabelValue;
    @BindView(R.id.labelTemperatureUnit)
    protected TextView temperatureLabelUnit;
    @BindView(R.id.labelTemperature)
    protected TextView temperatureLabel;
    @BindView(R.id.batterytext)
    protected TextView batteryTextView;
    @BindView(R.id.currentConsumptionChart)
    protected CurrentConsumptionChart currentConsumptionChart;

    /**
     * When true the labels show the placeholder text instead of a value; it starts true so that
     * nothing is shown before the first reading arrives.
     */
    private boolean temperatureCleared = true;
    /**
     * Gates the alert animation loops: the end listeners restart a set only while this is true.
     * enableAlert sets it after starting the sets, while disableAlert and onPause clear it before
     * cancelling them.
     */
    private boolean activeAlert = false;
    /**
     * The delay before a single-sample reading is cleared from the labels; onCreate replaces this
     * default with the resource value.
     */
    private long temperatureResetInterval = 2000;

    /**
     * Stored in a field so that removeCallbacks gets the same instance that was posted; a new
     * method reference would not match a pending post.
     */
    private Runnable tempResetRunnable = this::clearTemperature;

    /**
     * Adds one chart point, then posts itself again after 1000 ms. It is posted in onResume and
     * keeps running until onPause removes it.
     */
    private Runnable refreshCurrentChartRunnable = new Runnable() {
        @Override
        public void run() {
            refreshCurrentChart();
            // The loop goes on only because of this post; removeCallbacks with this same instance
            // is the only thing that stops it.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * How long each counted single-sample tap stays in singleSampleCount before
     * singleSampleRunnable takes it back out.
     */
    private long singleSampleResetInterval = 1000;
    /**
     * The number of single-sample taps made within the last reset interval; the tap listener keeps
     * it between 0 and 4. In SLEEP mode it chooses the amperemeter image and the chart current, so
     * two quick taps show the 2x image for about a second.
     */
    private int singleSampleCount = 0;
    /**
     * Each run undoes one counted tap and redraws for the lower count. Every counted tap posts one
     * run, so three taps post three runs and the count falls 3, 2, 1 and then 0, one step per
     * interval.
     */
    private Runnable singleSampleRunnable = new Runnable() {
        @Override
        public void run() {
            singleSampleCount--;
            if (btnSchematic != null) {
                btnSchematic.setCurrent(singleSampleCount);
            }
            if (btnSchematic2 != null) {
                btnSchematic2.setCurrent(singleSampleCount);
            }
            // At a count of 0 the int overload falls to its default branch and shows the sleep
            // image and text.
            setSampleRate(singleSampleCount);
        }
    };

    /**
     * The two dots used by the alert animation; getAlertDotAnimatorSet creates them and adds them
     * to container, and onPause removes them.
     */
    private View alertDot1;
    private View alertDot2;
    /**
     * Bound to the main looper, so every posted runnable touches views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Both callbacks are cast from the host context in onAttach; many methods call controlCallback
     * without a null check, so they must run after attachment.
     */
    private NavigationCallback navigationCallback;
    private ControlCallback controlCallback;
    /**
     * The last reading is always kept in Celsius and converted only when the label is drawn, so
     * changing the unit needs no new reading.
     */
    private float temperatureCelsius;
    private boolean temperatureUnitCelsius;
    /**
     * The unit string shown next to values; cacheTemperatureUnitText fills it, based on
     * temperatureUnitCelsius.
     */
    private String temperatureUnitText;
    /**
     * Built lazily by getAlertDotAnimatorSet and getAlertBellAnimatorSet; setting these fields to
     * null makes the next call build a new set against the current views.
     */
    private AnimatorSet alertDotAnimatorSet;
    private AnimatorSet alertBellAnimatorSet;
    /**
     * Registered in onResume and unregistered in onPause, so changes made while paused are picked
     * up by the updateViews call on resume instead. Each key is handled on its own; the default
     * thresholds are resource integers divided by 100, so a resource value of 3050 gives 30.5.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (C.KEY_SHARED_ALERT.equals(key)) {
                // The fallback matches the one in initView and updateViews, so a missing key gives
                // the same result everywhere.
                boolean alert = prefs.getBoolean(key, getResources().getBoolean(R.bool.alert_default_enabled));
                setAlertEnabled(alert);
            }

            if (C.KEY_SHARED_HTHRESH.equals(key)) {
                float highThreshold = prefs.getFloat(key, (float) getResources().getInteger(R.integer.sensor_default_high_alert_threshold) / 100);
                if (alertThresholdButton != null) {
                    alertThresholdButton.setHighAlertThreshold(highThreshold);
                }
            }

            if (C.KEY_SHARED_LTHRESH.equals(key)) {
                float lowThreshold = prefs.getFloat(key, (float) getResources().getInteger(R.integer.sensor_default_low_alert_threshold) / 100);
                if (alertThresholdButton != null) {
                    alertThresholdButton.setLowAlertThreshold(lowThreshold);
                }
            }

            if (C.KEY_SHARED_CELSIUS.equals(key)) {
                // A missing key means Celsius, as in updateViews.
                temperatureUnitCelsius = prefs.getBoolean(C.KEY_SHARED_CELSIUS, true);
                updateTemperatureUnit();
            }
        }
    };
    /**
     * Sensor-specific actions are handled only when the broadcast's sensor extra names this
     * fragment's sensor. That extra must be a valid Sensor name, since Enum.valueOf throws on an
     * unknown name or null. Connection actions are handled for any sensor.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Bundle bundle = intent.getExtras();
            if (bundle != null && Sensor.valueOf(bundle.getString(BluetoothLeService.EXTRA_SENSOR)) == sensor) {

                // A temperature broadcast can carry a value, an alarm flag, or both, and each is
                // checked on its own.
                if (BluetoothLeService.ACTION_DATA_TEMPERATURE.equals(action)) {
                    if (bundle.containsKey(BluetoothLeService.EXTRA_TEMPERATURE_VALUE)) {
                        // Views are brought up to date first, so the new value and the dot
                        // animation are drawn on the current layout state.
                        updateViews();

                        float temperatureValue = bundle.getFloat(BluetoothLeService.EXTRA_TEMPERATURE_VALUE);
                        setTemperature(temperatureValue);
                        animate();

                        if (bundle.getBoolean(BluetoothLeService.EXTRA_SINGLE_SAMPLE)) {
                            // The pending clear is removed before the new one is posted, so a
                            // burst of single samples restarts the timer and the value stays
                            // visible for the full interval after the last reading.
                            handler.removeCallbacks(tempResetRunnable);
                            handler.postDelayed(tempResetRunnable, temperatureResetInterval);
                        }
                    }

                    // A cleared alarm flag stops an alert that is running; checking activeAlert
                    // avoids cancelling when nothing is running.
                    if (bundle.containsKey(BluetoothLeService.EXTRA_ALARM_ACTIVE)) {
                        if (!bundle.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE) && activeAlert) {
                            disableAlert();
                        }
                    }

                    if (bundle.containsKey(BluetoothLeService.EXTRA_ALARM_ACTIVE)) {
                        // A set flag starts the alert only if none is running, so repeated
                        // readings with the alarm active do not restart the animations.
                        if (bundle.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE, false) && !activeAlert) {
                            Log.i(TAG, "enable Alert animtations");
                            enableAlert();
                        } else if (!bundle.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE, false) && activeAlert) {
                            disableAlert();
                        }
                    }
                }

                // The alarm action can only start an alert; stopping comes from a temperature
                // broadcast, the alert switch or onPause.
                if (BluetoothLeService.ACTION_DATA_ALARM.equals(action)) {
                    if (bundle.containsKey(BluetoothLeService.EXTRA_ALARM_ACTIVE)) {
                        if (bundle.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE) && !activeAlert) {
                            enableAlert();
                        }
                    }
                }

                if (BluetoothLeService.ACTION_DATA_BATTERY.equals(action)) {
                    if (bundle.containsKey(BluetoothLeService.EXTRA_DATA)) {
                        // The raw battery value is turned into an image by setBatteryView; no
                        // other state changes.
                        int value = bundle.getInt(BluetoothLeService.EXTRA_DATA);
                        setBatteryView(value);
                    }
                }

                if (BluetoothLeService.ACTION_DATA_RSSI.equals(action)) {
                    if (bundle.containsKey(BluetoothLeService.EXTRA_DATA)) {
                        int value = bundle.getInt(BluetoothLeService.EXTRA_DATA);
                        // The RSSI icon is set first, then updateViews refreshes mode, alert and
                        // connection state, so each periodic RSSI broadcast also refreshes the
                        // rest of the screen.
                        setRssi(value);
                        updateViews();
                    }
                }
            }
            // Connection changes of any sensor run updateViews, which sets the connection-lost
            // view from controlCallback.isSensorConnected.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                updateViews();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                updateViews();
            }
        }
    };

    /**
     * The sensor is stored as its enum name in the arguments, which the framework keeps when it
     * creates the fragment again, so onCreate can read it back.
     */
    public static SchematicFragment newInstance(Sensor sensor) {
        SchematicFragment fragment = new SchematicFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_SENSOR, sensor.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public SchematicFragment() {
        // Required empty public constructor
    }

    /**
     * sensor is set only from the arguments, and initView switches on it, so the fragment must be
     * created through newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sensor = Sensor.valueOf(getArguments().getString(PARAM_SENSOR));
        }

        // The resource value replaces the field default before any broadcast can use it.
        temperatureResetInterval = getResources().getInteger(R.integer.default_temperature_reset_interval);
    }

    /**
     * Shared by onCreateView and onConfigurationChanged: it drops the old children, inflates the
     * schematic layout into the given group and binds every annotated field to the new views.
     * Anything that refers to the old views, such as the alert sets, has to be rebuilt afterwards.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();
        inflater.inflate(R.layout.fragment_schematic, viewGroup);
        ButterKnife.bind(this, viewGroup);
    }

    /**
     * The layout is inflated into a FrameLayout owned by the fragment, so a configuration change
     * can refill that same root instead of replacing the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        FrameLayout thisView = new FrameLayout(requireActivity());
        populateViewForOrientation(inflater, thisView);

        requireActivity().setTitle(getString(R.string.title_schematic));

        initView();

        // The chart history is rebuilt by index: with timestamps [t0, t1] and currents [c0, c1],
        // the chart gets (c0, t0) and (c1, t1). Missing arrays or arrays of different length leave
        // the chart empty.
        if (savedInstanceState != null && currentConsumptionChart != null) {
            long[] timestamps = savedInstanceState.getLongArray(KEY_CURRENT_CHART_TIMESTAMPS);
            float[] currents = savedInstanceState.getFloatArray(KEY_CURRENT_CHART_VALUES);
            if (timestamps != null && currents != null && timestamps.length == currents.length) {
                ArrayList<CurrentConsumptionChart.CurrentChartValue> values = new ArrayList<>();
                for (int i = 0; i < timestamps.length; i++) {
                    values.add(new CurrentConsumptionChart.CurrentChartValue(currents[i], timestamps[i]));
                }
                currentConsumptionChart.setValues(values);
            }
        }

        return thisView;
    }

    /**
     * Sets up the freshly bound views in one pass: colours from the sensor, listeners on the mode
     * and single-sample controls, the title and type label from stored names, and finally requests
     * for battery and RSSI. It runs after every inflation, so any setup of a view has to be done
     * here.
     */
    private void initView() {
        // Stays 0 if the sensor matches none of the three cases.
        int sensorColor = 0;
        switch (sensor) {
            case SENSOR1:
                sensorColor = ContextCompat.getColor(requireContext(), R.color.colorSensor1);
                break;
            case SENSOR2:
                sensorColor = ContextCompat.getColor(requireContext(), R.color.colorSensor2);
                break;
            case SENSOR3:
                sensorColor = ContextCompat.getColor(requireContext(), R.color.colorSensor3);
                break;
        }

        if (tempTextView != null) {
            tempTextView.setBackgroundColor(sensorColor);
        }

        if (chip != null) {
            switch (sensor) {
                case SENSOR1:
                    chip.setBackgroundColor(getResources().getColor(R.color.colorSensor1, null));
                    break;
                case SENSOR2:
                    chip.setBackgroundColor(getResources().getColor(R.color.colorSensor2, null));
                    break;
                case SENSOR3:
                    chip.setBackgroundColor(getResources().getColor(R.color.colorSensor3, null));
                    break;
            }
        }

        // This only shows the alert views when alerts are enabled; hiding them is left to
        // updateViews and setAlertEnabled.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        boolean isAlert = prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled));
        if (isAlert) {
            if (alertTo != null) alertTo.setVisibility(View.VISIBLE);
            if (alertFrom != null) alertFrom.setVisibility(View.VISIBLE);
            if (alert != null) alert.setVisibility(View.VISIBLE);
        }

        if (singleSampleButton != null) {
            singleSampleButton.setSensor(sensor);
        }

        if (sampleModeButton != null) {
            // The controller gets the new mode first, so the chart point added below and later
            // updateViews calls read the new mode from controlCallback.
            sampleModeButton.setSampleModeButtonListener(sampleMode -> {
                controlCallback.setSampleMode(sensor, sampleMode);
                updateSampleMode(sampleMode);
                if (currentConsumptionChart != null) {
                    // Adds a chart point at once, so the chart follows the change without waiting
                    // for the next one-second tick.
                    refreshCurrentChart();
                }

                if (sampleModeButton2 != null) {
                    sampleModeButton2.setSampleMode(sampleMode);
                    // The second button mirrors the first and is hidden in SLEEP, as
                    // updateSampleMode does too.
                    if (sampleMode == SampleMode.SLEEP) {
                        sampleModeButton2.setVisibility(View.INVISIBLE);
                    } else {
                        sampleModeButton2.setVisibility(View.VISIBLE);
                    }
                }

                // Leaving SLEEP ends single-sample use: the pending temperature clear is dropped
                // and the tap count is reset, together with its pending decrements.
                if (sampleMode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable);
                    resetSingleSampleCount();
                }

            });
        }

        if (sampleModeButton2 != null) {
            // Same flow as the first button's listener but without a chart point; it mirrors the
            // choice back onto the first button.
            sampleModeButton2.setSampleModeButtonListener(sampleMode -> {
                controlCallback.setSampleMode(sensor, sampleMode);
                updateSampleMode(sampleMode);

                if (sampleModeButton != null) {
                    sampleModeButton.setSampleMode(sampleMode);
                }

                if (sampleMode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable);
                    resetSingleSampleCount();
                }
            });
        }

        if (sampleModeButtons != null && sampleModeButtons.size() > 0) {
            // One listener is shared by all selectable buttons; it checks the chosen button and
            // unchecks the others first, then tells the controller.
            SelectableSampleModeButton.SelectableSampleModeButtonListener sampleListener = sampleMode -> {
                setSelectableSampleMode(sampleMode);
                controlCallback.setSampleMode(sensor, sampleMode);
                updateSampleMode(sampleMode);

                if (currentConsumptionChart != null) {
                    refreshCurrentChart();
                }

                if (sampleMode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable);
                    resetSingleSampleCount();
                }
            };
            // A final copy is needed because a lambda can only capture effectively final locals,
            // and sensorColor is assigned inside the switch.
            final int buttonColor = sensorColor;
            ViewCollections.run(sampleModeButtons, (button, index) -> {
                button.setSelectableSampleModeButtonListener(sampleListener);
                button.setSensorColor(buttonColor);
            });

            // The connection-lost view takes the sensor colour only in layouts that have the
            // selectable buttons.
            if (btnConnectionLost != null) {
                btnConnectionLost.setBackgroundColor(sensorColor);
            }
        }

        if (singleSampleButton != null) {
            // Every tap asks for a reading, but only taps made while the count is below 4 are
            // counted. Two taps within a second give a count of 2 and the 2x image, and one second
            // after each tap its posted decrement lowers the count again. A fifth tap while the
            // count is at 4 still reads a sample but changes nothing here.
            singleSampleButton.setSingleSampleButtonListener(pressedSensor -> {
                controlCallback.readSingleSample(pressedSensor);

                if (singleSampleCount < 4) {
                    singleSampleCount++;
                    if (btnSchematic != null) {
                        btnSchematic.setCurrent(singleSampleCount);
                    }
                    if (btnSchematic2 != null) {
                        btnSchematic2.setCurrent(singleSampleCount);
                    }

                    setSampleRate(singleSampleCount);

                    handler.postDelayed(singleSampleRunnable, singleSampleResetInterval);
                }
            });
        }

        // New views start with the placeholder, whatever reading the old views showed.
        clearTemperature();

        if (borderViews != null) {
            // The colour is passed as a boxed Integer, hence the null check, and it is applied to
            // every border in the list.
            ViewCollections.set(borderViews, (view, value, index) -> {
                if (value != null) {
                    view.setBackgroundColor(value);
                }
            }, sensorColor);
        }

        String sensorName = "";
        // Each sensor has its own keys for the display name and the Bluetooth name. The title uses
        // the stored display name or the demo label. The type label shows the Bluetooth name cut
        // before " Demo", so "ABC Demo 2" shows "ABC". The check i > 0 keeps the full name when it
        // has no " Demo" or begins with it.
        switch (sensor) {
            case SENSOR1:
                sensorName = prefs.getString(C.KEY_SENSOR_1_NAME, getResources().getString(R.string.label_as62x0_demo));
                requireActivity().setTitle(sensorName);

                String bleName = prefs.getString(C.KEY_SENSOR_1_BL_NAME, "");
                int i = bleName.indexOf(" Demo");
                if (sensorType != null) {
                    if (i > 0) {
                        sensorType.setText(bleName.substring(0, i));
                    } else {
                        sensorType.setText(bleName);
                    }
                }
                break;
            case SENSOR2:
                sensorName = prefs.getString(C.KEY_SENSOR_2_NAME, getResources().getString(R.string.label_as62x0_demo));
                requireActivity().setTitle(sensorName);

                bleName = prefs.getString(C.KEY_SENSOR_2_BL_NAME, "");
                i = bleName.indexOf(" Demo");
                if (sensorType != null) {
                    if (i > 0) {
                        sensorType.setText(bleName.substring(0, i));
                    } else {
                        sensorType.setText(bleName);
                    }
                }
                break;
            case SENSOR3:
                sensorName = prefs.getString(C.KEY_SENSOR_3_NAME, getResources().getString(R.string.label_as62x0_demo));
                requireActivity().setTitle(sensorName);

                bleName = prefs.getString(C.KEY_SENSOR_3_BL_NAME, "");
                i = bleName.indexOf(" Demo");
                if (sensorType != null) {
                    if (i > 0) {
                        sensorType.setText(bleName.substring(0, i));
                    } else {
                        sensorType.setText(bleName);
                    }
                }
                break;
        }

        // read battery status and rssi
        controlCallback.readBatteryStatus(sensor);
        // The results come back later as broadcasts and are drawn by gattUpdateReceiver, not here.
        controlCallback.readRssiStatus(sensor);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The alert sets and dots belong to the views replaced here. They are dropped and, while
        // the alarm lasts, built again once the new views are laid out.
        boolean alarm = activeAlert;
        if (alarm) {
            disableAlert();
        }
        alertBellAnimatorSet = null;
        alertDotAnimatorSet = null;
        // getView is the FrameLayout made in onCreateView, so the cast holds, and the fields are
        // then bound to the new views.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
        initView();
        updateViews();
        if (alarm) {
            // Posting lets the new layout finish first; the dot set reads alertFrom and alertTo
            // bounds when it is built, and those are only set after layout.
            handler.post(this::enableAlert);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host is told that this screen is not in content detail mode.
        if (navigationCallback != null) {
            navigationCallback.setContentDetailMode(false);
        }
    }

    /**
     * Checks the button matching the mode and unchecks the rest; a null mode unchecks all five.
     */
    private void setSelectableSampleMode(SampleMode mode) {
        if (sampleModeButton1 != null) {
            sampleModeButton1.setChecked(mode == SampleMode.SAMPLE1);
        }

        if (sampleModeButton4 != null) {
            sampleModeButton4.setChecked(mode == SampleMode.SAMPLE4);
        }

        if (sampleModeButton8 != null) {
            sampleModeButton8.setChecked(mode == SampleMode.SAMPLE8);
        }

        if (sampleModeButton14 != null) {
            sampleModeButton14.setChecked(mode == SampleMode.SAMPLE14);
        }

        if (sampleModeButtonSleep != null) {
            sampleModeButtonSleep.setChecked(mode == SampleMode.SLEEP);
        }

    }

    /**
     * Adds one point with the current for the controller's present mode. Called by the one-second
     * loop and by mode changes; a null mode adds nothing.
     */
    private void refreshCurrentChart() {
        if (currentConsumptionChart != null) {
            SampleMode sampleMode = controlCallback.getSampleMode(sensor);
            if (sampleMode != null) {
                currentConsumptionChart.addCurrent(currentForSampleMode(sampleMode));
            }
        } else {
            Log.w(TAG, "refreshCurrentChart called but chart view is null");
        }
    }

    /**
     * Continuous modes map to fixed currents. In SLEEP the recent single-sample count chooses: a
     * count of 2 gives CURRENT_MODE_2, and 0 or any count without a case gives the sleep current.
     * Modes with no case give 0.
     */
    private float currentForSampleMode(SampleMode sampleMode) {
        switch (sampleMode) {
            case SAMPLE14:
                return C.CURRENT_MODE_14;
            case SAMPLE1:
                return C.CURRENT_MODE_1;
            case SAMPLE4:
                return C.CURRENT_MODE_4;
            case SAMPLE8:
                return C.CURRENT_MODE_8;
            case SLEEP:
                switch (singleSampleCount) {
                    case 1:
                        return C.CURRENT_MODE_1;
                    case 2:
                        return C.CURRENT_MODE_2;
                    case 3:
                        return C.CURRENT_MODE_3;
                    case 4:
                        return C.CURRENT_MODE_4;
                    case 5:
                        return C.CURRENT_MODE_5;
                    case 6:
                        return C.CURRENT_MODE_6;
                    case 7:
                        return C.CURRENT_MODE_7;
                    case 8:
                        return C.CURRENT_MODE_8;
                    default:
                        return C.CURRENT_MODE_SLEEP;
                }
            default:
                return 0;
        }
    }

    /**
     * Pending decrements are removed along with the reset, because left in place they would push
     * the count below zero.
     */
    private void resetSingleSampleCount() {
        singleSampleCount = 0;
        handler.removeCallbacks(singleSampleRunnable);
    }

    /**
     * Pushes the unit to the unit button and to the controls that draw temperatures, then
     * re-caches the unit text and redraws the labels.
     */
    private void updateTemperatureUnit() {
        if (btnTemperatureUnit != null) {
            if (temperatureUnitCelsius) {
                btnTemperatureUnit.setText(R.string.label_celsius);
            } else {
                btnTemperatureUnit.setText(R.string.label_fahrenheit);
            }
        }

        if (singleSampleButton != null) {
            singleSampleButton.setTemperatureUnit(temperatureUnitCelsius);
        }

        if (alertThresholdButton != null) {
            alertThresholdButton.setTemperatureUnit(temperatureUnitCelsius);
        }

        // Must run before updateTemperatureLabel, which builds its text from the cached unit
        // string.
        cacheTemperatureUnitText();
        updateTemperatureLabel();
    }

    private void cacheTemperatureUnitText() {
        if (temperatureUnitCelsius) {
            temperatureUnitText = getResources().getString(R.string.label_celsius);
        } else {
            temperatureUnitText = getResources().getString(R.string.label_fahrenheit);
        }
    }

    /**
     * A full refresh from the controller's current mode and the stored preferences. It runs when
     * the view is created, on resume, after a configuration change and on several broadcasts, so
     * it must be cheap to repeat and must leave no state behind.
     */
    private void updateViews() {
        SampleMode sampleMode = controlCallback.getSampleMode(sensor);
        // Layouts with the combined mode button show the mode there; the selectable set is updated
        // only when that button is absent.
        if (sampleModeButton != null) {
            sampleModeButton.setSampleMode(sampleMode);
        } else {
            setSelectableSampleMode(sampleMode);
        }

        if (sampleModeButton2 != null) {
            sampleModeButton2.setSampleMode(sampleMode);
        }

        updateSampleMode(sampleMode);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The unit is read again from preferences, so a change made while paused shows on the next
        // refresh.
        temperatureUnitCelsius = prefs.getBoolean(C.KEY_SHARED_CELSIUS, true);
        updateTemperatureUnit();

        setSampleRate(sampleMode);
        setBattery(sampleMode);
        float highThreshold = prefs.getFloat(C.KEY_SHARED_HTHRESH, (float) getResources().getInteger(R.integer.sensor_default_high_alert_threshold) / 100);
        float lowThreshold = prefs.getFloat(C.KEY_SHARED_LTHRESH, (float) getResources().getInteger(R.integer.sensor_default_low_alert_threshold) / 100);
        if (alertThresholdButton != null) {
            alertThresholdButton.setHighAlertThreshold(highThreshold);
            alertThresholdButton.setLowAlertThreshold(lowThreshold);
        }

        // The switch follows the stored setting, and the threshold and alert views then follow the
        // switch.
        boolean alert = prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled));
        if (alertSwitch != null) {
            alertSwitch.setChecked(alert);
        }

        // With alerts off, the thresholds are hidden but keep their space, while both alert views
        // are removed from the layout.
        if (alertSwitch != null && !alertSwitch.isChecked()) {
            if (alertThresholdButton != null) {
                alertThresholdButton.setVisibility(View.INVISIBLE);
            }
            if (alertView != null)
                alertView.setVisibility(View.GONE);
            if (alertActiveView != null)
                alertActiveView.setVisibility(View.GONE);
        } else {
            if (alertThresholdButton != null) {
                alertThresholdButton.setVisibility(View.VISIBLE);
            }
            if (alertView != null) {
                alertView.setVisibility(View.VISIBLE);
            }
        }

        int nrSensor = SensorHelper.getSensorCount(getActivity());

        if (tabs != null && btnDemo1 != null && btnDemo2 != null && btnDemo3 != null) {
            // With one sensor the tabs are hidden. Otherwise each demo tab is shown only if its
            // sensor is configured, labelled with that sensor's name.
            if (nrSensor == 1) {
                tabs.setVisibility(View.GONE);
            } else {
                tabs.setVisibility(View.VISIBLE);
                if (btnComparison != null) {
                    if (SensorHelper.getSensorCount(getActivity()) > 1) {
                        btnComparison.setVisibility(View.VISIBLE);
                    } else {
                        btnComparison.setVisibility(View.GONE);
                    }
                }
                if (btnDemo1 != null) {
                    if (SensorHelper.hasSensor(getActivity(), Sensor.SENSOR1)) {
                        btnDemo1.setVisibility(View.VISIBLE);
                        btnDemo1.setText(SensorHelper.getName(getContext(), Sensor.SENSOR1));
                    } else {
                        btnDemo1.setVisibility(View.GONE);
                    }
                }
                if (btnDemo2 != null) {
                    if (SensorHelper.hasSensor(getActivity(), Sensor.SENSOR2)) {
                        btnDemo2.setVisibility(View.VISIBLE);
                        btnDemo2.setText(SensorHelper.getName(getContext(), Sensor.SENSOR2));
                    } else {
                        btnDemo2.setVisibility(View.GONE);
                    }
                }
                if (btnDemo3 != null) {
                    if (SensorHelper.hasSensor(getActivity(), Sensor.SENSOR3)) {
                        btnDemo3.setVisibility(View.VISIBLE);
                        btnDemo3.setText(SensorHelper.getName(getContext(), Sensor.SENSOR3));
                    } else {
                        btnDemo3.setVisibility(View.GONE);
                    }
                }
            }
        }

        if (btnConnectionLost != null) {
            // The connection-lost view is shown exactly while the controller reports this sensor
            // as not connected.
            if (controlCallback.isSensorConnected(sensor)) {
                btnConnectionLost.setVisibility(View.GONE);
            } else {
                btnConnectionLost.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The toolbar colour follows the sensor, so the host must be a MainActivity for this cast
        // to succeed.
        super.onViewCreated(view, savedInstanceState);

        ((MainActivity) requireActivity()).setToolbarColor(sensor);

        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered before the refresh, so broadcasts sent after the refresh are
        // not missed.
        IntentFilter filter = BluetoothLeService.makeGattFilter();
        requireContext().registerReceiver(gattUpdateReceiver, filter);

        updateViews();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        preferences.registerOnSharedPreferenceChangeListener(prefsListener);

        if (currentConsumptionChart != null) {
            // Posting, rather than posting with a delay, adds a chart point right away and then
            // every second.
            handler.post(refreshCurrentChartRunnable);
        }
    }

    /**
     * Undoes onResume and stops all running work. The alert sets and dots are dropped so the next
     * alert builds them from the views present then. The temperature is cleared so an old reading
     * is not shown on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(tempResetRunnable);
        // The flag is cleared before the sets are cancelled, so the restart that the end listeners
        // post sees false and does nothing.
        activeAlert = false;
        getAlertBellAnimatorSet().cancel();
        getAlertDotAnimatorSet().cancel();
        alertBellAnimatorSet = null;
        alertDotAnimatorSet = null;
        if (alertDot1 != null && container != null) {
            container.removeView(alertDot1);
            alertDot1 = null;
        }
        if (alertDot2 != null && container != null) {
            container.removeView(alertDot2);
            alertDot2 = null;
        }

        if (currentConsumptionChart != null) {
            handler.removeCallbacks(refreshCurrentChartRunnable);
        }

        // The tap count and its pending decrements are dropped, so the amperemeter starts from
        // zero next time.
        resetSingleSampleCount();
        requireContext().unregisterReceiver(gattUpdateReceiver);
        clearTemperature();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        preferences.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    /**
     * Builds the dot alarm loop on first use. Two dots are added under the container's last child.
     * The first dot rises along alertFrom at its horizontal centre, and then the second crosses
     * alertTo at its vertical centre, 500 ms per leg. The end points are read from the current
     * view bounds, so the set must be built after layout.
     */
    private AnimatorSet getAlertDotAnimatorSet() {
        if (alertDotAnimatorSet == null) {
            alertDotAnimatorSet = new AnimatorSet();

            // An earlier dot is removed before a new one is made, so rebuilding the set never
            // leaves two dots in the container.
            if (alertDot1 != null && container != null) {
                container.removeView(alertDot1);
            }
            alertDot1 = new View(getActivity());
            alertDot1.setBackgroundResource(R.drawable.ic_alertdot);
            int size = getResources().getDimensionPixelSize(R.dimen.animated_dot_size);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            alertDot1.setVisibility(View.INVISIBLE);
            if (container != null) {
                // Inserting at childCount - 1 puts the dot just before the last child, so that
                // child draws on top of it.
                container.addView(alertDot1, container.getChildCount() - 1, params);
            }

            if (alertDot2 != null && container != null) {
                container.removeView(alertDot2);
            }
            alertDot2 = new View(getActivity());
            alertDot2.setBackgroundResource(R.drawable.ic_alertdot);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(size, size);
            params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            alertDot2.setVisibility(View.INVISIBLE);
            if (container != null) {
                container.addView(alertDot2, container.getChildCount() - 1, params2);
            }

            if (alertFrom != null && alertTo != null) {
                // Centres the dot on alertFrom: with left 100, right 140 and a dot 20 px wide,
                // fromCenter is 120 and the dot's x is 110.
                float fromCenter = (alertFrom.getLeft() + alertFrom.getRight()) / 2f;
                float fromDotWidthCenter = size / 2f;

                // Both x values are equal, so the first dot moves only vertically, from
                // alertFrom's bottom to its top.
                ObjectAnimator alertDot1From = ObjectAnimator.ofFloat(alertDot1, "x",
                        fromCenter - fromDotWidthCenter, fromCenter - fromDotWidthCenter);
                ObjectAnimator alertDotFromY = ObjectAnimator.ofFloat(alertDot1, "y",
                        alertFrom.getBottom() - fromDotWidthCenter,
                        alertFrom.getTop() - fromDotWidthCenter);


                // Centres the dot on alertTo vertically: with y 300 and height 40, toCenter is 320
                // and the dot's y is 310.
                float toCenter = alertTo.getY() + (alertTo.getHeight() / 2f);
                float toDotWidthCenter = size / 2f;

                ObjectAnimator alertDot2To = ObjectAnimator.ofFloat(alertDot2, "y",
                        toCenter - toDotWidthCenter,
                        toCenter - toDotWidthCenter);

                ObjectAnimator alertDot2ToX = ObjectAnimator.ofFloat(alertDot2, "x",
                        alertTo.getLeft() - toDotWidthCenter,
                        alertTo.getRight() - toDotWidthCenter);

                // The second dot's horizontal move starts only after the first dot's rise, and
                // each leg is paired with its fixed-coordinate animator.
                alertDotAnimatorSet.play(alertDot2ToX).after(alertDotFromY);
                alertDotAnimatorSet.playTogether(alertDotFromY, alertDot1From);
                alertDotAnimatorSet.playTogether(alertDot2ToX, alertDot2To);
                alertDotAnimatorSet.setDuration(500);

                // The first dot is visible only while its leg runs and is hidden on end or cancel.
                alertDotFromY.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (alertDot1 != null) {
                            alertDot1.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (alertDot1 != null) {
                            alertDot1.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (alertDot1 != null) {
                            alertDot1.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });

                // The second dot is likewise visible only during its own leg.
                alertDot2ToX.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (alertDot2 != null) {
                            alertDot2.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (alertDot2 != null) {
                            alertDot2.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (alertDot2 != null) {
                            alertDot2.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }

            // The restart is posted instead of run inside the end callback, so the set has fully
            // ended first, and the post checks activeAlert when it runs. Cancel hides both dots at
            // once.
            alertDotAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // restart the animation while the alert is still active
                    handler.post(() -> {
                        if (activeAlert)
                            animation.start();
                    });
                }

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (alertDot1 != null) {
                        alertDot1.setVisibility(View.INVISIBLE);
                    }
                    if (alertDot2 != null) {
                        alertDot2.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        return alertDotAnimatorSet;
    }

    private void animate() {
        // A new dot is made for each reading and removed on end or cancel, so frequent readings do
        // not pile up views. It moves from tempChipView's right edge to its left edge in 250 ms.
        View dot = new View(getActivity());
        dot.setBackgroundResource(R.drawable.ic_dot);
        int size = getResources().getDimensionPixelSize(R.dimen.animated_dot_size);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        dot.setVisibility(View.INVISIBLE);
        if (container != null) {
            container.addView(dot, container.getChildCount() - 1, params);
        }

        if (tempChipView != null) {
            // The dot crosses tempChipView from right to left: with chip left 200, right 260 and
            // dot size 20, x goes from 250 to 190.
            ObjectAnimator translate = ObjectAnimator.ofFloat(dot, "x",
                    tempChipView.getRight() - size / 2f, tempChipView.getLeft() - size / 2f);
            translate.setDuration(250);
            translate.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    dot.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The final x is set before the dot is removed.
                    dot.setX(tempChipView.getRight());
                    if (container != null) {
                        container.removeView(dot);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (container != null) {
                        container.removeView(dot);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            translate.start();
        }
    }

    /**
     * Shows the battery label for the mode; a null mode or missing view leaves the text as it was.
     */
    public void setBattery(SampleMode sampleMode) {
        if (sampleMode != null && batteryTextView != null)
            switch (sampleMode) {
                case SAMPLE14:
                    batteryTextView.setText(R.string.label_battery_sample_14);
                    break;
                case SAMPLE1:
                    batteryTextView.setText(R.string.label_battery_sample_1);
                    break;
                case SAMPLE4:
                    batteryTextView.setText(R.string.label_battery_sample_4);
                    break;
                case SAMPLE8:
                    batteryTextView.setText(R.string.label_battery_sample_8);
                    break;
                case SLEEP:
                    batteryTextView.setText(R.string.label_battery_sample_sleep);
                    break;
            }
    }

    /**
     * Chooses the amperemeter image and text by single-sample count; any count without a case,
     * including 0, shows sleep. Both views must be present or nothing changes.
     */
    public void setSampleRate(int count) {
        if (amperemeter != null && amperemeterDescription != null) {
            switch (count) {
                case 1:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample1);
                    amperemeterDescription.setText(R.string.meter_current_1x);
                    break;
                case 2:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample2);
                    amperemeterDescription.setText(R.string.meter_current_2x);
                    break;
                case 3:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample3);
                    amperemeterDescription.setText(R.string.meter_current_3x);
                    break;
                case 4:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample4);
                    amperemeterDescription.setText(R.string.meter_current_4x);
                    break;
                case 5:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample5);
                    amperemeterDescription.setText(R.string.meter_current_5x);
                    break;
                case 6:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample6);
                    amperemeterDescription.setText(R.string.meter_current_6x);
                    break;
                case 7:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample7);
                    amperemeterDescription.setText(R.string.meter_current_7x);
                    break;
                case 8:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sample8);
                    amperemeterDescription.setText(R.string.meter_current_8x);
                    break;
                default:
                    amperemeter.setImageResource(R.drawable.ic_amperemeter_sleep);
                    amperemeterDescription.setText(R.string.meter_current_sleep);
                    break;
            }
        }
    }

    /**
     * Continuous modes have their own images; SLEEP passes on to the count overload, so recent
     * single samples show as 1x to 4x and otherwise as sleep.
     */
    public void setSampleRate(SampleMode sampleMode) {
        if (sampleMode != null) {
            switch (sampleMode) {
                case SAMPLE14:
                    if (amperemeter != null) amperemeter.setImageResource(R.drawable.ic_amperemeter_14x);
                    if (amperemeterDescription != null) amperemeterDescription.setText(R.string.meter_current_14x);
                    break;
                case SAMPLE1:
                    if (amperemeter != null) amperemeter.setImageResource(R.drawable.ic_amperemeter_1x);
                    if (amperemeterDescription != null) amperemeterDescription.setText(R.string.meter_current_1x);
                    break;
                case SAMPLE4:
                    if (amperemeter != null) amperemeter.setImageResource(R.drawable.ic_amperemeter_4x);
                    if (amperemeterDescription != null) amperemeterDescription.setText(R.string.meter_current_4x);
                    break;
                case SAMPLE8:
                    if (amperemeter != null) amperemeter.setImageResource(R.drawable.ic_amperemeter_8x);
                    if (amperemeterDescription != null) amperemeterDescription.setText(R.string.meter_current_8x);
                    break;
                case SLEEP:
                    setSampleRate(singleSampleCount);
                    break;
            }
        }
    }

    /**
     * Builds the bell loop on first use: alertActive and alertActiveView fade in together and then
     * fade out. On start the plain bell is hidden and both active images start transparent. On
     * cancel the plain bell comes back and the other alert images are removed from the layout. On
     * end the set is restarted while activeAlert is true.
     */
    private AnimatorSet getAlertBellAnimatorSet() {
        if (alertBellAnimatorSet == null) {
            alertBellAnimatorSet = new AnimatorSet();

            ObjectAnimator alertActiveFadeIn = ObjectAnimator.ofFloat(alertActive, "alpha", 0f, 1f);
            ObjectAnimator alertActiveFadeOut = ObjectAnimator.ofFloat(alertActive, "alpha", 1f, 0f);

            ObjectAnimator alertActiveViewFadeIn = ObjectAnimator.ofFloat(alertActiveView, "alpha", 0f, 1f);
            ObjectAnimator alertActiveViewFadeOut = ObjectAnimator.ofFloat(alertActiveView, "alpha", 1f, 0f);

            alertActiveFadeIn.setDuration(500);
            alertActiveFadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

            alertBellAnimatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (alert != null && alertActive != null && alertInactive != null && alertActiveView != null && alertView != null) {
                        alert.setVisibility(View.INVISIBLE);
                        alertActive.setAlpha(0.0f);
                        alertActive.setVisibility(View.VISIBLE);
                        alertInactive.setVisibility(View.VISIBLE);

                        alertActiveView.setAlpha(0.0f);
                        alertActiveView.setVisibility(View.VISIBLE);
                        alertView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // restart the animation while the alert is still active
                    handler.post(() -> {
                        if (activeAlert)
                            animation.start();
                    });
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (alert != null && alertActive != null && alertInactive != null && alertActiveView != null && alertView != null) {
                        alert.setVisibility(View.VISIBLE);
                        alertActive.setVisibility(View.GONE);
                        alertInactive.setVisibility(View.GONE);
                        alertActiveView.setVisibility(View.GONE);
                        alertView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            alertBellAnimatorSet.playSequentially(alertActiveFadeIn, alertActiveFadeOut);
            alertBellAnimatorSet.playSequentially(alertActiveViewFadeIn, alertActiveViewFadeOut);
            alertBellAnimatorSet.playTogether(alertActiveFadeIn, alertActiveViewFadeIn);
        }
        return alertBellAnimatorSet;
    }

    /**
     * Shows or hides the alert graphics as a group; it does nothing unless all five views are
     * bound. Disabling also hides alertActiveView, which enabling leaves to the bell animation.
     */
    private void setAlertEnabled(boolean enabled) {
        if (alert != null && alertTo != null && alertFrom != null && alertActiveView != null && alertView != null) {
            if (enabled) {
                alertTo.setVisibility(View.VISIBLE);
                alertFrom.setVisibility(View.VISIBLE);
                alert.setVisibility(View.VISIBLE);
                alertView.setVisibility(View.VISIBLE);
            } else {
                alertTo.setVisibility(View.INVISIBLE);
                alertFrom.setVisibility(View.INVISIBLE);
                alert.setVisibility(View.INVISIBLE);
                alertView.setVisibility(View.INVISIBLE);
                alertActiveView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Clicks on the single-sample button ask the controller for one reading of this fragment's
     * sensor.
     */
    @Optional
    @OnClick(R.id.btnSingleSample)
    void sampleButtonClicked() {
        controlCallback.readSingleSample(sensor);
    }

    @Optional
    @OnClick(R.id.btnSchematic)
    void schematicButtonClicked() {
        // Both current-consumption buttons go back through the activity's back handling.
        requireActivity().onBackPressed();
    }

    @Optional
    @OnClick(R.id.btnSchematic2)
    void schematicButtonClicked2() {
        requireActivity().onBackPressed();
    }

    @Optional
    @OnClick(R.id.btnAlert)
    void btnAlertClicked(Switch v) {
        // The switch is applied to the views at once; the stored value written at the end then
        // reaches prefsListener, which applies it again.
        setAlertEnabled(v.isChecked());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        if (!v.isChecked() && alertThresholdButton != null) {
            alertThresholdButton.setVisibility(View.INVISIBLE);
            // Turning alerts off also stops any running alert animation.
            disableAlert();
        } else if (alertView != null && alertThresholdButton != null) {
            alertView.setVisibility(View.VISIBLE);
            alertThresholdButton.setVisibility(View.VISIBLE);
        }

        // apply stores the value in memory right away and writes it to disk in the background.
        prefs.edit().putBoolean(C.KEY_SHARED_ALERT, v.isChecked()).apply();
    }

    @Optional
    @OnClick(R.id.btnAlertThresholds)
    void btnAlertThresholdsClicked() {
        navigationCallback.navigateTo(NavigationTarget.ALERT_SETTINGS);
    }

    @Optional
    @OnClick(R.id.btnComparison)
    void btnComparisonClicked() {
        navigationCallback.navigateTo(NavigationTarget.COMPARISON);
    }

    @Optional
    @OnClick(R.id.btnDemo1)
    void btnDemo1Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR1);
    }

    @Optional
    @OnClick(R.id.btnDemo2)
    void btnDemo2Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR2);
    }

    @Optional
    @OnClick(R.id.btnDemo3)
    void btnDemo3Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR3);
    }

    @Optional
    @OnClick(R.id.btnTemperatureUnit)
    void btnTemperatureUnitClicked() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // Flips the stored unit and writes the Fahrenheit key as its opposite. The labels are
        // redrawn by prefsListener when the Celsius key changes, not here.
        boolean celsius = !prefs.getBoolean(C.KEY_SHARED_CELSIUS, true);
        prefs.edit().putBoolean(C.KEY_SHARED_CELSIUS, celsius).putBoolean(C.KEY_SHARED_FAHRENHEIT, !celsius).apply();
    }

    /**
     * Shows the mode controls and current display for a mode. SLEEP shows the single-sample
     * control and a current based on the tap count; a continuous mode shows the mode's current. A
     * null mode, meaning no mode is known, hides the mode controls and sets the current display to
     * NONE.
     */
    private void updateSampleMode(SampleMode sampleMode) {
        setSampleRate(sampleMode);
        setBattery(sampleMode);

        if (sampleMode != null) {
            if (sampleModeButton != null) {
                sampleModeButton.setVisibility(View.VISIBLE);
            }

            if (sampleModeButton2 != null) {
                if (sampleMode != SampleMode.SLEEP) {
                    sampleModeButton2.setVisibility(View.VISIBLE);
                } else {
                    sampleModeButton2.setVisibility(View.INVISIBLE);
                }
            }

            // Layouts with a single-sample border toggle the border; otherwise the button itself
            // is toggled.
            if (singleSampleBorder != null) {
                if (sampleMode == SampleMode.SLEEP) {
                    singleSampleBorder.setVisibility(View.VISIBLE);
                } else {
                    singleSampleBorder.setVisibility(View.GONE);
                }
            } else if (singleSampleButton != null) {
                if (sampleMode == SampleMode.SLEEP) {
                    singleSampleButton.setVisibility(View.VISIBLE);
                } else {
                    singleSampleButton.setVisibility(View.INVISIBLE);
                }
            }

            if (sampleMode == SampleMode.SLEEP) {
                if (btnSchematic != null) {
                    btnSchematic.setCurrent(singleSampleCount);
                }
                if (btnSchematic2 != null) {
                    btnSchematic2.setCurrent(singleSampleCount);
                }
            } else {
                if (btnSchematic != null) {
                    btnSchematic.setCurrent(sampleMode);
                }
                if (btnSchematic2 != null) {
                    btnSchematic2.setCurrent(sampleMode);
                }
            }


        } else {
            if (singleSampleBorder != null) {
                singleSampleBorder.setVisibility(View.GONE);
            } else if (singleSampleButton != null) {
                singleSampleButton.setVisibility(View.INVISIBLE);
            }

            if (sampleModeButton != null) {
                sampleModeButton.setVisibility(View.INVISIBLE);
            }
            if (btnSchematic != null) {
                btnSchematic.setCurrent(CurrentConsumptionButton.CurrentValue.NONE);
            }
            if (btnSchematic2 != null) {
                btnSchematic2.setCurrent(CurrentConsumptionButton.CurrentValue.NONE);
            }
        }
    }

    /**
     * Only the flag changes, so the last value is kept but shown as the placeholder until the next
     * setTemperature.
     */
    private void clearTemperature() {
        temperatureCleared = true;
        updateTemperatureLabel();
    }

    /**
     * Stores the Celsius value and shows it, replacing the placeholder.
     */
    private void setTemperature(float temperatureValue) {
        temperatureCleared = false;
        this.temperatureCelsius = temperatureValue;
        updateTemperatureLabel();
    }

    /**
     * Builds the label from the cached unit text: the placeholder when cleared, otherwise the
     * reading, converted from Celsius when Fahrenheit is chosen. The value view, unit view, label
     * and chip view all get text from this one place.
     */
    private void updateTemperatureLabel() {
        String labelText;
        if (temperatureCleared) {
            if (temperatureLabelValue != null) {
                temperatureLabelValue.setText("-.--");
            }
            labelText = "-.-- " + temperatureUnitText;
        } else {
            if (temperatureUnitCelsius) {
                if (temperatureLabelValue != null) {
                    temperatureLabelValue.setText(FormatHelper.formatTemperature(temperatureCelsius));
                }
                labelText = FormatHelper.formatForSampleComboButton(temperatureCelsius, temperatureUnitText);
            } else {
                if (temperatureLabelValue != null) {
                    temperatureLabelValue.setText(FormatHelper.formatTemperature(UnitHelper.temperatureToFahrenheit(temperatureCelsius)));
                }
                labelText = FormatHelper.formatForSampleComboButton(UnitHelper.temperatureToFahrenheit(temperatureCelsius), temperatureUnitText);
            }
        }

        if (temperatureLabelUnit != null) {
            temperatureLabelUnit.setText(temperatureUnitText);
        }

        if (temperatureLabel != null) {
            temperatureLabel.setText(labelText);
        }

        if (tempTextView != null) {
            tempTextView.setText(labelText);
        }
    }

    /**
     * The raw RSSI goes through UnitHelper to a level and through MediaHelper to an image.
     */
    public void setRssi(int rssi) {
        if (rssiView != null) {
            rssiView.setImageResource(MediaHelper.getRssiImageResource(UnitHelper.getRssiEnum(rssi)));
        }
    }

    /**
     * The raw battery value is mapped the same way, to a level and then to an image.
     */
    public void setBatteryView(int value) {
        if (batteryView != null) {
            batteryView.setImageResource(MediaHelper.getBatteryImageResource(UnitHelper.getBatteryEnum(value)));
        }
    }

    /**
     * Clears the flag before cancelling, so the restarts posted by the end listeners do nothing,
     * then shows the plain bell and alertView and hides the active images.
     */
    private void disableAlert() {
        activeAlert = false;
        getAlertBellAnimatorSet().cancel();
        getAlertDotAnimatorSet().cancel();
        if (alert != null && alertActive != null && alertInactive != null && alertActiveView != null && alertView != null) {
            alert.setVisibility(View.VISIBLE);
            alertActive.setVisibility(View.GONE);
            alertInactive.setVisibility(View.GONE);
            alertActiveView.setVisibility(View.GONE);
            alertView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the alert views and starts each loop only if it is not already running, so repeated
     * calls do not restart it. The flag is set after starting, and the end listeners check it on
     * later handler turns.
     */
    private void enableAlert() {
        setAlertEnabled(true);

        AnimatorSet alertDotAnimatorSet = getAlertDotAnimatorSet();
        if (!alertDotAnimatorSet.isStarted()) {
            alertDotAnimatorSet.start();
        }
        AnimatorSet alertBellAnimatorSet = getAlertBellAnimatorSet();
        if (!alertBellAnimatorSet.isStarted()) {
            alertBellAnimatorSet.start();
        }

        activeAlert = true;
    }

    /**
     * The chart points are split into parallel primitive arrays for the Bundle; onCreateView pairs
     * them by index again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentConsumptionChart != null) {
            List<CurrentConsumptionChart.CurrentChartValue> values = currentConsumptionChart.getValues();
            long[] timestamps = new long[values.size()];
            float[] currents = new float[values.size()];

            for (int i = 0; i < values.size(); i++) {
                timestamps[i] = values.get(i).timestamp;
                currents[i] = values.get(i).current;
            }

            outState.putLongArray(KEY_CURRENT_CHART_TIMESTAMPS, timestamps);
            outState.putFloatArray(KEY_CURRENT_CHART_VALUES, currents);
        }
    }

    /**
     * The host must implement both callback interfaces; otherwise the ClassCastException is logged
     * and rethrown, so attaching fails.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach");

        try {
            navigationCallback = (NavigationCallback) context;
            controlCallback = (ControlCallback) context;
        } catch (ClassCastException e) {
            Log.e(TAG, "ControlCallback not available");
            throw e;
        }
    }
}
