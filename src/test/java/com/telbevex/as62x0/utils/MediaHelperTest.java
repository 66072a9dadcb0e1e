package com.telbevex.as62x0.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telbevex.as62x0.AS62x0Application;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.host.AppHost;
import com.telbevex.as62x0.views.chart.ChartViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MediaHelperTest {

  /**
   * A sensor paired in slot 1 is recorded on its demo screen and saved; the record, listed under
   * My Records, replays the same samples, and its chart labels the recorded temperature.
   */
  @Test
  public void recordIsSavedAsCsvAndReplayed() throws IOException {
    ActivityController<MainActivity> controller = AppHost.launch("21.5");
    MainActivity main = controller.get();
    AS62x0Application app = (AS62x0Application) main.getApplication();
    record(main, DialogInterface.BUTTON_POSITIVE);
    String recorded = String.valueOf(app.getRecordDataSource().getDataList(Sensor.SENSOR1));
    assertFalse(app.getRecordDataSource().getDataList(Sensor.SENSOR1).isEmpty());
    assertEquals(1, MediaHelper.numberofRecords(main));
    assertEquals("\"28.0\",\"30.0\"",
        Files.readAllLines(MediaHelper.getRecordNames(main)[0].toPath()).get(2));

    main.findViewById(R.id.menuMyRecords).performClick();
    AppHost.run(Duration.ofSeconds(1));
    clickItem(main, 0);
    AppHost.run(Duration.ofSeconds(1));

    assertTrue(main.isReplaying());
    assertEquals(recorded, String.valueOf(app.getRecordDataSource().getDataList(Sensor.SENSOR1)));
    assertTrue(ChartViewTest.drawnTexts(main.findViewById(R.id.chartView)).contains("21.50 °C"));

    // The screen comes back in a new process, which holds no record: it shows the live data.
    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    app.setReplaying(false);
    app.setRecordDataSource(null);
    MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    AppHost.run(Duration.ofSeconds(1));
    assertFalse(restored.isReplaying());
  }

  /**
   * Cancel in the save dialog ends the recording and saves nothing; a new recording's timer
   * counts alone.
   */
  @Test
  public void cancelledRecordingEndsAndANewOneTimesAlone() {
    MainActivity main = AppHost.launch("21.5").get();
    AS62x0Application app = (AS62x0Application) main.getApplication();
    record(main, DialogInterface.BUTTON_NEGATIVE);
    int recorded = app.getRecordDataSource().getDataList(Sensor.SENSOR1).size();
    AppHost.run(Duration.ofSeconds(3));
    assertEquals(recorded, app.getRecordDataSource().getDataList(Sensor.SENSOR1).size());
    assertEquals(0, MediaHelper.numberofRecords(main));

    main.findViewById(R.id.recordView).performClick();
    TextView timer = main.findViewById(R.id.recordTimer);
    Set<String> shown = new HashSet<>();
    for (int i = 0; i < 20; i++) {
      AppHost.run(Duration.ofMillis(100));
      shown.add(timer.getText().toString());
    }
    assertEquals(Set.of("1:29:59", "1:29:58"), shown);
  }

  /**
   * Pairs the sensor in slot 1, records three seconds on its demo screen, stops and answers the
   * save dialog with the button.
   */
  private static void record(MainActivity main, int answer) {
    AppHost.pair(main, 1, "Kitchen");
    main.findViewById(R.id.measure).performClick();
    AppHost.run(Duration.ofSeconds(2));

    main.findViewById(R.id.recordView).performClick();
    AppHost.run(Duration.ofSeconds(3));
    main.findViewById(R.id.stopRecordView).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
    AppHost.run(Duration.ofSeconds(1));
  }

  private static void clickItem(MainActivity main, int position) {
    ListView list = main.findViewById(R.id.list);
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
  }
}
