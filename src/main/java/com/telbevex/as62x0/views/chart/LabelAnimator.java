/*
 * Animates one chart temperature label vertically: the animator listens to itself, runs a linear 0
 * to 1 fraction, and on each frame sets the label's yPos between a stored start and end, then asks
 * the ChartView to refresh its labels. animateLabel() is the entry point; it records the target
 * and starts only when the label or end position changes. The chart is held through a weak
 * reference, and each callback skips its work once it is gone.
 */
package com.telbevex.as62x0.views.chart;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import java.lang.ref.WeakReference;

public class LabelAnimator
        extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener {
    private static final String TAG = "LabelAnimator";
    private boolean animationInProgress;
    private int runningCounter;
    private LiveTileView.TemperatureLabel tempLabel;
    private float yEndState;
    private float yStartState;
    private boolean mHasPendingUpdates;
    private WeakReference<ChartView> mChartViewWeakReference;

    public LabelAnimator(ChartView chartView) {
        addUpdateListener(this);
        addListener(this);
        // The animated value is only a progress fraction; the real y range sits in yStartState and
        // yEndState, so the animator can be retargeted without new float values.
        setFloatValues(0.0f, 1.0f);
        setInterpolator(new LinearInterpolator());
        mChartViewWeakReference = new WeakReference<>(chartView);
    }

    private boolean setupAnimation(LiveTileView.TemperatureLabel temperatureLabel, float yStart, float yEnd) {
        // The same label already heading to the same end point is ignored, so repeated requests do
        // not restart it from yStart.
        if (temperatureLabel.equals(this.tempLabel) && this.yEndState == yEnd) {
            return false;
        }
        this.tempLabel = temperatureLabel;
        this.yStartState = yStart;
        this.yEndState = yEnd;
        // The new state is stored even when no movement is needed; a request from 30 to 30 records
        // it but returns false.
        return yStart != yEnd;
    }

    public float getYEndState() {
        return this.yEndState;
    }

    public LiveTileView.TemperatureLabel getTemperatureLabel() {
        return this.tempLabel;
    }

    public void animateLabel(LiveTileView.TemperatureLabel temperatureLabel, float yStart, float yEnd) {
        ChartView chartView = mChartViewWeakReference.get();
        if (chartView != null) {
            // This flag also decides whether onAnimationUpdate() moves the label. A request that
            // changes nothing leaves a running animation moving.
            if (setupAnimation(temperatureLabel, yStart, yEnd)) {
                mHasPendingUpdates = true;
                start();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        ChartView chartView = mChartViewWeakReference.get();
        if (chartView != null) {
            float fraction = (Float) valueAnimator.getAnimatedValue();
            if (mHasPendingUpdates) {
                // Linear interpolation: start 100, end 40 and fraction 0.5 give yPos 70.
                tempLabel.yPos = yStartState + ((yEndState - yStartState) * fraction);
                chartView.refreshLabels();
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animator) {
        this.runningCounter++;
        this.animationInProgress = true;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.runningCounter--;
        this.animationInProgress = false;
        ChartView chartView = mChartViewWeakReference.get();
        if (chartView != null) {
            // One more refresh so the chart draws the label at its final position.
            chartView.refreshLabels();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // Cancelling takes the same path as a normal end.
        onAnimationEnd(animator);
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
