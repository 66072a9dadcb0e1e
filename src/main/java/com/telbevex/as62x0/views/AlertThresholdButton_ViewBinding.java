/*
 * Wires the two threshold labels of AlertThresholdButton to the TextViews with ids
 * lowAlertThreshold and highAlertThreshold found under a source view, and clears those fields
 * again on unbind.
 */
package com.telbevex.as62x0.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class AlertThresholdButton_ViewBinding implements Unbinder {
  private AlertThresholdButton target;

  /**
   * Searches the button itself, so its layout must already be inflated when this runs.
   */
  public AlertThresholdButton_ViewBinding(AlertThresholdButton target) {
    this(target, target);
  }

  public AlertThresholdButton_ViewBinding(AlertThresholdButton target, View source) {
    this.target = target;

    // Fails if the id is absent or not a TextView, and the quoted field name appears in that
    // error.
    target.labelLowAlertThreshold = Utils.findRequiredViewAsType(source, R.id.lowAlertThreshold, "field 'labelLowAlertThreshold'", TextView.class);
    target.labelHighAlertThreshold = Utils.findRequiredViewAsType(source, R.id.highAlertThreshold, "field 'labelHighAlertThreshold'", TextView.class);
  }

  @Override
  public void unbind() {
    AlertThresholdButton target = this.target;
    // Clearing target first makes any second unbind call throw here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelLowAlertThreshold = null;
    target.labelHighAlertThreshold = null;
  }
}
