/*
 * Shows one sample mode as a value-and-unit label, or as a sleep label, and moves to the next mode
 * on each click. The constructors read the hideUnit and hideValue flags first, because init runs
 * updateView, which depends on them. init inflates the layout, binds the child views through
 * ButterKnife and then draws the current mode. Both setSampleMode and toggleSampleMode redraw
 * through updateView. The listener is told only about clicks, and only after the mode has already
 * changed.
 */
package com.telbevex.as62x0.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.SampleMode;

public class SampleModeButton extends FrameLayout {
    public interface SampleModeButtonListener {
        void sampleModeChanged(SampleMode sampleMode);
    }

    /**
     * Starts at SAMPLE1, so the first updateView has a mode to draw. A first click from here goes
     * to SAMPLE4.
     */
    protected SampleMode sampleMode = SampleMode.SAMPLE1;
    @Nullable protected SampleModeButtonListener listener;

    @BindView(R.id.sampleRateHolder)     protected View sampleRateHolder;
    @BindView(R.id.sampleRateSleep)      protected TextView sampleRateSleep;
    @BindView(R.id.sampleRate)           protected TextView labelSampleRate;
    @BindView(R.id.sampleRateSamples)    protected TextView labelSampleRateSamples;
    @BindView(R.id.sampleRateUnitHolder) protected View sampleRateUnitHolder;
    @BindView(R.id.spacer)               protected View spacer;
    /**
     * Both flags are set only from XML attributes. Their false defaults show both the unit and the
     * value.
     */
    private boolean hideUnit = false;
    private boolean hideValue = false;

    public SampleModeButton(Context context) {
        super(context);
        init();
    }

    public SampleModeButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        
        // Reads attributes declared under the SampleModeComboButton styleable, with no default
        // style attribute or resource.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SampleModeComboButton,
                0, 0);

        try {
            hideUnit = a.getBoolean(R.styleable.SampleModeComboButton_hideUnit, false);
            hideValue = a.getBoolean(R.styleable.SampleModeComboButton_hideValue, false);
        } finally {
            // Recycling in finally returns the typed array even if a read throws.
            a.recycle();
        }

        // Must run after the flags are read, because updateView uses them.
        init();
    }

    public SampleModeButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The flags are read with a default style of 0 here, so defStyleAttr reaches only
        // FrameLayout.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SampleModeComboButton,
                0, 0);

        try {
            hideUnit = a.getBoolean(R.styleable.SampleModeComboButton_hideUnit, false);
            hideValue = a.getBoolean(R.styleable.SampleModeComboButton_hideValue, false);
        } finally {
            a.recycle();
        }

        init();
    }

    protected void init() {
        initLayout();
        updateView();
    }

    protected void initLayout() {
        // Inflating attaches the layout to this view. The bind must come after it, because the
        // bound views exist only once inflation is done.
        inflate(getContext(), R.layout.btn_sample_mode, this);
        ButterKnife.bind(this);
    }

    /**
     * On null the view becomes INVISIBLE, so it still takes up layout space, and the previous mode
     * is kept, so getSampleMode keeps returning it.
     */
    public void setSampleMode(SampleMode sampleMode) {
        if (sampleMode != null) {
            setVisibility(View.VISIBLE);
            this.sampleMode = sampleMode;
            updateView();
        } else {
            setVisibility(View.INVISIBLE);
        }
    }

    public SampleMode getSampleMode() {
        return sampleMode;
    }

    public void setSampleModeButtonListener(@Nullable SampleModeButtonListener listener) {
        this.listener = listener;
    }

    protected void updateView() {
        // The spacer is reset to visible first, because either flag below can hide it. If hideUnit
        // is true, the spacer is GONE whatever hideValue is.
        spacer.setVisibility(View.VISIBLE);

        if (hideUnit) {
            sampleRateUnitHolder.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
        } else {
            sampleRateUnitHolder.setVisibility(View.VISIBLE);
        }

        if (hideValue) {
            labelSampleRate.setVisibility(View.GONE);
            spacer.setVisibility(View.GONE);
        } else {
            labelSampleRate.setVisibility(View.VISIBLE);
        }

        // Each sampling mode shows the value holder and hides the sleep label with INVISIBLE, so
        // the layout size stays the same. Only 1x uses the singular "sample" unit string.
        switch (sampleMode) {
            case SAMPLE14:
                labelSampleRate.setText(R.string.button_sample_mode_14x);
                labelSampleRateSamples.setText(R.string.button_sample_mode_samples);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            case SAMPLE1:
                labelSampleRate.setText(R.string.button_sample_mode_1x);
                labelSampleRateSamples.setText(R.string.button_sample_mode_sample);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            case SAMPLE4:
                labelSampleRate.setText(R.string.button_sample_mode_4x);
                labelSampleRateSamples.setText(R.string.button_sample_mode_samples);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            case SAMPLE8:
                labelSampleRate.setText(R.string.button_sample_mode_8x);
                labelSampleRateSamples.setText(R.string.button_sample_mode_samples);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            // SLEEP, and any constant not listed above, hides the value holder and leaves the
            // label texts as they were.
            default:
                // Sleep
                sampleRateHolder.setVisibility(View.INVISIBLE);
                sampleRateSleep.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Cycles SAMPLE14, SAMPLE1, SAMPLE4, SAMPLE8, SLEEP and back to SAMPLE14. Any other mode jumps
     * to SAMPLE14.
     */
    @OnClick(R.id.button)
    public void toggleSampleMode() {
        if (sampleMode == SampleMode.SAMPLE14) {
            setSampleMode(SampleMode.SAMPLE1);
        } else if (sampleMode == SampleMode.SAMPLE1) {
            setSampleMode(SampleMode.SAMPLE4);
        } else if (sampleMode == SampleMode.SAMPLE4) {
            setSampleMode(SampleMode.SAMPLE8);
        } else if (sampleMode == SampleMode.SAMPLE8) {
            setSampleMode(SampleMode.SLEEP);
        } else {
            setSampleMode(SampleMode.SAMPLE14);
        }
        // Runs after setSampleMode, so the listener gets the new mode. Calling setSampleMode from
        // code does not notify the listener.
        if (listener != null) {
            listener.sampleModeChanged(sampleMode);
        }
    }
}
