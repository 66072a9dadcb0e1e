package com.telbevex.as62x0.views.chart;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import androidx.annotation.Nullable;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.data.Temperature;
import com.telbevex.as62x0.data.TemperatureDataSource;
import com.telbevex.as62x0.enums.Sensor;

import java.util.List;

/**
 * Container of the live chart. It holds the LiveTileView that draws, owns the scroll offsets and
 * the visible ranges, turns drags, flings and pinches into them and, while tracking, keeps the
 * newest data in view.
 */
public class ChartView extends FrameLayout {

    /**
     * Which sensors the chart shows: all three, or a single one.
     */
    public enum Mode {
        COMPARISON, SENSOR_1, SENSOR_2, SENSOR_3
    }

    /**
     * Receives the temperatures that the chart labels show.
     */
    public interface ChartViewListener {
        void updateTemperature(Sensor sensor, float temperature);

        void clearTemperature(Sensor sensor);
    }

    // limits
    private float MIN_TIME_RANGE;
    private float MIN_TEMP_RANGE;
    private float MIN_SENSOR_TEMP;
    private float MAX_SENSOR_TEMP;

    /**
     * Visible duration in seconds and visible temperature range in °C, the units of
     * LiveTileView.onRangeChanged.
     */
    private float timeRange;
    private float tempRange;

    /**
     * Scroll offsets in pixels as LiveTileView maps them: offsetX is the time at the right edge
     * (seconds after the data source start) in pixels, offsetY is how far the top edge lies below
     * MAX_SENSOR_TEMP. Neither is ever negative.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * The offsets the tile view last computed its spans for. -1 makes the next push recompute
     * them, which a new size or range needs.
     */
    private int tileOffsetX = -1;
    private int tileOffsetY = -1;

    private boolean tracking = true;
    private Mode mode = Mode.COMPARISON;
    private TemperatureDataSource dataSource;

    private LiveTileView tileView;
    private OverScroller scroller;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling.
            scroller.forceFinished(true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scaleGestureDetector.isInProgress()) {
                return false;
            }
            // The content follows the finger, so dragging to the right goes back in time.
            setTracking(false);
            offsetX += Math.round(distanceX);
            offsetY += Math.round(distanceY);
            updateChart();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            setTracking(false);
            scroller.fling(offsetX, offsetY, -Math.round(velocityX), -Math.round(velocityY),
                    minOffsetX(), maxOffsetX(), 0, maxOffsetY());
            postInvalidateOnAnimation();
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Labels ease towards their places and would trail the curves while the scale
            // changes, so they stay hidden until the pinch ends.
            tileView.setHideLabelsTemporarily();
            tileView.setUpdateLabels(false);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Spreading the fingers zooms in: both ranges shrink by the factor, down to their
            // minimums.
            float newTimeRange = Math.max(MIN_TIME_RANGE, timeRange / detector.getScaleFactor());
            float newTempRange = Math.max(MIN_TEMP_RANGE, tempRange / detector.getScaleFactor());
            // The time and temperature under the focus stay there. Example: halving the time
            // range doubles the focus's distance in pixels from the data source start.
            int width = tileView.getWidth();
            int focusX = Math.round(detector.getFocusX());
            int focusY = Math.round(detector.getFocusY());
            offsetX = FloatMathHelper.unscale(offsetX + focusX - width, newTimeRange / timeRange) + width - focusX;
            offsetY = FloatMathHelper.unscale(offsetY + focusY, newTempRange / tempRange) - focusY;
            setRanges(newTimeRange, newTempRange);
            updateChart();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            tileView.setUpdateLabels(true);
            updateChart();
        }
    };

    public ChartView(Context context) {
        super(context);
        init(context);
    }

    public ChartView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChartView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Creates the tile view and starts with the default ranges, tracking.
     *
     * @param context the context
     */
    private void init(Context context) {
        Resources res = context.getResources();

        // Resource integers hold times in milliseconds and temperatures in hundredths of a degree.
        MIN_TIME_RANGE = res.getInteger(R.integer.chart_view_min_time_range) / 1000.0f;
        MIN_TEMP_RANGE = res.getInteger(R.integer.chart_view_min_temperature_range) / 100.0f;
        MIN_SENSOR_TEMP = res.getInteger(R.integer.sensor_min_temperature) / 100.0f;
        MAX_SENSOR_TEMP = res.getInteger(R.integer.sensor_max_temperature) / 100.0f;

        tileView = new LiveTileView(context);
        tileView.initAnimators(this);
        addView(tileView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setRanges(res.getInteger(R.integer.chart_view_default_time_range) / 1000.0f,
                res.getInteger(R.integer.chart_view_default_temperature_range) / 100.0f);
        setTracking(true);

        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public void setChartViewListener(ChartViewListener chartViewListener) {
        tileView.setChartViewListener(chartViewListener);
    }

    /**
     * Shows the given data source from its newest data on, tracking it.
     *
     * @param dataSource the data source
     */
    public void setDataSource(TemperatureDataSource dataSource) {
        this.dataSource = dataSource;
        tileView.setDataSource(dataSource);
        startTracking();
    }

    /**
     * Sets the mode; while tracking, the newest sample of the shown sensors is brought into view.
     *
     * @param mode the mode to set
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        tileView.setMode(mode);
        updateChart();
    }

    public void setTemperatureUnitCelsius(boolean celsius) {
        tileView.setTemperatureUnitCelsius(celsius);
    }

    public void setAlertEnabled(boolean alertEnabled) {
        tileView.setAlertEnabled(alertEnabled);
    }

    public void setHighAlertThreshold(float highAlertThreshold) {
        tileView.setHighAlertThreshold(highAlertThreshold);
    }

    public void setLowAlertThreshold(float lowAlertThreshold) {
        tileView.setLowAlertThreshold(lowAlertThreshold);
    }

    public void setAlertActive(boolean alert, Sensor sensor) {
        tileView.setAlertActive(alert, sensor);
    }

    /**
     * Turns tracking back on and returns to the newest data.
     */
    public void trackPressed() {
        startTracking();
    }

    /**
     * Called every refresh interval: follows the newest data while tracking, updates the labels
     * and redraws.
     */
    public void refreshChart() {
        updateChart();
    }

    /**
     * Shows the end of a replayed recording. The fragments leave a replay's stop time at its last
     * sample, so tracking ends there, and a drag scrolls back through the recording.
     */
    public void watchReplay() {
        startTracking();
    }

    /**
     * Redraws while a label moves.
     */
    public void refreshLabels() {
        tileView.invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            // The tile view has just got the size from which it maps offsets to spans.
            tileOffsetX = -1;
            tileOffsetY = -1;
            updateChart();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, so a drag goes on smoothly after a pinch; onScroll
        // ignores the moves of the pinch itself.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            offsetX = scroller.getCurrX();
            offsetY = scroller.getCurrY();
            updateChart();
            postInvalidateOnAnimation();
        }
    }

    private void setTracking(boolean tracking) {
        this.tracking = tracking;
        tileView.setTracking(tracking);
    }

    private void startTracking() {
        scroller.forceFinished(true);
        setTracking(true);
        updateChart();
    }

    /**
     * Sets both ranges and passes them on to the tile view.
     *
     * @param timeRange the time range in seconds
     * @param tempRange the temperature range in °C
     */
    private void setRanges(float timeRange, float tempRange) {
        this.timeRange = timeRange;
        this.tempRange = tempRange;
        tileView.onRangeChanged(timeRange, tempRange);
        // The same offsets now stand for other times and temperatures.
        tileOffsetX = -1;
        tileOffsetY = -1;
    }

    /**
     * Follows the newest data while tracking, passes the offsets on, updates the labels and
     * redraws. Before the first layout there is nothing to map; onLayout calls it again.
     */
    private void updateChart() {
        if ((tileView.getWidth() == 0) || (tileView.getHeight() == 0)) {
            return;
        }
        if (tracking && (dataSource != null)) {
            followNewest();
        }
        // Offsets are clamped to the data: from the data source start at the left edge to the
        // newest data at the right edge, and between the sensor's temperature limits.
        offsetX = Math.max(minOffsetX(), Math.min(offsetX, maxOffsetX()));
        offsetY = Math.max(0, Math.min(offsetY, maxOffsetY()));
        tileView.onOffsetChanged(offsetX, offsetY, tileOffsetX, tileOffsetY);
        tileOffsetX = offsetX;
        tileOffsetY = offsetY;
        tileView.updateLabels();
        tileView.invalidate();
    }

    /**
     * Puts the data source's stop time at the right edge: the current time while live (the
     * fragments advance it before each refresh), the last sample in a replay. The newest sample
     * of the shown sensors is moved to the middle when it lies above or below the view.
     */
    private void followNewest() {
        offsetX = maxOffsetX();
        Temperature newest = newestTemperature();
        if (newest != null) {
            int height = tileView.getHeight();
            int y = FloatMathHelper.scale(height, (MAX_SENSOR_TEMP - newest.temperature) / tempRange);
            if ((y < offsetY) || (y > offsetY + height)) {
                offsetY = y - height / 2;
            }
        }
    }

    private Temperature newestTemperature() {
        List<Temperature> dataList;
        switch (mode) {
            case SENSOR_1:
                dataList = dataSource.getDataList(Sensor.SENSOR1);
                break;
            case SENSOR_2:
                dataList = dataSource.getDataList(Sensor.SENSOR2);
                break;
            case SENSOR_3:
                dataList = dataSource.getDataList(Sensor.SENSOR3);
                break;
            default:
                return dataSource.getLastTemperature();
        }
        if (dataList.size() > 0) {
            return dataList.get(dataList.size() - 1);
        }
        return null;
    }

    /**
     * The offset that puts the data source's stop time at the right edge, e.g. 90 s of data in a
     * 60 s range over 1000 px gives 1500.
     */
    private int maxOffsetX() {
        if (dataSource == null) {
            return 0;
        }
        return FloatMathHelper.scale(tileView.getWidth(), dataSource.getTimeRangeAsFloat() / timeRange);
    }

    /**
     * The offset that puts the data source start at the left edge, unless all data fits in view.
     */
    private int minOffsetX() {
        return Math.min(tileView.getWidth(), maxOffsetX());
    }

    /**
     * The offset that puts MIN_SENSOR_TEMP at the bottom edge.
     */
    private int maxOffsetY() {
        int height = tileView.getHeight();
        return Math.max(0, FloatMathHelper.scale(height, (MAX_SENSOR_TEMP - MIN_SENSOR_TEMP) / tempRange) - height);
    }
}
