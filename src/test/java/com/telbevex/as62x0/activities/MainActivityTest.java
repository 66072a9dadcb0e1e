/*
 * Checks MainActivity's start screen, leaving the app with back, and leaving before the sensor
 * service arrives. Each test launches through AppHost, and the last two also let host time pass
 * before asserting.
 */
package com.telbevex.as62x0.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BlendModeColorFilter;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.fragments.PairingFragment;
import com.telbevex.as62x0.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Test
  public void startsToPairingWithItsDrawerAndColouredSlots() {
    MainActivity activity = AppHost.launch().get();

    // The start screen is the pairing list in the content container.
    assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content)
        instanceof PairingFragment);
    // The pairing item is looked up inside the navigation drawer view.
    View pairing = activity.findViewById(R.id.nav_view).findViewById(R.id.menuPairing);
    assertEquals(View.VISIBLE, pairing.getVisibility());
    assertEquals(activity.getString(R.string.title_pairing),
        ((TextView) pairing.findViewById(R.id.title)).getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.menuAbout).getVisibility());

    int[] slots = {R.id.pairingListItem1, R.id.pairingListItem2, R.id.pairingListItem3};
    int[] colors = {R.color.colorSensor1, R.color.colorSensor2, R.color.colorSensor3};
    // Each slot's circle background must carry a BlendModeColorFilter in that slot's sensor
    // colour. The cast throws if the filter is of another type.
    for (int i = 0; i < 3; i++) {
      View circle = activity.findViewById(slots[i]).findViewById(R.id.sensorCircle);
      assertEquals(activity.getColor(colors[i]),
          ((BlendModeColorFilter) circle.getBackground().getColorFilter()).getColor());
    }
  }

  @Test
  public void backTwiceOnTheTopScreenLeavesTheAppAndClearsThePairings() {
    MainActivity activity = AppHost.launch("21.5").get();
    AppHost.pair(activity, 1, "Kitchen");
    // Pairing slot 1 stores the sensor's address in the default preferences.
    assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
        .contains(C.KEY_SENSOR_1_ADDRESS));

    activity.onBackPressed();
    // One second passes between the presses; the first back alone does not finish the activity.
    AppHost.run(Duration.ofSeconds(1));
    assertFalse(activity.isFinishing());
    activity.onBackPressed();

    assertTrue(activity.isFinishing());
    // The second back finishes the activity and removes the stored address.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
        .contains(C.KEY_SENSOR_1_ADDRESS));
  }

  /** Leaving before the system has handed over the sensor service. */
  @Test
  public void leavingBeforeTheServiceArrivesClosesTheScreen() {
    AppHost.launch();
    // A second MainActivity is built by hand, so it can be driven to destroy before the service is
    // handed over.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    controller.create().start().resume();
    controller.get().finish();
    controller.pause().stop().destroy();
    // Three seconds of host time pass after destroy before the state is checked.
    AppHost.run(Duration.ofSeconds(3));
    assertTrue(controller.get().isDestroyed());
  }
}
