/*
 * Shows up to three temperature sensors on one comparison chart, with per-sensor sample-mode
 * controls, single-sample buttons, an alert indicator and a record button. Live data comes in
 * through a broadcast receiver fed by the Bluetooth LE service. Unit, alert switch and thresholds
 * are read from default shared preferences and pushed to the views by updateViews and the
 * preference listener. Mode changes, single reads and recording go out through the host activity's
 * ControlCallback, and screen changes through its NavigationCallback; both are taken in onAttach.
 * A main-thread Handler runs the chart refresh loop and the timed resets, and onPause removes all
 * of them; in replay mode the controls are hidden and no receiver or listener is registered.
 */
package com.telbevex.as62x0.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.telbevex.as62x0.AS62x0Application;
import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.data.Temperature;
import com.telbevex.as62x0.data.TemperatureDataSource;
import com.telbevex.as62x0.enums.NavigationTarget;
import com.telbevex.as62x0.enums.SampleMode;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.fragments.callbacks.ControlCallback;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.services.ble.BluetoothLeService;
import com.telbevex.as62x0.utils.SensorHelper;
import com.telbevex.as62x0.views.AlertThresholdButton;
import com.telbevex.as62x0.views.SampleModeComboButton;
import com.telbevex.as62x0.views.SingleSampleButton;
import com.telbevex.as62x0.views.chart.ChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Displays an overview of current temperature values
 */
public class ComparisonFragment extends Fragment implements ChartView.ChartViewListener {

    /**
     * Log tag; it holds the same string as FRAGMENT_TAG.
     */
    public static final String TAG = "ComparisonFragment";

    public static final String FRAGMENT_TAG = "ComparisonFragment";

    /**
     * The argument bundle stays empty: the fragment takes its state from the host callbacks,
     * default preferences and the application object instead.
     */
    public static ComparisonFragment newInstance() {
        ComparisonFragment fragment = new ComparisonFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @BindView(R.id.recordTimer)
    protected TextView recordTimer;

    /**
     * Bound only so the optional click handler btnComparisonClicked has a target.
     */
    @Nullable
    @BindView(R.id.btnComparison)
    protected View btnComparison;

    /**
     * Per-sensor title buttons: they show the sensor name, or the recorded title in replay mode,
     * and open that sensor's detail screen.
     */
    @Nullable
    @BindView(R.id.btnDemo1)
    protected TextView btnDemo1;

    @Nullable
    @BindView(R.id.btnDemo2)
    protected TextView btnDemo2;

    @Nullable
    @BindView(R.id.btnDemo3)
    protected TextView btnDemo3;

    @BindView(R.id.btnTemperatureUnit)
    protected TextView btnTemperatureUnit;

    /**
     * Wrapper around sensor 1's mode control; updateViews hides the whole holder when it exists
     * and otherwise hides the controls one by one.
     */
    @BindView(R.id.btnSampleModeHolder1)
    protected View sampleModeButtonHolder1;

    @BindView(R.id.btnSampleModeHolder2)
    protected View sampleModeButtonHolder2;

    @BindView(R.id.btnSampleModeHolder3)
    protected View sampleModeButtonHolder3;

    /**
     * Portrait mode controls; whichever of these and the Land variants below are bound get the
     * same listener, mode and tap count, so they stay in step.
     */
    @BindView(R.id.btnSampleMode1)
    protected SampleModeComboButton sampleModeComboButton1;

    @BindView(R.id.btnSampleMode2)
    protected SampleModeComboButton sampleModeComboButton2;

    @BindView(R.id.btnSampleMode3)
    protected SampleModeComboButton sampleModeComboButton3;

    /**
     * Landscape mode controls, present only in the layout variant that declares them.
     */
    @Nullable
    @BindView(R.id.btnSampleMode1Land)
    protected SampleModeComboButton sampleModeComboButton1Land;

    @Nullable
    @BindView(R.id.btnSampleMode2Land)
    protected SampleModeComboButton sampleModeComboButton2Land;

    @Nullable
    @BindView(R.id.btnSampleMode3Land)
    protected SampleModeComboButton sampleModeComboButton3Land;

    /**
     * Marker shown in place of a sensor's controls when that sensor is configured but not
     * connected.
     */
    @BindView(R.id.btnSample1Lost)
    protected View sampleLost1;

    @BindView(R.id.btnSample2Lost)
    protected View sampleLost2;

    @BindView(R.id.btnSample3Lost)
    protected View sampleLost3;

    /**
     * Optional wrapper around sensor 1's single-sample button, hidden together with it.
     */
    @Nullable
    @BindView(R.id.btnSingleSampleHolder1)
    protected View singleSampleButtonHolder1;

    /**
     * Shows either a one-shot sample trigger or the latest reading, depending on the sensor's
     * mode; see updateSingleSampleButton.
     */
    @BindView(R.id.btnSingleSample1)
    protected SingleSampleButton singleSampleButton1;

    @Nullable
    @BindView(R.id.btnSingleSampleHolder2)
    protected View singleSampleButtonHolder2;

    @BindView(R.id.btnSingleSample2)
    protected SingleSampleButton singleSampleButton2;

    @Nullable
    @BindView(R.id.btnSingleSampleHolder3)
    protected View singleSampleButtonHolder3;

    @BindView(R.id.btnSingleSample3)
    protected SingleSampleButton singleSampleButton3;

    /**
     * Comparison chart; it is redrawn by refreshChartRunnable and receives unit, thresholds and
     * per-sensor alert state from this fragment.
     */
    @BindView(R.id.chartView)
    protected ChartView chartView;

    /**
     * Static alert icon; alertActiveView below is the overlay that the alert animation fades in
     * and out while any sensor alarm is active.
     */
    @Nullable
    @BindView(R.id.alertView)
    protected ImageView alertView;

    @Nullable
    @BindView(R.id.alertActiveView)
    protected ImageView alertActiveView;

    /**
     * recordView starts a recording and stopRecordView ends it; the two swap visibility on each
     * press.
     */
    @Nullable
    @BindView(R.id.recordView)
    protected ImageView recordView;

    @Nullable
    @BindView(R.id.stopRecordView)
    protected ImageView stopRecordView;

    /**
     * Containers of the live controls, hidden as a whole in replay mode.
     */
    @Nullable
    @BindView(R.id.controlHolderScrollView)
    protected View controlHolderScrollView;

    @Nullable
    @BindView(R.id.controlHolderRow1)
    protected View controlHolderRow1;

    @Nullable
    @BindView(R.id.controlHolderRow2)
    protected View controlHolderRow2;

    /**
     * Alert on/off switch, whose state is persisted under KEY_SHARED_ALERT.
     */
    @Nullable
    @BindView(R.id.btnAlert)
    protected Switch alertSwitch;

    /**
     * Shows the high and low thresholds in the current unit and opens the alert settings.
     */
    @Nullable
    @BindView(R.id.btnAlertThresholds)
    protected AlertThresholdButton alertThresholdButton;

    /**
     * Main-looper handler, so every posted runnable runs on the UI thread and may touch views;
     * onPause can drop all pending work only because every runnable here goes through this one
     * handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Refreshed from KEY_SHARED_CELSIUS in updateViews and in the preference listener.
     */
    private boolean temperatureUnitCelsius;

    /**
     * Delay between chart redraws. It starts at 125 ms (1000 / 8), but onCreate overwrites it from
     * the chart_refresh_interval resource before onResume schedules the first redraw.
     */
    private long refreshInterval = 1000 / 8;

    /**
     * Set true by enableAlarm and false by disableAlarm.
     */
    private boolean activeAlert = false;

    /**
     * Last known alarm state per sensor. initView seeds all three with false; the receiver acts
     * only on sensors that have an entry, and the animation keeps looping while any entry is true.
     */
    private Map<Sensor, Boolean> sensorAlarmActiveMap = new HashMap<>();

    /**
     * Taken from the host in onCreate and not changed afterwards, so onResume and onPause make the
     * same register and unregister choice.
     */
    private boolean replaying = false;

    /**
     * Delay, loaded in onCreate, after which a single-sample reading is cleared from its button.
     */
    private long temperatureResetInterval;
    /**
     * How long, in milliseconds, each counted single-sample tap stays in the mode control's
     * indicator.
     */
    private long singleSampleResetInterval = 1000;

    /**
     * Taps for sensor 1 still inside their singleSampleResetInterval window, from 0 to 4; each
     * counted tap adds one and its own delayed runnable subtracts one.
     */
    private int singleSampleCount1 = 0;

    private int singleSampleCount2 = 0;

    private int singleSampleCount3 = 0;

    /**
     * Undoes one counted tap. It is posted once per tap, so three quick taps queue three
     * instances, and the counter falls 3, 2, 1, 0 as each one fires a second after its own tap.
     */
    private Runnable singleSampleRunnable1 = new Runnable() {
        @Override
        public void run() {
            singleSampleCount1--;

            if (sampleModeComboButton1 != null)
                sampleModeComboButton1.setCurrent(singleSampleCount1);
            if (sampleModeComboButton1Land != null)
                sampleModeComboButton1Land.setCurrent(singleSampleCount1);
        }
    };

    /**
     * Same decrement for sensor 2's tap counter and mode controls.
     */
    private Runnable singleSampleRunnable2 = new Runnable() {
        @Override
        public void run() {
            singleSampleCount2--;

            if (sampleModeComboButton2 != null)
                sampleModeComboButton2.setCurrent(singleSampleCount2);
            if (sampleModeComboButton2Land != null)
                sampleModeComboButton2Land.setCurrent(singleSampleCount2);
        }
    };

    /**
     * Same decrement for sensor 3's tap counter and mode controls.
     */
    private Runnable singleSampleRunnable3 = new Runnable() {
        @Override
        public void run() {
            singleSampleCount3--;

            if (sampleModeComboButton3 != null)
                sampleModeComboButton3.setCurrent(singleSampleCount3);
            if (sampleModeComboButton3Land != null)
                sampleModeComboButton3Land.setCurrent(singleSampleCount3);
        }
    };

    /**
     * Clears sensor 1's shown single-sample value once temperatureResetInterval has passed without
     * a newer single-sample reading.
     */
    private Runnable tempResetRunnable1 = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "tempResetRunnable1 called");
            if (singleSampleButton1 != null) singleSampleButton1.clearTemperature();
        }
    };

    /**
     * Same clear for sensor 2's single-sample button.
     */
    private Runnable tempResetRunnable2 = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "tempResetRunnable2 called");
            if (singleSampleButton2 != null) singleSampleButton2.clearTemperature();
        }
    };

    /**
     * Same clear for sensor 3's single-sample button.
     */
    private Runnable tempResetRunnable3 = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "tempResetRunnable3 called");
            if (singleSampleButton3 != null) singleSampleButton3.clearTemperature();
        }
    };

    /**
     * One step of the redraw loop. In live mode the data source's stop timestamp is updated before
     * the chart redraws; replays skip that step. The step then reposts itself through
     * refreshChart, so it repeats every refreshInterval until onPause removes it.
     */
    private Runnable refreshChartRunnable = new Runnable() {
        @Override
        public void run() {
            if (chartView != null) {

                if (!replaying) {
                    AS62x0Application application = (AS62x0Application) requireActivity().getApplication();
                    TemperatureDataSource dataSource = application.getDataSource();
                    dataSource.updateStopTs();
                }

                chartView.refreshChart();
            }

            // Reposted even when chartView is null, so the loop goes on while views are rebound.
            refreshChart();
        }
    };

    /**
     * The host activity, cast in onAttach. onCreate already calls it, which works because the
     * fragment lifecycle runs onAttach first.
     */
    private ControlCallback controlCallback;

    private NavigationCallback navigationCallback;

    /**
     * Created anew by each activateRecording and cancelled by stopRecording or onDestroy.
     */
    private CountDownTimer timer;

    /**
     * Mirrors preference changes into the views, one key at a time. The unit toggle only writes
     * preferences and relies on this listener for the visible update, so changes made anywhere
     * while the fragment is resumed reach the screen the same way.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (C.KEY_SHARED_ALERT.equals(key)) {
                        // Without a stored value, the alert state falls back to the
                        // alert_default_enabled resource.
                        boolean alert = prefs.getBoolean(key, getResources().getBoolean(R.bool.alert_default_enabled));
                        setAlertEnabled(alert);
                        chartView.setAlertEnabled(alert);
                    }

                    if (C.KEY_SHARED_HTHRESH.equals(key)) {
                        // Thresholds are stored as floats. When none is stored, the default is the
                        // resource integer divided by 100; the cast to float before dividing keeps
                        // the fraction, so 3750 gives 37.5 and not 37.
                        float value = prefs.getFloat(key, (float) getResources().getInteger(R.integer.sensor_default_high_alert_threshold)/100);
                        alertThresholdButton.setHighAlertThreshold(value);
                        chartView.setHighAlertThreshold(value);
                    }

                    if (C.KEY_SHARED_LTHRESH.equals(key)) {
                        float value = prefs.getFloat(key, (float) getResources().getInteger(R.integer.sensor_default_low_alert_threshold)/100);
                        alertThresholdButton.setLowAlertThreshold(value);
                        chartView.setLowAlertThreshold(value);
                    }

                    if (C.KEY_SHARED_CELSIUS.equals(key)) {
                        // Default true, so an unset preference means Celsius.
                        temperatureUnitCelsius = prefs.getBoolean(C.KEY_SHARED_CELSIUS, true);
                        updateTemperatureUnit();
                    }
                }
            };

    /**
     * Turns Bluetooth broadcasts into view updates, single-sample display and alarm transitions.
     * It is registered only in live mode, between onResume and onPause.
     */
    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A disconnect request names a device, not a sensor, so the activity maps the device
            // address to a sensor, and the views refresh only if that device belongs to one.
            if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.i(TAG, "Device disconnected " + device);

                MainActivity mainActivity = (MainActivity)requireActivity();
                Sensor sensor = mainActivity.getSensor(device.getAddress());

                if (sensor != null) {
                    updateViews();
                }

            } else {

                // All other actions carry their sensor in the extras, if they carry extras at all.
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    // Intents with extras but without a sensor are ignored completely
                    if (!extras.containsKey(BluetoothLeService.EXTRA_SENSOR)) {
                        return;
                    }

                    // The key may be present with a null value; such intents are dropped as well.
                    String sensorName = extras.getString(BluetoothLeService.EXTRA_SENSOR);
                    if (sensorName == null) {
                        return;
                    }

                    Sensor sensor;
                    // valueOf needs the exact enum constant name; anything else throws, is logged
                    // and is dropped.
                    try {
                        sensor = Sensor.valueOf(sensorName);
                    } catch (IllegalArgumentException e) {
                        Log.w(TAG, "Unknown sensor " + sensorName);
                        return;
                    }

                    if (BluetoothLeService.ACTION_DATA_TEMPERATURE.equals(action)) {

                        // Only temperature intents that carry a value update the display; the
                        // alarm flag below is handled either way.
                        if (extras.containsKey(BluetoothLeService.EXTRA_TEMPERATURE_VALUE)) {
                            float temperature = extras.getFloat(BluetoothLeService.EXTRA_TEMPERATURE_VALUE);
                            // Bundle.getBoolean gives false when the key is absent, so readings
                            // without the flag count as continuous and are never scheduled for
                            // clearing.
                            boolean singleSample = extras.getBoolean(BluetoothLeService.EXTRA_SINGLE_SAMPLE);

                            // Runs on every reading, so preferences, modes and connection markers
                            // are re-read at the sample rate.
                            updateViews();


                            switch (sensor) {
                                case SENSOR1:
                                    if (singleSampleButton1 != null) singleSampleButton1.setTemperature(temperature);
                                    if (singleSample) {
                                        // Removing first restarts the countdown, so the value is
                                        // cleared temperatureResetInterval after the latest
                                        // single-sample reading, not after the first one.
                                        handler.removeCallbacks(tempResetRunnable1);
                                        handler.postDelayed(tempResetRunnable1, temperatureResetInterval);
                                    }
                                    break;
                                case SENSOR2:
                                    if (singleSampleButton2 != null) singleSampleButton2.setTemperature(temperature);
                                    if (singleSample) {
                                        handler.removeCallbacks(tempResetRunnable2);
                                        handler.postDelayed(tempResetRunnable2, temperatureResetInterval);
                                    }
                                    break;
                                case SENSOR3:
                                    if (singleSampleButton3 != null) singleSampleButton3.setTemperature(temperature);
                                    if (singleSample) {
                                        handler.removeCallbacks(tempResetRunnable3);
                                        handler.postDelayed(tempResetRunnable3, temperatureResetInterval);
                                    }
                                    break;
                            }
                        }

                        // Only transitions act: false to true starts the alarm and true to false
                        // stops it, while a repeated state does nothing, so the animation is not
                        // restarted by every reading.
                        if (extras.containsKey(BluetoothLeService.EXTRA_ALARM_ACTIVE) &&
                                sensorAlarmActiveMap.get(sensor) != null) {
                            // A missing flag reads as false here, which counts as "not alarming".
                            if (extras.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE, false) && !sensorAlarmActiveMap.get(sensor)) {
                                Log.i(TAG, "enable Alert animations");
                                sensorAlarmActiveMap.put(sensor, true);
                                enableAlarm(sensor);
                            } else {
                                if (!extras.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE, false) && sensorAlarmActiveMap.get(sensor)) {
                                    sensorAlarmActiveMap.put(sensor, false);
                                    disableAlarm(sensor);
                                }
                            }
                        }
                    }

                    // This action can only switch an alarm on; clearing it goes through the
                    // temperature action's flag or the alert switch.
                    if (BluetoothLeService.ACTION_DATA_ALARM.equals(action) && extras.containsKey(BluetoothLeService.EXTRA_ALARM_ACTIVE)) {
                        if (extras.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE)) {

                            if (sensorAlarmActiveMap.get(sensor) != null && !sensorAlarmActiveMap.get(sensor)) {
                                sensorAlarmActiveMap.put(sensor, true);
                                enableAlarm(sensor);
                            }
                        }
                    }
                }

                // Reached only for intents without extras or with a known sensor, because the
                // checks above return otherwise; connection changes update which controls and lost
                // markers show.
                if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                    updateViews();
                }

                if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                    updateViews();
                }
            }
        }
    };

    /**
     * Loads the timing resources and fixes the replay mode for the fragment's life.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        temperatureResetInterval = getResources().getInteger(R.integer.default_temperature_reset_interval);
        refreshInterval = getResources().getInteger(R.integer.chart_refresh_interval);

        // Relies on controlCallback, which onAttach has already set.
        replaying = controlCallback.isReplaying();
    }

    /**
     * Tells the host to leave detail mode, since this is an overview screen.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (navigationCallback != null) {
            navigationCallback.setContentDetailMode(false);
        }
    }

    /**
     * Empties the root and inflates fragment_comparison into it, so resource qualifiers pick the
     * variant for the current configuration. It then binds fields and click handlers to the new
     * views. removeAllViewsInLayout skips the layout request of removeAllViews; the inflate that
     * follows adds children and requests layout anyway.
     */
    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        viewGroup.removeAllViewsInLayout();

        inflater.inflate(R.layout.fragment_comparison, viewGroup);

        // Rebinding overwrites every bound field, and any @Nullable field whose id this variant
        // lacks becomes null.
        ButterKnife.bind(this, viewGroup);
    }

    /**
     * The FrameLayout root stays the same across rotations, so onConfigurationChanged can swap the
     * content under it without replacing the fragment's view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout rootView = new FrameLayout(requireActivity());

        populateViewForOrientation(inflater, rootView);

        initView();

        return rootView;
    }

    /**
     * Wires the listeners, chart mode and data source, replay layout and alarm map onto the
     * currently bound views. It runs after each inflate, from onCreateView and
     * onConfigurationChanged, so every step here must bear repeating on fresh views.
     */
    private void initView() {
        chartView.setChartViewListener(this);

        if (sampleModeComboButton1 != null) {
            // Forwards the chosen mode to the host and updates the single-sample button. Outside
            // SLEEP that button shows readings instead of a trigger, so pending clears and tap
            // decrements for this sensor are dropped and the counter restarts at 0.
            sampleModeComboButton1.setSampleModeButtonListener((mode) -> {
                controlCallback.setSampleMode(Sensor.SENSOR1, mode);
                updateSingleSampleButton(singleSampleButton1, mode);

                if (mode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable1);
                    handler.removeCallbacks(singleSampleRunnable1);
                    singleSampleCount1 = 0;
                }
            });
        }

        // Same handling for sensor 1's landscape mode control.
        if (sampleModeComboButton1Land != null) {
            sampleModeComboButton1Land.setSampleModeButtonListener((mode) -> {
                controlCallback.setSampleMode(Sensor.SENSOR1, mode);
                updateSingleSampleButton(singleSampleButton1, mode);

                if (mode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable1);
                    handler.removeCallbacks(singleSampleRunnable1);
                    singleSampleCount1 = 0;
                }
            });
        }

        // Same handling for sensor 2's portrait mode control.
        if (sampleModeComboButton2 != null) {
            sampleModeComboButton2.setSampleModeButtonListener((mode) -> {
                controlCallback.setSampleMode(Sensor.SENSOR2, mode);
                updateSingleSampleButton(singleSampleButton2, mode);

                if (mode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable2);
                    handler.removeCallbacks(singleSampleRunnable2);
                    singleSampleCount2 = 0;
                }
            });
        }

        // Same handling for sensor 2's landscape mode control.
        if (sampleModeComboButton2Land != null) {
            sampleModeComboButton2Land.setSampleModeButtonListener((mode) -> {
                controlCallback.setSampleMode(Sensor.SENSOR2, mode);
                updateSingleSampleButton(singleSampleButton2, mode);

                if (mode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable2);
                    handler.removeCallbacks(singleSampleRunnable2);
                    singleSampleCount2 = 0;
                }
            });
        }

        // Same handling for sensor 3's portrait mode control.
        if (sampleModeComboButton3 != null) {
            sampleModeComboButton3.setSampleModeButtonListener((mode) -> {
                controlCallback.setSampleMode(Sensor.SENSOR3, mode);
                updateSingleSampleButton(singleSampleButton3, mode);

                if (mode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable3);
                    handler.removeCallbacks(singleSampleRunnable3);
                    singleSampleCount3 = 0;
                }
            });
        }

        // Same handling for sensor 3's landscape mode control.
        if (sampleModeComboButton3Land != null) {
            sampleModeComboButton3Land.setSampleModeButtonListener((mode) -> {
                controlCallback.setSampleMode(Sensor.SENSOR3, mode);
                updateSingleSampleButton(singleSampleButton3, mode);

                if (mode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable3);
                    handler.removeCallbacks(singleSampleRunnable3);
                    singleSampleCount3 = 0;
                }
            });
        }

        if (singleSampleButton1 != null) {
            // Each tap asks the host for one reading. At most four taps count at a time: a fifth
            // tap inside the window still reads but neither increments nor posts a decrement,
            // which keeps increments and decrements equal so the counter returns to 0.
            singleSampleButton1.setSingleSampleButtonListener((sensor) -> {
                controlCallback.readSingleSample(Sensor.SENSOR1);
                if (singleSampleCount1 < 4) {
                    singleSampleCount1++;
                    if (sampleModeComboButton1 != null) sampleModeComboButton1.setCurrent(singleSampleCount1);
                    if (sampleModeComboButton1Land != null) sampleModeComboButton1Land.setCurrent(singleSampleCount1);

                    handler.postDelayed(singleSampleRunnable1, singleSampleResetInterval);
                }
            });
        }

        if (singleSampleButton2 != null) {
            // Same tap counting for sensor 2.
            singleSampleButton2.setSingleSampleButtonListener((sensor) -> {
                controlCallback.readSingleSample(Sensor.SENSOR2);
                if (singleSampleCount2 < 4) {
                    singleSampleCount2++;
                    if (sampleModeComboButton2 != null) sampleModeComboButton2.setCurrent(singleSampleCount2);
                    if (sampleModeComboButton2Land != null) sampleModeComboButton2Land.setCurrent(singleSampleCount2);

                    handler.postDelayed(singleSampleRunnable2, singleSampleResetInterval);
                }
            });
        }

        if (singleSampleButton3 != null) {
            // Same tap counting for sensor 3.
            singleSampleButton3.setSingleSampleButtonListener((sensor) -> {
                controlCallback.readSingleSample(Sensor.SENSOR3);
                if (singleSampleCount3 < 4) {
                    singleSampleCount3++;
                    if (sampleModeComboButton3 != null) sampleModeComboButton3.setCurrent(singleSampleCount3);
                    if (sampleModeComboButton3Land != null) sampleModeComboButton3Land.setCurrent(singleSampleCount3);

                    handler.postDelayed(singleSampleRunnable3, singleSampleResetInterval);
                }
            });
        }

        AS62x0Application application = (AS62x0Application)requireActivity().getApplication();

        // The chart always gets the live data source; in replay mode watchReplay is called after
        // it, below.
        chartView.setMode(ChartView.Mode.COMPARISON);
        chartView.setDataSource(application.getDataSource());

        // Replay mode hides the live controls and the record button, since nothing can be sent to
        // the sensors.
        if (replaying) {
            if (controlHolderRow1 != null && controlHolderRow2 != null) {
                controlHolderRow1.setVisibility(View.GONE);
                controlHolderRow2.setVisibility(View.GONE);
            }

            if (controlHolderScrollView != null)
                controlHolderScrollView.setVisibility(View.GONE);

            chartView.watchReplay();

            disableButtons();
        }

        // Seeding on every initView also resets alarm state after a rotation; a sensor still
        // alarming goes from false to true again on its next flagged reading, and the alarm
        // restarts on the new views.
        sensorAlarmActiveMap.put(Sensor.SENSOR1, false);
        sensorAlarmActiveMap.put(Sensor.SENSOR2, false);
        sensorAlarmActiveMap.put(Sensor.SENSOR3, false);
        // The cached blink targets the alert view of before a configuration change, so it is
        // dropped; the next alarm builds it for the current view.
        if (animatorSet != null) {
            animatorSet.cancel();
            animatorSet = null;
        }

        // Sets the activity title for this screen.
        requireActivity().setTitle(getString(R.string.title_comparison));
    }

    /**
     * Called only when the host handles the configuration change itself instead of being
     * recreated. Order matters: inflate and bind first, then initView on the new fields, then
     * updateViews to fill them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
        initView();
        updateViews();
    }

    /**
     * Replay has nothing to record, so the record button goes.
     */
    private void disableButtons() {
        recordView.setVisibility(View.GONE);
    }

    /**
     * Pushes the current unit to the unit label, the chart, the single-sample buttons and the
     * threshold button, so they all show one unit.
     */
    private void updateTemperatureUnit() {
        if (temperatureUnitCelsius) {
            btnTemperatureUnit.setText(R.string.label_celsius);
        } else {
            btnTemperatureUnit.setText(R.string.label_fahrenheit);
        }


        chartView.setTemperatureUnitCelsius(temperatureUnitCelsius);

        if (singleSampleButton1 != null) singleSampleButton1.setTemperatureUnit(temperatureUnitCelsius);
        if (singleSampleButton2 != null) singleSampleButton2.setTemperatureUnit(temperatureUnitCelsius);
        if (singleSampleButton3 != null) singleSampleButton3.setTemperatureUnit(temperatureUnitCelsius);

        alertThresholdButton.setTemperatureUnit(temperatureUnitCelsius);
    }

    /**
     * Rebuilds all visible state from preferences, the host's sample modes and sensor connections.
     * Each of the three sensors lands in one of three states: connected (controls shown),
     * configured but disconnected (lost marker shown), or not configured (everything for it gone).
     * It is called from lifecycle methods, rotation and incoming broadcasts.
     */
    private void updateViews() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        temperatureUnitCelsius = prefs.getBoolean(C.KEY_SHARED_CELSIUS, true);
        updateTemperatureUnit();

        // Same default rule as in the preference listener: the resource integer divided by 100.
        float highThreshold = prefs.getFloat(C.KEY_SHARED_HTHRESH, (float) getResources().getInteger(R.integer.sensor_default_high_alert_threshold)/100);
        float lowThreshold = prefs.getFloat(C.KEY_SHARED_LTHRESH, (float) getResources().getInteger(R.integer.sensor_default_low_alert_threshold)/100);
        alertThresholdButton.setHighAlertThreshold(highThreshold);
        alertThresholdButton.setLowAlertThreshold(lowThreshold);

        boolean enabled = prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled));
        alertSwitch.setChecked(enabled);
        // With alerts off, the icon, the overlay and the threshold button are all hidden.
        if (!alertSwitch.isChecked()) {
            alertThresholdButton.setVisibility(View.INVISIBLE);
            alertView.setVisibility(View.GONE);
            alertActiveView.setVisibility(View.GONE);
        } else {
            alertThresholdButton.setVisibility(View.VISIBLE);
            alertView.setVisibility(View.VISIBLE);
        }

        chartView.setAlertEnabled(enabled);
        chartView.setHighAlertThreshold(highThreshold);
        chartView.setLowAlertThreshold(lowThreshold);

        // The host may return null for a mode; updateSingleSampleButton then makes that sensor's
        // button invisible.
        SampleMode currentMode1 = controlCallback.getSampleMode(Sensor.SENSOR1);
        if (sampleModeComboButton1 != null) sampleModeComboButton1.setSampleMode(currentMode1);
        if (sampleModeComboButton1Land != null) sampleModeComboButton1Land.setSampleMode(currentMode1);

        SampleMode currentMode2 = controlCallback.getSampleMode(Sensor.SENSOR2);
        if (sampleModeComboButton2 != null) sampleModeComboButton2.setSampleMode(currentMode2);
        if (sampleModeComboButton2Land != null) sampleModeComboButton2Land.setSampleMode(currentMode2);


        SampleMode currentMode3 = controlCallback.getSampleMode(Sensor.SENSOR3);
        if (sampleModeComboButton3 != null) sampleModeComboButton3.setSampleMode(currentMode3);
        if (sampleModeComboButton3Land != null) sampleModeComboButton3Land.setSampleMode(currentMode3);

        updateSingleSampleButton(singleSampleButton1, currentMode1);
        updateSingleSampleButton(singleSampleButton2, currentMode2);
        updateSingleSampleButton(singleSampleButton3, currentMode3);

        // Replay mode takes titles from the recording, keyed 1 to 3. Because of the size checks,
        // keys must fill from 1 upward: a map holding only key 2 has size 1, fails the size > 1
        // test, and sensor 2 stays hidden.
        if (replaying) {
            AS62x0Application application = (AS62x0Application)requireActivity().getApplication();
            TemperatureDataSource dataSource = application.getRecordDataSource();

            HashMap<Integer, String> sensorMap = application.getSensorTitles();

            if (btnDemo1 != null && btnDemo2 != null && btnDemo3 != null) {
                btnDemo1.setVisibility(View.GONE);
                btnDemo2.setVisibility(View.GONE);
                btnDemo3.setVisibility(View.GONE);

                if (sensorMap.size() > 0 && sensorMap.get(1) != null && !sensorMap.get(1).isEmpty()) {
                    btnDemo1.setVisibility(View.VISIBLE);
                    btnDemo1.setText(sensorMap.get(1));
                }

                if (sensorMap.size() > 1 && sensorMap.get(2) != null && !sensorMap.get(2).isEmpty()) {
                    btnDemo2.setVisibility(View.VISIBLE);
                    btnDemo2.setText(sensorMap.get(2));
                }

                if (sensorMap.size() > 2 && sensorMap.get(3) != null && !sensorMap.get(3).isEmpty()) {
                    btnDemo3.setVisibility(View.VISIBLE);
                    btnDemo3.setText(sensorMap.get(3));
                }
            }

            // A replay has no live connections, so no lost markers are shown.
            if (sampleLost1 != null) sampleLost1.setVisibility(View.GONE);
            if (sampleLost2 != null) sampleLost2.setVisibility(View.GONE);
            if (sampleLost3 != null) sampleLost3.setVisibility(View.GONE);

        } else {
            // Live mode: a configured sensor shows its name, then its controls or its lost marker,
            // depending on connection.
            if (SensorHelper.hasSensor(requireActivity(), Sensor.SENSOR1)) {

                if (btnDemo1 != null) {
                    btnDemo1.setVisibility(View.VISIBLE);
                    btnDemo1.setText(SensorHelper.getName(requireActivity(), Sensor.SENSOR1));
                }

                if (controlCallback.isSensorConnected(Sensor.SENSOR1)) {
                    // With a holder present, the lost marker is removed from layout; without one
                    // it only turns INVISIBLE and keeps its space.
                    if (sampleModeButtonHolder1 != null && sampleLost1 != null) {
                        sampleLost1.setVisibility(View.GONE);
                    } else {
                        if (sampleLost1 != null) sampleLost1.setVisibility(View.INVISIBLE);
                    }
                    if (sampleModeButtonHolder1 != null) sampleModeButtonHolder1.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton1 != null) sampleModeComboButton1.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton1Land != null) sampleModeComboButton1Land.setVisibility(View.VISIBLE);

                    if (singleSampleButtonHolder1 != null) singleSampleButtonHolder1.setVisibility(View.VISIBLE);
                    if (singleSampleButton1 != null) singleSampleButton1.setVisibility(View.VISIBLE);
                } else {
                    // Disconnected: the controls turn INVISIBLE, keeping their place, while the
                    // holders leave the layout.
                    if (sampleLost1 != null) sampleLost1.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton1 != null) sampleModeComboButton1.setVisibility(View.INVISIBLE);
                    if (sampleModeComboButton1Land != null) sampleModeComboButton1Land.setVisibility(View.INVISIBLE);
                    if (singleSampleButton1 != null) singleSampleButton1.setVisibility(View.INVISIBLE);

                    if (sampleModeButtonHolder1 != null) sampleModeButtonHolder1.setVisibility(View.GONE);
                    if (singleSampleButtonHolder1 != null) singleSampleButtonHolder1.setVisibility(View.GONE);
                }

            } else {
                // Not configured: everything for this sensor is GONE, through the holder when it
                // exists and through each button otherwise.
                if (sampleLost1 != null) sampleLost1.setVisibility(View.GONE);
                if (btnDemo1 != null) btnDemo1.setVisibility(View.GONE);

                if (sampleModeButtonHolder1 != null) {
                    sampleModeButtonHolder1.setVisibility(View.GONE);
                } else {
                    if (sampleModeComboButton1 != null) sampleModeComboButton1.setVisibility(View.GONE);
                    if (sampleModeComboButton1Land != null) sampleModeComboButton1Land.setVisibility(View.GONE);
                }
                if (singleSampleButtonHolder1 != null) {
                    singleSampleButtonHolder1.setVisibility(View.GONE);
                } else {
                    if (singleSampleButton1 != null) singleSampleButton1.setVisibility(View.GONE);
                }

            }

            // Same three-state logic for sensor 2.
            if (SensorHelper.hasSensor(getActivity(), Sensor.SENSOR2)) {

                if (btnDemo2 != null) {
                    btnDemo2.setVisibility(View.VISIBLE);
                    btnDemo2.setText(SensorHelper.getName(getContext(), Sensor.SENSOR2));
                }

                if (controlCallback.isSensorConnected(Sensor.SENSOR2)) {
                    if (sampleModeButtonHolder2 != null && sampleLost2 != null) {
                        sampleLost2.setVisibility(View.GONE);
                    } else {
                        if (sampleLost2 != null) sampleLost2.setVisibility(View.INVISIBLE);
                    }
                    if (sampleModeButtonHolder2 != null) sampleModeButtonHolder2.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton2 != null) sampleModeComboButton2.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton2Land != null) sampleModeComboButton2Land.setVisibility(View.VISIBLE);

                    if (singleSampleButtonHolder2 != null) singleSampleButtonHolder2.setVisibility(View.VISIBLE);
                    if (singleSampleButton2 != null) singleSampleButton2.setVisibility(View.VISIBLE);
                } else {
                    if (sampleLost2 != null) sampleLost2.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton2 != null) sampleModeComboButton2.setVisibility(View.INVISIBLE);
                    if (sampleModeComboButton2Land != null) sampleModeComboButton2Land.setVisibility(View.INVISIBLE);
                    if (singleSampleButton2 != null) singleSampleButton2.setVisibility(View.INVISIBLE);

                    if (sampleModeButtonHolder2 != null) sampleModeButtonHolder2.setVisibility(View.GONE);
                    if (singleSampleButtonHolder2 != null) singleSampleButtonHolder2.setVisibility(View.GONE);
                }

            } else {
                if (sampleLost2 != null) sampleLost2.setVisibility(View.GONE);
                if (btnDemo2 != null) btnDemo2.setVisibility(View.GONE);

                if (sampleModeButtonHolder2 != null) {
                    sampleModeButtonHolder2.setVisibility(View.GONE);
                } else {
                    if (sampleModeComboButton2 != null) sampleModeComboButton2.setVisibility(View.GONE);
                    if (sampleModeComboButton2Land != null) sampleModeComboButton2Land.setVisibility(View.GONE);
                }
                if (singleSampleButtonHolder2 != null) {
                    singleSampleButtonHolder2.setVisibility(View.GONE);
                } else {
                    if (singleSampleButton2 != null) singleSampleButton2.setVisibility(View.GONE);
                }

            }

            // Same three-state logic for sensor 3.
            if (SensorHelper.hasSensor(getActivity(), Sensor.SENSOR3)) {

                if (btnDemo3 != null) {
                    btnDemo3.setVisibility(View.VISIBLE);
                    btnDemo3.setText(SensorHelper.getName(getContext(), Sensor.SENSOR3));
                }

                if (controlCallback.isSensorConnected(Sensor.SENSOR3)) {
                    if (sampleModeButtonHolder3 != null && sampleLost3 != null) {
                        sampleLost3.setVisibility(View.GONE);
                    } else {
                        if (sampleLost3 != null) sampleLost3.setVisibility(View.INVISIBLE);
                    }
                    if (sampleModeButtonHolder3 != null) sampleModeButtonHolder3.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton3 != null) sampleModeComboButton3.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton3Land != null) sampleModeComboButton3Land.setVisibility(View.VISIBLE);

                    if (singleSampleButtonHolder3 != null) singleSampleButtonHolder3.setVisibility(View.VISIBLE);
                    if (singleSampleButton3 != null) singleSampleButton3.setVisibility(View.VISIBLE);
                } else {
                    if (sampleLost3 != null) sampleLost3.setVisibility(View.VISIBLE);
                    if (sampleModeComboButton3 != null) sampleModeComboButton3.setVisibility(View.INVISIBLE);
                    if (sampleModeComboButton3Land != null) sampleModeComboButton3Land.setVisibility(View.INVISIBLE);
                    if (singleSampleButton3 != null) singleSampleButton3.setVisibility(View.INVISIBLE);

                    if (sampleModeButtonHolder3 != null) sampleModeButtonHolder3.setVisibility(View.GONE);
                    if (singleSampleButtonHolder3 != null) singleSampleButtonHolder3.setVisibility(View.GONE);
                }

            } else {
                if (sampleLost3 != null) sampleLost3.setVisibility(View.GONE);
                if (btnDemo3 != null) btnDemo3.setVisibility(View.GONE);

                if (sampleModeButtonHolder3 != null) {
                    sampleModeButtonHolder3.setVisibility(View.GONE);
                } else {
                    if (sampleModeComboButton3 != null) sampleModeComboButton3.setVisibility(View.GONE);
                    if (sampleModeComboButton3Land != null) sampleModeComboButton3Land.setVisibility(View.GONE);
                }
                if (singleSampleButtonHolder3 != null) {
                    singleSampleButtonHolder3.setVisibility(View.GONE);
                } else {
                    if (singleSampleButton3 != null) singleSampleButton3.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * First fill once the view exists; onResume fills again afterwards.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateViews();
    }

    /**
     * Chart callbacks that need no action on this screen.
     */
    @Override
    public void clearTemperature(Sensor sensor) {

    }

    @Override
    public void updateTemperature(Sensor sensor, float value) {

    }

    /**
     * SLEEP shows the trigger for a one-shot read instead of a value; any other mode shows the
     * streamed temperature; a null mode leaves the button invisible but keeps its space.
     */
    private void updateSingleSampleButton(SingleSampleButton button, SampleMode mode) {
        if (mode != null && button != null) {
            if (mode == SampleMode.SLEEP) {
                button.showTemperature(false);
                button.showSampleButton(true);
            } else {
                button.showTemperature(true);
                button.showSampleButton(false);
            }
            button.setVisibility(View.VISIBLE);
        } else if (button != null) {
            button.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts a recording: it swaps the record buttons, shows the countdown, flags the application
     * and tells the host.
     */
    @OnClick(R.id.recordView)
    void activateRecording() {
        recordTimer.setVisibility(View.VISIBLE);
        recordView.setVisibility(View.INVISIBLE);
        stopRecordView.setVisibility(View.VISIBLE);

        AS62x0Application application = (AS62x0Application)requireActivity().getApplication();
        // The application flag is set before the host is told to start.
        application.setRecording(true);

        controlCallback.setRecord(true, null);

        // Counts down 90 minutes (5,400,000 ms) in 1 s ticks. For 3,723,000 ms left, hours are 1,
        // minutes 62 − 60 = 2 and seconds 3723 − 3720 = 3, shown as "1:02:03". onFinish only sets
        // the text.
        timer = new CountDownTimer(90 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String hms = String.format(
                        Locale.US,
                        "%d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                recordTimer.setText(hms);
            }

            @Override
            public void onFinish() {
                recordTimer.setText("0:00:00");
            }
        }.start();
    }

    /**
     * Stops the countdown and restores the record button, then asks whether to save the recording.
     */
    @OnClick(R.id.stopRecordView)
    void stopRecording() {
        recordTimer.setVisibility(View.INVISIBLE);

        timer.cancel();
        recordView.setVisibility(View.VISIBLE);
        stopRecordView.setVisibility(View.INVISIBLE);

        // Save builds the per-sensor summary and saves it. Cancel, back or an outside tap goes
        // through the cancel listener, which ends the recording unsaved.
        new AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle)
                .setTitle(getText(R.string.record_title)).setMessage(getText(R.string.record_text))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.button_save, (dialog, which) -> {
                    // The summary is built from the recording's data source, not the live one.
                    AS62x0Application application = (AS62x0Application)requireActivity().getApplication();
                    TemperatureDataSource dataSource = application.getRecordDataSource();

                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

                    // One entry per sensor, in the order 1, 2, 3, so index i always belongs to
                    // sensor i + 1.
                    List<String[]> sensorData = new ArrayList<>();

                    List<Temperature> list1 = dataSource.getDataList(Sensor.SENSOR1);
                    // Only connected sensors with at least one recorded value get a full row;
                    // every other sensor gets the single field "-".
                    if (controlCallback.isSensorConnected(Sensor.SENSOR1) && list1.size() > 0) {
                        // The summary temperature is the last recorded value for the sensor.
                        double temp1 = list1.get(list1.size()-1).temperature;
                        // Ten fields in fixed order: sensor number, address, name, mode, alarm
                        // state, alert switch, battery, RSSI, last temperature and connection
                        // state.
                        String[] sensor1data = { "1", SensorHelper.getDeviceAddress(getContext(), Sensor.SENSOR1),
                                SensorHelper.getName(getContext(), Sensor.SENSOR1),
                                String.valueOf(controlCallback.getSampleMode(Sensor.SENSOR1)),
                                String.valueOf(sensorAlarmActiveMap.get(Sensor.SENSOR1)),
                                String.valueOf(prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled))),
                                String.valueOf(controlCallback.readBatteryStatus(Sensor.SENSOR1)),
                                String.valueOf(controlCallback.readRssiStatus(Sensor.SENSOR1)),
                                String.valueOf(temp1),
                                String.valueOf(controlCallback.isSensorConnected(Sensor.SENSOR1))};

                        sensorData.add(sensor1data);
                    } else {
                        String[] sensor1data = { "-" };

                        sensorData.add(sensor1data);
                    }

                    List<Temperature> list2 = dataSource.getDataList(Sensor.SENSOR2);
                    if (controlCallback.isSensorConnected(Sensor.SENSOR2) && list2.size() > 0) {
                        double temp2 = list2.get(list2.size()-1).temperature;
                        String[] sensor2data = { "2", SensorHelper.getDeviceAddress(getContext(), Sensor.SENSOR2),
                                SensorHelper.getName(getContext(), Sensor.SENSOR2),
                                String.valueOf(controlCallback.getSampleMode(Sensor.SENSOR2)),
                                String.valueOf(sensorAlarmActiveMap.get(Sensor.SENSOR2)),
                                String.valueOf(prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled))),
                                String.valueOf(controlCallback.readBatteryStatus(Sensor.SENSOR2)),
                                String.valueOf(controlCallback.readRssiStatus(Sensor.SENSOR2)),
                                String.valueOf(temp2),
                                String.valueOf(controlCallback.isSensorConnected(Sensor.SENSOR2))};

                        sensorData.add(sensor2data);
                    } else {
                        String[] sensor2data = { "-" };

                        sensorData.add(sensor2data);
                    }

                    List<Temperature> list3 = dataSource.getDataList(Sensor.SENSOR3);
                    if (controlCallback.isSensorConnected(Sensor.SENSOR3) && list3.size() > 0) {
                        double temp3 = list3.get(list3.size() - 1).temperature;
                        String[] sensor3data = { "3", SensorHelper.getDeviceAddress(getContext(), Sensor.SENSOR3),
                                SensorHelper.getName(getContext(), Sensor.SENSOR3),
                                String.valueOf(controlCallback.getSampleMode(Sensor.SENSOR3)),
                                String.valueOf(sensorAlarmActiveMap.get(Sensor.SENSOR3)),
                                String.valueOf(prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled))),
                                String.valueOf(controlCallback.readBatteryStatus(Sensor.SENSOR3)),
                                String.valueOf(controlCallback.readRssiStatus(Sensor.SENSOR3)),
                                String.valueOf(temp3),
                                String.valueOf(controlCallback.isSensorConnected(Sensor.SENSOR3))};

                        sensorData.add(sensor3data);
                    } else {
                        String[] sensor3data = { "-" };

                        sensorData.add(sensor3data);
                    }

                    // The record is saved before the host is told to stop recording.
                    controlCallback.saveRecord(dataSource, sensorData);

                    // A positive button press dismisses the dialog without cancelling it, so the
                    // cancel listener never runs; recording is therefore ended here explicitly.
                    controlCallback.setRecord(false, null);
                })
                // Cancel ends the recording without saving it.
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> controlCallback.setRecord(false, null))
                .show();
    }

    /**
     * Applies the switch to the views and clears alarms when it turns off, then persists the
     * state, which also reaches prefsListener.
     */
    @OnClick(R.id.btnAlert)
    void btnAlertClicked(Switch btnAlert) {
        setAlertEnabled(btnAlert.isChecked());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        if (!btnAlert.isChecked()) {
            // With the alert off no sensor alarm is active any more, so the shared animation
            // stops. A null sensor leaves the chart's per-sensor state to setAlertEnabled.
            sensorAlarmActiveMap.replaceAll((alarmSensor, active) -> false);
            disableAlarm(null);
            alertThresholdButton.setVisibility(View.INVISIBLE);
        } else {
            alertView.setVisibility(View.VISIBLE);
            alertThresholdButton.setVisibility(View.VISIBLE);
        }
        // apply writes asynchronously; the view state above is already set, so nothing here waits
        // for it.
        prefs.edit().putBoolean(C.KEY_SHARED_ALERT, btnAlert.isChecked()).apply();
    }

    /**
     * Opens the alert settings screen.
     */
    @OnClick(R.id.btnAlertThresholds)
    void btnAlertThresholds() {
        navigationCallback.navigateTo(NavigationTarget.ALERT_SETTINGS);
    }

    @Optional @OnClick(R.id.btnComparison)
    void btnComparisonClicked() {
        navigationCallback.navigateTo(NavigationTarget.COMPARISON);
    }

    /**
     * Opens sensor 1's detail screen.
     */
    @Optional @OnClick(R.id.btnDemo1)
    void btnDemo1Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR1);
    }

    /**
     * Opens sensor 2's detail screen.
     */
    @Optional @OnClick(R.id.btnDemo2)
    void btnDemo2Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR2);
    }

    /**
     * Opens sensor 3's detail screen.
     */
    @Optional @OnClick(R.id.btnDemo3)
    void btnDemo3Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR3);
    }

    /**
     * Flips the stored unit and keeps the Celsius and Fahrenheit keys opposite. The visible change
     * comes from prefsListener; in replay mode, with no listener registered, it appears at the
     * next updateViews.
     */
    @OnClick(R.id.btnTemperatureUnit)
    void btnTemperatureUnitClicked() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        boolean enableCelsius = !prefs.getBoolean(C.KEY_SHARED_CELSIUS, true);

        prefs.edit().putBoolean(C.KEY_SHARED_CELSIUS, enableCelsius).putBoolean(C.KEY_SHARED_FAHRENHEIT, !enableCelsius).apply();
    }

    /**
     * Starts the chart loop, registers the receiver and the listener in live mode, and refreshes
     * the views.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshChart();

        final IntentFilter gattIntentFilter = BluetoothLeService.makeGattFilter();

        // The same replaying test guards unregistering in onPause, and replaying doesn't change
        // after onCreate, so every unregister matches a registration.
        if (!replaying) {
            // Not exported, so only broadcasts from within the app reach the receiver.
            ContextCompat.registerReceiver(requireActivity(), gattUpdateReceiver, gattIntentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);

            PreferenceManager.getDefaultSharedPreferences(requireActivity())
                    .registerOnSharedPreferenceChangeListener(prefsListener);
        }
        // Picks up preference or connection changes made while the fragment was paused, when no
        // listener was registered.
        updateViews();
    }

    /**
     * Stops the chart loop and every pending clear and tap decrement, then zeroes the tap counts
     * on all mode controls.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(refreshChartRunnable);
        handler.removeCallbacks(tempResetRunnable1);
        handler.removeCallbacks(tempResetRunnable2);
        handler.removeCallbacks(tempResetRunnable3);
        handler.removeCallbacks(singleSampleRunnable1);
        handler.removeCallbacks(singleSampleRunnable2);
        handler.removeCallbacks(singleSampleRunnable3);

        // The decrement runnables were removed above, so without this reset the counts would stay
        // raised after resuming.
        singleSampleCount1 = singleSampleCount2 = singleSampleCount3 = 0;

        if (sampleModeComboButton1 != null) sampleModeComboButton1.setCurrent(0);
        if (sampleModeComboButton2 != null) sampleModeComboButton2.setCurrent(singleSampleCount2);
        if (sampleModeComboButton3 != null) sampleModeComboButton3.setCurrent(singleSampleCount3);
        if (sampleModeComboButton1Land != null) sampleModeComboButton1Land.setCurrent(singleSampleCount1);
        if (sampleModeComboButton2Land != null) sampleModeComboButton2Land.setCurrent(singleSampleCount2);
        if (sampleModeComboButton3Land != null) sampleModeComboButton3Land.setCurrent(singleSampleCount3);

        // Mirrors the registration condition in onResume.
        if (!replaying) {
            requireActivity().unregisterReceiver(gattUpdateReceiver);

            PreferenceManager.getDefaultSharedPreferences(requireActivity())
                    .unregisterOnSharedPreferenceChangeListener(prefsListener);
        }
}

    /**
     * The record timer only shows the time on this screen's views, so it ends with the screen.
     * Recording itself goes on.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Schedules one redraw step; refreshChartRunnable calls this again after each step.
     */
    private void refreshChart() {
        handler.postDelayed(refreshChartRunnable, refreshInterval);
    }

    /**
     * The host must implement both callbacks; a mismatch is logged and the ClassCastException is
     * rethrown, so the fragment can't attach.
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

    /**
     * Passes a tap on the chart to its tracking handler.
     */
    @OnClick(R.id.chartView)
    void trackPressed() {
        chartView.trackPressed();
    }

    /**
     * Enabling shows only the static icon and leaves the overlay to the animation; disabling hides
     * both.
     */
    private void setAlertEnabled(boolean enabled) {
        if (enabled) {
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertActiveView.setVisibility(View.INVISIBLE);
            alertView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * One animation shared by all sensors. It is built lazily against the alertActiveView bound at
     * that time, and set to null when no alarm is active or the views are rebound.
     */
    private AnimatorSet animatorSet;

    /**
     * Builds the blink: fade in over 500 ms, then fade out over ObjectAnimator's default 300 ms
     * with ease in and out, played one after the other.
     */
    private AnimatorSet getAlertAnimatorSet() {
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();

            ObjectAnimator fadeIn = ObjectAnimator.ofFloat(alertActiveView, "alpha", 0f, 1f);
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(alertActiveView, "alpha", 1f, 0f);

            fadeIn.setDuration(500);
            fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Each cycle starts from alpha 0 with both views visible, which also brings
                    // back an overlay that disableAlarm had hidden.
                    alertActiveView.setAlpha(0f);
                    alertActiveView.setVisibility(View.VISIBLE);
                    alertView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // While any sensor still alarms, the restart is posted instead of started in
                    // the callback, and the map is checked again when the post runs, since an
                    // alarm may have cleared in between.
                    if (sensorAlarmActiveMap.containsValue(true)) {
                        handler.post(() -> {
                            if (sensorAlarmActiveMap.containsValue(true)) {
                                animation.start();
                            } else {
                                alertActiveView.setVisibility(View.GONE);
                                alertView.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        alertActiveView.setVisibility(View.GONE);
                        alertView.setVisibility(View.GONE);
                    }
                }

                // Animator.cancel calls this and then onAnimationEnd; with no active alarm, both
                // hide the icon and overlay.
                @Override
                public void onAnimationCancel(Animator animation) {
                    alertActiveView.setVisibility(View.GONE);
                    alertView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            animatorSet.playSequentially(fadeIn, fadeOut);
        }

        return animatorSet;
    }

    /**
     * Stops the shared animation only when no sensor is still alarming. The cancel callbacks hide
     * both views, then the two lines after them leave the icon visible without the overlay. If
     * another sensor still alarms, the set keeps running and its next cycle's start shows the
     * overlay again.
     */
    private void disableAlarm(Sensor sensor) {
        activeAlert = false;

        if (animatorSet != null && !sensorAlarmActiveMap.containsValue(true)) {
            animatorSet.cancel();
            animatorSet = null;
        }
        alertActiveView.setVisibility(View.INVISIBLE);
        alertView.setVisibility(View.VISIBLE);

        // A null sensor, as from the alert switch, leaves the chart's per-sensor state untouched.
        if (sensor != null) {
            chartView.setAlertActive(false, sensor);
        }
    }

    /**
     * Shows the alert, starts the shared blink if it isn't running yet, and marks the sensor on
     * the chart.
     */
    private void enableAlarm(Sensor sensor) {
        setAlertEnabled(true);

        AnimatorSet animatorSet = getAlertAnimatorSet();

        // A second alarming sensor joins the animation already running instead of restarting it
        // mid-cycle.
        if (!animatorSet.isStarted()) {
            animatorSet.start();
        }
        alertActiveView.setVisibility(View.VISIBLE);
        alertView.setVisibility(View.VISIBLE);

        // The chart tracks alarm state per sensor, while the icon is shared by all.
        chartView.setAlertActive(true, sensor);

        activeAlert = true;
    }
}
