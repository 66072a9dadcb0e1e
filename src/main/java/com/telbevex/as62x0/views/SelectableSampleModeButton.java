/*
 * Shows one fixed sample mode, with a checked state that paints buttonHolder in the sensor color
 * and leaves it transparent otherwise. The mode, color and checked state come from XML attributes
 * or from the setters, and every setter redraws through updateView. A click sets checked to true
 * and reports the current mode. Nothing here changes the mode on a click, and the view is
 * unchecked only through setChecked.
 */
package com.telbevex.as62x0.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.SampleMode;

public class SelectableSampleModeButton extends FrameLayout {
    public interface SelectableSampleModeButtonListener {
        void sampleModeChanged(SampleMode sampleMode);
    }

    /**
     * Stays SAMPLE1 when the XML gives no mode or gives a name that does not match a constant.
     */
    private SampleMode sampleMode = SampleMode.SAMPLE1;
    @Nullable private SelectableSampleModeButtonListener listener;
    /**
     * 0 means "not given", and init replaces it with colorAmsBlue. A value of 0 passed later
     * through setSensorColor is kept, and a color int of 0 is fully transparent.
     */
    private int sensorColor = 0;
    private boolean checked = false;

    @BindView(R.id.buttonHolder)         protected View buttonHolder;
    @BindView(R.id.sampleRateHolder)     protected View sampleRateHolder;
    @BindView(R.id.sampleRateSleep)      protected TextView sampleRateSleep;
    @BindView(R.id.sampleRate)           protected TextView labelSampleRate;
    @BindView(R.id.sampleRateSamples)    protected TextView sampleRateSamples;

    public SelectableSampleModeButton(Context context) {
        super(context);
        init();
    }

    public SelectableSampleModeButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SelectableSampleModeButton,
                0, 0);

        try {
            // valueOf needs an exact, case-sensitive constant name. An unknown name throws
            // IllegalArgumentException and falls back to SAMPLE1.
            String sampleModeName = a.getString(R.styleable.SelectableSampleModeButton_sampleMode);
            if (sampleModeName != null) {
                try {
                    sampleMode = SampleMode.valueOf(sampleModeName);
                } catch (IllegalArgumentException e) {
                    sampleMode = SampleMode.SAMPLE1;
                }
            }

            // The default of 0 lets init tell that no color attribute was set.
            sensorColor = a.getColor(R.styleable.SelectableSampleModeButton_sensorColor, 0);
            checked = a.getBoolean(R.styleable.SelectableSampleModeButton_checked, false);

        } finally {
            a.recycle();
        }

        init();
    }

    public SelectableSampleModeButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SelectableSampleModeButton,
                0, 0);

        try {
            String sampleModeName = a.getString(R.styleable.SelectableSampleModeButton_sampleMode);
            if (sampleModeName != null) {
                try {
                    sampleMode = SampleMode.valueOf(sampleModeName);
                } catch (IllegalArgumentException e) {
                    sampleMode = SampleMode.SAMPLE1;
                }
            }

            sensorColor = a.getColor(R.styleable.SelectableSampleModeButton_sensorColor, 0);
            checked = a.getBoolean(R.styleable.SelectableSampleModeButton_checked, false);

        } finally {
            a.recycle();
        }

        init();
    }

    protected void init() {
        // The color is resolved before initLayout and the first updateView, so the first checked
        // draw already uses a real color.
        if (sensorColor == 0) {
            sensorColor = ContextCompat.getColor(getContext(), R.color.colorAmsBlue);
        }

        initLayout();
        updateView();
    }

    protected void initLayout() {
        // Binding must follow inflation, because updateView writes to the bound views.
        inflate(getContext(), R.layout.btn_selectable_sample_mode, this);
        ButterKnife.bind(this);
    }

    public void setSensorColor(@ColorInt int sensorColor) {
        this.sensorColor = sensorColor;
        updateView();
    }

    /**
     * Unlike the other buttons, null is stored here as is, and the enum switch in updateView then
     * throws NullPointerException.
     */
    public void setSampleMode(SampleMode sampleMode) {
        this.sampleMode = sampleMode;
        updateView();
    }

    public SampleMode getSampleMode() {
        return sampleMode;
    }

    public void setSelectableSampleModeButtonListener(@Nullable SelectableSampleModeButtonListener listener) {
        this.listener = listener;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        updateView();
    }

    protected void updateView() {
        // Uses the same labels and visibility rules as SampleModeButton. SLEEP, and any constant
        // not listed, shows only the sleep label.
        switch (sampleMode) {
            case SAMPLE14:
                labelSampleRate.setText(R.string.button_sample_mode_14x);
                sampleRateSamples.setText(R.string.button_sample_mode_samples);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            case SAMPLE1:
                labelSampleRate.setText(R.string.button_sample_mode_1x);
                sampleRateSamples.setText(R.string.button_sample_mode_sample);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            case SAMPLE4:
                labelSampleRate.setText(R.string.button_sample_mode_4x);
                sampleRateSamples.setText(R.string.button_sample_mode_samples);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            case SAMPLE8:
                labelSampleRate.setText(R.string.button_sample_mode_8x);
                sampleRateSamples.setText(R.string.button_sample_mode_samples);
                sampleRateHolder.setVisibility(View.VISIBLE);
                sampleRateSleep.setVisibility(View.INVISIBLE);
                break;
            default:
                sampleRateHolder.setVisibility(View.INVISIBLE);
                sampleRateSleep.setVisibility(View.VISIBLE);
                break;
        }

        // Only the background shows the checked state. For example, setChecked(false) turns
        // buttonHolder transparent.
        if (checked) {
            buttonHolder.setBackgroundColor(sensorColor);
        } else {
            buttonHolder.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @OnClick(R.id.button)
    public void sampleModeClicked() {
        // Always sets checked, even if it was already set, and reports the same, unchanged mode on
        // every click.
        this.checked = true;
        updateView();

        if (listener != null) {
            listener.sampleModeChanged(sampleMode);
        }
    }
}
