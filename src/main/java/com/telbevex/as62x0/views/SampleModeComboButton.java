/*
 * Shows the sample mode as rate text, with an optional current-consumption label and a progress
 * bar, and moves to the next mode on each click. The constructors read showCurrentConsumption and
 * centerSampleRateHorizontally before init. init inflates the layout, binds the views, sets the
 * progress maximum to 96 and then draws the view. updateView picks the rate text and calls
 * setCurrent(CurrentValue), which writes the consumption label and the bar level. Outside callers
 * can also call setCurrent directly, and their value stays until the next updateView overwrites
 * it.
 */
package com.telbevex.as62x0.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.enums.SampleMode;

public class SampleModeComboButton extends FrameLayout {
    public interface SampleModeButtonListener {
        void sampleModeChanged(SampleMode sampleMode);
    }

    /**
     * Starts at SAMPLE1, so the first draw shows the 1-per-second text and level 12 of 96.
     */
    protected SampleMode sampleMode = SampleMode.SAMPLE1;
    @Nullable protected SampleModeButtonListener listener;

    @BindView(R.id.sampleRate)           protected TextView labelSampleRate;
    @BindView(R.id.currentConsumption)   protected TextView labelCurrentConsumption;
    @BindView(R.id.progress)             protected ProgressBar progressBar;
    /**
     * Defaults to true, so the consumption label and bar are shown unless an XML attribute turns
     * them off.
     */
    private boolean showCurrentConsumption = true;
    private boolean centerSampleRateHorizontally = false;

    public SampleModeComboButton(Context context) {
        super(context);
        init();
    }

    public SampleModeComboButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SampleModeComboButton,
                0, 0);

        try {
            // These read from the same styleable as SampleModeButton, but different attributes.
            showCurrentConsumption = a.getBoolean(R.styleable.SampleModeComboButton_showCurrentConsumption, true);
            centerSampleRateHorizontally = a.getBoolean(R.styleable.SampleModeComboButton_centerSampleRateHorizontally, false);
        } finally {
            a.recycle();
        }

        init();
    }

    public SampleModeComboButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.SampleModeComboButton,
                0, 0);

        try {
            showCurrentConsumption = a.getBoolean(R.styleable.SampleModeComboButton_showCurrentConsumption, true);
            centerSampleRateHorizontally = a.getBoolean(R.styleable.SampleModeComboButton_centerSampleRateHorizontally, false);
        } finally {
            a.recycle();
        }

        init();
    }

    /**
     * Consumption levels used by setCurrent. The enum is package-private, so callers outside this
     * package can only use the int overload.
     */
    enum CurrentValue {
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

    /**
     * Maps 1 to 4 onto SAMPLES_1 to SAMPLES_4. Any other value shows SLEEP, including 0, negative
     * numbers, 8 and 14. For example, 3 gives SAMPLES_3, which sets progress 36.
     */
    public void setCurrent(int samplesPerSecond) {
        switch (samplesPerSecond) {
            case 1:
                setCurrent(CurrentValue.SAMPLES_1);
                break;
            case 2:
                setCurrent(CurrentValue.SAMPLES_2);
                break;
            case 3:
                setCurrent(CurrentValue.SAMPLES_3);
                break;
            case 4:
                setCurrent(CurrentValue.SAMPLES_4);
                break;
            default:
                setCurrent(CurrentValue.SLEEP);
        }
    }

    /**
     * Each sample step adds 12, so SAMPLES_n for n from 1 to 8 sets 12×n out of the maximum of 96,
     * and SAMPLES_8 fills the bar. SAMPLES_14 sets 3, SLEEP sets 1 and NONE sets 0. A null
     * argument makes the enum switch throw NullPointerException.
     */
    public void setCurrent(CurrentValue currentValue) {
        switch (currentValue) {
            case SAMPLES_8:
                labelCurrentConsumption.setText(R.string.button_current_8x);
                progressBar.setProgress(96);
                break;
            case SAMPLES_7:
                labelCurrentConsumption.setText(R.string.button_current_7x);
                progressBar.setProgress(84);
                break;
            case SAMPLES_6:
                labelCurrentConsumption.setText(R.string.button_current_6x);
                progressBar.setProgress(72);
                break;
            case SAMPLES_5:
                labelCurrentConsumption.setText(R.string.button_current_5x);
                progressBar.setProgress(60);
                break;
            case SAMPLES_4:
                labelCurrentConsumption.setText(R.string.button_current_4x);
                progressBar.setProgress(48);
                break;
            case SAMPLES_3:
                labelCurrentConsumption.setText(R.string.button_current_3x);
                progressBar.setProgress(36);
                break;
            case SAMPLES_2:
                labelCurrentConsumption.setText(R.string.button_current_2x);
                progressBar.setProgress(24);
                break;
            case SAMPLES_1:
                labelCurrentConsumption.setText(R.string.button_current_1x);
                progressBar.setProgress(12);
                break;
            case SAMPLES_14:
                labelCurrentConsumption.setText(R.string.button_current_14x);
                progressBar.setProgress(3);
                break;
            case SLEEP:
                labelCurrentConsumption.setText(R.string.button_current_sleep);
                progressBar.setProgress(1);
                break;
            // NONE shares its branch with default, which shows the "none" text and an empty bar.
            case NONE:
            default:
                labelCurrentConsumption.setText(R.string.button_current_none);
                progressBar.setProgress(0);
                break;
        }
    }

    protected void init() {
        initLayout();
        // Set before the first updateView, so the first setProgress is measured against 96 and not
        // the bar's own default maximum.
        progressBar.setMax(96);
        updateView();
    }

    protected void initLayout() {
        inflate(getContext(), R.layout.btn_sample_mode_combo, this);
        ButterKnife.bind(this);
    }

    /**
     * Redraws straight away, so the new gravity shows without waiting for a mode change.
     */
    public void setCenterSampleRateHorizontally(boolean centerHorizontally) {
        centerSampleRateHorizontally = centerHorizontally;
        updateView();
    }

    /**
     * On null the view becomes INVISIBLE and keeps its previous mode, the same as
     * SampleModeButton.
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
        // Visibility is applied again on every draw, so the flag takes effect from the first
        // updateView in init.
        if (showCurrentConsumption) {
            labelCurrentConsumption.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            labelCurrentConsumption.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }

        // Clears the sleep icon left by an earlier SLEEP draw. Without this, the icon would stay
        // after moving to a sampling mode.
        labelSampleRate.setCompoundDrawables(null, null, null, null);

        switch (sampleMode) {
            case SAMPLE14:
                labelSampleRate.setText(R.string.button_sample_mode_14_per_sec);
                labelCurrentConsumption.setText(R.string.button_current_14x);
                setCurrent(CurrentValue.SAMPLES_14);
                break;
            case SAMPLE1:
                labelSampleRate.setText(R.string.button_sample_mode_1_per_sec);
                labelCurrentConsumption.setText(R.string.button_current_1x);
                setCurrent(CurrentValue.SAMPLES_1);
                break;
            case SAMPLE4:
                labelSampleRate.setText(R.string.button_sample_mode_4_per_sec);
                labelCurrentConsumption.setText(R.string.button_current_4x);
                setCurrent(CurrentValue.SAMPLES_4);
                break;
            case SAMPLE8:
                labelSampleRate.setText(R.string.button_sample_mode_8_per_sec);
                labelCurrentConsumption.setText(R.string.button_current_8x);
                setCurrent(CurrentValue.SAMPLES_8);
                break;
            // SLEEP, and any constant not listed above, puts the sleep icon at the end of the
            // label at its own size and shows the sleep consumption level.
            default:
                // Sleep
                Drawable sleepDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_sleep_small_white, null);
                labelSampleRate.setCompoundDrawablesWithIntrinsicBounds(null, null, sleepDrawable, null);
                labelSampleRate.setText(R.string.button_sample_mode_sleep);
                setCurrent(CurrentValue.SLEEP);
                break;
        }

        // Gravity is applied after the text on each draw, so it holds whichever mode is shown.
        if (centerSampleRateHorizontally) {
            labelSampleRate.setGravity(Gravity.CENTER);
        } else {
            labelSampleRate.setGravity(Gravity.NO_GRAVITY);
        }
    }


    /**
     * Uses the same cycle as SampleModeButton: SAMPLE14, SAMPLE1, SAMPLE4, SAMPLE8, SLEEP and back
     * to SAMPLE14. The listener is told after the change and gets the new mode.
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
        if (listener != null) {
            listener.sampleModeChanged(sampleMode);
        }
    }
}
