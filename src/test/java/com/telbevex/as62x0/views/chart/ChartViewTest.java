package com.telbevex.as62x0.views.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
  private MainActivity main;
  /** The temperature that the chart's label for each sensor shows, as the chart reports it. */
  private final Map<Sensor, Float> shown = new EnumMap<>(Sensor.class);

  private static void run(int seconds) {
    AppHost.run(Duration.ofSeconds(seconds));
  }

  /** Starts the app with stand-ins at the given temperatures and pairs each in its slot. */
  private void start(String temperatures, int... slots) {
    main = AppHost.launch(temperatures).get();
    for (int slot : slots) {
      AppHost.pair(main, slot, "Sensor " + slot);
    }
  }

  /** A sensor at 24 °C paired in slot 1, its demo screen open. */
  private void demo() {
    start("24.0", 1);
    main.findViewById(R.id.measure).performClick();
    run(1);
  }

  /** The chart of the screen with the tag, its labels reported to {@link #shown} too. */
  private ChartView chartOf(String tag) {
    ChartView chart = main.findViewById(R.id.chartView);
    ChartView.ChartViewListener screen =
        (ChartView.ChartViewListener) main.getSupportFragmentManager().findFragmentByTag(tag);
    chart.setChartViewListener(new ChartView.ChartViewListener() {
      @Override
      public void updateTemperature(Sensor sensor, float temperature) {
        shown.put(sensor, temperature);
        screen.updateTemperature(sensor, temperature);
      }

      @Override
      public void clearTemperature(Sensor sensor) {
        shown.remove(sensor);
        screen.clearTemperature(sensor);
      }
    });
    return chart;
  }

  /** A touch with a finger at each x, y pair, at t ms after t0. */
  private static MotionEvent touch(long t0, long t, int action, float... xy) {
    MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
    for (int i = 0; i < fingers.length; i++) {
      fingers[i] = new MotionEvent.PointerProperties();
      fingers[i].id = i;
      fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
    }
    return MotionEvent.obtain(t0, t0 + t, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, 0);
  }

  /** The texts that the chart draws: axis values, time legend, labels (MediaHelperTest too). */
  public static List<String> drawnTexts(ChartView chart) {
    List<String> texts = new ArrayList<>();
    chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(),
        Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String text, float x, float y, Paint paint) {
        texts.add(text);
      }
    });
    return texts;
  }

  /**
   * A sensor paired from the start feeds the demo chart. While tracking, its label shows the
   * newest reading; a drag back in time shows an older one and stops tracking, so new readings
   * leave it; the track button returns to the newest.
   */
  @Test
  public void dragGoesBackInTimeAndTrackReturns() {
    demo();
    ChartView chart = chartOf("DemoFragment");
    // Longer than the chart's 60 s range, so there is something to scroll back to.
    run(65);
    AppHost.sensors.get(0).setTemperature(26.0f);
    run(10);
    assertEquals(Float.valueOf(26), shown.get(Sensor.SENSOR1));

    // Three quarters of the width, 45 s back: the right edge shows the first readings.
    long t = SystemClock.uptimeMillis();
    float step = chart.getWidth() * 0.075f;
    chart.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 10, 100));
    for (int i = 1; i <= 10; i++) {
      chart.dispatchTouchEvent(touch(t, 50 * i, MotionEvent.ACTION_MOVE, 10 + i * step, 100));
    }
    chart.dispatchTouchEvent(touch(t, 1000, MotionEvent.ACTION_UP, 10 + 10 * step, 100));
    run(5);
    assertEquals(Float.valueOf(24), shown.get(Sensor.SENSOR1));

    main.findViewById(R.id.fab).performClick();
    run(1);
    assertEquals(Float.valueOf(26), shown.get(Sensor.SENSOR1));
  }

  /**
   * Spreading two fingers again and again zooms the demo chart in down to the smallest ranges:
   * the time legend shows the spacing of a 5 s range, the temperature axis steps of a 1 °C range.
   */
  @Test
  public void pinchZoomsInDownToTheSmallestRanges() {
    demo();
    ChartView chart = main.findViewById(R.id.chartView);
    float w = chart.getWidth();
    float h = chart.getHeight();
    for (int pinch = 0; pinch < 8; pinch++) {
      long t = SystemClock.uptimeMillis();
      chart.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, w * 0.45f, h * 0.45f));
      int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
      chart.dispatchTouchEvent(touch(t, 10, MotionEvent.ACTION_POINTER_DOWN | second,
          w * 0.45f, h * 0.45f, w * 0.55f, h * 0.55f));
      for (int i = 1; i <= 9; i++) {
        float d = 0.05f * (1 + i);
        chart.dispatchTouchEvent(touch(t, 10 + 20 * i, MotionEvent.ACTION_MOVE,
            w * (0.5f - d), h * (0.5f - d), w * (0.5f + d), h * (0.5f + d)));
      }
      chart.dispatchTouchEvent(touch(t, 300, MotionEvent.ACTION_POINTER_UP | second, 0, 0, w, h));
      chart.dispatchTouchEvent(touch(t, 310, MotionEvent.ACTION_UP, 0, 0));
      run(1);
    }
    List<String> texts = drawnTexts(chart);
    assertTrue(texts.toString(),
        texts.contains(main.getString(R.string.label_time_axis_legend_sec, "0.5")));
    double[] axis = texts.stream().filter(s -> s.endsWith("°"))
        .mapToDouble(s -> Double.parseDouble(s.substring(0, s.length() - 1))).sorted().toArray();
    assertEquals(0.1, axis[1] - axis[0], 0.001);
  }

  /**
   * In comparator mode two sensors raise their alarms; when one cools down, the chart's alert
   * lines still blink for the other.
   */
  @Test
  public void alertLinesBlinkWhileAnySensorIsInAlarm() {
    start("31.0,31.0", 1, 2);
    PreferenceManager.getDefaultSharedPreferences(main).edit()
        .putBoolean("comparator", true).apply();
    main.findViewById(R.id.menuComparison).performClick();
    run(1);
    main.findViewById(R.id.btnAlert).performClick();
    AppHost.run(Duration.ofMillis(500));
    AppHost.sensors.get(1).setTemperature(20.0f);
    AppHost.run(Duration.ofMillis(300));

    ChartView chart = main.findViewById(R.id.chartView);
    int alert = main.getColor(R.color.colorAlert) & 0xFFFFFF;
    Set<Integer> alphas = new HashSet<>();
    for (int frame = 0; frame < 3; frame++) {
      AppHost.run(Duration.ofMillis(100));
      chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(),
          Bitmap.Config.ARGB_8888)) {
        @Override
        public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
          if ((paint.getColor() & 0xFFFFFF) == alert) {
            alphas.add(paint.getAlpha());
          }
        }
      });
    }
    assertTrue(alphas.toString(), alphas.stream().anyMatch(alpha -> alpha > 0 && alpha < 255));
  }

  /** Two sensors paired in slots 1 and 2: the comparison chart shows a label for each. */
  @Test
  public void comparisonShowsEachSensor() {
    start("24.0,30.0", 1, 2);
    main.findViewById(R.id.menuComparison).performClick();
    run(1);
    chartOf("ComparisonFragment");
    run(3);
    assertEquals(Float.valueOf(24), shown.get(Sensor.SENSOR1));
    assertEquals(Float.valueOf(30), shown.get(Sensor.SENSOR2));
  }
}
