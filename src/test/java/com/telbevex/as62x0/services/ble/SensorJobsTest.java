/*
 * Drives MainActivity through AppHost as a user would, with one SensorStandIn per comma-separated
 * launch temperature, and checks what the screens show and what reaches the sensors' registers.
 * Each test first fills activity through start, demo or its own controller, and every helper that
 * finds views goes through that field. Time moves only through AppHost.run, so the click helpers
 * let a second pass before a test reads the screen. register and demo work on the first entry of
 * AppHost.sensors, the sensor that pairing puts in slot 1.
 */
package com.telbevex.as62x0.services.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.enums.Sensor;
import com.telbevex.as62x0.fragments.SchematicFragment;
import com.telbevex.as62x0.host.AppHost;
import com.telbevex.as62x0.host.SensorStandIn;
import com.telbevex.as62x0.utils.SensorHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** The jobs of the app with its sensors, from the app's start with stand-ins in range. */
@RunWith(RobolectricTestRunner.class)
public class SensorJobsTest {
  /**
   * Set by start or by a test from its controller; until then the view-finding helpers throw a
   * NullPointerException.
   */
  private MainActivity activity;

  /**
   * An empty string puts no sensor in range, since AppHost.putSensorsInRange skips blank entries.
   */
  private void start(String temperatures) {
    activity = AppHost.launch(temperatures).get();
  }

  /**
   * The main looper runs in 10 ms steps, so scheduled reads and frames happen as on a device;
   * without it nothing follows a click.
   */
  private static void run(int seconds) {
    AppHost.run(Duration.ofSeconds(seconds));
  }

  private void click(int id) {
    tap(activity.findViewById(id));
  }

  /**
   * The one second after the click lets its Bluetooth write or screen change land before the
   * caller asserts.
   */
  private static void tap(View view) {
    view.performClick();
    run(1);
  }

  /**
   * The label reads like 21.50 °C, or -.-- °C once a single reading has been reset.
   */
  private String temperature() {
    return ((TextView) activity.findViewById(R.id.labelTemperature)).getText().toString();
  }

  /** The register as a 16-bit value, most significant byte first. */
  private static int register(String uuid) {
    byte[] value = AppHost.sensors.get(0).register(uuid);
    // Masking each byte with 0xFF stops sign extension; for bytes 0x81 and 0x20 this gives 0x81 <<
    // 8 | 0x20 = 0x8120.
    return (value[0] & 0xFF) << 8 | (value[1] & 0xFF);
  }

  /** Pairs the first sensor and opens its demo screen. */
  private SensorStandIn demo(String temperatures) {
    start(temperatures);
    // Slot 1 takes the sensor whose address ends in 01, the first in AppHost.sensors, which is why
    // that one is returned.
    AppHost.pair(activity, 1, "Kitchen");
    click(R.id.measure);
    return AppHost.sensors.get(0);
  }

  /** As a user types a value into the picker. */
  private static void pick(NumberPicker picker, int value) {
    picker.performClick();
    // Types into the picker's text field among its children; the DONE action commits the value as
    // the keyboard would.
    for (int i = 0; i < picker.getChildCount(); i++) {
      if (picker.getChildAt(i) instanceof EditText) {
        EditText input = (EditText) picker.getChildAt(i);
        input.setText(String.valueOf(value));
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
      }
    }
    run(1);
  }

  @Test
  public void searchListsEachSensorWithBatteryAndSignalAndClosesALostLink() {
    // Two temperatures put an AS6221 and an AS6212 in range, the names expected below.
    start("21.5,23.0");
    click(R.id.pairingListItem1);
    run(2);
    ListView list = activity.findViewById(R.id.list);
    Set<String> names = new HashSet<>();
    // The rows are built straight from the adapter; collecting the names in a set makes their
    // order irrelevant.
    for (int i = 0; i < 2; i++) {
      View row = list.getAdapter().getView(i, null, list);
      names.add(((TextView) row.findViewById(R.id.deviceName)).getText().toString());
      assertEquals(View.VISIBLE, row.findViewById(R.id.battery).getVisibility());
      assertEquals(View.VISIBLE, row.findViewById(R.id.rssi).getVisibility());
    }
    assertEquals(Set.of("AS6221", "AS6212"), names);

    SensorStandIn sensor = AppHost.sensors.get(0);
    // One second after the sensor leaves range must be enough for the link to close.
    sensor.leaveRange();
    run(1);
    assertTrue(sensor.linkClosed());
  }

  @Test
  public void pairedSensorKeepsItsNameAndStaysConnectedUntilUnpaired() {
    start("21.5,23.0");
    AppHost.pair(activity, 1, "Kitchen");
    // The check comes thirty seconds after pairing, so the connection has to hold over time and
    // not just at pairing.
    run(30);
    TextView slot = activity.findViewById(R.id.pairingListItem1).findViewById(R.id.title);
    assertEquals("Kitchen", slot.getText().toString());
    assertTrue(activity.isSensorConnected(Sensor.SENSOR1));

    click(R.id.pairingListItem1);
    // Tapping a paired slot opens its detail dialog; btnPair there ends the pairing, which must
    // drop the connection.
    tap(((DialogFragment) activity.getSupportFragmentManager()
        .findFragmentByTag("PairingDetailFragment")).requireDialog().findViewById(R.id.btnPair));
    assertFalse(activity.isSensorConnected(Sensor.SENSOR1));
  }

  /** The alpha values that the alert icon takes over a second. */
  private Set<Float> alertAlphas() {
    Set<Float> alphas = new HashSet<>();
    // Five samples 200 ms apart: a steady icon gives one alpha value, a blinking one more than
    // one.
    for (int i = 0; i < 5; i++) {
      AppHost.run(Duration.ofMillis(200));
      alphas.add(activity.findViewById(R.id.alertActiveView).getAlpha());
    }
    return alphas;
  }

  /** On the comparison screen a sleeping sensor's alarm blinks until the alert is switched off. */
  @Test
  public void alertSwitchedOffStopsTheBlinkOfASleepingSensor() {
    start("21.5,21.5");
    AppHost.pair(activity, 1, "Kitchen");
    AppHost.pair(activity, 2, "Hall");
    // The preference is written before the comparison screen opens, so the screen starts in
    // comparator mode.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean("comparator", true).apply();
    click(R.id.menuComparison);
    View sampleMode = activity.findViewById(R.id.btnSampleMode1).findViewById(R.id.button);
    // Two taps move sensor 1 to the sleep mode, the same sequence that
    // singleSampleInSleepReadsOneValue checks in the register.
    tap(sampleMode);
    tap(sampleMode);
    click(R.id.btnAlert);
    // In sleep the new 31 °C is read only by the single-sample tap below.
    AppHost.sensors.get(0).setTemperature(31f);
    tap(activity.findViewById(R.id.btnSingleSample1).findViewById(R.id.button));
    assertTrue(alertAlphas().size() > 1);

    click(R.id.btnAlert);
    assertEquals(1, alertAlphas().size());
  }

  private static void turn(ActivityController<MainActivity> controller, String orientation) {
    // The qualifiers change first, then the activity receives a copy of the new configuration, as
    // a turned device delivers it.
    RuntimeEnvironment.setQualifiers(orientation);
    controller.configurationChange(
        new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
  }

  /** The sensor cools down and heats up again, which raises a new alarm in comparator mode. */
  private static void raiseAnAlarm(SensorStandIn sensor) {
    sensor.setTemperature(20f);
    run(1);
    sensor.setTemperature(31f);
    run(1);
  }

  /**
   * A tablet turned while the alarm of a paired sensor blinks, on its demo and schematic; on the
   * comparison screen a turn resets the alarms and the next one blinks.
   */
  @Test
  @Config(qualifiers = "sw600dp-w960dp-h600dp-land")
  public void alarmGoesOnBlinkingWhenATabletTurns() {
    Context app = RuntimeEnvironment.getApplication();
    // Slots and preferences are written before launch, so the app starts with both sensors paired
    // and comparator and alert on, with no pairing screens.
    SensorHelper.saveSensor(app, Sensor.SENSOR1, "C0:FF:EE:00:00:01", "Kitchen", "AS6221");
    SensorHelper.saveSensor(app, Sensor.SENSOR2, "C0:FF:EE:00:00:02", "Hall", "AS6212");
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean("comparator", true).putBoolean("alert", true).apply();
    // Sensor 1 starts at 31 °C and sensor 2 at 21 °C.
    ActivityController<MainActivity> controller = AppHost.launch("31.0,21.0");
    activity = controller.get();
    SensorStandIn sensor = AppHost.sensors.get(0);
    click(R.id.menuDemo1);
    raiseAnAlarm(sensor);
    // The turns alternate: from the landscape qualifier to portrait, then back.
    turn(controller, "+port");
    assertTrue(alertAlphas().size() > 1);

    click(R.id.btnSchematic);
    raiseAnAlarm(sensor);
    turn(controller, "+land");
    assertTrue(alertAlphas().size() > 1);

    click(R.id.menuComparison);
    raiseAnAlarm(sensor);
    turn(controller, "+port");
    // The turn on the comparison screen resets the alarms, so another alarm is raised after it
    // before the blink is checked.
    raiseAnAlarm(sensor);
    assertTrue(alertAlphas().size() > 1);
  }

  /** An older-family sensor that was paired before the app's process ended. */
  @Test
  public void restartShowsTheTemperatureOfASensorPairedBefore() {
    // This sensor is built here because the launch string only yields AS6221, AS6212 or AS6214
    // products; start("") adds none.
    new SensorStandIn("AS6200", "C0:FF:EE:00:00:01", 23f);
    SensorHelper.saveSensor(RuntimeEnvironment.getApplication(), Sensor.SENSOR1,
        "C0:FF:EE:00:00:01", "Kitchen", "AS6200");
    start("");
    run(1);
    assertEquals("23.00 °C", temperature());
  }

  @Test
  public void readingsGoOnAfterTheStackRefusesAWriteOrTheSensorFailsARead() {
    SensorStandIn sensor = demo("21.5");
    // While writes are rejected, the sample-mode tap's write fails; readings must still resume
    // once writes are accepted again.
    sensor.rejectWrites(true);
    tap(activity.findViewById(R.id.btnSampleMode).findViewById(R.id.button));
    sensor.rejectWrites(false);
    sensor.setTemperature(22f);
    run(1);
    assertEquals("22.00 °C", temperature());

    // One read answered with GATT_FAILURE, then success again; the next temperature must still
    // appear.
    sensor.answer(BluetoothGatt.GATT_FAILURE);
    run(1);
    sensor.answer(BluetoothGatt.GATT_SUCCESS);
    sensor.setTemperature(23f);
    run(1);
    assertEquals("23.00 °C", temperature());
  }

  @Test
  public void demoShowsTheTemperatureAndFollowsIt() {
    SensorStandIn sensor = demo("21.5");
    assertEquals("21.50 °C", temperature());
    // A negative value with two decimals checks the sign and the two-digit formatting of the
    // label.
    sensor.setTemperature(-3.25f);
    run(1);
    assertEquals("-3.25 °C", temperature());
  }

  @Test
  public void schematicShowsTheTemperature() {
    demo("21.5");
    click(R.id.btnSchematic);
    run(1);
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content)
        instanceof SchematicFragment);
    assertEquals("21.50 °C",
        ((TextView) activity.findViewById(R.id.temperature)).getText().toString());
  }

  @Test
  public void sampleModeReachesTheConfigurationRegister() {
    demo("21.5");
    // The mask 0x00C0 keeps only the two bits that sample mode changes, so other settings in the
    // register don't affect the check.
    assertEquals(0x0080, register(GattAttributes.CELSIUS0_REG1) & 0x00C0);
    tap(activity.findViewById(R.id.btnSampleMode).findViewById(R.id.button));
    assertEquals(0x00C0, register(GattAttributes.CELSIUS0_REG1) & 0x00C0);
  }

  @Test
  public void singleSampleInSleepReadsOneValue() {
    SensorStandIn sensor = demo("21.5");
    View sampleMode = activity.findViewById(R.id.btnSampleMode).findViewById(R.id.button);
    tap(sampleMode);
    tap(sampleMode);
    assertEquals(0x8100, register(GattAttributes.CELSIUS0_REG1) & 0x8100);
    sensor.setTemperature(25f);
    run(2);
    // Two seconds in sleep pass without 25 °C showing; only the single-sample tap reads it.
    assertNotEquals("25.00 °C", temperature());
    tap(activity.findViewById(R.id.btnSingleSample).findViewById(R.id.button));
    assertEquals("25.00 °C", temperature());
    // The interval resource is in milliseconds; dividing by 1000 gives the whole seconds that run
    // takes.
    run(activity.getResources().getInteger(R.integer.default_temperature_reset_interval) / 1000);
    assertEquals("-.-- °C", temperature());
  }

  @Test
  public void alertSettingsReachTheRegisters() {
    demo("21.5");
    click(R.id.btnAlertThresholds);
    pick(activity.findViewById(R.id.hthresh_number), 26);
    pick(activity.findViewById(R.id.lthresh_number), 20);
    click(R.id.setting_alert);
    // Thresholds are stored as degrees times 128: 26 °C is 3328 and 20 °C is 2560.
    assertEquals(26 * 128, register(GattAttributes.CELSIUS0_REG3));
    assertEquals(20 * 128, register(GattAttributes.CELSIUS0_REG2));
    assertEquals(0x0020, register(GattAttributes.CELSIUS0_REG1) & 0x0020);

    // two consecutive faults, as the advanced settings' picker stores them, beside the polarity
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putInt("consecutiveFaultIndex", 1).apply();
    // One second lets the changed preference reach register 1; the mask 0x1C00 also checks that
    // its highest bit stays clear.
    run(1);
    assertEquals(0x0C00, register(GattAttributes.CELSIUS0_REG1) & 0x1C00);
  }

  @Test
  public void temperaturePastTheHighThresholdRaisesTheAlarm() {
    SensorStandIn sensor = demo("21.5");
    click(R.id.btnAlert);
    sensor.setTemperature(31f);
    run(1);
    assertEquals(View.VISIBLE, activity.findViewById(R.id.alertActiveView).getVisibility());
    byte[] status = sensor.register(GattAttributes.DEMO_STATUS);
    // Only bit 0x10 of the status's first byte is checked, so the other status bits may take any
    // value.
    assertEquals(0x10, status[0] & 0x10);
  }
}
