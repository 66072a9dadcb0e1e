/*
 * Connects MainActivity to its layout. The constructor looks up each view by id and stores it in
 * the activity's fields. For the nine drawer menu entries it also attaches a click listener that
 * forwards to the matching menu...Clicked method on the activity. The toolbar, content and every
 * menu entry are required, so a layout lacking one fails at bind time; detail, drawer layout and
 * navigation view may be absent and then stay null. The binder keeps its own references to the
 * nine clickable views so that unbind can detach their listeners, and unbind may run only once per
 * binder.
 */
package com.telbevex.as62x0.activities;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;
import com.google.android.material.navigation.NavigationView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Kept only so unbind can remove the listener, because the activity's own field is already
   * nulled by then.
   */
  private View menuComparisonView;

  private View menuDemo1View;

  private View menuDemo2View;

  private View menuDemo3View;

  private View menuMyRecordsView;

  private View menuPairingView;

  private View menuAlertSettingsView;

  private View menuGeneralSettingsView;

  private View menuAboutView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Binds against the window's decor view, so it must run after the activity's content view is
    // set, or the required lookups find nothing and fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    // A required lookup throws if the id is missing or the view has another type, and the message
    // names the field.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    View view;
    view = Utils.findRequiredView(source, R.id.menuComparison, "field 'menuComparison' and method 'menuComparisonClicked'");
    target.menuComparison = view;
    menuComparisonView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous one has finished
    // being handled, so a quick double tap on a drawer entry calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The anonymous listener captures target, which is why unbind must detach it for the
        // activity to be released.
        target.menuComparisonClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuDemo1, "field 'menuDemo1' and method 'menuDemo1Clicked'");
    target.menuDemo1 = view;
    menuDemo1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuDemo1Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuDemo2, "field 'menuDemo2' and method 'menuDemo2Clicked'");
    target.menuDemo2 = view;
    menuDemo2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuDemo2Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuDemo3, "field 'menuDemo3' and method 'menuDemo3Clicked'");
    target.menuDemo3 = view;
    menuDemo3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuDemo3Clicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuMyRecords, "field 'menuMyRecords' and method 'menuMyRecordsClicked'");
    target.menuMyRecords = view;
    menuMyRecordsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuMyRecordsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuPairing, "field 'menuPairing' and method 'menuPairingClicked'");
    target.menuPairing = view;
    menuPairingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuPairingClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuAlertSettings, "field 'menuAlertSettings' and method 'menuAlertSettingsClicked'");
    target.menuAlertSettings = view;
    menuAlertSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuAlertSettingsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuGeneralSettings, "field 'menuGeneralSettings' and method 'menuGeneralSettingsClicked'");
    target.menuGeneralSettings = view;
    menuGeneralSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuGeneralSettingsClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.menuAbout, "field 'menuAbout' and method 'menuAboutClicked'");
    target.menuAbout = view;
    menuAboutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuAboutClicked();
      }
    });
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", FrameLayout.class);
    // Optional lookups leave null when the current layout has no such id, so code in MainActivity
    // using detail, drawerLayout or navigationView must allow for null.
    target.detail = Utils.findOptionalViewAsType(source, R.id.detail, "field 'detail'", FrameLayout.class);
    target.drawerLayout = Utils.findOptionalViewAsType(source, R.id.drawer_layout, "field 'drawerLayout'", DrawerLayout.class);
    target.navigationView = Utils.findOptionalViewAsType(source, R.id.nav_view, "field 'navigationView'", NavigationView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // Copying to a local and nulling the field first makes a second unbind fail at once instead of
    // working on cleared state.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's view fields lets those views be collected even if the activity
    // object outlives its layout.
    target.toolbar = null;
    target.menuComparison = null;
    target.menuDemo1 = null;
    target.menuDemo2 = null;
    target.menuDemo3 = null;
    target.menuMyRecords = null;
    target.menuPairing = null;
    target.menuAlertSettings = null;
    target.menuGeneralSettings = null;
    target.menuAbout = null;
    target.content = null;
    target.detail = null;
    target.drawerLayout = null;
    target.navigationView = null;

    // Listeners are removed through the binder's own references because the activity's fields were
    // nulled above; each listener holds the activity, so leaving it attached would keep the
    // activity reachable from the view.
    menuComparisonView.setOnClickListener(null);
    menuComparisonView = null;
    menuDemo1View.setOnClickListener(null);
    menuDemo1View = null;
    menuDemo2View.setOnClickListener(null);
    menuDemo2View = null;
    menuDemo3View.setOnClickListener(null);
    menuDemo3View = null;
    menuMyRecordsView.setOnClickListener(null);
    menuMyRecordsView = null;
    menuPairingView.setOnClickListener(null);
    menuPairingView = null;
    menuAlertSettingsView.setOnClickListener(null);
    menuAlertSettingsView = null;
    menuGeneralSettingsView.setOnClickListener(null);
    menuGeneralSettingsView = null;
    menuAboutView.setOnClickListener(null);
    menuAboutView = null;
  }
}
