package com.telbevex.as62x0.views.chart;

import static android.graphics.Paint.ANTI_ALIAS_FLAG;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.data.Temperature;
import com.telbevex.as62x0.data.TemperatureDataSource;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.utils.FormatHelper;
import com.telbevex.as62x0.utils.UnitHelper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Scrollable live chart of up to three sensors. x is time relative to the data source start and y
 * is temperature, with MAX_SENSOR_TEMP at the top. Ranges and scroll offsets arrive through
 * onRangeChanged and onOffsetChanged.
 */
public class LiveTileView extends View {

    private static final String TAG = "LiveTileView";

    // limits
    private float MIN_TEMP_RANGE;
    private float MIN_TIME_RANGE;
    private float MIN_SENSOR_TEMP;
    private float MAX_SENSOR_TEMP;

    // paints
    private Paint TEMP_AXIS_PAINT;
    private Paint TEMP_AXIS_TEXT_PAINT;
    private Paint TIME_AXIS_PAINT;
    private Paint TIME_AXIS_LEGEND_PAINT;
    private Paint TIME_AXIS_LEGEND_TEXT_PAINT;
    private Paint DATA_LINE_1_PAINT;
    private Paint DATA_LINE_2_PAINT;
    private Paint DATA_LINE_3_PAINT;
    private Paint ALERT_THRESHOLD_PAINT;
    private Paint ALERT_BACKGROUND_PAINT;
    private Paint LABEL_POINTER_1_PAINT;
    private Paint LABEL_POINTER_2_PAINT;
    private Paint LABEL_POINTER_3_PAINT;
    private Paint LABEL_TEXT_PAINT;

    // bitmaps
    private Bitmap labelAlertBitmap;
    private RectF labelAlertBitmapRect = new RectF();

    // various constants
    private DecimalFormat TIME_AXIS_DECIMAL_FORMAT;
    private DecimalFormat TEMP_AXIS_DECIMAL_FORMAT;
    private float DEFAULT_TIME_RANGE;
    private float TIME_AXIS_HEIGHT_SMALL;
    private float TIME_AXIS_HEIGHT_LARGE;
    private float TIME_AXIS_WIDTH;
    private float TIME_AXIS_LEGEND_OFFSET_X;
    private float TIME_AXIS_LEGEND_OFFSET_Y;
    private float TEMP_AXIS_LEGEND_OFFSET_X;
    private float TEMP_AXIS_LEGEND_OFFSET_Y;
    private float DATA_POINT_RADIUS;
    private float DATA_LINE_WIDTH;
    private float LABEL_MARGIN_END;
    private float LABEL_MARGIN_VERTICAL;
    private float LABEL_PADDING_HORIZONTAL;
    private float LABEL_OFFSET_TOP;
    private float LABEL_OFFSET_BOTTOM;
    private float LABEL_LINE_WIDTH;
    private float LABEL_WIDTH;
    private float LABEL_HEIGHT;
    private float ALERT_THRESHOLD_STROKE_NORMAL;
    private float ALERT_THRESHOLD_STROKE_THICK;



    // view state
    private ChartView.Mode mode;

    /**
     * Scroll offsets in pixels, set by onOffsetChanged.
     */
    private int offsetX = 0;
    private int offsetY = 0;

    /**
     * Bounds, range and visible span in the display unit.
     */
    private float effectiveTempMin;
    private float effectiveTempMax;
    private float effectiveTempRange;
    private float effectiveTempBegin;
    private float effectiveTempEnd;
    /**
     * Celsius range, which drives heightScale.
     */
    private float tempRange;

    /**
     * Visible duration in seconds. timeBegin and timeEnd are seconds relative to the data source
     * start.
     */
    private float timeRange;
    private float timeBegin;
    private float timeEnd;

    private float widthScale;   // scale factor time to pixel
    private float heightScale;  // scale factor temperature to pixel

    private float labelOffsetLeft;
    private float labelOffsetMax;
    private float labelOffsetMin;

    private float timeAxisFactor;
    private int timeAxisRepeat;
    private float tempAxisFactor;  // axis temp pixel factor, displays a line for each x multiples of the temp factor

    private float MIN_TEMP_FACTOR;
    private float MIN_TIME_FACTOR;

    /**
     * Sample stride when drawing. It must be at least 1.
     */
    private int stepSize = 1;
    private boolean alertEnabled = false;
    private boolean alertActive1 = false;
    private boolean alertActive2 = false;
    private boolean alertActive3 = false;
    private int alertThresholdAlpha;
    private boolean temperatureUnitCelsius = true;
    private String temperatureUnitString = "°C";
    private String timeAxisLegendText = "";
    private float timeAxisLegendTextWidth;
    private float highAlertThreshold;
    private float lowAlertThreshold;

    /**
     * Reused points so drawing allocates nothing per sample.
     */
    private PointF lastPoint = new PointF();
    private PointF dataPoint = new PointF();

    // labels
    private TemperatureLabel tempLabel1 = new TemperatureLabel(Sensor.SENSOR1);
    private TemperatureLabel tempLabel2 = new TemperatureLabel(Sensor.SENSOR2);
    private TemperatureLabel tempLabel3 = new TemperatureLabel(Sensor.SENSOR3);
    private ArrayList<TemperatureLabel> labelList = new ArrayList<>();
    private BlinkAnimator alertAnimator;
    private Rect labelBounds = new Rect();
    private boolean updateLabels = true;
    private boolean animateLabels = true;
    private boolean showLabels = true;
    private float labelAnimationDurationSec = 0.5f;  // animation duration for moving labels

    // animators
    private LabelAnimator label1Animator;
    private LabelAnimator label2Animator;
    private LabelAnimator label3Animator;
    /**
     * Wall-clock time of the last finished onDraw, used by the label animation.
     */
    private long lastDrawCall = 0;

    private boolean tracking = false;
    /**
     * Sorts by descending temperature, so the warmest label comes first. Only labels that have a
     * temperature are ever sorted.
     */
    private Comparator<TemperatureLabel> labelComparator = (o1, o2) -> Float.compare(o2.temp.temperature, o1.temp.temperature);


    // other
    private TemperatureDataSource dataSource;
    public ChartView.ChartViewListener chartViewListener;
    private long ALERT_BLINK_INTERVAL;

    // debug and profiling
    private int drawCount = 0;
    private long drawTime = 0;
    private int drawCircles = 0;
    private int drawLines = 0;
    private long lastDrawn = 0;

    public LiveTileView(Context context) {
        super(context);
        init(context);
    }

    public LiveTileView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LiveTileView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    public void initAnimators(ChartView chartView) {
        label1Animator = new LabelAnimator(chartView);
        label2Animator = new LabelAnimator(chartView);
        label3Animator = new LabelAnimator(chartView);
    }

    public void setUpdateLabels(boolean update) {
        this.updateLabels = update;
    }

    public void setAnimateLabels(boolean animate) {
        this.animateLabels = animate;
    }

    /**
     * Switches the unit of temperature between Celsius and Fahrenheit.
     *
     * @param celsius display temperature unit in °C
     */
    public void setTemperatureUnitCelsius(boolean celsius) {
        this.temperatureUnitCelsius = celsius;
        // The effective bounds must change before updateTempSpan reads them. Labels are then
        // rebuilt with the new unit string, and the axis spacing is chosen from the new effective
        // range.
        if (celsius) {
            effectiveTempMin = MIN_SENSOR_TEMP;
            effectiveTempMax = MAX_SENSOR_TEMP;
            effectiveTempRange = tempRange;
            temperatureUnitString = getResources().getString(R.string.label_celsius);
        } else {
            effectiveTempMin = UnitHelper.temperatureToFahrenheit(MIN_SENSOR_TEMP);
            effectiveTempMax = UnitHelper.temperatureToFahrenheit(MAX_SENSOR_TEMP);
            effectiveTempRange = UnitHelper.rangeToFahrenheit(tempRange);
            temperatureUnitString = getResources().getString(R.string.label_fahrenheit);
        }
        updateTempSpan(offsetY, getHeight());
        updateLabels();
        updateTempAxis();
        invalidate();
    }

    /**
     * Sets a listener for callback methods.
     *
     * @param chartViewListener the listener for callbacks
     */
    public void setChartViewListener(ChartView.ChartViewListener chartViewListener) {
        this.chartViewListener = chartViewListener;
    }

    /**
     * Sets the data source.
     *
     * @param dataSource the data source
     */
    public void setDataSource(TemperatureDataSource dataSource) {
        this.dataSource = dataSource;
        invalidate();
    }

    /**
     * Sets the mode (see {@link ChartView.Mode}).
     *
     * @param mode the mode to set
     */
    public void setMode(ChartView.Mode mode) {
        this.mode = mode;
        invalidate();
    }

    /**
     * Initializes paints and other properties.
     *
     * @param context the context
     */
    private void init(Context context) {
        Resources res = context.getResources();

        this.mode = ChartView.Mode.COMPARISON;

        // Resource integers hold temperatures in hundredths of a degree and times in milliseconds.
        // They are scaled here to degrees and seconds.
        MIN_TEMP_RANGE = res.getInteger(R.integer.chart_view_min_temperature_range) / 100.0f;
        MIN_TEMP_FACTOR = res.getInteger(R.integer.chart_view_min_temp_factor);
        DEFAULT_TIME_RANGE = res.getInteger(R.integer.chart_view_default_time_range) / 1000.0f;
        MIN_TIME_RANGE = res.getInteger(R.integer.chart_view_min_time_range) / 1000.0f;
        MIN_TIME_FACTOR = res.getInteger(R.integer.chart_view_min_time_factor);
        MIN_SENSOR_TEMP = res.getInteger(R.integer.sensor_min_temperature) / 100.0f;
        MAX_SENSOR_TEMP = res.getInteger(R.integer.sensor_max_temperature) / 100.0f;

        tempRange = res.getInteger(R.integer.chart_view_default_temperature_range) / 100;
        timeRange = res.getInteger(R.integer.chart_view_default_time_range) / 1000.0f;
        highAlertThreshold = res.getInteger(R.integer.sensor_default_high_alert_threshold) / 100.0f;
        lowAlertThreshold = res.getInteger(R.integer.sensor_default_low_alert_threshold) / 100.0f;

        Log.i(TAG, "default time range: " + timeRange);

        // just in case the application did not set a unit
        temperatureUnitCelsius = true;
        // Celsius defaults apply until setTemperatureUnitCelsius is called.
        effectiveTempMin = MIN_SENSOR_TEMP;
        effectiveTempMax = MAX_SENSOR_TEMP;
        effectiveTempRange = tempRange;

        TEMP_AXIS_PAINT = new Paint();
        TEMP_AXIS_PAINT.setColor(ContextCompat.getColor(context, R.color.tempAxis));
        TEMP_AXIS_PAINT.setStrokeWidth(res.getDimension(R.dimen.tempAxisWidth));
        TEMP_AXIS_PAINT.setStyle(Style.STROKE);

        TEMP_AXIS_TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
        TEMP_AXIS_TEXT_PAINT.setColor(ContextCompat.getColor(context, R.color.tempAxis));
        TEMP_AXIS_TEXT_PAINT.setTextAlign(Align.LEFT);
        TEMP_AXIS_TEXT_PAINT.setTextSize(res.getDimension(R.dimen.tempAxisLegendTextSize));
        // Locale.US gives a decimal point on every device. Three fraction digits cover the finest
        // 0.025 spacing.
        TEMP_AXIS_DECIMAL_FORMAT = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        TEMP_AXIS_LEGEND_OFFSET_X = res.getDimension(R.dimen.tempAxisLegendOffsetX);
        TEMP_AXIS_LEGEND_OFFSET_Y = res.getDimension(R.dimen.tempAxisLegendOffsetY);

        // Two fraction digits cover the finest time spacings, such as 0.25 s.
        TIME_AXIS_DECIMAL_FORMAT = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));

        TIME_AXIS_WIDTH = res.getDimension(R.dimen.timeAxisWidth);
        TIME_AXIS_HEIGHT_LARGE = res.getDimension(R.dimen.timeAxisHeightLarge);
        TIME_AXIS_HEIGHT_SMALL = res.getDimension(R.dimen.timeAxisHeightSmall);
        TIME_AXIS_LEGEND_OFFSET_X = res.getDimension(R.dimen.timeAxisLegendOffsetX);
        TIME_AXIS_LEGEND_OFFSET_Y = res.getDimension(R.dimen.timeAxisLegendOffsetY);

        TIME_AXIS_PAINT = new Paint();
        TIME_AXIS_PAINT.setColor(ContextCompat.getColor(context, R.color.timeAxis));
        TIME_AXIS_PAINT.setStrokeWidth(TIME_AXIS_WIDTH);
        TIME_AXIS_PAINT.setStyle(Style.STROKE);

        TIME_AXIS_LEGEND_PAINT = new Paint();
        TIME_AXIS_LEGEND_PAINT.setColor(ContextCompat.getColor(context, R.color.timeAxisLegend));
        TIME_AXIS_LEGEND_PAINT.setStrokeWidth(TIME_AXIS_WIDTH);
        TIME_AXIS_LEGEND_PAINT.setStyle(Style.STROKE);

        TIME_AXIS_LEGEND_TEXT_PAINT = new Paint(ANTI_ALIAS_FLAG);
        TIME_AXIS_LEGEND_TEXT_PAINT.setColor(ContextCompat.getColor(context, R.color.timeAxisLegend));
        TIME_AXIS_LEGEND_TEXT_PAINT.setTextAlign(Align.CENTER);
        TIME_AXIS_LEGEND_TEXT_PAINT.setTextSize(res.getDimension(R.dimen.timeAxisLegendTextSize));

        DATA_POINT_RADIUS = res.getDimension(R.dimen.dataPointRadius);
        DATA_LINE_WIDTH = res.getDimension(R.dimen.dataLineWidth);

        DATA_LINE_1_PAINT = new Paint(ANTI_ALIAS_FLAG);
        DATA_LINE_1_PAINT.setColor(ContextCompat.getColor(context, R.color.colorSensor1));
        DATA_LINE_1_PAINT.setStrokeWidth(DATA_LINE_WIDTH);
        DATA_LINE_1_PAINT.setStyle(Style.FILL_AND_STROKE);

        DATA_LINE_2_PAINT = new Paint(ANTI_ALIAS_FLAG);
        DATA_LINE_2_PAINT.setColor(ContextCompat.getColor(context, R.color.colorSensor2));
        DATA_LINE_2_PAINT.setStrokeWidth(DATA_LINE_WIDTH);
        DATA_LINE_2_PAINT.setStyle(Style.FILL_AND_STROKE);

        DATA_LINE_3_PAINT = new Paint(ANTI_ALIAS_FLAG);
        DATA_LINE_3_PAINT.setColor(ContextCompat.getColor(context, R.color.colorSensor3));
        DATA_LINE_3_PAINT.setStrokeWidth(DATA_LINE_WIDTH);
        DATA_LINE_3_PAINT.setStyle(Style.FILL_AND_STROKE);

        ALERT_THRESHOLD_STROKE_NORMAL = res.getDimension(R.dimen.alertThresholdWidthNormal);
        ALERT_THRESHOLD_STROKE_THICK = res.getDimension(R.dimen.alertThresholdWidthThick);

        ALERT_THRESHOLD_PAINT = new Paint();
        ALERT_THRESHOLD_PAINT.setColor(ContextCompat.getColor(context, R.color.colorAlert));
        ALERT_THRESHOLD_PAINT.setStrokeWidth(ALERT_THRESHOLD_STROKE_NORMAL);
        ALERT_THRESHOLD_PAINT.setStyle(Style.FILL_AND_STROKE);

        ALERT_BACKGROUND_PAINT = new Paint();
        ALERT_BACKGROUND_PAINT.setColor(ContextCompat.getColor(context, R.color.colorBgAlert));
        ALERT_BACKGROUND_PAINT.setStyle(Style.FILL);

        ALERT_BLINK_INTERVAL = res.getInteger(R.integer.alert_blink_interval);
        // Created here but started only by setAlertActive.
        alertAnimator = new BlinkAnimator(this, ALERT_BLINK_INTERVAL);

        labelAlertBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_alert_activated_white);
        LABEL_MARGIN_END = res.getDimension(R.dimen.chartLabelMarginEnd);
        LABEL_MARGIN_VERTICAL = res.getDimension(R.dimen.chartLabelMarginVertical);
        LABEL_PADDING_HORIZONTAL = res.getDimension(R.dimen.chartLabelPaddingHorizontal);
        LABEL_OFFSET_TOP = res.getDimension(R.dimen.chartLabelOffsetTop);
        LABEL_OFFSET_BOTTOM = res.getDimension(R.dimen.chartLabelOffsetBottom);
        LABEL_LINE_WIDTH = res.getDimension(R.dimen.chartLabelLineWidth);
        LABEL_WIDTH = res.getDimension(R.dimen.chartLabelWidth);
        LABEL_HEIGHT = res.getDimension(R.dimen.chartLabelHeight);

        LABEL_POINTER_1_PAINT = new Paint(ANTI_ALIAS_FLAG);
        LABEL_POINTER_1_PAINT.setColor(ContextCompat.getColor(context, R.color.colorSensor1));
        LABEL_POINTER_1_PAINT.setStrokeWidth(LABEL_LINE_WIDTH);
        LABEL_POINTER_1_PAINT.setStyle(Style.FILL_AND_STROKE);

        LABEL_POINTER_2_PAINT = new Paint(ANTI_ALIAS_FLAG);
        LABEL_POINTER_2_PAINT.setColor(ContextCompat.getColor(context, R.color.colorSensor2));
        LABEL_POINTER_2_PAINT.setStrokeWidth(LABEL_LINE_WIDTH);
        LABEL_POINTER_2_PAINT.setStyle(Style.FILL_AND_STROKE);

        LABEL_POINTER_3_PAINT = new Paint(ANTI_ALIAS_FLAG);
        LABEL_POINTER_3_PAINT.setColor(ContextCompat.getColor(context, R.color.colorSensor3));
        LABEL_POINTER_3_PAINT.setStrokeWidth(LABEL_LINE_WIDTH);
        LABEL_POINTER_3_PAINT.setStyle(Style.FILL_AND_STROKE);

        LABEL_TEXT_PAINT = new Paint(ANTI_ALIAS_FLAG);
        LABEL_TEXT_PAINT.setColor(ContextCompat.getColor(context, R.color.colorWhite));
        LABEL_TEXT_PAINT.setTextAlign(Align.RIGHT);
        LABEL_TEXT_PAINT.setTextSize(res.getDimension(R.dimen.chartLabelFontSize));
        LABEL_TEXT_PAINT.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // initialize axis
        updateTempAxis();
        // Axis spacing depends on the ranges and effective values set above.
        updateTimeAxis();

    }

    /**
     * Draws onto the given canvas object.
     * @param canvas the canvas to draw onto
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Seeded on the first draw so the first animation step sees a near-zero elapsed time
        // rather than the time since the epoch.
        if (lastDrawCall == 0) {
            lastDrawCall = System.currentTimeMillis();
        }

        // Order matters. The alert background goes under the data lines, the blinking thresholds
        // go over them, labels go over everything, and the legend comes last.
        drawTemperatureAxis(canvas);
        drawTimeAxis(canvas);

        if (alertEnabled) {
            drawAlertBackground(canvas, getWidth(), getHeight());
        }
        if (dataSource != null) {
            drawTemperatures(canvas, getWidth(), getHeight(), offsetX, offsetY, dataPoint);
        }
        if (alertEnabled && (alertActive1 || alertActive2 || alertActive3)) {
            drawAlertForeground(canvas, getWidth(), getHeight());
        }
        if ((dataSource != null) && showLabels && updateLabels) {
            drawTemperatureLabels(canvas, getWidth(), getHeight(), offsetX, offsetY);
        }
        drawTimeAxisLegend(canvas);

        // Stored after drawing so the next frame measures the time between frames.
        lastDrawCall = System.currentTimeMillis();

    }

    private void animateLabelPosition(TemperatureLabel label, float elapsedTimeSec) {
        // Each frame closes the fraction elapsed/duration of the remaining distance, so the label
        // eases in at a speed tied to frame timing. Example: a 16 ms frame with 0.5 s duration
        // closes 3.2% of the gap. A longer pause than the duration closes all of it.
        float progress = Math.min(1f, elapsedTimeSec / labelAnimationDurationSec);
        label.yPos += (label.yEndPos - label.yPos) * progress;
    }

    private void drawTemperatureLabels(Canvas canvas, float width, float height, float offsetX, float offsetY) {
        if (animateLabels) {
            float elapsedTimeSec = (System.currentTimeMillis() - lastDrawCall) / 1000.0f;
            if (tempLabel1.visible) {
                animateLabelPosition(tempLabel1, elapsedTimeSec);
            }
            if (tempLabel2.visible) {
                animateLabelPosition(tempLabel2, elapsedTimeSec);
            }
            if (tempLabel3.visible) {
                animateLabelPosition(tempLabel3, elapsedTimeSec);
            }
        }

        // Pointers for all labels are drawn before any box, so no pointer line crosses a label
        // box.
        if (tempLabel1.visible) {
            drawTemperaturePointer(canvas, tempLabel1, width, height, offsetX, offsetY, LABEL_POINTER_1_PAINT);
        }
        if (tempLabel2.visible) {
            drawTemperaturePointer(canvas, tempLabel2, width, height, offsetX, offsetY, LABEL_POINTER_2_PAINT);
        }
        if (tempLabel3.visible) {
            drawTemperaturePointer(canvas, tempLabel3, width, height, offsetX, offsetY, LABEL_POINTER_3_PAINT);
        }
        if (tempLabel1.visible) {
            drawTemperatureLabel(canvas, tempLabel1, width, height, offsetX, offsetY, alertActive1, DATA_LINE_1_PAINT);
        }
        if (tempLabel2.visible) {
            drawTemperatureLabel(canvas, tempLabel2, width, height, offsetX, offsetY, alertActive2, DATA_LINE_2_PAINT);
        }
        if (tempLabel3.visible) {
            drawTemperatureLabel(canvas, tempLabel3, width, height, offsetX, offsetY, alertActive3, DATA_LINE_3_PAINT);
        }
    }

    /**
     * Draws a temperature label (box that contains the most recent temperature value).
     *
     * @param canvas the canvas to draw on
     * @param label  the label to draw
     * @param width  the view width
     * @param height the view height
     * @param offsetX the x offset that the view has been scrolled left/right
     * @param offsetY the y offset that the view has been scrolled up/down
     * @param alert  whether an alert is active for this sensor
     * @param background the background paint used to draw the box
     */
    private void drawTemperatureLabel(Canvas canvas, TemperatureLabel label, float width, float height,
                                      float offsetX, float offsetY, boolean alert, Paint background) {
        float labelPos = width - LABEL_WIDTH / 2.0f - LABEL_MARGIN_END;
        float top = label.yPos - LABEL_HEIGHT / 2.0f;
        float left = labelPos - LABEL_WIDTH / 2.0f;
        float bottom = label.yPos + LABEL_HEIGHT / 2.0f;
        float right = labelPos + LABEL_WIDTH / 2.0f;

        if (alert) {
            // The frame is widened left by LABEL_HEIGHT plus two strokes, leaving a square slot
            // for the alert icon drawn next.
            canvas.drawRect(left - LABEL_HEIGHT - 2 * ALERT_THRESHOLD_STROKE_THICK, top - ALERT_THRESHOLD_STROKE_THICK,
                    right + ALERT_THRESHOLD_STROKE_THICK, bottom + ALERT_THRESHOLD_STROKE_THICK, ALERT_THRESHOLD_PAINT);
            labelAlertBitmapRect.set(left - LABEL_HEIGHT - ALERT_THRESHOLD_STROKE_THICK, top,
                    left - ALERT_THRESHOLD_STROKE_THICK, top + LABEL_HEIGHT);
            canvas.drawBitmap(labelAlertBitmap, null, labelAlertBitmapRect, null);
        }

        canvas.drawRect(left, top, right, bottom, background);
        // LABEL_TEXT_PAINT is right-aligned, so x is the text's right edge and y its baseline,
        // both shifted by half the text bounds.
        canvas.drawText(label.text, labelPos + label.textOffset.x + LABEL_PADDING_HORIZONTAL, label.yPos + label.textOffset.y, LABEL_TEXT_PAINT);


        // appear is cleared once the label has been drawn.
        label.appear = false;
    }

    /**
     * Draws a temperature pointer from the temperature label to the actual temperature value on the chart.
     * @param canvas the canvas to draw on
     * @param label the label to use
     * @param width the view width
     * @param height the view height
     * @param offsetX the x offset that the view has been scrolled left/right
     * @param offsetY the y offset that the view has been scrolled up/down
     * @param p the paint object to use
     */
    private void drawTemperaturePointer(Canvas canvas, TemperatureLabel label, float width, float height,
                                        float offsetX, float offsetY, Paint p) {
        float labelPos = width - LABEL_WIDTH / 2.0f - LABEL_MARGIN_END;

        // The pointer runs from the label's current y to the sample the label shows, which may lie
        // just beyond the right edge.
        mapDataPoint(label.temp, dataPoint, dataSource.getStartTs(), offsetX, offsetY);
        canvas.drawLine(labelPos, label.yPos, dataPoint.x, dataPoint.y, p);
    }

    /**
     * Draws the alert background above the upper and below the lower threshold, along with the threshold lines.
     * @param canvas the canvas to draw on
     * @param width the view width
     * @param height the view height
     */
    private void drawAlertBackground(Canvas canvas, int width, int height) {
        // Thresholds are Celsius and mapped like data points, so the shaded areas above the high
        // and below the low threshold follow scrolling.
        float highAlertY = (MAX_SENSOR_TEMP - highAlertThreshold) * heightScale - offsetY;
        canvas.drawRect(0, 0, width, highAlertY, ALERT_BACKGROUND_PAINT);

        float lowAlertY = (MAX_SENSOR_TEMP - lowAlertThreshold) * heightScale - offsetY;
        canvas.drawRect(0, lowAlertY, width, height, ALERT_BACKGROUND_PAINT);

        // Reset because drawAlertForeground leaves the shared paint thick.
        ALERT_THRESHOLD_PAINT.setStrokeWidth(ALERT_THRESHOLD_STROKE_NORMAL);
        canvas.drawLine(0, highAlertY, width, highAlertY, ALERT_THRESHOLD_PAINT);
        canvas.drawLine(0, lowAlertY, width, lowAlertY, ALERT_THRESHOLD_PAINT);
    }

    /**
     * Draws an animated alert by drawing thick blinking alert lines at the upper and the lower threshold.
     * @param canvas the canvas to draw on
     * @param width the view width
     * @param height the view height
     */
    private void drawAlertForeground(Canvas canvas, int width, int height) {
        float highAlertY = (MAX_SENSOR_TEMP - highAlertThreshold) * heightScale - offsetY;
        float lowAlertY = (MAX_SENSOR_TEMP - lowAlertThreshold) * heightScale - offsetY;
        ALERT_THRESHOLD_PAINT.setStrokeWidth(ALERT_THRESHOLD_STROKE_THICK);
        ALERT_THRESHOLD_PAINT.setAlpha(alertThresholdAlpha);
        canvas.drawLine(0, highAlertY, width, highAlertY, ALERT_THRESHOLD_PAINT);
        canvas.drawLine(0, lowAlertY, width, lowAlertY, ALERT_THRESHOLD_PAINT);
        // The same paint draws the background threshold lines and the label alert frames, so it
        // must not stay translucent.
        ALERT_THRESHOLD_PAINT.setAlpha(255);
    }

    /**
     * Draws the time axis legend, which is a horizontal line that represents the time duration.
     * @param canvas the canvas to draw on
     */
    private void drawTimeAxisLegend(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        // The pixel length of one tick interval. Example: width 1000 px, timeRange 60 s and
        // timeAxisFactor 2 give 33.3 px.
        float legendPixel = width / timeRange * timeAxisFactor;
        float legendEndX = TIME_AXIS_LEGEND_OFFSET_X + legendPixel;
        // Extended half a stroke at each end so the bar's ends cover the vertical start tick.
        canvas.drawLine(TIME_AXIS_LEGEND_OFFSET_X - TIME_AXIS_WIDTH / 2.0f, height - TIME_AXIS_LEGEND_OFFSET_Y,
                legendEndX + TIME_AXIS_WIDTH / 2.0f, height - TIME_AXIS_LEGEND_OFFSET_Y, TIME_AXIS_LEGEND_PAINT);
        canvas.drawLine(TIME_AXIS_LEGEND_OFFSET_X, height - TIME_AXIS_HEIGHT_SMALL - TIME_AXIS_LEGEND_OFFSET_Y,
                TIME_AXIS_LEGEND_OFFSET_X, height - TIME_AXIS_LEGEND_OFFSET_Y, TIME_AXIS_LEGEND_PAINT);
        canvas.drawText(timeAxisLegendText, TIME_AXIS_LEGEND_OFFSET_X + (legendEndX - TIME_AXIS_LEGEND_OFFSET_X) / 2.0f,
                height - TIME_AXIS_LEGEND_OFFSET_Y - TIME_AXIS_HEIGHT_LARGE, TIME_AXIS_LEGEND_TEXT_PAINT);
    }

    /**
     * Hides every label without touching showLabels, so the next updateLabels can show them again.
     */
    public void setHideLabelsTemporarily() {
        tempLabel1.appear = true;
        tempLabel1.visible = false;
        tempLabel2.appear = true;
        tempLabel2.visible = false;
        tempLabel3.appear = true;
        tempLabel3.visible = false;
    }

    /**
     * Turning labels off hides them at once. Turning them on leaves them hidden until the next
     * updateLabels.
     */
    public void setShowLabels(boolean show) {
        showLabels = show;
        if (!show) {
            tempLabel1.visible = false;
            tempLabel2.visible = false;
            tempLabel3.visible = false;
        }
        invalidate();
    }

    /**
     * Updates the view on size changes.
     * @param w new width
     * @param h new height
     * @param oldw old width
     * @param oldh old height
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both scales are pixels per unit of the current range and must follow the view size, as
        // must the label limits.
        updateTimeScale(w);
        updateTempScale(h);
        updateLabelOffsets(w, h);
    }

    /**
     * Recalculates the label offsets (x and y) to force the labels in a particular place.
     * @param width the view width
     * @param height the view height
     */
    private void updateLabelOffsets(int width, int height) {
        // labelOffsetLeft is the label box's center x. labelOffsetMin and labelOffsetMax bound
        // label centers at the top and bottom.
        labelOffsetLeft = width - LABEL_WIDTH / 2.0f - LABEL_MARGIN_END;
        labelOffsetMin = LABEL_OFFSET_TOP + LABEL_HEIGHT / 2.0f + LABEL_MARGIN_VERTICAL;
        labelOffsetMax = height - LABEL_OFFSET_BOTTOM - LABEL_HEIGHT / 2.0f - LABEL_MARGIN_VERTICAL;
    }

    /**
     * Updates time scale value.
     * @param width the view width
     */
    private void updateTimeScale(int width) {
        // Pixels per second of the visible time range.
        widthScale = width / timeRange;
    }

    /**
     * Updates temperature scale value.
     * @param height the view height
     */
    private void updateTempScale(int height) {
        // Pixels per degree Celsius, whichever unit is displayed.
        heightScale = height / tempRange;
    }

    /**
     * Draws the temperature axis by drawing horizontal lines that represent the temperature range.
     * @param canvas the canvas to draw on
     */
    private void drawTemperatureAxis(Canvas canvas) {
        float startTemp = effectiveTempBegin; // temperature on the bottom
        float endTemp = effectiveTempEnd;     // temperature on the top
        // Indexes walk multiples of tempAxisFactor across the visible span. Positions use the
        // display-unit effective values, so grid values are labeled in the current unit.
        int end = (int) (endTemp / tempAxisFactor + tempAxisFactor);
        int start = (int) (startTemp / tempAxisFactor);
        float factor = getHeight() / effectiveTempRange;
        for (int i = start; i <= end; i++) {
            float t = i * tempAxisFactor;
            float yPos = factor * (effectiveTempMax - t) - offsetY;
            canvas.drawLine(0, yPos, getWidth(), yPos, TEMP_AXIS_PAINT);
            // ascent() is negative, so subtracting it lowers the baseline and the label hangs
            // below its line.
            canvas.drawText(TEMP_AXIS_DECIMAL_FORMAT.format(t) + "°", TEMP_AXIS_LEGEND_OFFSET_X, yPos + TEMP_AXIS_LEGEND_OFFSET_Y - TEMP_AXIS_TEXT_PAINT.ascent(), TEMP_AXIS_TEXT_PAINT);
        }

    }

    /**
     * Draws the time axis by drawing small vertical lines at specified intervals and large vertical lines
     * at specified intervals.
     *
     * @param canvas the canvas to draw on
     */
    private void drawTimeAxis(Canvas canvas) {
        int start = (int) (timeBegin / timeAxisFactor);
        int end = (int) (timeEnd / timeAxisFactor);
        int width = getWidth();
        int height = getHeight();
        float factor = width / timeRange;
        canvas.drawLine(0, height - TIME_AXIS_WIDTH / 2.0f, width, height - TIME_AXIS_WIDTH / 2.0f, TIME_AXIS_PAINT);
        for (int i = start; i <= end; i++) {
            // Tick 0 marks the data source start at x = width - offsetX. Indexes are negative for
            // times before that start.
            float xPos = i * timeAxisFactor * factor - offsetX + width;
            // Java's remainder keeps the index's sign, but multiples of timeAxisRepeat still give
            // 0, so long ticks also appear at negative indexes.
            if (i % timeAxisRepeat == 0) {
                canvas.drawLine(xPos, height - TIME_AXIS_HEIGHT_LARGE, xPos, height, TIME_AXIS_PAINT);
            } else {
                canvas.drawLine(xPos, height - TIME_AXIS_HEIGHT_SMALL, xPos, height, TIME_AXIS_PAINT);
            }
        }
    }

    /**
     * Draws the temperature of a visible chart region for each temperature sensor (depending on the current mode).
     * @param canvas the canvas to draw on
     * @param width the view width
     * @param height the view height
     * @param offsetX the x offset that the view has been scrolled left/right
     * @param offsetY the y offset that the view has been scrolled up/down
     * @param point the point object to use for drawing points
     */
    private void drawTemperatures(Canvas canvas, float width, float height, float offsetX, float offsetY, PointF point) {
        long startTime = dataSource.getStartTs();
        // The visible span as absolute milliseconds, which is the inverse of getDataPointX for x =
        // 0 and x = width. Example: offsetX 0, width 1000 and timeRange 60 s cover startTime -
        // 60000 to startTime.
        long startTs = startTime + (long) ((offsetX / widthScale - timeRange) * 1000.0f);
        long endTs = startTime + (long) (((offsetX + width) / widthScale - timeRange) * 1000.0f);
        List<Temperature> dataList;

        // Sensors are drawn in the order 3, 2, 1, so sensor 1's line ends up on top in comparison
        // mode.
        if ((mode == ChartView.Mode.COMPARISON) || (mode == ChartView.Mode.SENSOR_3)) {
            dataList = dataSource.getDataList(Sensor.SENSOR3, timeRange);
            int startIndex = getStartIndex(dataList, startTs);
            int stopIndex = getStopIndex(dataList, endTs);
            // Skips a sensor whose list is empty or has nothing in the span. subList's end is
            // exclusive, hence stopIndex + 1.
            if ((startIndex <= stopIndex) && (stopIndex >= 0) && dataList.size() > 0) {
                dataList = dataList.subList(startIndex, stopIndex + 1);
                drawTemperature(canvas, dataList, startTime, offsetX, offsetY, point, DATA_LINE_3_PAINT);
            }
        }
        if ((mode == ChartView.Mode.COMPARISON) || (mode == ChartView.Mode.SENSOR_2)) {
            dataList = dataSource.getDataList(Sensor.SENSOR2, timeRange);
            int startIndex = getStartIndex(dataList, startTs);
            int stopIndex = getStopIndex(dataList, endTs);
            if ((startIndex <= stopIndex) && (stopIndex >= 0) && dataList.size() > 0) {
                dataList = dataList.subList(startIndex, stopIndex + 1);
                drawTemperature(canvas, dataList, startTime, offsetX, offsetY, point, DATA_LINE_2_PAINT);
            }
        }

        if ((mode == ChartView.Mode.COMPARISON) || (mode == ChartView.Mode.SENSOR_1)) {
            dataList = dataSource.getDataList(Sensor.SENSOR1, timeRange);
            int startIndex = getStartIndex(dataList, startTs);
            int stopIndex = getStopIndex(dataList, endTs);
            if ((startIndex <= stopIndex) && (stopIndex >= 0) && dataList.size() > 0) {
                dataList = dataList.subList(startIndex, stopIndex + 1);
                drawTemperature(canvas, dataList, startTime, offsetX, offsetY, point, DATA_LINE_1_PAINT);
            }
        }
    }

    /**
     * Prints the given temperatures. Used for debugging.
     *
     * @param dataList the list of temperature values
     * @param sensor the sensor that corresponds to these values
     */
    private void debugTemperatureArray(List<Temperature> dataList, Sensor sensor) {
        Log.d(TAG, "debug temperatures for sensor: " + sensor);
        int i = 0;
        for (Temperature t : dataList) {
            Log.d(TAG, "index: " + i + " t: " + t.temperature + " @" + t.timestamp);
            i++;
        }
    }

    /**
     * Resolves the given timestamp to a dataset index, finds the nearest respective start index
     * that is aligned with {@link #stepSize}.
     *
     * @param dataList the ordered list of temperatures
     * @param startTs the timestamp that has to be translated to a temperature requester for this dataset
     * @return the start index
     */
    private int getStartIndex(List<Temperature> dataList, long startTs) {
        // Starts one sample before the match so the line enters from the left edge. Rounding down
        // to a multiple of stepSize keeps drawTemperature's strided samples on the same indexes of
        // the full list while scrolling, and the result is never below 0. stepSize must stay
        // positive, because a remainder by zero throws.
        int startIndex = dataSource.findTemperature(dataList, startTs) - 1;
        return Math.max(0, startIndex - (startIndex % stepSize));
    }

    /**
     * Resolves the given timestamp to a dataset index, finds the nearest respective stop index
     * that is aligned with {@link #stepSize}.
     *
     * @param dataList the ordered list of temperatures
     * @param endTs the timestamp that has to be translated to a temperature requester for this dataset
     * @return the stop index
     */
    private int getStopIndex(List<Temperature> dataList, long endTs) {
        // Extends past the match so the line continues to the right edge. Example with stepSize 1:
        // a match at index 10 gives 12, then 13 after alignment. The result is capped at the last
        // index, or 0 for an empty list.
        int endIndex = dataSource.findTemperature(dataList, endTs) + stepSize + 1;
        // align with step size
        endIndex = Math.min(endIndex - (endIndex % stepSize) + 1, Math.max(0, dataList.size() - 1));
        return endIndex;
    }

    /**
     * Helper method for debugging.
     */
    public void debugOnDraw() {
        if (lastDrawn > 0) {
            long now = System.nanoTime();
            Log.d(TAG, "drawn after + " + (now - lastDrawn) / 1e6);
        }
        lastDrawn = System.nanoTime();
        Log.d(TAG, "drawTime [ms]: " + (drawTime / 1e6));
        Log.d(TAG, "drawCircles: " + drawCircles);
        Log.d(TAG, "drawLines: " + drawLines);
        Log.d(TAG, "drawCount: " + (drawCount / 1.0));
        drawCount = 0;
        drawCircles = 0;
        drawLines = 0;
    }

    /**
     * Draws the temperature of the given sublist of the data list.
     *
     * @param canvas the canvas to draw on
     * @param dataList the list of temperature values
     * @param startTs the start timestamp
     * @param offsetX the x offset that the view has been scrolled left/right
     * @param offsetY the y offset that the view has been scrolled up/down
     * @param point point object that is reused across all drawing operations
     * @param paint the paint to draw with
     */
    private void drawTemperature(Canvas canvas, List<Temperature> dataList, long startTs, float offsetX, float offsetY, PointF point, Paint paint) {
        if (dataList.size() > 0) {
            Temperature t;
            Temperature lastTemp = null;
            int i = 0;

            // Draws every stepSize-th sample and joins it to the previous one unless the current
            // sample is a breakpoint. lastTemp is local to this call, so the last point of one
            // sensor is never joined to the first point of the next, even though lastPoint is
            // shared.
            while (true) {
                t = dataList.get(i);
                mapDataPoint(t, point, startTs, offsetX, offsetY);
                canvas.drawCircle(point.x, point.y, DATA_POINT_RADIUS, paint);
                drawCircles++;

                // draw a line from the previous data point
                if ((lastTemp != null) && !t.breakpoint) {
                    canvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
                    drawLines++;
                }
                lastPoint.set(point);
                lastTemp = t;
                i += stepSize;
                // When the stride stepped over the final element, that element is drawn anyway so
                // the line reaches the newest sample of the sublist.
                if (i >= dataList.size()) {
                    // make sure to draw a line until the most recent temperature
                    if ((i - stepSize) < (dataList.size() - 1)) {
                        t = dataList.get(dataList.size() - 1);
                        mapDataPoint(t, point, startTs, offsetX, offsetY);
                        canvas.drawCircle(point.x, point.y, DATA_POINT_RADIUS, paint);
                        drawCircles++;
                        if (!t.breakpoint) {
                            canvas.drawLine(lastPoint.x, lastPoint.y, point.x, point.y, paint);
                            drawLines++;
                        }
                    }
                    break;
                }

            }
        }
    }

    /**
     * Gets the dataset index of the temperature value that is outside the visible range, but
     * close enough to be able to draw a line to the edge of the visible area.
     *
     * @param dataList the list of temperature values
     * @return the dataset index
     */
    private int lastVisibleTemperatureIndex(List<Temperature> dataList) {
        // The timestamp 10 px beyond the right edge, found by inverting getDataPointX. The label
        // therefore refers to a sample just outside the view, and its pointer reaches the edge.
        long timestamp = dataSource.getStartTs() + (long) (((offsetX + getWidth() + 10.0f) / widthScale - timeRange) * 1000.0f);
        return dataSource.findTemperature(dataList, timestamp);
    }

    /**
     * Sets the data for the given temperature label.
     *
     * @param label the label
     * @param sensor the sensor that corresponds to this label
     * @return <code>true</code> if the label is visible, <code>false</code> otherwise
     */
    private boolean setTemperatureLabel(TemperatureLabel label, Sensor sensor) {
        List<Temperature> dataList = dataSource.getDataList(sensor, timeRange);
        label.alignment = TemperatureLabel.Alignment.CENTER;
        if (dataList.size() > 0) {

            int lastTempIndex = lastVisibleTemperatureIndex(dataList);

            // get the last temperature in the visible range
            Temperature t = dataList.get(lastTempIndex);

            // determine whether the temperature has changed since the last update
            if ((label.temp == null) || (t.temperature != label.temp.temperature) || (temperatureUnitCelsius != label.celsius)) {
                // Reached only when the value or the unit changed, so unchanged updates skip
                // formatting and measuring. label.temp is still replaced below so the pointer
                // follows the newest sample.
                String text;
                if (temperatureUnitCelsius) {
                    text = FormatHelper.formatForSensorDataView(t.temperature, temperatureUnitString);
                } else {
                    text = FormatHelper.formatForSensorDataView(UnitHelper.temperatureToFahrenheit(t.temperature), temperatureUnitString);
                }
                label.text = text;
                LABEL_TEXT_PAINT.getTextBounds(text, 0, text.length(), labelBounds);

                // Half the text bounds in whole pixels, because Rect sizes are int. Used to center
                // the text in the box.
                label.textOffset.set(labelBounds.width() / 2, labelBounds.height() / 2);
            }
            label.temp = t;
            label.celsius = temperatureUnitCelsius;

            // place the label below a falling and above a rising temperature
            if (lastTempIndex > 0) {
                // Compares with the preceding sample. A fall places the label below and anything
                // else places it above. With only one sample the label stays CENTER, which
                // alignLabel leaves at the data point.
                Temperature t0 = dataList.get(lastTempIndex - 1);
                if (t0.temperature > label.temp.temperature) {
                    label.alignment = TemperatureLabel.Alignment.BELOW;
                } else {
                    label.alignment = TemperatureLabel.Alignment.ABOVE;
                }
            }

            // show the label only if the temperature lies far enough to the right
            mapDataPoint(label.temp, dataPoint, dataSource.getStartTs(), offsetX, offsetY);
            // labelOffsetLeft - getWidth() equals -(LABEL_WIDTH / 2 + LABEL_MARGIN_END), so the
            // label stays shown until its sample scrolls that far past the left edge. appear is
            // set only when a hidden label becomes visible.
            if (dataPoint.x > labelOffsetLeft - getWidth()) {
                if (!label.visible) {
                    label.appear = true;
                }
                label.visible = true;
                return true;
            }
        }
        label.visible = false;
        label.appear = false;
        return false;
    }

    /**
     * Updates the animated labels (entirely: text, location, position, etc.).
     */
    public void updateLabels() {

        if ((dataSource != null) && updateLabels) {

            // Rebuilt on every update and holds only labels that are currently visible.
            labelList.clear();

            // update temperature label data
            if ((mode == ChartView.Mode.COMPARISON) || (mode == ChartView.Mode.SENSOR_1)) {
                if (setTemperatureLabel(tempLabel1, Sensor.SENSOR1)) {
                    labelList.add(tempLabel1);
                }
            } else {
                // Hidden in modes that do not show this sensor. Its temp may stay null, which
                // updateControlLabel tolerates because it reads temp only for visible labels.
                tempLabel1.visible = false;
            }

            if ((mode == ChartView.Mode.COMPARISON) || (mode == ChartView.Mode.SENSOR_2)) {
                if (setTemperatureLabel(tempLabel2, Sensor.SENSOR2)) {
                    labelList.add(tempLabel2);
                }
            } else {
                tempLabel2.visible = false;
            }

            if ((mode == ChartView.Mode.COMPARISON) || (mode == ChartView.Mode.SENSOR_3)) {
                if (setTemperatureLabel(tempLabel3, Sensor.SENSOR3)) {
                    labelList.add(tempLabel3);
                }
            } else {
                tempLabel3.visible = false;
            }


            // sort labels based on their current temperature
            Collections.sort(labelList, labelComparator);

            // update control labels
            updateControlLabels();

            // determine position
            updateLabelPosition(labelList);
        }

    }

    /**
     * Updates the external control labels.
     */
    private void updateControlLabels() {
        // The listener is optional.
        if (chartViewListener != null) {
            updateControlLabel(tempLabel1);
            updateControlLabel(tempLabel2);
            updateControlLabel(tempLabel3);
        }
    }

    /**
     * Updates a single external control label.
     *
     * @param label the label to update
     */
    private void updateControlLabel(TemperatureLabel label) {
        // Mirrors visibility: a visible label reports its value and a hidden one clears the
        // external display.
        if (label.visible) {
            chartViewListener.updateTemperature(label.sensor, label.temp.temperature);
        } else {
            chartViewListener.clearTemperature(label.sensor);
        }
    }

    // checks whether a position lies within the vertical label margin around a label position
    private boolean isOver(float labelY, float otherY) {
        // The bounds are strict, so a position exactly one margin away does not overlap. This is
        // what lets the jumps in alignLabel settle.
        return ((otherY > labelY - LABEL_MARGIN_VERTICAL) && (otherY < labelY + LABEL_MARGIN_VERTICAL));
    }

    /**
     * Aligns a single label by forcing its location to a position above or below the given label
     * until there is no further overlap, trying the opposite position if allowed.
     *
     * @param label the label to align
     * @param alignment whether that label is supposed to be above or below
     * @param labelOffsetMin the minimum possible position
     * @param labelOffsetMax the maximum possible position
     * @param allowInvert whether the algorithm is allowed to use the opposite position
     * @param others the positions of all other labels
     * @return the corrected position of that label
     */
    private float alignLabel(float label, TemperatureLabel.Alignment alignment, float labelOffsetMin, float labelOffsetMax, boolean allowInvert, float... others) {
        // others is the varargs array built for this call, so sorting it in place leaves the
        // callers' values untouched.
        Arrays.sort(others);

        // ABOVE starts one margin above the data point and is capped at the bottom limit. It then
        // walks the other positions from bottom to top and jumps one margin above each one it
        // overlaps. Example with margin 40: a point at 300 and another label at 270 give 260,
        // which overlaps and becomes 230.
        if (alignment == TemperatureLabel.Alignment.ABOVE) {
            float result = Math.min(label - LABEL_MARGIN_VERTICAL, labelOffsetMax);
            for (int i = others.length - 1; i >= 0; i--) {
                if (isOver(result, others[i])) {
                    result = others[i] - LABEL_MARGIN_VERTICAL;
                }
            }
            // If pushed past the top limit, it retries once on the other side. allowInvert is
            // false for that retry, which ends the recursion, and the retry keeps its result even
            // outside the limits.
            if ((result < labelOffsetMin) && allowInvert) {
                return alignLabel(label, TemperatureLabel.Alignment.BELOW, labelOffsetMin, labelOffsetMax, false, others);
            }
            label = result;
        } else if (alignment == TemperatureLabel.Alignment.BELOW) {
            // Mirror of ABOVE: start one margin below, raise to at least the top limit, and walk
            // the others from top to bottom.
            float result = Math.max(label + LABEL_MARGIN_VERTICAL, labelOffsetMin);
            for (int i = 0; i < others.length; i++) {
                if (isOver(result, others[i])) {
                    result = others[i] + LABEL_MARGIN_VERTICAL;
                }
            }
            if ((result > labelOffsetMax) && allowInvert) {
                return alignLabel(label, TemperatureLabel.Alignment.ABOVE, labelOffsetMin, labelOffsetMax, false, others);
            }
            label = result;
        }
        // CENTER reaches here unchanged, so a label with no trend stays at its data point's y and
        // is not moved away from the others.
        return label;
    }

    /**
     * Updates the label position for all visible labels.
     */
    private void updateLabelPosition(List<TemperatureLabel> labelList) {

        // labelList is sorted hottest first. Each label avoids the raw positions of the others and
        // the aligned positions of labels already placed.
        if (labelList.size() == 3) {
            TemperatureLabel label1 =  labelList.get(0);
            TemperatureLabel label2 =  labelList.get(1);
            TemperatureLabel label3 =  labelList.get(2);

            float dataY1 = getDataPointY(label1.temp, offsetY);
            float dataY2 = getDataPointY(label2.temp, offsetY);
            float dataY3 = getDataPointY(label3.temp, offsetY);

            float alignedY1 = alignLabel(dataY1, label1.alignment, labelOffsetMin, labelOffsetMax, true, dataY2, dataY3);
            float alignedY2 = alignLabel(dataY2, label2.alignment, labelOffsetMin, labelOffsetMax, true, dataY1, dataY3, alignedY1);
            float alignedY3 = alignLabel(dataY3, label3.alignment, labelOffsetMin, labelOffsetMax, true, dataY1, dataY2, alignedY1, alignedY2);

            // Aligned positions need not follow temperature order, so these branches redistribute
            // them. label1 keeps alignedY1 only when it is above both others.
            if ((alignedY1 < alignedY2) && (alignedY1 < alignedY3)) {
                label1.yEndPos = alignedY1;
                if (alignedY2 < alignedY3) {
                    label2.yEndPos = alignedY2;
                    label3.yEndPos = alignedY3;
                } else {
                    label2.yEndPos = alignedY3;
                    label3.yEndPos = alignedY2;
                }
            } else if (alignedY1 > alignedY2) {
                label1.yEndPos = alignedY2;
                if (alignedY1 < alignedY3) {
                    label2.yEndPos = alignedY1;
                    label3.yEndPos = alignedY3;
                } else {
                    label1.yEndPos = Math.min(alignedY2, alignedY3);
                    label2.yEndPos = Math.max(alignedY2, alignedY3);
                    label3.yEndPos = alignedY1;
                }
            } else {
                label1.yEndPos = alignedY3;
                if (alignedY1 < alignedY2) {
                    label2.yEndPos = alignedY1;
                    label3.yEndPos = alignedY2;
                } else {
                    label2.yEndPos = alignedY2;
                    label3.yEndPos = alignedY1;
                }
            }

        } else if (labelList.size() == 2) {
            TemperatureLabel label1 =  labelList.get(0);
            TemperatureLabel label2 =  labelList.get(1);
            float dataY1 = getDataPointY(label1.temp, offsetY);
            float dataY2 = getDataPointY(label2.temp, offsetY);

            float alignedY1 = alignLabel(dataY1, label1.alignment, labelOffsetMin, labelOffsetMax, true, dataY2);
            float alignedY2 = alignLabel(dataY2, label2.alignment, labelOffsetMin, labelOffsetMax, true, dataY1, alignedY1);
            // The smaller y goes to the hotter label, which keeps it on top.
            if (alignedY1 < alignedY2) {
                label1.yEndPos = alignedY1;
                label2.yEndPos = alignedY2;
            } else {
                label1.yEndPos = alignedY2;
                label2.yEndPos = alignedY1;
            }

        } else if (labelList.size() == 1) {
            TemperatureLabel label = labelList.get(0);
            float dataY = getDataPointY(label.temp, offsetY);
            label.yEndPos = alignLabel(dataY, label.alignment, labelOffsetMin, labelOffsetMax, true);
        }
    }

    /**
     * Translates the given temperature recordset to an x position.
     * @param t the temperature recordset
     * @param startTs the start timestamp
     * @param offsetX the x offset that the view has been scrolled left/right
     * @return the x position
     */
    private float getDataPointX(Temperature t, long startTs, float offsetX) {
        // Maps a sample's time to x. Time is measured from the data source start and shifted by
        // timeRange, so a sample at startTs sits at x = width - offsetX. Example: width 1000 px
        // and timeRange 60 s give widthScale 16.67 px/s, so a sample 30 s before startTs lands at
        // 500 px when offsetX is 0.
        return widthScale * ((t.timestamp - startTs) / 1000.0f + timeRange) - offsetX;
    }

    /**
     * Translates the given temperature recordset to an y position.
     * @param t the temperature recordset
     * @param offsetY the y offset that the view has been scrolled up/down
     * @return the y position
     */
    private float getDataPointY(Temperature t, float offsetY) {
        // Maps a Celsius reading to y, with MAX_SENSOR_TEMP at y = -offsetY and colder values
        // further down. heightScale is based on the Celsius tempRange in either display unit.
        // Example: height 800 px and tempRange 40 give 20 px per degree, so a reading 10 degrees
        // below MAX_SENSOR_TEMP lands 200 px down when offsetY is 0.
        return heightScale * (MAX_SENSOR_TEMP - t.temperature) - offsetY;
    }

    /**
     * Maps the given data point to a pixel position.
     * @param t the temperature recordset
     * @param point the point object to use
     * @param startTs the start timestamp
     * @param offsetX the x offset that the view has been scrolled left/right
     * @param offsetY the y offset that the view has been scrolled up/down
     */
    private void mapDataPoint(Temperature t, PointF point, long startTs, float offsetX, float offsetY) {
        point.set(getDataPointX(t, startTs, offsetX), getDataPointY(t, offsetY));
    }

    /**
     * Activates or deactivates the out-of-range alert for the given sensor value.
     * @param alert <code>true</code> if this sensor's temperature is outside the alert thresholds
     * @param sensor the temperature sensor to use
     */
    public void setAlertActive(boolean alert, Sensor sensor) {
        // An alert flag is kept only while alert mode is enabled.
        switch (sensor) {
            case SENSOR1:
                alertActive1 = alert && alertEnabled;
                break;

            case SENSOR2:
                alertActive2 = alert && alertEnabled;
                break;

            case SENSOR3:
                alertActive3 = alert && alertEnabled;
                break;
        }
        // The blink stops only once no sensor is in alert.
        if (alert && alertEnabled) {
            alertAnimator.start();
        } else if (!alertActive1 && !alertActive2 && !alertActive3) {
            alertAnimator.cancel();
        }
    }

    /**
     * Enables or disables the alert mode.
     * @param alertEnabled <code>true</code> enables the mode
     */
    public void setAlertEnabled(boolean alertEnabled) {
        this.alertEnabled = alertEnabled;
        // Disabling clears every sensor's flag and stops the blink. Cancelling resets the alpha
        // through BlinkAnimator.
        if (!alertEnabled) {
            alertActive1 = false;
            alertActive2 = false;
            alertActive3 = false;
            alertAnimator.cancel();
        }
        invalidate();
    }

    /**
     * Configure the upper alert threshold.
     * @param highAlertThreshold the upper temperature for which an alarm is triggered
     */
    public void setHighAlertThreshold(float highAlertThreshold) {
        this.highAlertThreshold = highAlertThreshold;
        invalidate();
    }

    /**
     * Configure the lower alert threshold.
     * @param lowAlertThreshold the lower temperature for which an alarm is triggered
     */
    public void setLowAlertThreshold(float lowAlertThreshold) {
        this.lowAlertThreshold = lowAlertThreshold;
        invalidate();
    }

    /**
     * Handles range change events.
     *
     * @param timeRange the new time range in seconds
     * @param tempRange the new temperature range in °C
     */
    public void onRangeChanged(float timeRange, float tempRange) {
        // Exact float comparison, so only a real change triggers work. Each range is stored before
        // the axis update that reads it.
        if (timeRange != this.timeRange) {
            updateTimeRange(timeRange);
            updateTimeAxis();
            updateTimeScale(getWidth());
        }
        if (tempRange != this.tempRange) {
            updateTempRange(tempRange);
            updateTempAxis();
            updateTempScale(getHeight());
        }
    }

    /**
     * Sets the new time range.
     * @param timeRange the new time range in seconds
     */
    private void updateTimeRange(float timeRange) {
        this.timeRange = timeRange;
    }

    /**
     * Sets the new temperature range.
     * @param tempRange the new temperature range in °C
     */
    private void updateTempRange(float tempRange) {
        this.tempRange = tempRange;
        // effectiveTempRange follows the display unit for the axis and spans, while tempRange
        // stays Celsius for heightScale.
        if (temperatureUnitCelsius) {
            effectiveTempRange = tempRange;
        } else {
            effectiveTempRange = UnitHelper.rangeToFahrenheit(tempRange);
        }
    }

    /**
     * Handles a change of the x/y offsets.
     * @param offsetX the x offset that the view has been scrolled left/right
     * @param offsetY the y offset that the view has been scrolled up/down
     * @param oldOffsetX the previous x offset
     * @param oldOffsetY the previous y offset
     */
    public void onOffsetChanged(int offsetX, int offsetY, int oldOffsetX, int oldOffsetY) {
        // Only the axis whose offset moved has its span recomputed.
        if (offsetX != oldOffsetX) {
            this.offsetX = offsetX;
            updateTimeSpan(offsetX, getWidth());
        }
        if (offsetY != oldOffsetY) {
            this.offsetY = offsetY;
            updateTempSpan(offsetY, getHeight());
        }
    }

    /**
     * Recalculates the time span based on the offset and the current time range. These values are used
     * to determine which values have to be drawn.
     * @param offset the current x offset
     * @param width the view width
     */
    private void updateTimeSpan(int offset, int width) {
        // Seconds relative to the data source start at the left and right edges. drawTimeAxis
        // picks its tick indexes from these.
        this.timeBegin = timestampForOffset(offset);
        this.timeEnd = timestampForOffset(offset + width);
    }

    /**
     * Recalculates the temperature span based on the offset and the current temperature range. These values are used
     * to determine which values have to be drawn.
     * @param offset the current y offset
     * @param height the view height
     */
    private void updateTempSpan(int offset, int height) {
        // The bottom edge (height + offset) gives the lowest visible temperature, and the top edge
        // gives the highest.
        effectiveTempBegin = temperatureForOffset(height + offset);
        effectiveTempEnd = temperatureForOffset(offset);
    }

    /**
     * Calculates the time axis values (text, factor, repeat) based on the current time range.
     */
    private void updateTimeAxis() {
        float factor;
        int repeat = 6;
        // Rounded to hundredths, then truncated to whole seconds by the integer division. Example:
        // timeRange 90 and MIN_TIME_FACTOR 1 give 90, which falls in the 60 to 119 band: 5 s
        // ticks, with every sixth tick long.
        int rangeSeconds = Math.round(timeRange / MIN_TIME_FACTOR * 100.0f) / 100;
        if (rangeSeconds >= 60 * 60) {
            if (rangeSeconds >= 120 * 60) {
                factor = 600 * 2.0f;
            } else {
                factor = 300 * 2.0f;
            }
        } else if (rangeSeconds >= 60 * 10) {
            if (rangeSeconds >= 24 * 100) {
                factor = 120 * 2.0f;
            } else if (rangeSeconds >= 12 * 100) {
                factor = 60 * 2.0f;
            } else {
                factor = 30 * 2.0f;
            }
            repeat = 5;
        } else if (rangeSeconds >= 60) {
            if (rangeSeconds >= 48 * 10) {
                factor = 20 * 2.0f;
            } else if (rangeSeconds >= 24 * 10) {
                factor = 10 * 2.0f;
            } else if (rangeSeconds >= 12 * 10) {
                factor = 5.0f * 2.0f;
            } else {
                factor = 5 * 1.0f;
            }
        } else {
            if (rangeSeconds >= 40) {
                factor = 2 * 2.0f;
            } else if (rangeSeconds >= 20) {
                factor = 1 * 2.0f;
            } else if (rangeSeconds >= 10) {
                factor = 1.0f;
            } else if (rangeSeconds >= 5) {
                factor = 0.5f;
            } else if (rangeSeconds >= 2.5) {
                factor = 0.25f;
            } else {
                factor = 0.1f;
            }
            repeat = 5;
        }

        timeAxisRepeat = repeat;

        // timeAxisFactor starts at 0, so the first call always builds the legend. Later calls
        // rebuild it only when the spacing changes.
        if (timeAxisFactor != factor) {
            timeAxisFactor = factor;
            // A spacing of a minute or more is shown in whole minutes, so 240 s shows as 4.
            // Shorter spacings are shown in seconds with up to two decimals.
            if (factor >= 60) {
                int minutes = Math.round(factor / 60);
                timeAxisLegendText = getResources().getString(R.string.label_time_axis_legend_min, Integer.toString(minutes));
            } else {
                timeAxisLegendText = getResources().getString(R.string.label_time_axis_legend_sec, TIME_AXIS_DECIMAL_FORMAT.format(factor));
            }

        }
    }

    /**
     * Calculates the temperature axis factor based on the current temperature range.
     */
    private void updateTempAxis() {
        float factor;
        // Spacing steps up each time the displayed range passes the next power of two times
        // MIN_TEMP_FACTOR. Example: MIN_TEMP_FACTOR 1 and a 20-degree range give a line every 5
        // degrees. Fahrenheit adds a coarser 80-degree step and stops at 0.05.
        if (temperatureUnitCelsius) {
            if (effectiveTempRange > MIN_TEMP_FACTOR * 128) {
                factor = 8 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 64) {
                factor = 4 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 32) {
                factor = 2 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 16) {
                factor = 1 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 8) {
                factor = 4 * 0.5f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 4) {
                factor = 2 * 0.5f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 2) {
                factor = 1 * 0.5f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR) {
                factor = 0.25f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 0.5) {
                factor = 0.1f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 0.25) {
                factor = 0.05f;
            } else {
                factor = 0.025f;
            }
        } else {
            if (effectiveTempRange > MIN_TEMP_FACTOR * 256) {
                factor = 16 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 128) {
                factor = 8 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 64) {
                factor = 4 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 32) {
                factor = 2 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 16) {
                factor = 1 * 5.0f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 8) {
                factor = 4 * 0.5f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 4) {
                factor = 2 * 0.5f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 2) {
                factor = 1 * 0.5f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR) {
                factor = 0.25f;
            } else if (effectiveTempRange > MIN_TEMP_FACTOR * 0.5) {
                factor = 0.1f;
            } else {
                factor = 0.05f;
            }
        }

        tempAxisFactor = factor;
    }

    /**
     * Translates the given x offset into the time stamp.
     * @param offset the x offset left/right
     * @return the time stamp
     */
    private float timestampForOffset(float offset) {
        float viewWidth = getWidth();
        // Seconds relative to the data source start: offset 0 gives -timeRange and offset width
        // gives 0. With width 0 before layout, the float division yields a non-finite value
        // instead of throwing.
        return (offset - viewWidth) * timeRange / viewWidth;
    }

    /**
     * Translates the given y offset into the temperature.
     * @param offset the y offset up/down
     * @return the temperature in the current unit
     */
    private float temperatureForOffset(float offset) {
        // The temperature in the display unit at a y offset. Offset 0 gives effectiveTempMax.
        return effectiveTempMax - offset * effectiveTempRange / getHeight();
    }

    /**
     * Animator class that handles blinking of an out-of-range alert.
     */
    private static class BlinkAnimator extends ValueAnimator implements AnimatorUpdateListener, AnimatorListener {

        /**
         * A weak reference, so the endlessly repeating animator does not keep the view alive.
         */
        private WeakReference<LiveTileView> tileViewWeakReference;

        public BlinkAnimator(LiveTileView tileView, long duration) {
            addUpdateListener(this);
            addListener(this);
            // Fades from 0 to 1 and back forever, with one leg per ALERT_BLINK_INTERVAL
            // milliseconds.
            setFloatValues(0.0f, 1.0f);
            setDuration(duration);
            setInterpolator(new DecelerateInterpolator());
            setRepeatMode(REVERSE);
            setRepeatCount(INFINITE);
            tileViewWeakReference = new WeakReference<>(tileView);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            LiveTileView tileView = tileViewWeakReference.get();
            if (tileView != null) {
                // Scales the 0..1 animated value to an alpha of 0..255.
                tileView.alertThresholdAlpha = (int) ((255.0f * (float) valueAnimator.getAnimatedValue()));
                tileView.invalidate();
            }
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            LiveTileView tileView = tileViewWeakReference.get();
            if (tileView != null) {
                // Leaves the lines fully opaque once blinking stops. Cancel is routed here too.
                tileView.alertThresholdAlpha = 255;
                tileView.invalidate();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            onAnimationEnd(animator);
        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    }

    /**
     * Class to hold the data necessary for drawing a temperature label.
     */
    static class TemperatureLabel {

        private enum Alignment {
            ABOVE, BELOW, CENTER
        }

        // the temperature shown by this label
        Temperature temp;

        // target Y position
        float yEndPos;

        // current position, animated towards the target position
        float yPos;

        // whether this label should "appear"
        boolean appear = false;

        // label visible?
        boolean visible = false;

        // current unit
        boolean celsius = true;

        // text
        String text = "";

        // offset for label text
        final PointF textOffset = new PointF();

        // the type of alignment
        Alignment alignment = Alignment.CENTER;

        final Sensor sensor;

        public TemperatureLabel(Sensor sensor) {
            this.sensor = sensor;
        }
    }

}
