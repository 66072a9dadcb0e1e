package com.telbevex.as62x0.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.utils.FormatHelper;
import com.telbevex.as62x0.utils.UnitHelper;

/**
 * Widget to display a button with two threshold levels. Displays '-.--' when no
 * threshold is set for a threshold, like after application start.
 *
 */
public class AlertThresholdButton extends FrameLayout {

    @BindView(R.id.lowAlertThreshold)
    protected TextView labelLowAlertThreshold;
    @BindView(R.id.highAlertThreshold)
    protected TextView labelHighAlertThreshold;

    private boolean temperatureUnitCelsius = true;
    /**
     * Until a setter runs, both thresholds are 0 and are shown as 0 on the next updateView.
     */
    private float lowAlertThreshold;
    private float highAlertThreshold;

    public AlertThresholdButton(final Context context) {
        super(context);

        init();
    }

    public AlertThresholdButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AlertThresholdButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    /**
     * Initializes the various view attributes
     */
    protected void init() {
        // Layout must come first because clearThresholds writes to the bound labels, which are
        // null before ButterKnife.bind.
        initLayout();
        clearThresholds();
    }

    /**
     * Initializes the view layout
     */
    protected void initLayout() {
        // Inflates into this view itself. The binding must follow, so the @BindView fields point
        // at these children.
        inflate(getContext(), R.layout.btn_alert_thresholds, this);
        // Bind views with butter-knife
        ButterKnife.bind(this);
    }

    /**
     * Shows the "-.--" placeholder with the unit from UnitHelper, not from temperatureUnitCelsius.
     * The stored thresholds are kept, so the next updateView shows them again.
     */
    public void clearThresholds() {
        String temperatureUnit = UnitHelper.getTemperatureUnit(getContext());
        labelHighAlertThreshold.setText("-.-- " + temperatureUnit);
        labelLowAlertThreshold.setText("-.-- " + temperatureUnit);
    }

    public void setTemperatureUnit(boolean celsius) {
        temperatureUnitCelsius = celsius;

        // Update the view with the new temperature unit
        updateView();
    }

    private void updateView() {
        // Only the displayed number is converted. The stored Celsius values never change here.
        if (temperatureUnitCelsius) {
            String unitText = getResources().getString(R.string.label_celsius);
            // Setup the label for low alert threshold
            String lowText = FormatHelper.formatForAlertThresholdView(lowAlertThreshold, unitText);
            labelLowAlertThreshold.setText(lowText);
            // Setup the label for high alert threshold
            String highText = FormatHelper.formatForAlertThresholdView(highAlertThreshold, unitText);
            labelHighAlertThreshold.setText(highText);
        } else {
            String unitText = getContext().getString(R.string.label_fahrenheit);
            // Setup the label for low alert threshold
            String lowText = FormatHelper.formatForAlertThresholdView(UnitHelper.temperatureToFahrenheit(lowAlertThreshold), unitText);
            labelLowAlertThreshold.setText(lowText);
            // Setup the label for high alert threshold
            String highText = FormatHelper.formatForAlertThresholdView(UnitHelper.temperatureToFahrenheit(highAlertThreshold), unitText);
            labelHighAlertThreshold.setText(highText);
        }
    }

    /**
     * Always takes Celsius, whatever unit is currently displayed.
     */
    public void setHighAlertThreshold(float celsius) {
        highAlertThreshold = celsius;

        // Update the view with the new threshold
        updateView();
    }

    public void setLowAlertThreshold(float celsius) {
        lowAlertThreshold = celsius;

        // Update the view with the new threshold
        updateView();
    }

}
