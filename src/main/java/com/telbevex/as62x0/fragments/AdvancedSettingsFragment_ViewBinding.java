/*
 * Connects AdvancedSettingsFragment's annotated fields and handlers to the views of an inflated
 * layout, and can later undo that. The constructor looks up each required view by id, casts it
 * into the matching target field, and attaches debounced click listeners or a checked-change
 * listener that call the fragment's handler methods. The views that carry listeners are kept in
 * fields, so unbind can remove those listeners after clearing the target's fields.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class AdvancedSettingsFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private AdvancedSettingsFragment target;

  private View alertComparatorView;
  private View alertInterruptView;
  private View ringView;
  private View consecutiveFaultsView;

  public AdvancedSettingsFragment_ViewBinding(final AdvancedSettingsFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is absent from the layout; the description string names the
    // field and method in that failure message.
    view = Utils.findRequiredView(source, R.id.alert_comp_check, "field 'alertComparator' and method 'setComparatorDetails'");
    target.alertComparator = Utils.castView(view, R.id.alert_comp_check, "field 'alertComparator'", CheckBox.class);
    alertComparatorView = view;
    // Debounced, so rapid repeat clicks do not call the handler again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setComparatorDetails();
      }
    });
    view = Utils.findRequiredView(source, R.id.alert_interr_check, "field 'alertInterrupt' and method 'setInterrupt'");
    target.alertInterrupt = Utils.castView(view, R.id.alert_interr_check, "field 'alertInterrupt'", CheckBox.class);
    alertInterruptView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setInterrupt();
      }
    });
    target.alertDescription = Utils.findRequiredViewAsType(source, R.id.alert_description, "field 'alertDescription'", TextView.class);
    target.alertTitle = Utils.findRequiredViewAsType(source, R.id.alert_title, "field 'alertTitle'", TextView.class);
    target.alertImage = Utils.findRequiredViewAsType(source, R.id.alert_setting, "field 'alertImage'", ImageView.class);
    target.consecutive = Utils.findRequiredViewAsType(source, R.id.consecutive_title, "field 'consecutive'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ring, "field 'ring' and method 'changedRing'");
    target.ring = Utils.castView(view, R.id.ring, "field 'ring'", Switch.class);
    // The ring switch uses a checked-change listener, so changedRing runs on setChecked calls from
    // code as well as on taps.
    ringView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.changedRing();
      }
    });
    target.consecutiveValue = Utils.findRequiredViewAsType(source, R.id.consecutive_value, "field 'consecutiveValue'", TextView.class);
    // This button has no field in the fragment; only its view is kept here so unbind can clear its
    // listener.
    view = Utils.findRequiredView(source, R.id.btnConsecutiveFaults, "method 'consecutiveFaultsClicked'");
    consecutiveFaultsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.consecutiveFaultsClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AdvancedSettingsFragment target = this.target;
    // A second unbind throws, because target is cleared just below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alertComparator = null;
    target.alertInterrupt = null;
    target.alertDescription = null;
    target.alertTitle = null;
    target.alertImage = null;
    target.consecutive = null;
    target.ring = null;
    target.consecutiveValue = null;

    // Listeners are removed so that the views no longer reach the fragment after unbinding.
    alertComparatorView.setOnClickListener(null);
    alertComparatorView = null;
    alertInterruptView.setOnClickListener(null);
    alertInterruptView = null;
    ((CompoundButton) ringView).setOnCheckedChangeListener(null);
    ringView = null;
    consecutiveFaultsView.setOnClickListener(null);
    consecutiveFaultsView = null;
  }
}
