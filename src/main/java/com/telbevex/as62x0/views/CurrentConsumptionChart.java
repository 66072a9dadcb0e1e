package com.telbevex.as62x0.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telbevex.as62x0.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Widget to display a step chart of recent current consumption readings
 */
public class CurrentConsumptionChart extends View {

    private static final String TAG = "CurrentConsumptionChart";

    /**
     * CURRENT_SCALE is 12.5, the current shown at the top of the chart. The axis lines for i = 1
     * to 5 fall at 2.5, 5, 7.5, 10 and 12.5 µA.
     */
    private static final float CURRENT_AXIS_SCALE = 2.5f;
    private static final float CURRENT_SCALE = 5.0f * CURRENT_AXIS_SCALE;
    private static final int CURRENT_AXIS_START = 1;
    private static final int CURRENT_AXIS_END = CURRENT_AXIS_START + 4;

    private static final float TIME_AXIS_FACTOR = 1.0f;
    private static final int TIME_SCALE_REPEAT = 5;

    /*********************************************************************************************
     * CURRENT AXIS
     */
    private Paint CURRENT_AXIS_PAINT;
    private Paint CURRENT_AXIS_TEXT_PAINT;
    private DecimalFormat CURRENT_AXIS_DECIMAL_FORMAT;
    private float CURRENT_AXIS_LEGEND_OFFSET_X;
    private float CURRENT_AXIS_LEGEND_OFFSET_Y;

    /*********************************************************************************************
     * SECONDS AXIS
     */
    private Paint TIME_AXIS_PAINT;
    private Paint TIME_AXIS_LEGEND_PAINT;
    private Paint TIME_AXIS_LEGEND_TEXT_PAINT;
    private DecimalFormat TIME_AXIS_DECIMAL_FORMAT;
    private float TIME_AXIS_WIDTH;
    private float TIME_AXIS_HEIGHT_LARGE;
    private float TIME_AXIS_HEIGHT_SMALL;
    private float TIME_AXIS_LEGEND_OFFSET_X;
    private float TIME_AXIS_LEGEND_OFFSET_Y;

    private float CURRENT_LINE_WIDTH;
    private Paint CURRENT_LINE_PAINT;

    private float timeRangeSeconds = 10.0f;

    private ArrayList<CurrentChartValue> values = new ArrayList<CurrentChartValue>();

    private String timeAxisLegendText = "";

    private final PointF dataPoint = new PointF();

    public CurrentConsumptionChart(final Context context) {
        super(context);

        init(context);
    }

    public CurrentConsumptionChart(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public CurrentConsumptionChart(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context context) {
        // Get the resources for the given context
        Resources res = context.getResources();
        // The resource is in milliseconds and overrides the field default, e.g. 10000 becomes 10.0
        // s.
        timeRangeSeconds = getResources().getInteger(R.integer.chart_view_default_time_range) / 1000.0f;

        // Prepare resources for the current axis
        CURRENT_AXIS_PAINT = new Paint();
        CURRENT_AXIS_PAINT.setColor(ContextCompat.getColor(context, R.color.tempAxis));
        CURRENT_AXIS_PAINT.setStrokeWidth(res.getDimension(R.dimen.tempAxisWidth));
        CURRENT_AXIS_PAINT.setStyle(Paint.Style.STROKE);
        CURRENT_AXIS_TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
        CURRENT_AXIS_TEXT_PAINT.setColor(ContextCompat.getColor(context, R.color.tempAxis));
        CURRENT_AXIS_TEXT_PAINT.setTextAlign(Paint.Align.LEFT);
        CURRENT_AXIS_TEXT_PAINT.setTextSize(res.getDimension(R.dimen.tempAxisLegendTextSize));
        // Locale.US keeps '.' as the decimal separator on every device. "#.###" prints 2.5 as
        // "2.5" and 5.0 as "5".
        CURRENT_AXIS_DECIMAL_FORMAT = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
        CURRENT_AXIS_LEGEND_OFFSET_X = res.getDimension(R.dimen.tempAxisLegendOffsetX);
        CURRENT_AXIS_LEGEND_OFFSET_Y = res.getDimension(R.dimen.tempAxisLegendOffsetY);

        // Prepare resources for the seconds axis
        TIME_AXIS_DECIMAL_FORMAT = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        TIME_AXIS_WIDTH = res.getDimension(R.dimen.timeAxisWidth);
        TIME_AXIS_HEIGHT_LARGE = res.getDimension(R.dimen.timeAxisHeightLarge);
        TIME_AXIS_HEIGHT_SMALL = res.getDimension(R.dimen.timeAxisHeightSmall);
        TIME_AXIS_LEGEND_OFFSET_X = res.getDimension(R.dimen.timeAxisLegendOffsetX);
        TIME_AXIS_LEGEND_OFFSET_Y = res.getDimension(R.dimen.timeAxisLegendOffsetY);
        TIME_AXIS_PAINT = new Paint();
        TIME_AXIS_PAINT.setColor(ContextCompat.getColor(context, R.color.timeAxis));
        TIME_AXIS_PAINT.setStrokeWidth(TIME_AXIS_WIDTH);
        TIME_AXIS_PAINT.setStyle(Paint.Style.STROKE);
        TIME_AXIS_LEGEND_PAINT = new Paint();
        TIME_AXIS_LEGEND_PAINT.setColor(ContextCompat.getColor(context, R.color.timeAxisLegend));
        TIME_AXIS_LEGEND_PAINT.setStrokeWidth(TIME_AXIS_WIDTH);
        TIME_AXIS_LEGEND_PAINT.setStyle(Paint.Style.STROKE);
        TIME_AXIS_LEGEND_TEXT_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
        TIME_AXIS_LEGEND_TEXT_PAINT.setColor(ContextCompat.getColor(context, R.color.timeAxisLegend));
        TIME_AXIS_LEGEND_TEXT_PAINT.setTextAlign(Paint.Align.CENTER);
        TIME_AXIS_LEGEND_TEXT_PAINT.setTextSize(res.getDimension(R.dimen.timeAxisLegendTextSize));

        // Prepare resources for the current line
        CURRENT_LINE_WIDTH = res.getDimension(R.dimen.dataLineWidth);
        CURRENT_LINE_PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
        CURRENT_LINE_PAINT.setColor(ContextCompat.getColor(context, R.color.colorSensor1));
        CURRENT_LINE_PAINT.setStrokeWidth(CURRENT_LINE_WIDTH);
        CURRENT_LINE_PAINT.setStyle(Paint.Style.FILL_AND_STROKE);

        // Generate the time axis legend text
        timeAxisLegendText = getResources().getString(R.string.label_time_axis_legend_sec, TIME_AXIS_DECIMAL_FORMAT.format(TIME_AXIS_FACTOR));

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw the various elements
        drawCurrentAxis(canvas);
        drawTimeAxis(canvas);
        drawCurrent(canvas);
        drawLegend(canvas);
    }

    /**
     * Draws the current axis to the canvas
     */
    private void drawCurrentAxis(Canvas canvas) {
        // Draw a line for each current step
 for (int i = CURRENT_AXIS_START; i <= CURRENT_AXIS_END; i += 1) {
            // Calculate the position of the line
            float currentValue = i * CURRENT_AXIS_SCALE;
            // Maps current to y: 0 lands at height - W/2 and 12.5 at W/2, with W =
            // TIME_AXIS_WIDTH. For example, height 200, W 4 and 2.5 µA give 196/12.5*10 + 2 =
            // 158.8.
            float axisY = ((getHeight() - TIME_AXIS_WIDTH) / CURRENT_SCALE) * (((CURRENT_SCALE) - currentValue)) + (TIME_AXIS_WIDTH / 2.0f);

            // Draw the axis line
            canvas.drawLine(0, axisY, getWidth(), axisY, CURRENT_AXIS_PAINT);

            // Draw the axis value
            canvas.drawText(CURRENT_AXIS_DECIMAL_FORMAT.format(currentValue) + " µA", CURRENT_AXIS_LEGEND_OFFSET_X, axisY + CURRENT_AXIS_LEGEND_OFFSET_Y - CURRENT_AXIS_TEXT_PAINT.ascent(), CURRENT_AXIS_TEXT_PAINT);
        }
    }

    /**
     * Draws the time axis to the canvas
     */
    private void drawTimeAxis(Canvas canvas) {
        // Retrieve the view width
        float width = (getWidth() - TIME_AXIS_WIDTH);

        // Calculate how many pixels a second takes
        float pixelsPerSecond = width / timeRangeSeconds;

        // Draw a line across the entire chart (to ensure a line is drawn for last second)
        canvas.drawLine(0, getHeight() - (TIME_AXIS_WIDTH / 2.0f), getWidth(), getHeight() - (TIME_AXIS_WIDTH / 2.0f), TIME_AXIS_PAINT);
        // Draw a line for each seconds step
  for (int i = 0; i <= (int) timeRangeSeconds; i++) {
            // Calculate the position of the line
            float axisX = (pixelsPerSecond * i) + (TIME_AXIS_WIDTH / 2.0f);

            // Draw the axis line, a large one every TIME_SCALE_REPEAT seconds
            if (i % TIME_SCALE_REPEAT == 0) {
                canvas.drawLine(axisX, getHeight() - TIME_AXIS_HEIGHT_LARGE, axisX,  getHeight(), TIME_AXIS_PAINT);
            }
            else {
                canvas.drawLine(axisX, getHeight() - TIME_AXIS_HEIGHT_SMALL, axisX, getHeight(), TIME_AXIS_PAINT);
            }
        }
    }

    /**
     * Draws the current consumption steps chart
     */
    private void drawCurrent(Canvas canvas) {
        // Nothing to do if there is no data set to display
        if (values.size() <= 1) return;
        final float halfLineWidth = (CURRENT_LINE_WIDTH / 2.0f);

        // Keep track of the start time
   long startTime = values.get(0).timestamp;
        setDataPoint(dataPoint, values.get(0), startTime);
        float lastX = dataPoint.x;
        float lastY = dataPoint.y;

        // Draw the lines
  for (int i = 1; i < values.size(); i++) {
            // Obtain the X and Y for the data point
            setDataPoint(dataPoint, values.get(i), startTime);

            // Draw a vertical step from the last data point, then a horizontal line to the new one
            canvas.drawLine(lastX, lastY, lastX, dataPoint.y, CURRENT_LINE_PAINT);
            canvas.drawLine(lastX + halfLineWidth, dataPoint.y, dataPoint.x - halfLineWidth, dataPoint.y, CURRENT_LINE_PAINT);
            // Finally store the last data-point values
            lastX = dataPoint.x;
            lastY = dataPoint.y;
        }

    }

    /**
     * This methods draws the time axis legend
     */
    private void drawLegend(Canvas canvas) {
        // Retrieve the view width
        float width = getWidth();
        float height = getHeight();

        // Calculate the width a second represents on the graph, and the corresponding X-Axis values
        float timeLineWidth = ((width / timeRangeSeconds) * TIME_AXIS_FACTOR);
        float timeLineLeft = TIME_AXIS_LEGEND_OFFSET_X;
        float timeLineRight = timeLineLeft + timeLineWidth;

        // Draw a line for the time axis legend
        canvas.drawLine(timeLineLeft - (TIME_AXIS_WIDTH / 2.0f), height - TIME_AXIS_LEGEND_OFFSET_Y, timeLineRight + (TIME_AXIS_WIDTH / 2.0f), height - TIME_AXIS_LEGEND_OFFSET_Y, TIME_AXIS_LEGEND_PAINT);
        // Draw the small line on the left side of the legend
        canvas.drawLine(timeLineLeft, height - TIME_AXIS_HEIGHT_SMALL - TIME_AXIS_LEGEND_OFFSET_Y, timeLineLeft, height - TIME_AXIS_LEGEND_OFFSET_Y, TIME_AXIS_LEGEND_PAINT);

        // Draw the legend text
        canvas.drawText(timeAxisLegendText, timeLineLeft + ((timeLineRight - timeLineLeft) / 2.0f), height - TIME_AXIS_LEGEND_OFFSET_Y - TIME_AXIS_HEIGHT_LARGE, TIME_AXIS_LEGEND_TEXT_PAINT);
    }

    /**
     * Calculates the X and Y points for the given current chart value
     */
    public void setDataPoint(PointF dataPoint, CurrentChartValue cv, long startTime) {

        // Calculate the time difference between the data point and start time
        float timeDifference = (startTime - cv.timestamp) / 1000.0f;
        // For example, width 404, axis width 4 and a 10 s range give 40 px/s. A value 2.5 s older
        // than the newest is at 404 - 100 - 2 = 302. A value timeRangeSeconds old is at 2.
        float xPos = (getWidth() - (((getWidth() - TIME_AXIS_WIDTH) / timeRangeSeconds) * timeDifference)) - (TIME_AXIS_WIDTH / 2);

        // Canvas y origin is at top
        float yPos = ((getHeight() - TIME_AXIS_WIDTH) / CURRENT_SCALE) * (((CURRENT_SCALE) - cv.current)) + (TIME_AXIS_WIDTH / 2.0f);
        dataPoint.set(xPos, yPos);
    }

    /**
     * Adds the given value to the current chart
     */
    public void addCurrent(float current) {
        // Uses wall-clock milliseconds, so it must match the timestamps in any list given to
        // setValues.
        long startTime = System.currentTimeMillis();
        // Inserting at index 0 keeps the list newest first, which the trimming loop and
        // drawCurrent rely on.
        values.add(0, new CurrentChartValue(current, startTime));

        // Use an additional (Graph TIME plus  two seconds) to ensure the last chart data point always has the correct values
        long deleteTime = startTime - ((long)(timeRangeSeconds * 1000.0f) + 2000L);

        // Remove the data points older than the delete time
        while (values.size() > 0 && values.get(values.size()-1).timestamp < deleteTime) {
            values.remove(values.size() -1);

        }

        invalidate();
    }

    /**
     * Set the entire chart to the specified values.
     *
     * @param  values ArrayList - the list of values to add to the chart
     */
    public void setValues(ArrayList<CurrentChartValue> values) {
        // Keeps the caller's list itself. Later addCurrent calls modify that same list, and it
        // must be ordered newest first.
        this.values = values;

        invalidate();
    }

    public ArrayList<CurrentChartValue> getValues() {
        // A new list is returned, but it holds the same CurrentChartValue objects, whose fields
        // are public and mutable.
        return new ArrayList<CurrentChartValue>(values);
    }

    /**
     * Internal data scheme for the current consumption.
     */
    public static class CurrentChartValue {
        public float current;
        public long timestamp;

        public CurrentChartValue(float current, long timestamp) {
            this.current = current;
            this.timestamp = timestamp;
        }
    }
}
