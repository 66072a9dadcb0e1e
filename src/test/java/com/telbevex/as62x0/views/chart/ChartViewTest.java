package com.telbevex.as62x0.views.chart;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ChartViewTest {
  /** The temperature that the chart's label for sensor 1 shows, as the chart reports it. */
  private float shown = Float.NaN;

  /**
   * A sensor paired from the start feeds the demo chart. While tracking, its label shows the
   * newest reading; a drag back in time shows an older one and stops tracking, so new readings
   * leave it; the track button returns to the newest.
   */
  @Test
  public void dragGoesBackInTimeAndTrackReturns() {
    System.setProperty("sensors", "24.0");
    MainActivity main = AppHost.launch().get();
    System.clearProperty("sensors");
    main.findViewById(R.id.pairingListItem1).performClick();
    AppHost.run(Duration.ofSeconds(2));
    ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
    AppHost.run(Duration.ofSeconds(1));
    ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("PairingDetailFragment"))
        .requireDialog().findViewById(R.id.btnPair).performClick();
    AppHost.run(Duration.ofSeconds(2));
    main.findViewById(R.id.measure).performClick();
    AppHost.run(Duration.ofSeconds(1));

    ChartView chart = main.findViewById(R.id.chartView);
    ChartView.ChartViewListener screen = (ChartView.ChartViewListener)
        main.getSupportFragmentManager().findFragmentByTag("DemoFragment");
    chart.setChartViewListener(new ChartView.ChartViewListener() {
      @Override
      public void updateTemperature(Sensor sensor, float temperature) {
        if (sensor == Sensor.SENSOR1) {
          shown = temperature;
        }
        screen.updateTemperature(sensor, temperature);
      }

      @Override
      public void clearTemperature(Sensor sensor) {
        if (sensor == Sensor.SENSOR1) {
          shown = Float.NaN;
        }
        screen.clearTemperature(sensor);
      }
    });
    // Longer than the chart's 60 s range, so there is something to scroll back to.
    AppHost.run(Duration.ofSeconds(65));
    AppHost.sensors.get(0).setTemperature(26.0f);
    AppHost.run(Duration.ofSeconds(10));
    assertEquals(26.0f, shown, 0.001f);

    // Three quarters of the width, 45 s back: the right edge shows the first readings.
    long t = SystemClock.uptimeMillis();
    float step = chart.getWidth() * 0.075f;
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
    for (int i = 1; i <= 10; i++) {
      chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE,
          10 + i * step, 100, 0));
    }
    chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP,
        10 + 10 * step, 100, 0));
    AppHost.run(Duration.ofSeconds(5));
    assertEquals(24.0f, shown, 0.001f);

    main.findViewById(R.id.fab).performClick();
    AppHost.run(Duration.ofSeconds(1));
    assertEquals(26.0f, shown, 0.001f);
  }
}
