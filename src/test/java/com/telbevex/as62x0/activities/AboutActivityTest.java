/*
 * Follows About from the drawer item to the last page's AS6221 row, into the details screen and
 * back, then closes About with skip.
 */
package com.telbevex.as62x0.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

  /**
   * The drawer's About item opens About; its last page opens the AS6221 details, back there
   * returns to About, and skip closes it.
   */
  @Test
  public void aboutOpensDetailAndSkipCloses() {
    MainActivity main = AppHost.launch().get();
    main.findViewById(R.id.menuAbout).performClick();
    // Robolectric records started activities without creating them, so each one is built here from
    // the recorded intent.
    Intent aboutIntent = shadowOf(main).getNextStartedActivity();
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();

    ViewPager pager = about.findViewById(R.id.pager);
    // Jumps to the third page without animation; the short run lets the pager create that page
    // before its row is looked up.
    pager.setCurrentItem(2, false);
    AppHost.run(Duration.ofMillis(100));
    // The tag is the sensor type name that showDetail passes on to MainActivity.
    pager.findViewWithTag("AS6221").performClick();

    Intent detailIntent = shadowOf(about).getNextStartedActivity();
    MainActivity detail = Robolectric.buildActivity(MainActivity.class, detailIntent).setup().get();
    AppHost.run(Duration.ofMillis(100));
    TextView title = detail.getSupportFragmentManager().findFragmentByTag("DetailFragment")
        .requireView().findViewById(R.id.title);
    assertEquals(detail.getString(R.string.about_6221), title.getText().toString());
    detail.onBackPressed();
    // Back finishes the details screen, which returns to About.
    assertTrue(detail.isFinishing());

    // Any page's skip finishes About; findViewById takes the first one in the pager.
    pager.findViewById(R.id.skip).performClick();
    assertTrue(about.isFinishing());
  }
}
