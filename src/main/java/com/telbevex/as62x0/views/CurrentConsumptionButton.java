/*
 * Shows a current consumption level as a text label plus a progress bar, with an option to hide
 * the unit or the value. Constructors that get attributes read three boolean options first and
 * then call init, which inflates and binds the layout, shows the NONE state, sets the bar maximum
 * and applies the gravity. The integer and SampleMode overloads of setCurrent each map their input
 * to a CurrentValue. That value picks a string resource and a bar level of 12 per sample, so 8
 * samples fills the bar at 96. The hide options are applied on every setCurrent call, after the
 * label is set.
 */
package com.telbevex.as62x0.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.SampleMode;

/**
 * Widget to display the current consumption as a label and a progress bar.
 *
 */
public class CurrentConsumptionButton extends FrameLayout {

    /**
     * Container whose gravity updateGravity switches between centered vertically and none.
     */
    @BindView(R.id.holder)
    protected LinearLayout holder;
    @BindView(R.id.currentConsumption)
    protected TextView labelCurrentConsumption;
    @BindView(R.id.progress)
    protected ProgressBar progressBar;

    /**
     * hideUnit is checked before hideValue in setCurrent, so when both are true only the unit is
     * removed.
     */
    private boolean hideUnit = false;
    private boolean hideValue = false;
    /**
     * Stays false for the one-argument constructor, but defaults to true when attributes are read.
     */
    private boolean alignCenterVertical = false;

    public CurrentConsumptionButton(final Context context) {
        super(context);

        init();
    }

    public CurrentConsumptionButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Obtain any custom styled attributes defined for this view
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CurrentConsumptionButton,
                0, 0);
        // The attribute array is recycled in finally even if reading a value throws.
        try {
            // Apply the defined attributes (or the default values in the case they are not defined)
            alignCenterVertical = a.getBoolean(R.styleable.CurrentConsumptionButton_gravity_center_vertical, true);
            hideValue = a.getBoolean(R.styleable.CurrentConsumptionButton_hide_value, false);
            hideUnit = a.getBoolean(R.styleable.CurrentConsumptionButton_hide_unit, false);
        } finally {
            // Ensure the properties are recycled
            a.recycle();
        }

        // Runs after the attributes are read, because init's setCurrent and updateGravity use
        // hideUnit, hideValue and alignCenterVertical.
        init();
    }

    /**
     * Reads the same three attributes, with the same defaults, as the two-argument constructor.
     */
    public CurrentConsumptionButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Obtain any custom styled attributes defined for this view
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CurrentConsumptionButton,
                0, 0);
        try {
            // Apply the defined attributes (or the default values in the case they are not defined)
            alignCenterVertical = a.getBoolean(R.styleable.CurrentConsumptionButton_gravity_center_vertical, true);
            hideValue = a.getBoolean(R.styleable.CurrentConsumptionButton_hide_value, false);
            hideUnit = a.getBoolean(R.styleable.CurrentConsumptionButton_hide_unit, false);
        } finally {
            // Ensure the properties are recycled
            a.recycle();
        }

        init();
    }

    // Convenience method mapping an integer sample count to a current value
    public void setCurrent(int sampleCount) {
        CurrentValue currentEnum;

        // Only counts 1 to 4 get their own state, and every other count falls to SLEEP. So 0, -1
        // and 6 all show the sleep label with bar level 1.
        switch(sampleCount) {
            case 1:
                currentEnum = CurrentValue.SAMPLES_1;
                break;

            case 2:
                currentEnum = CurrentValue.SAMPLES_2;
                break;

            case 3:
                currentEnum = CurrentValue.SAMPLES_3;
                break;

            case 4:
                currentEnum = CurrentValue.SAMPLES_4;
                break;

            default:
                currentEnum = CurrentValue.SLEEP;
        }

        setCurrent(currentEnum);
    }

    public void setCurrent(SampleMode sampleMode) {
        CurrentValue currentEnum;

        // SAMPLE14 shows the SAMPLES_14 label at bar level 3, below the single-sample level of 12.
        switch(sampleMode) {
            case SAMPLE14:
                currentEnum = CurrentValue.SAMPLES_14;
                break;

            case SAMPLE1:
                currentEnum = CurrentValue.SAMPLES_1;
                break;

            case SAMPLE4:
                currentEnum = CurrentValue.SAMPLES_4;
                break;

            case SAMPLE8:
                currentEnum = CurrentValue.SAMPLES_8;
                break;

            case SLEEP:
                currentEnum = CurrentValue.SLEEP;
                break;

            default:
                // Other sample modes leave the display unchanged
                return;
        }

        setCurrent(currentEnum);
    }

    /**
     * Sets the current consumption value to display
     */
    public void setCurrent(CurrentValue currentValue) {
        // Bar levels grow by 12 per sample, so SAMPLES_3 gives 36 and SAMPLES_8 gives 96, the
        // maximum set in init. NONE has no case of its own and takes the default branch, showing
        // the none label at level 0.
        switch (currentValue) {
            case SAMPLES_14:
                labelCurrentConsumption.setText(R.string.button_current_14x);
                progressBar.setProgress(3);
                break;

            case SAMPLES_1:
                labelCurrentConsumption.setText(R.string.button_current_1x);
                progressBar.setProgress(12);
                break;

            case SAMPLES_2:
                labelCurrentConsumption.setText(R.string.button_current_2x);
                progressBar.setProgress(24);
                break;

            case SAMPLES_3:
                labelCurrentConsumption.setText(R.string.button_current_3x);
                progressBar.setProgress(36);
                break;

            case SAMPLES_4:
                labelCurrentConsumption.setText(R.string.button_current_4x);
                progressBar.setProgress(48);
                break;

            case SAMPLES_5:
                labelCurrentConsumption.setText(R.string.button_current_5x);
                progressBar.setProgress(60);
                break;

            case SAMPLES_6:
                labelCurrentConsumption.setText(R.string.button_current_6x);
                progressBar.setProgress(72);
                break;

            case SAMPLES_7:
                labelCurrentConsumption.setText(R.string.button_current_7x);
                progressBar.setProgress(84);
                break;

            case SAMPLES_8:
                labelCurrentConsumption.setText(R.string.button_current_8x);
                progressBar.setProgress(96);
                break;

            case SLEEP:
                labelCurrentConsumption.setText(R.string.button_current_sleep);
                progressBar.setProgress(1);
                break;

            default:
                labelCurrentConsumption.setText(R.string.button_current_none);
                progressBar.setProgress(0);
        }
		// The bar is made visible again on each call before the hide options decide whether to
		// hide it.
		progressBar.setVisibility(VISIBLE);
        // Hide either unit or value
        if (hideUnit) {
            // Remove the string ' µA' from the text
            labelCurrentConsumption.setText(labelCurrentConsumption.getText().toString().replaceAll(" \u00b5A", ""));
            // With the unit hidden, the bar is hidden too, leaving only the numeric text.
            progressBar.setVisibility(INVISIBLE);
        }
        else if (hideValue) {
            // Keeps the text from "µA" onward, so a label ending in " µA" is reduced to "µA".
            String s = labelCurrentConsumption.getText().toString();
            labelCurrentConsumption.setText(s.substring(s.indexOf("µA")));
        }
    }

    /**
     * Applies the new alignment at once rather than waiting for the next layout pass.
     */
    public void setAlignCenterVertical(boolean center) {
        alignCenterVertical = center;

        updateGravity();
    }

    private void updateGravity() {
        if (alignCenterVertical) {
            holder.setGravity(Gravity.CENTER_VERTICAL);
        }
        else {
            holder.setGravity(Gravity.NO_GRAVITY);
        }
    }

    /**
     * Initializes the various view attributes
     */
    protected void init() {
        // Must run first because it binds holder, the label and the bar that the next calls use.
        initLayout();
        setCurrent(CurrentValue.NONE);
        // 96 is the SAMPLES_8 level, so eight samples draw a full bar.
        progressBar.setMax(96);

        updateGravity();

    }

    /**
     * Initializes the view layout
     */
    protected void initLayout() {
        inflate(getContext(), R.layout.btn_current_consumption, this);
        // Bind views with butter-knife
        ButterKnife.bind(this);
    }

    /**
     * Display states that setCurrent turns into a label and a bar level. NONE is the state init
     * shows before any reading arrives.
     */
    public enum CurrentValue {
        NONE,
        SLEEP,
        SAMPLES_14,
        SAMPLES_1,
        SAMPLES_2,
        SAMPLES_3,
        SAMPLES_4,
        SAMPLES_5,
        SAMPLES_6,
        SAMPLES_7,
        SAMPLES_8
    }

}
