/*
 * Compound view that inflates a sample button with a sample label and a temperature label, and
 * reports taps to a listener along with the sensor it was given. Each constructor reads optional
 * XML flags, then calls init(), which inflates and binds the child views before anything touches
 * them, caches the unit text and shows a placeholder temperature. Setters change a flag and redraw
 * at once. The temperature is stored in Celsius and converted only when the label text is built.
 */
package com.telbevex.as62x0.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.utils.FormatHelper;
import com.telbevex.as62x0.utils.UnitHelper;

/**
 * A sample button that also shows a temperature.  Upon tap, this view notifies the listener with
 * its sensor.  It will not actually implement any changes to itself, or make any sensor
 * reconfigurations on its own.
 */
public class SingleSampleButton extends FrameLayout {
    @BindView(R.id.button) protected View btnSingleSample;
    @BindView(R.id.sample) protected TextView sampleLabel;
    @BindView(R.id.temperature) protected TextView temperatureLabel;

    /**
     * Receives tap events; it may stay null, in which case taps are ignored.
     */
    protected SingleSampleButtonListener listener;

    /**
     * Handed back unchanged to the listener on tap; setting it does not redraw anything, and it
     * stays null until setSensor() is called.
     */
    private Sensor sensor;
    private boolean showTemperature = true;
    private boolean showSampleButton = true;
    private boolean comboMode = false;

    /**
     * While true the label shows a dashed placeholder; temperatureCelsius keeps its last value but
     * is not shown.
     */
    private boolean cleared = true;
    private float temperatureCelsius;
    /**
     * Unit suffix read from string resources, refreshed by cacheTemperatureUnitText() whenever the
     * unit flag changes.
     */
    private String temperatureUnitText = "";
    private boolean temperatureUnitCelsius = true;

    public SingleSampleButton(Context context) {
        super(context);
        init();
    }

    public SingleSampleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers have already run by this point, so any attribute values read here
        // replace them.
        TypedArray attributesArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SingleSampleButton, 0, 0);
        try {
            // Missing attributes fall back to the same defaults as the fields.
            showTemperature = attributesArray.getBoolean(R.styleable.SingleSampleButton_showTemperature, true);
            showSampleButton = attributesArray.getBoolean(R.styleable.SingleSampleButton_showSampleButton, true);
            comboMode = attributesArray.getBoolean(R.styleable.SingleSampleButton_comboMode, false);
        } finally {
            attributesArray.recycle();
        }

        init();
    }

    public SingleSampleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray attributesArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SingleSampleButton, 0, 0);
        try {
            // defStyleAttr is passed to the superclass but not to obtainStyledAttributes.
            showTemperature = attributesArray.getBoolean(R.styleable.SingleSampleButton_showTemperature, true);
            showSampleButton = attributesArray.getBoolean(R.styleable.SingleSampleButton_showSampleButton, true);
            comboMode = attributesArray.getBoolean(R.styleable.SingleSampleButton_comboMode, false);
        } finally {
            attributesArray.recycle();
        }

        init();
    }

    public void setSensor(Sensor sensor) {
        this.sensor = sensor;
    }

    /* Modifiers */
    public void showTemperature(boolean show) {
        showTemperature = show;
        updateView();
    }

    public void setComboMode(boolean mode) {
        comboMode = mode;
        updateView();
    }

    public void showSampleButton(boolean show) {
        showSampleButton = show;
        updateView();
    }

    public void clearTemperature() {
        cleared = true;
        updateTemperatureLabel();
    }

    public void setTemperatureUnit(boolean isCelsius) {
        temperatureUnitCelsius = isCelsius;
        // The suffix must be recached before redrawing, or the label would keep the previous
        // unit's text.
        cacheTemperatureUnitText();
        updateTemperatureLabel();
    }

    public void setTemperature(float celsius) {
        cleared = false;
        temperatureCelsius = celsius;
        updateTemperatureLabel();
    }

    private void updateTemperatureLabel() {
        String temperatureText;
        if (cleared) {
            // The placeholder still follows the current unit, so switching units while cleared
            // updates the suffix.
            temperatureText = "-.-- " + temperatureUnitText;
        } else if (temperatureUnitCelsius) {
            temperatureText = FormatHelper.formatForSampleComboButton(temperatureCelsius, temperatureUnitText);
        } else {
            // Converting only here means switching units back and forth never alters the stored
            // Celsius value.
            float temperatureFahrenheit = UnitHelper.temperatureToFahrenheit(temperatureCelsius);
            temperatureText = FormatHelper.formatForSampleComboButton(temperatureFahrenheit, temperatureUnitText);
        }

        temperatureLabel.setText(temperatureText);
    }

    protected void init() {
        // Inflating and binding must come first, because updateView() and updateTemperatureLabel()
        // read the bound views.
        initLayout();
        cacheTemperatureUnitText();
        updateView();
        // Starts in the cleared state, so only the placeholder shows until setTemperature() is
        // called.
        clearTemperature();
    }

    private void cacheTemperatureUnitText() {
        if (temperatureUnitCelsius) {
            temperatureUnitText = getResources().getString(R.string.label_celsius);
        } else {
            temperatureUnitText = getResources().getString(R.string.label_fahrenheit);
        }
    }

    protected void initLayout() {
        inflate(getContext(), R.layout.btn_single_sample, this);
        ButterKnife.bind(this);
    }

    private void updateView() {
        // Clickability follows the same flag that shows or hides the sample label below.
        btnSingleSample.setClickable(showSampleButton);

        // When the temperature is hidden, combo mode keeps its space (INVISIBLE) so the layout
        // does not shift, while otherwise it is removed from layout (GONE).
        if (showTemperature) {
            temperatureLabel.setVisibility(View.VISIBLE);
        } else if (comboMode) {
            temperatureLabel.setVisibility(View.INVISIBLE);
        } else {
            temperatureLabel.setVisibility(View.GONE);
        }

        // Show the sample button itself
        if (showSampleButton) {
            sampleLabel.setVisibility(View.VISIBLE);
        } else {
            sampleLabel.setVisibility(View.GONE);
        }
    }

    public void setSingleSampleButtonListener(SingleSampleButtonListener listener) {
        this.listener = listener;
    }

    /* Event handlers */
    @OnClick(R.id.button) public void toggleSampleMode() {
        // Only reports the tap; the view does not change its own state here.
        if (listener != null) {
            listener.singleSampleButtonPressed(sensor);
        }
    }

    /* Properties and types */
    public interface SingleSampleButtonListener {
        void singleSampleButtonPressed(Sensor sensor);
    }
}
