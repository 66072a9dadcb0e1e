/*
 * Shows one sensor's live or replayed temperature demo: a chart, the current reading, sample-mode
 * controls, a single-sample button, alert switch and thresholds, battery and RSSI icons, and a
 * recording timer. Readings and status reach it as broadcasts from BluetoothLeService, filtered to
 * this fragment's sensor, while commands go out through the ControlCallback and screen changes
 * through the NavigationCallback, both taken from the host activity in onAttach. Unit, alert and
 * threshold settings live in default SharedPreferences and are pushed to the views by updateViews
 * and by a preference listener. A main-looper handler drives the chart refresh loop, the delayed
 * clearing of single-sample readings and the decay of the single-sample current display. The
 * receiver and listener exist only between onResume and onPause, and only when not replaying.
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

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;
import butterknife.ViewCollections;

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
import com.telbevex.as62x0.utils.FormatHelper;
import com.telbevex.as62x0.utils.MediaHelper;
import com.telbevex.as62x0.utils.SensorHelper;
import com.telbevex.as62x0.utils.UnitHelper;
import com.telbevex.as62x0.views.AlertThresholdButton;
import com.telbevex.as62x0.views.CurrentConsumptionButton;
import com.telbevex.as62x0.views.SampleModeButton;
import com.telbevex.as62x0.views.SelectableSampleModeButton;
import com.telbevex.as62x0.views.SingleSampleButton;
import com.telbevex.as62x0.views.chart.ChartView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * The ChartViewListener callbacks at the end of the class do nothing; the temperature label is fed
 * only by the broadcast receiver.
 */
public class DemoFragment extends Fragment implements ChartView.ChartViewListener {
    public static final String FRAGMENT_TAG = "DemoFragment";
    private static final String TAG = "DemoFragment";
    /**
     * Argument key under which newInstance stores the sensor's name and onCreate reads it back.
     */
    private static final String PARAM_SENSOR = "sensor";

    @BindView(R.id.labelTemperatureValue)
    protected TextView temperatureLabelValue;
    @BindView(R.id.labelTemperatureUnit)
    protected TextView temperatureLabelUnit;
    @BindView(R.id.labelTemperature)
    protected TextView temperatureLabel;
    @BindView(R.id.chartView)
    protected ChartView chartView;
    @BindView(R.id.btnSampleMode)
    protected SampleModeButton sampleModeButton;
    @BindView(R.id.btnSampleMode2demo)
    protected SampleModeButton sampleModeButton2;
    @BindView(R.id.btnSampleMode1demo)
    protected SelectableSampleModeButton sampleModeButton1;
    @BindView(R.id.btnSampleMode14)
    protected SelectableSampleModeButton sampleModeButton14;
    @BindView(R.id.btnSampleMode4)
    protected SelectableSampleModeButton sampleModeButton4;
    @BindView(R.id.btnSampleMode8)
    protected SelectableSampleModeButton sampleModeButton8;
    @BindView(R.id.btnSampleModeSleep)
    protected SelectableSampleModeButton sampleModeButtonSleep;
    @BindView(R.id.borderSingleSample)
    protected View singleSampleBorder;
    @BindView(R.id.btnSingleSample)
    protected SingleSampleButton singleSampleButton;
    @BindView(R.id.alertActiveView)
    protected ImageView alertActiveView;
    @BindView(R.id.rssiView)
    protected ImageView rssiView;
    @BindView(R.id.batteryView)
    protected ImageView batteryView;
    @BindView(R.id.btnAlert)
    protected Switch alertSwitch;
    @BindView(R.id.alertView)
    protected ImageView alertView;
    @BindView(R.id.btnAlertThresholds)
    protected AlertThresholdButton alertThresholdButton;
    @BindView(R.id.btnSchematic)
    protected CurrentConsumptionButton btnSchematic;
    @BindView(R.id.btnSchematic2)
    protected CurrentConsumptionButton btnSchematic2;
    @BindView(R.id.controlHolderRow1)
    protected View controlHolderRow1;
    @BindView(R.id.controlHolderRow2)
    protected View controlHolderRow2;
    @BindView(R.id.controlHolderScrollView)
    protected View controlHolderScrollView;
    @BindView(R.id.btnDemo1)
    protected TextView btnDemo1;
    @BindView(R.id.btnDemo2)
    protected TextView btnDemo2;
    @BindView(R.id.btnDemo3)
    protected TextView btnDemo3;
    @BindView(R.id.btnComparison)
    protected TextView btnComparison;
    @BindView(R.id.tabs)
    protected View tabs;
    @BindView(R.id.btnTemperatureUnit)
    protected TextView btnTemperatureUnit;
    @BindView(R.id.btnSampleLost)
    protected View btnConnectionLost;
    @BindView(R.id.controlHolder)
    protected View controlHolder;
    @BindView(R.id.recordView)
    protected ImageView recordView;
    @BindView(R.id.stopRecordView)
    protected ImageView stopRecordView;
    @BindView(R.id.recordTimer)
    protected TextView recordTimer;

    /**
     * Every view in this list gets the sensor colour in initView; the single-sample border is also
     * bound on its own so updateSampleMode can show or hide it.
     */
    @BindViews({
            R.id.borderSample14,
            R.id.borderSleep,
            R.id.borderSample1,
            R.id.borderSample4,
            R.id.borderSample8,
            R.id.borderSchematic,
            R.id.borderSingleSample
    })
    protected List<View> borderViews;
    /**
     * All buttons in this list share one listener set in initView, while setSelectableSampleMode
     * checks them one by one through their single fields.
     */
    @BindViews({
            R.id.btnSampleMode14,
            R.id.btnSampleMode1demo,
            R.id.btnSampleMode4,
            R.id.btnSampleMode8,
            R.id.btnSampleModeSleep
    })
    protected List<SelectableSampleModeButton> sampleModeButtons;

    /**
     * Set once in onCreate from the arguments and used for every sensor-specific command, colour,
     * title and broadcast filter.
     */
    private Sensor sensor;

    private NavigationCallback navigationCallback;
    private ControlCallback controlCallback;

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread and may touch
     * views directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Each single-sample press raises the shown current for this many milliseconds before
     * singleSampleRunnable lowers it again.
     */
    private long singleSampleResetInterval = 1000L;
    /**
     * Number of single-sample presses still shown as current draw; the press handler keeps it
     * between 0 and 4.
     */
    private int singleSampleCount = 0;

    /**
     * Read once in onCreate; when true the controls are hidden, the chart watches a replay, and no
     * receiver or preference listener is registered.
     */
    private boolean replaying = false;

    /**
     * Factory that carries the sensor in the arguments bundle so it survives recreation; the round
     * trip through Sensor.valueOf needs toString to give the constant's name.
     */
    public static DemoFragment newInstance(Sensor sensor) {
        DemoFragment fragment = new DemoFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_SENSOR, sensor.toString());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments recreated by the framework are built through this no-argument constructor, so it
     * must stay public and empty.
     */
    public DemoFragment() {
    }

    /**
     * Runs after onAttach, which is why controlCallback is already set when replaying is read
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sensor = Sensor.valueOf(getArguments().getString(PARAM_SENSOR));
        }

        // Replaces the field's 4000 ms start value with the configured reset delay for
        // single-sample readings.
        temperatureResetInterval = getResources().getInteger(R.integer.default_temperature_reset_interval);

        refreshInterval = getResources().getInteger(R.integer.chart_refresh_interval);
        replaying = controlCallback.isReplaying();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells the host this screen is a top-level content screen and not a detail view.
        navigationCallback.setContentDetailMode(false);
    }

    // ------------------------
    // Configuration changes
    // ------------------------

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Clears the previously inflated layout first; without this a configuration change would
        // stack a second layout on top of the old one inside the same root.
        viewGroup.removeAllViewsInLayout();
        inflater.inflate(R.layout.fragment_demo, viewGroup);
        // Rebinds every bound field and click handler to the freshly inflated views, so older view
        // references are no longer used afterwards.
        ButterKnife.bind(this, viewGroup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain FrameLayout is the fragment's root so onConfigurationChanged can swap its
        // contents without replacing the root view itself.
        FrameLayout view = new FrameLayout(requireActivity());
        populateViewForOrientation(inflater, view);
        initView();
        return view;
    }

    private void initView() {
        // Wires listeners, colours, chart mode and the title to the currently bound views; it runs
        // again after every re-inflation.
        chartView.setChartViewListener(this);

        // get current sensor color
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

            default:
                break;
        }

        if (sampleModeButton != null) {
            // Combo button handler: sends the mode to the device, refreshes visibility, and
            // mirrors the choice to the second button, which is hidden in SLEEP. Leaving SLEEP
            // cancels a pending temperature reset and the single-sample count, because single
            // samples are only offered in SLEEP.
            sampleModeButton.setSampleModeButtonListener(sampleMode -> {
                controlCallback.setSampleMode(sensor, sampleMode);
                updateSampleMode(sampleMode);

                if (sampleModeButton2 != null) {
                    sampleModeButton2.setSampleMode(sampleMode);
                    if (sampleMode == SampleMode.SLEEP) {
                        sampleModeButton2.setVisibility(View.INVISIBLE);
                    } else {
                        sampleModeButton2.setVisibility(View.VISIBLE);
                    }
                }

                if (sampleMode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable);
                    resetSingleSampleCount();
                }
            });
        }
        if (sampleModeButton2 != null) {
            // Mirrors the choice back to the first button; the second button's own visibility is
            // handled by updateSampleMode.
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
            // Checks the chosen button first so exactly one selectable button shows as checked
            // before the mode is sent.
            final SelectableSampleModeButton.SelectableSampleModeButtonListener listener = sampleMode -> {
                setSelectableSampleMode(sampleMode);
                controlCallback.setSampleMode(sensor, sampleMode);
                updateSampleMode(sampleMode);
                if (sampleMode != SampleMode.SLEEP) {
                    handler.removeCallbacks(tempResetRunnable);
                    resetSingleSampleCount();
                }
            };
            // Copied into a final local because sensorColor is reassigned in the switch and so
            // cannot be captured by the lambda directly.
            int finalSensorColor = sensorColor;
            ViewCollections.run(sampleModeButtons, (view, index) -> {
                view.setSelectableSampleModeButtonListener(listener);
                view.setSensorColor(finalSensorColor);
            });
            // use sensor color for connection lost button
            if (btnConnectionLost != null) {
                // Only layouts with the selectable buttons colour the connection-lost button here.
                btnConnectionLost.setBackgroundColor(sensorColor);
            }
        }

        // The lambda's sensor parameter shadows the field. Up to four presses each raise the shown
        // current by one step and schedule one decrement a second later. For example, three quick
        // presses show 3, then 2, 1 and 0 as the three posted runnables run. Further presses still
        // request a sample but leave the count alone.
        singleSampleButton.setSingleSampleButtonListener(sensor -> {
            controlCallback.readSingleSample(sensor);
            if (singleSampleCount < 4) {
                singleSampleCount++;
                btnSchematic.setCurrent(singleSampleCount);
                if (btnSchematic2 != null) {
                    btnSchematic2.setCurrent(singleSampleCount);
                }
                handler.postDelayed(singleSampleRunnable, singleSampleResetInterval);
            }
        });
        // Starts with the placeholder reading until a broadcast brings a real value.
        clearTemperature();

        // initialize border colors
        if (borderViews != null) {
            // Gives every border view the same sensor colour, passed in as the value argument.
            ViewCollections.set(
                    borderViews,
                    (view, color, index) -> view.setBackgroundColor(color),
                    sensorColor
            );
        }

        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // handle currently selected sensor and set title
        AS62x0Application app = (AS62x0Application) requireActivity().getApplication();

        // The chart reads from the application-wide data source, which the refresh loop also
        // advances.
        chartView.setDataSource(app.getDataSource());
        // Replay: the control rows are hidden, the chart follows the replay, the record and
        // connection-lost buttons are removed, and the title is the fixed demo label rather than a
        // stored sensor name.
        if (replaying) {

            if (controlHolderRow1 != null && controlHolderRow2 != null) {
                controlHolderRow1.setVisibility(View.GONE);
                controlHolderRow2.setVisibility(View.GONE);
            }

            if (controlHolderScrollView != null) {
                controlHolderScrollView.setVisibility(View.GONE);
            }

            chartView.watchReplay();
            disableButtons();

            switch (sensor) {
                case SENSOR1:
                    chartView.setMode(ChartView.Mode.SENSOR_1);
                    requireActivity().setTitle(getResources().getString(R.string.label_as62x0_demo));
                    break;
                case SENSOR2:
                    chartView.setMode(ChartView.Mode.SENSOR_2);
                    requireActivity().setTitle(getResources().getString(R.string.label_as62x0_demo));
                    break;
                case SENSOR3:
                    chartView.setMode(ChartView.Mode.SENSOR_3);
                    requireActivity().setTitle(getResources().getString(R.string.label_as62x0_demo));
                    break;
            }
        } else {
            // Live: the title is the user's stored name for this sensor, falling back to the demo
            // label.
            switch (sensor) {
                case SENSOR1:
                    chartView.setMode(ChartView.Mode.SENSOR_1);
                    requireActivity().setTitle(defaultSharedPrefs.getString(C.KEY_SENSOR_1_NAME, getResources().getString(R.string.label_as62x0_demo)));
                    break;

                case SENSOR2:
                    chartView.setMode(ChartView.Mode.SENSOR_2);
                    requireActivity().setTitle(defaultSharedPrefs.getString(C.KEY_SENSOR_2_NAME, getResources().getString(R.string.label_as62x0_demo)));
                    break;

                case SENSOR3:
                    chartView.setMode(ChartView.Mode.SENSOR_3);
                    requireActivity().setTitle(defaultSharedPrefs.getString(C.KEY_SENSOR_3_NAME, getResources().getString(R.string.label_as62x0_demo)));
                    break;

            }
            // immediately update battery and rssi status
            controlCallback.readBatteryStatus(sensor);
            controlCallback.readRssiStatus(sensor);
        }
        ((MainActivity) requireActivity()).setStatusBarColor(sensorColor);
        // The single-sample button passes this sensor back to its listener on each press.
        singleSampleButton.setSensor(sensor);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is re-inflated, then initView() rewires listeners and colours, then
        // updateViews() restores state from the callbacks and preferences. The fresh views start
        // blank, so initView() alone is not enough. The alert animation targets the old views:
        // it is dropped as in onPause and started again on the new ones while the alarm lasts.
        boolean alarm = activeAlert;
        activeAlert = false;
        getAlertAnimatorSet().cancel();
        animatorSet = null;
        // getView() is the FrameLayout built in onCreateView, so the cast to ViewGroup always
        // holds.
        populateViewForOrientation(LayoutInflater.from(getActivity()), (ViewGroup) getView());
        initView();
        updateViews();
        if (alarm) {
            enableAlarm(sensor);
        }
    }

    /**
     * Used in replay, where there is no connection to lose and nothing to record.
     */
    private void disableButtons() {
        btnConnectionLost.setVisibility(View.GONE);
        recordView.setVisibility(View.GONE);
    }

    /**
     * Also drops pending decrements; otherwise they would still run after the reset and push the
     * count below zero, for example to -1 and -2 from a count of 2.
     */
    private void resetSingleSampleCount() {
        singleSampleCount = 0;
        handler.removeCallbacks(singleSampleRunnable);
    }

    /**
     * Checks only the button matching the mode; a null or unknown mode unchecks them all.
     */
    private void setSelectableSampleMode(SampleMode sampleMode) {
        if (sampleModeButton1 != null) {
            sampleModeButton1.setChecked(sampleMode == SampleMode.SAMPLE1);
        }
        if (sampleModeButton4 != null) {
            sampleModeButton4.setChecked(sampleMode == SampleMode.SAMPLE4);
        }
        if (sampleModeButton8 != null) {
            sampleModeButton8.setChecked(sampleMode == SampleMode.SAMPLE8);
        }
        if (sampleModeButton14 != null) {
            sampleModeButton14.setChecked(sampleMode == SampleMode.SAMPLE14);
        }
        if (sampleModeButtonSleep != null) {
            sampleModeButtonSleep.setChecked(sampleMode == SampleMode.SLEEP);
        }
    }

    /**
     * Cached unit label so updateTemperatureLabel need not look up resources on each reading.
     */
    private String temperatureUnitText;
    /**
     * True for Celsius; updateViews and the preference listener refresh it from preferences,
     * defaulting to Celsius.
     */
    private boolean temperatureUnitCelsius;

    /**
     * Pushes the unit to the chart, single-sample button and threshold button, then rebuilds the
     * label. The cache must be refreshed before the label, which reads it.
     */
    private void updateTemperatureUnit() {
        if (temperatureUnitCelsius) {
            btnTemperatureUnit.setText(R.string.label_celsius);
        } else {
            btnTemperatureUnit.setText(R.string.label_fahrenheit);
        }

        chartView.setTemperatureUnitCelsius(temperatureUnitCelsius);
        singleSampleButton.setTemperatureUnit(temperatureUnitCelsius);
        alertThresholdButton.setTemperatureUnit(temperatureUnitCelsius);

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
     * Rebuilds the whole screen state from the callback and preferences. It runs from
     * onViewCreated, onResume and configuration changes, on each temperature and RSSI broadcast,
     * and on connection changes. The views repeat it cheaply, because they hold no state that is
     * not restored here.
     */
    private void updateViews() {
        // handle sample mode change
        SampleMode sampleMode = controlCallback.getSampleMode(sensor);
        // Layouts have either the combo button or the selectable set; the latter is checked only
        // when the combo button is absent.
        if (sampleModeButton != null) {
            sampleModeButton.setSampleMode(sampleMode);
        } else {
            setSelectableSampleMode(sampleMode);
        }
        if (sampleModeButton2 != null) {
            sampleModeButton2.setSampleMode(sampleMode);
        }
        updateSampleMode(sampleMode);

        // update celsius/fahrenheit toggle
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        temperatureUnitCelsius = defaultSharedPrefs.getBoolean(C.KEY_SHARED_CELSIUS, true);
        updateTemperatureUnit();

        // update threshold preferences
        float highThreshold = defaultSharedPrefs.getFloat(C.KEY_SHARED_HTHRESH, getResources().getInteger(R.integer.sensor_default_high_alert_threshold) / 100f);
        float lowThreshold = defaultSharedPrefs.getFloat(C.KEY_SHARED_LTHRESH, getResources().getInteger(R.integer.sensor_default_low_alert_threshold) / 100f);

        alertThresholdButton.setHighAlertThreshold(highThreshold);
        alertThresholdButton.setLowAlertThreshold(lowThreshold);

        boolean alertEnabled = defaultSharedPrefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled));// switch handling
        alertSwitch.setChecked(alertEnabled);
        // Switch off: the threshold button becomes INVISIBLE, keeping its space, and both alert
        // icons become GONE. Switch on shows only the idle alert icon, because the active icon
        // belongs to the alarm animation.
        if (!alertSwitch.isChecked()) {
            alertThresholdButton.setVisibility(View.INVISIBLE);
            alertView.setVisibility(View.GONE);
            alertActiveView.setVisibility(View.GONE);
        } else {
            alertThresholdButton.setVisibility(View.VISIBLE);
            alertView.setVisibility(View.VISIBLE);
        }

        chartView.setAlertEnabled(alertEnabled);
        chartView.setHighAlertThreshold(highThreshold);
        chartView.setLowAlertThreshold(lowThreshold);

        // Replay tabs come from the titles saved with the recording, keyed 1 to 3, and each key
        // also needs the map to hold more entries than its key minus one. For titles {1:"A",
        // 3:"C"} the size is 2: tab 1 shows, tab 2 is skipped because key 2 is null, and tab 3
        // stays hidden because the size is not above 2. The count is then 1, so the control holder
        // is removed.
        if (replaying) {
            AS62x0Application app = (AS62x0Application) requireActivity().getApplication();

            if (tabs != null && btnDemo1 != null && btnDemo2 != null && btnDemo3 != null && btnComparison != null) {
                tabs.setVisibility(View.GONE);
                btnDemo1.setVisibility(View.GONE);
                btnDemo2.setVisibility(View.GONE);
                btnDemo3.setVisibility(View.GONE);
                btnComparison.setVisibility(View.GONE);

                int count = 0;

                HashMap<Integer, String> sensorTitles = app.getSensorTitles();

                if ((sensorTitles.size() > 0) && (sensorTitles.get(1) != null) && (!sensorTitles.get(1).isEmpty())) {
                    btnDemo1.setVisibility(View.VISIBLE);
                    btnDemo1.setText(sensorTitles.get(1));
                    count++;
                }

                if ((sensorTitles.size() > 1) && (sensorTitles.get(2) != null) && (!sensorTitles.get(2).isEmpty())) {
                    btnDemo2.setVisibility(View.VISIBLE);
                    btnDemo2.setText(sensorTitles.get(2));
                    count++;
                }

                if ((sensorTitles.size() > 2) && (sensorTitles.get(3) != null) && (!sensorTitles.get(3).isEmpty())) {
                    btnDemo3.setVisibility(View.VISIBLE);
                    btnDemo3.setText(sensorTitles.get(3));
                    count++;
                }

                // Comparison only makes sense with at least two replayed sensors; with fewer, the
                // whole control holder is removed, not just the tabs.
                if (count > 1) {
                    // enable comparision view in demo tabs
                    btnComparison.setVisibility(View.VISIBLE);
                    tabs.setVisibility(View.VISIBLE);
                } else {
                    controlHolder.setVisibility(View.GONE);
                }
            }
        } else {
            // Live tabs follow the connected-sensor count: a single sensor hides the tabs,
            // otherwise each present sensor gets a tab named after it.
            int sensorCount = SensorHelper.getSensorCount(getActivity());
            if (tabs != null && btnDemo1 != null && btnDemo2 != null && btnDemo3 != null) {
                if (sensorCount == 1) {
                    // if only one sensor connected hide the tabs
                    tabs.setVisibility(View.GONE);
                } else {
                    tabs.setVisibility(View.VISIBLE);

                    // The count is read again here; because this runs in the branch where the
                    // count is not 1, a count of 0 also hides comparison.
                    if (btnComparison != null) {
                        // if less than 2 sensors connected hide the comparison button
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
        }
        // The connection-lost button is shown only for a live sensor that the callback reports as
        // disconnected.
        if (!controlCallback.isSensorConnected(sensor) && !replaying) {
            btnConnectionLost.setVisibility(View.VISIBLE);
        } else {
            btnConnectionLost.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getActivity may be null here, so the toolbar colour is set only when a host is present.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.setToolbarColor(sensor);
        }

        // Runs after initView in onCreateView, so the listeners exist before the states they
        // respond to are restored.
        updateViews();
    }

    /**
     * Passes the track button press straight to the chart.
     */
    @OnClick(R.id.track_button)
    protected void trackPressed() {
        chartView.trackPressed();
    }

    /**
     * Undoes one press's step each run; every run pairs with one postDelayed from the
     * single-sample handler.
     */
    private Runnable singleSampleRunnable = new Runnable() {
        @Override
        public void run() {
            singleSampleCount--;
            btnSchematic.setCurrent(singleSampleCount);
            if (btnSchematic2 != null) {
                btnSchematic2.setCurrent(singleSampleCount);
            }
        }
    };

    /**
     * A non-null mode shows the mode buttons and the single-sample control only in SLEEP, using
     * the border when the layout has one and the button itself otherwise, and sets the schematic
     * current for that mode. A null mode hides all of them and shows the current as NONE.
     */
    private void updateSampleMode(SampleMode sampleMode) {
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

            if (singleSampleBorder != null) {
                if (sampleMode == SampleMode.SLEEP) {
                    singleSampleBorder.setVisibility(View.VISIBLE);
                } else {
                    singleSampleBorder.setVisibility(View.GONE);
                }
            } else {
                if (sampleMode == SampleMode.SLEEP) {
                    singleSampleButton.setVisibility(View.VISIBLE);
                } else {
                    singleSampleButton.setVisibility(View.INVISIBLE);
                }
            }

            btnSchematic.setCurrent(sampleMode);
            if (btnSchematic2 != null) {
                btnSchematic2.setCurrent(sampleMode);
            }
        } else {
            if (singleSampleBorder != null) {
                singleSampleBorder.setVisibility(View.GONE);
            } else {
                singleSampleButton.setVisibility(View.INVISIBLE);
            }

            if (sampleModeButton != null) {
                sampleModeButton.setVisibility(View.INVISIBLE);
            }

            if (sampleModeButton2 != null) {
                sampleModeButton2.setVisibility(View.INVISIBLE);
            }

            btnSchematic.setCurrent(CurrentConsumptionButton.CurrentValue.NONE);
            if (btnSchematic2 != null) {
                btnSchematic2.setCurrent(CurrentConsumptionButton.CurrentValue.NONE);
            }
        }
    }

    /**
     * Package-private start value of 4000 ms; onCreate overwrites it with the configured delay.
     */
    long temperatureResetInterval = 4000;
    /**
     * Posted after each single-sample reading so that reading blanks out once the delay passes;
     * continuous readings never schedule it.
     */
    private Runnable tempResetRunnable = () -> {
        Log.i(TAG, "tempResetRunnable called");
        clearTemperature();
    };

    /**
     * Starts true so the label shows the placeholder until the first reading arrives.
     */
    private boolean temperatureCleared = true;

    private void clearTemperature() {
        temperatureCleared = true;
        updateTemperatureLabel();
    }

    /**
     * Always held in Celsius and converted only when drawn, so a unit change re-renders the last
     * reading without a new sample.
     */
    private float temperatureCelsius;

    private void setTemperature(float temperature) {
        temperatureCleared = false;
        temperatureCelsius = temperature;
        updateTemperatureLabel();
    }

    /**
     * Fills both label styles a layout may have: a value field plus a separate unit field, or one
     * combined label. Cleared state shows "-.--" in either; Fahrenheit converts the stored Celsius
     * value first.
     */
    private void updateTemperatureLabel() {
        String temperatureLabelText = "";
        if (temperatureCleared) {
            temperatureLabelText = "-.-- " + temperatureUnitText;
            if (temperatureLabelValue != null) {
                temperatureLabelValue.setText("-.--");
            }
        } else if (temperatureUnitCelsius) {
            if (temperatureLabelValue != null) {
                temperatureLabelValue.setText(FormatHelper.formatTemperature(temperatureCelsius));
            }
            temperatureLabelText = FormatHelper.formatForSampleComboButton(temperatureCelsius, temperatureUnitText);
        } else {
            if (temperatureLabelValue != null) {
                temperatureLabelValue.setText(FormatHelper.formatTemperature(UnitHelper.temperatureToFahrenheit(temperatureCelsius)));
            }
            temperatureLabelText = FormatHelper.formatForSampleComboButton(UnitHelper.temperatureToFahrenheit(temperatureCelsius), temperatureUnitText);
        }

        if (temperatureLabelUnit != null) {
            temperatureLabelUnit.setText(temperatureUnitText);
        }
        if (temperatureLabel != null) {
            temperatureLabel.setText(temperatureLabelText);
        }
    }

    /**
     * The argument is not read; updateViews asks the callback for the connection state itself.
     */
    private void setSensorConnected(boolean sensorConnected) {
        updateViews();
    }

    /**
     * True while the alarm animation should keep looping; onAnimationEnd checks it to decide
     * whether to restart or hide.
     */
    private boolean activeAlert = false;
    /**
     * Last RSSI and battery values from the broadcasts, starting at -70 and 100 until the first
     * ones arrive.
     */
    int rssi = -70;
    int battery = 100;

    int samplemode = 3;

    /**
     * Countdown that drives the record timer text; created by activateRecording.
     */
    private CountDownTimer timer;

    /**
     * Marks recording on both the application and the device side, swaps the record button for the
     * stop button, and starts the countdown display.
     */
    @OnClick(R.id.record_button)
    protected void activateRecording() {
        if (recordTimer != null) {
            recordTimer.setVisibility(View.VISIBLE);
        }
        recordView.setVisibility(View.INVISIBLE);
        stopRecordView.setVisibility(View.VISIBLE);

        ((AS62x0Application) requireActivity().getApplication()).setRecording(true);
        controlCallback.setRecord(true, sensor);

        // Runs the record timer display as a countdown from 5,400,000 ms (90 minutes, shown first
        // as about "1:29:59") with one tick per second, until recording stops or the screen goes.
        timer = new CountDownTimer(5400000, 1000) {

            // Splits the remaining time into hours, minutes within the hour and seconds within the
            // minute; 3,725,000 ms gives 1 hour, 62-60=2 minutes and 3725-3720=5 seconds, shown as
            // "1:02:05".
            public void onTick(long millisUntilFinished) {

                String text = String.format(
                        Locale.US,
                        "%d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                );

                recordTimer.setText(text);
            }

            public void onFinish() {
                // Only the display reaches zero; recording is not stopped by the countdown ending.
                recordTimer.setText("0:00:00");
            }
        }.start();
    }

    /**
     * Expects timer to have been set by activateRecording in this fragment instance. It ends the
     * display at once and asks whether to save.
     */
    @OnClick(R.id.stop_record_button)
    protected void stopRecording() {
        recordTimer.setVisibility(View.INVISIBLE);
        timer.cancel();
        recordView.setVisibility(View.VISIBLE);
        stopRecordView.setVisibility(View.INVISIBLE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.AppTheme_AlertDialogStyle);
        builder.setTitle(getText(R.string.record_title))
                .setMessage(getText(R.string.record_text))
                .setIcon(R.drawable.ic_alert_grey600_36dp).setPositiveButton(R.string.button_save, (dialog, which) -> {
            // Builds one settings row per sensor in sensor order, so the list always has three
            // rows. A sensor with recorded data gets ten strings: index, device address, name,
            // sample mode, this fragment's alarm flag, the alert setting, battery, RSSI, last
            // recorded temperature and connection state. A sensor without data gets a single "-".
            TemperatureDataSource recordDataSource = ((AS62x0Application) requireActivity().getApplication()).getRecordDataSource();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());

            List<String[]> settings = new ArrayList<>();

            List<Temperature> list;

            list = recordDataSource.getDataList(Sensor.SENSOR1);
            // Temperatures stay 0 for sensors without recorded data; they are only written into
            // rows that exist.
            double temp1 = 0;
            double temp2 = 0;
            double temp3 = 0;
            if (list.size() > 0) {
                temp1 = list.get(list.size() - 1).temperature;
                settings.add(new String[] {"1", SensorHelper.getDeviceAddress(getContext(), Sensor.SENSOR1), SensorHelper.getName(getContext(), Sensor.SENSOR1), String.valueOf(controlCallback.getSampleMode(Sensor.SENSOR1)), String.valueOf(activeAlert), String.valueOf(prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled))), String.valueOf(controlCallback.readBatteryStatus(Sensor.SENSOR1)), String.valueOf(controlCallback.readRssiStatus(Sensor.SENSOR1)), String.valueOf(temp1), String.valueOf(controlCallback.isSensorConnected(Sensor.SENSOR1))});

            } else {
                settings.add(new String[] {"-"});
            }

            list = recordDataSource.getDataList(Sensor.SENSOR2);
            if (list.size() > 0) {
                temp2 = list.get(list.size() - 1).temperature;
                settings.add(new String[] {"2", SensorHelper.getDeviceAddress(getContext(), Sensor.SENSOR2), SensorHelper.getName(getContext(), Sensor.SENSOR2), String.valueOf(controlCallback.getSampleMode(Sensor.SENSOR2)), String.valueOf(activeAlert), String.valueOf(prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled))), String.valueOf(controlCallback.readBatteryStatus(Sensor.SENSOR2)), String.valueOf(controlCallback.readRssiStatus(Sensor.SENSOR2)), String.valueOf(temp2), String.valueOf(controlCallback.isSensorConnected(Sensor.SENSOR2))});
            } else {
                settings.add(new String[] {"-"});
            }

            list = recordDataSource.getDataList(Sensor.SENSOR3);
            if (list.size() > 0) {
                temp3 = list.get(list.size() - 1).temperature;
                settings.add(new String[] {"3", SensorHelper.getDeviceAddress(getContext(), Sensor.SENSOR3), SensorHelper.getName(getContext(), Sensor.SENSOR3), String.valueOf(controlCallback.getSampleMode(Sensor.SENSOR3)), String.valueOf(activeAlert), String.valueOf(prefs.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled))), String.valueOf(controlCallback.readBatteryStatus(Sensor.SENSOR3)), String.valueOf(controlCallback.readRssiStatus(Sensor.SENSOR3)), String.valueOf(temp3), String.valueOf(controlCallback.isSensorConnected(Sensor.SENSOR3))});
            } else {
                settings.add(new String[] {"-"});
            }

            // Saving comes before the recording flag is cleared, so the data source is still full
            // when handed over.
            controlCallback.saveRecord(recordDataSource, settings);

            // On the save path, recording ends only after the data has been handed over.
            controlCallback.setRecord(false, null);
        }).setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                // Cancel ends the recording without saving it.
                .setOnCancelListener(dialog -> controlCallback.setRecord(false, null)).show();
    }

    /**
     * Opens the schematic for this sensor.
     */
    @OnClick(R.id.btnSchematic)
    protected void schematicClicked() {
        navigationCallback.navigateTo(NavigationTarget.SCHEMATIC, sensor);
    }

    @Optional
    @OnClick(R.id.btnSchematic2)
    protected void schematicClicked2() {
        navigationCallback.navigateTo(NavigationTarget.SCHEMATIC, sensor);
    }

    /**
     * Bound to the same button whose listener also requests a sample in initView.
     */
    @OnClick(R.id.btnSingleSample)
    protected void sampleButtonClicked() {
        controlCallback.readSingleSample(sensor);
    }

    /**
     * Updates the icons first, ends any running alarm when switched off, then stores the choice.
     * Since the preference listener is registered while live, the stored change also reaches
     * setAlertEnabled and the chart.
     */
    @OnClick(R.id.btnAlert)
    protected void btnAlertClicked(Switch alertSwitch) {
        setAlertEnabled(alertSwitch.isChecked());

        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        if (!alertSwitch.isChecked()) {
            disableAlarm();
            alertThresholdButton.setVisibility(View.INVISIBLE);
        } else {
            alertView.setVisibility(View.VISIBLE);
            alertThresholdButton.setVisibility(View.VISIBLE);
        }

        // apply writes in the background, and registered listeners are told on the main thread.
        defaultSharedPrefs.edit().putBoolean(C.KEY_SHARED_ALERT, alertSwitch.isChecked()).apply();
    }

    @OnClick(R.id.btnAlertThresholds)
    protected void btnAlertThresholdsClicked() {
        // Opens the alert threshold settings; new values come back through the preference
        // listener.
        navigationCallback.navigateTo(NavigationTarget.ALERT_SETTINGS);
    }

    @Optional
    @OnClick(R.id.btnComparison)
    protected void btnComparisonClicked() {
        // @Optional handlers tolerate layouts without the tab buttons.
        navigationCallback.navigateTo(NavigationTarget.COMPARISON);
    }

    @Optional
    @OnClick(R.id.btnDemo1)
    protected void btnDemo1Clicked() {
        // Each demo tab switches to the demo screen of its fixed sensor.
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR1);
    }

    @Optional
    @OnClick(R.id.btnDemo2)
    protected void btnDemo2Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR2);
    }

    @Optional
    @OnClick(R.id.btnDemo3)
    protected void btnDemo3Clicked() {
        navigationCallback.navigateTo(NavigationTarget.DEMO, Sensor.SENSOR3);
    }

    /**
     * Only flips the two stored unit flags. The label, chart and buttons change through the
     * preference listener while live, or at the next updateViews in replay, where no listener is
     * registered.
     */
    @OnClick(R.id.btnTemperatureUnit)
    protected void btnTemperatureUnitClicked() {
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        boolean celsius = !defaultSharedPrefs.getBoolean(C.KEY_SHARED_CELSIUS, true);

        defaultSharedPrefs.edit()
                .putBoolean(C.KEY_SHARED_CELSIUS, celsius)
                .putBoolean(C.KEY_SHARED_FAHRENHEIT, !celsius)
                .apply();
    }

    /**
     * Starts the chart loop, registers for broadcasts and preference changes only when live, then
     * runs updateViews to pick up anything changed while paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshChart();

        // The filter comes from the service so it matches the actions checked in the receiver.
        IntentFilter filter = BluetoothLeService.makeGattFilter();

        if (!replaying) {
            requireActivity().registerReceiver(gattUpdateReceiver, filter);
            PreferenceManager.getDefaultSharedPreferences(requireActivity()).registerOnSharedPreferenceChangeListener(prefsListener);
        }
        updateViews();
    }

    /**
     * Stops both pending runnables and the alarm animation. activeAlert is cleared before cancel,
     * so the end callback does not restart the animation.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        handler.removeCallbacks(refreshChartRunnable);
        handler.removeCallbacks(tempResetRunnable);

        // cancel alert animation
        activeAlert = false;
        getAlertAnimatorSet().cancel();
        animatorSet = null;

        // reset counter and set view
        resetSingleSampleCount();
        btnSchematic.setCurrent(singleSampleCount);

        // Must match the onResume condition, since unregistering a receiver that was never
        // registered throws; replaying is set only in onCreate, so the two stay consistent.
        if (!replaying) {
            requireActivity().unregisterReceiver(gattUpdateReceiver);
            PreferenceManager.getDefaultSharedPreferences(requireActivity()).unregisterOnSharedPreferenceChangeListener(prefsListener);
        }

        // Blanks the reading so a stale value is not shown on return.
        clearTemperature();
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

    // -----------------
    // ChartHandling
    // -----------------

    private long refreshInterval;
    /**
     * Each run advances the data source's stop timestamp when live so the chart window moves,
     * redraws, and posts itself again. The loop only ends when onPause removes the pending post.
     */
    private Runnable refreshChartRunnable = new Runnable() {
        @Override
        public void run() {
            if (chartView != null) {
                if (!replaying) {
                    AS62x0Application app = (AS62x0Application) requireActivity().getApplication();
                    app.getDataSource().updateStopTs();
                }
                chartView.refreshChart();
            }
            refreshChart();
        }
    };

    /**
     * Schedules one run; onResume starts the loop this way and each run continues it.
     */
    private void refreshChart() {
        handler.postDelayed(refreshChartRunnable, refreshInterval);
    }

    /**
     * The host must implement both callbacks; a mismatch is logged and the ClassCastException is
     * rethrown, so the fragment never runs without them.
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
     * Left empty: the temperature shown here comes only from broadcasts.
     */
    @Override
    public void clearTemperature(Sensor sensor) {}

    @Override
    public void updateTemperature(Sensor sensor, float temperature) {}

    // ------------------------
    // Alert preferences
    // ------------------------

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (C.KEY_SHARED_ALERT.equals(key)) {
                // Uses the same defaults as updateViews so both paths agree when a key is removed.
                boolean alertEnabled = prefs.getBoolean(key, getResources().getBoolean(R.bool.alert_default_enabled));
                setAlertEnabled(alertEnabled);
                chartView.setAlertEnabled(alertEnabled);
            }
            if (C.KEY_SHARED_HTHRESH.equals(key)) {
                float highAlertThreshold = prefs.getFloat(key, getResources().getInteger(R.integer.sensor_default_high_alert_threshold) / 100f);
                alertThresholdButton.setHighAlertThreshold(highAlertThreshold);
                chartView.setHighAlertThreshold(highAlertThreshold);
            }
            if (C.KEY_SHARED_LTHRESH.equals(key)) {
                float lowAlertThreshold = prefs.getFloat(key, getResources().getInteger(R.integer.sensor_default_low_alert_threshold) / 100f);
                alertThresholdButton.setLowAlertThreshold(lowAlertThreshold);
                chartView.setLowAlertThreshold(lowAlertThreshold);
            }
            if (C.KEY_SHARED_CELSIUS.equals(key)) {
                temperatureUnitCelsius = prefs.getBoolean(C.KEY_SHARED_CELSIUS, true);
                updateTemperatureUnit();
            }
        }
    };

    // ------------------------
    // Icon helper
    // ------------------------

    public void setRssi(int value) {
        // Maps the raw RSSI to a signal level and then to its icon.
        rssiView.setImageResource(MediaHelper.getRssiImageResource(UnitHelper.getRssiEnum(value)));
    }

    public void setBattery(int value) {
        // Maps the raw battery value to a level and then to its icon.
        batteryView.setImageResource(MediaHelper.getBatteryImageResource(UnitHelper.getBatteryEnum(value)));
    }

    /**
     * Enabling shows only the idle icon; disabling hides both icons, including a running alarm's
     * active icon.
     */
    public void setAlertEnabled(boolean alertEnabled) {
        if (alertEnabled) {
            alertView.setVisibility(View.VISIBLE);
        } else {
            alertActiveView.setVisibility(View.INVISIBLE);
            alertView.setVisibility(View.INVISIBLE);
        }
    }

    // --------------------------
    // Alert handling
    // --------------------------

    private AnimatorSet animatorSet;

    /**
     * Built lazily and bound to the current alertActiveView, which is why the callers set
     * animatorSet to null when the views are replaced. One cycle fades in over 500 ms, then fades
     * out over the default animator duration with ease-in-out. The end listener restarts it while
     * the alarm lasts.
     */
    private AnimatorSet getAlertAnimatorSet() {
        if (animatorSet == null) {
            animatorSet = new AnimatorSet();

            ObjectAnimator appearAnimator = ObjectAnimator.ofFloat(alertActiveView, "alpha", 0.0f, 1.0f);
            ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(alertActiveView, "alpha", 1.0f, 0.0f);

            appearAnimator.setDuration(500); // duration of alpha going from 0 to 1
            fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // Each cycle starts from full transparency so the fade-in is visible.
                    alertActiveView.setAlpha(0);
                    alertActiveView.setVisibility(View.VISIBLE);
                    alertView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(final Animator animator) {
                    // The restart is posted and activeAlert is checked again, because disableAlarm
                    // may run between the end and the posted restart.
                    if (activeAlert) {
                        // post the restart so it runs after the animation has ended
                        handler.post(() -> {
                            if (activeAlert) {
                                animator.start();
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

                @Override
                public void onAnimationCancel(Animator animator) {
                    // AnimatorSet.cancel reports cancel and then end, so the icons are hidden here
                    // and again by the end callback with activeAlert false.
                    alertActiveView.setVisibility(View.GONE);
                    alertView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(final Animator animator) {
                }
            });

            animatorSet.playSequentially(appearAnimator, fadeAnimator);
        }
        return animatorSet;
    }

    /**
     * Clears the flag before cancelling so the end callback does not restart the animation, then
     * shows the idle icon again over the GONE that the cancel callbacks set.
     */
    private void disableAlarm() {

        activeAlert = false;
        getAlertAnimatorSet().cancel();
        alertActiveView.setVisibility(View.INVISIBLE);
        alertView.setVisibility(View.VISIBLE);


        chartView.setAlertActive(false, sensor);
    }

    /**
     * The isStarted check keeps a running cycle from being restarted; activeAlert is set last,
     * after the first cycle has already started.
     */
    private void enableAlarm(final Sensor sensor) {
        setAlertEnabled(true);

        final AnimatorSet animatorSet = getAlertAnimatorSet();
        if (!animatorSet.isStarted()) {
            animatorSet.start();
        }
        alertActiveView.setVisibility(View.VISIBLE);
        alertView.setVisibility(View.VISIBLE);

        chartView.setAlertActive(true, sensor);
        activeAlert = true;
    }

    // ------------------------------------
    // Receiver: BLE communication handling
    // ------------------------------------

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        // Ignores broadcasts without a sensor extra or meant for another sensor, then handles each
        // known action separately; one intent could match several checks.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            final Bundle extras = intent.getExtras();
            // get sensor from intent
            if (!extras.containsKey(BluetoothLeService.EXTRA_SENSOR)) {
                return;
            }
            // Sensor.valueOf throws if the extra is not an exact constant name.
            final Sensor eventSensor = Sensor.valueOf(extras.getString(BluetoothLeService.EXTRA_SENSOR));

            // ignore events of other sensors
            if (eventSensor != sensor) {
                return;
            }

            // Each temperature broadcast refreshes the whole screen. Single-sample readings also
            // restart the reset timer: removing the old post first means only the latest reading's
            // delay counts.
            if (BluetoothLeService.ACTION_DATA_TEMPERATURE.equals(action)) {
                updateViews();
                if (extras.containsKey(BluetoothLeService.EXTRA_TEMPERATURE_VALUE)) {
                    temperature = extras.getFloat(BluetoothLeService.EXTRA_TEMPERATURE_VALUE);
                    setTemperature(temperature);
                    // restart the pending temperature reset
                    if (extras.getBoolean(BluetoothLeService.EXTRA_SINGLE_SAMPLE)) {
                        handler.removeCallbacks(tempResetRunnable);
                        handler.postDelayed(tempResetRunnable, temperatureResetInterval);
                    }
                }

                if (extras.containsKey(BluetoothLeService.EXTRA_ALARM_ACTIVE)) {
                    // Acts only on changes: the alarm starts when reported active while idle, and
                    // stops when reported inactive while running.
                    if (extras.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE, false) && !activeAlert) {
                        Log.i(TAG, "enable Alert animtations");
                        enableAlarm(eventSensor);
                    } else if (!extras.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE, false) && activeAlert) {
                        disableAlarm();
                    }
                }
            }

            // Alarm broadcasts can only start the alarm; stopping happens through temperature
            // broadcasts or the switch.
            if (BluetoothLeService.ACTION_DATA_ALARM.equals(action)) {
                if (extras.containsKey(BluetoothLeService.EXTRA_ALARM_ACTIVE)) {
                    if (extras.getBoolean(BluetoothLeService.EXTRA_ALARM_ACTIVE) && !activeAlert) {
                        enableAlarm(eventSensor);
                    }
                }
            }

            if (BluetoothLeService.ACTION_DATA_BATTERY.equals(action)) {
                if (extras.containsKey(BluetoothLeService.EXTRA_DATA)) {
                    // Kept as the last value and shown as an icon at once.
                    battery = extras.getInt(BluetoothLeService.EXTRA_DATA);
                    setBattery(battery);
                }
            }

            if (BluetoothLeService.ACTION_DATA_RSSI.equals(action)) {
                if (extras.containsKey(BluetoothLeService.EXTRA_DATA)) {
                    // RSSI updates also rerun updateViews, so tabs and the connection-lost button
                    // track each RSSI report.
                    rssi = extras.getInt(BluetoothLeService.EXTRA_DATA);
                    setRssi(rssi);
                    updateViews();
                }
            }

            // Both connection events lead to the same refresh, which reads the state back from the
            // callback.
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                setSensorConnected(true);
            }

            if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                setSensorConnected(false);
            }
        }
    };

    /**
     * Last temperature taken from a broadcast; setTemperature also keeps its own copy for display.
     */
    float temperature;

}
