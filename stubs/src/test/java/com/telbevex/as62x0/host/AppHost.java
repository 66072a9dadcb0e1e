// Stand-in for the Android host: does under Robolectric what a phone does for the app, then
// starts it. Run it as the README says; the tests start the app through it too.
package com.telbevex.as62x0.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.compat.Compatibility;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.activities.MainActivity;
import com.telbevex.as62x0.services.ble.BluetoothLeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

  /**
   * Bluetooth on, the permissions granted as a user would, location on, storage mounted,
   * BluetoothLeService bound as the system binds it; then MainActivity is launched and runs for a
   * second. The sensors in range are those of the property sensors (see putSensorsInRange).
   */
  public static ActivityController<MainActivity> launch() {
    return launch(System.getProperty("sensors", ""));
  }

  /** As {@link #launch()}, with a stand-in in range for each of the given temperatures. */
  public static ActivityController<MainActivity> launch(String sensorTemperatures) {
    Application app = RuntimeEnvironment.getApplication();
    // Frames come at their vsync times, as on a phone: the app's charts and alerts animate
    // without end, which a clock that jumps a frame ahead on each request never gets past.
    ShadowChoreographer.setPaused(true);
    // A phone enables a behaviour change only from the target SDK it is meant for; Robolectric
    // enables every one. SharedPreferences.Editor.clear() calls the listeners with a null key
    // (change 119147584) only from target 30; the app targets 29, so it gets that answer.
    Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
      @Override
      public boolean isChangeEnabled(long changeId) {
        return changeId != 119147584L
            || app.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
      }
    });
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
        .setLocationEnabled(true);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    putSensorsInRange(sensorTemperatures);
    registerAlarmSound(app);

    // Robolectric's bindService creates no service: create it and hand its binder on.
    BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
    Intent intent = new Intent(app, BluetoothLeService.class);
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, BluetoothLeService.class), service.onBind(intent));

    ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    run(Duration.ofSeconds(1));
    return controller;
  }

  /**
   * Lets the main looper run for the given time; it never runs out of tasks. It runs in steps of
   * 10 ms: while a view waits for its frame, one idleFor would skip to its end at once.
   */
  public static void run(Duration time) {
    for (long ms = 0; ms < time.toMillis(); ms += 10) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  /**
   * Pairs the stand-in at ...:0slot into that slot under a name, as a user does: the slot, the
   * search, the sensor found, a name, pair.
   */
  public static void pair(MainActivity main, int slot, String name) {
    int[] slots = {R.id.pairingListItem1, R.id.pairingListItem2, R.id.pairingListItem3};
    main.findViewById(slots[slot - 1]).performClick();
    run(Duration.ofSeconds(2));
    ListView list = main.findViewById(R.id.list);
    for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++) {
      if (((BluetoothDevice) list.getItemAtPosition(i)).getAddress().endsWith("0" + slot)) {
        list.performItemClick(null, i, i);
      }
    }
    run(Duration.ofSeconds(1));
    View dialog = ((DialogFragment) main.getSupportFragmentManager()
        .findFragmentByTag("PairingDetailFragment")).requireDialog().getWindow().getDecorView();
    ((EditText) dialog.findViewById(R.id.rename)).setText(name);
    dialog.findViewById(R.id.btnPair).performClick();
    run(Duration.ofSeconds(2));
  }

  /** Writes what the window shows to a PNG file. */
  public static File screenshot(MainActivity activity, String name) throws IOException {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File file = new File("target", name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  // ---- The sensors in range and the alarm sound ----

  /** The stand-ins that the last launch put in range, in the order of their temperatures. */
  public static final List<SensorStandIn> sensors = new ArrayList<>();

  /**
   * One stand-in sensor in range for each temperature in °C of a comma-separated list, at most
   * three (-Dsensors=21.5,23.0): an AS6221 at C0:FF:EE:00:00:01, an AS6212 at ...:02, an AS6214.
   */
  static void putSensorsInRange(String temperatures) {
    String[] products = {"AS6221", "AS6212", "AS6214"};
    sensors.clear();
    for (String temperature : temperatures.split(",")) {
      if (!temperature.isBlank() && sensors.size() < 3) {
        int n = sensors.size();
        sensors.add(new SensorStandIn(products[n], "C0:FF:EE:00:00:0" + (n + 1),
            Float.parseFloat(temperature.trim())));
      }
    }
  }

  /** BluetoothLeService plays R.raw.alarm: Robolectric's MediaPlayer.create needs its media info. */
  static void registerAlarmSound(Application app) {
    Uri uri = Uri.parse("android.resource://com.telbevex.as62x0/" + R.raw.alarm);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
        new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  /** The start: launches the app, lets it run a few seconds and writes target/screen.png. */
  @Test
  public void start() throws IOException {
    ActivityController<MainActivity> controller = launch();
    run(Duration.ofSeconds(3));
    System.out.println("screen: " + screenshot(controller.get(), "screen.png"));
  }
}
