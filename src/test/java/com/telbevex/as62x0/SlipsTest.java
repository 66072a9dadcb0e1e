/*
 * Drives MainActivity end to end under Robolectric. Each test starts the app through AppHost, taps
 * views by id and lets host time pass, then checks the application's data sources, the preferences
 * or the views. The controller and main fields are shared by the helpers and are set by pair() or
 * by the test itself, so they must be set before click or pairingDetails is called.
 */
package com.telbevex.as62x0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The jobs that the slips of issue 6 broke, each from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {
  /**
   * Kept so a test can drive the activity through pause, stop and destroy.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity main;

  private void click(int id) {
    tap(main.findViewById(id));
  }

  private static void tap(View view) {
    // Two seconds of host time pass after every tap, so that what the click starts within that
    // time has happened before the next step.
    view.performClick();
    AppHost.run(Duration.ofSeconds(2));
  }

  private View pairingDetails() {
    // The dialog's views sit in the dialog's own window, not in the activity's view tree, so they
    // are looked up from that window's decor view.
    return ((DialogFragment) main.getSupportFragmentManager()
        .findFragmentByTag("PairingDetailFragment")).getDialog().getWindow().getDecorView();
  }

  /** A sensor at 21.5 °C in range, paired in slot 1 under the user's name Kitchen. */
  private void pair() {
    controller = AppHost.launch("21.5");
    main = controller.get();
    AppHost.pair(main, 1, "Kitchen");
  }

  @Test
  public void recordingGoesOnAfterTheScreenCloses() {
    pair();
    click(R.id.measure);
    click(R.id.recordView);
    AS62x0Application app = (AS62x0Application) main.getApplication();
    // The live source's start time and the record count are taken before the screen closes, to
    // compare against afterwards.
    long liveSince = app.getDataSource().getStartTs();
    int recorded = app.getRecordDataSource().getDataList(Sensor.SENSOR1).size();

    main.finish();
    // Destroys the activity while the application object, and its data sources, stay reachable
    // through app.
    controller.pause().stop().destroy();
    AppHost.run(Duration.ofSeconds(5));
    // An unchanged start time shows that the live data source was not restarted. A larger count
    // shows that recording went on for the five seconds after destroy.
    assertEquals(liveSince, app.getDataSource().getStartTs());
    assertTrue(app.getRecordDataSource().getDataList(Sensor.SENSOR1).size() > recorded);
  }

  @Test
  public void settingsShowAStoredThresholdInDegreesAndTenths() {
    main = AppHost.launch().get();
    // Stored before the settings open, so the pickers read 28.5 when they are filled.
    PreferenceManager.getDefaultSharedPreferences(main).edit()
        .putFloat("lowThreshold", 28.5f).apply();
    click(R.id.menuAlertSettings);
    // 28.5 is split into the whole degrees 28 and the tenths 5.
    assertEquals(28, ((NumberPicker) main.findViewById(R.id.lthresh_number)).getValue());
    assertEquals(5, ((NumberPicker) main.findViewById(R.id.lthresh_fraction)).getValue());
  }

  /** Back from the sensor type page that the details opened reopens the details. */
  @Test
  public void reopenedPairingDetailsShowTheBluetoothName() {
    pair();
    click(R.id.pairingListItem1);
    tap(pairingDetails().findViewById(R.id.details));
    // Back from the sensor type page that the details button opened.
    main.onBackPressed();
    AppHost.run(Duration.ofSeconds(1));
    // The title shows the sensor's Bluetooth name, AS6221, rather than the user's name Kitchen
    // given in pair().
    assertEquals("AS6221",
        ((TextView) pairingDetails().findViewById(R.id.title)).getText().toString());
  }
}
