/*
 * Ties CurrentConsumptionButton's holder layout, consumption label and progress bar to views found
 * in a source view, and sets those fields back to null on unbind.
 */
package com.telbevex.as62x0.views;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

/**
 * Assigns the holder, the consumption label and the bar from the source view and clears them again
 * on unbind.
 */
public class CurrentConsumptionButton_ViewBinding implements Unbinder {
  private CurrentConsumptionButton target;

  /**
   * The button itself is the source, so the three views are looked up among its own children.
   */
  public CurrentConsumptionButton_ViewBinding(CurrentConsumptionButton target) {
    this(target, target);
  }

  public CurrentConsumptionButton_ViewBinding(CurrentConsumptionButton target, View source) {
    this.target = target;

    // Each lookup throws when the id is missing from the source or the view has another type.
    target.holder = Utils.findRequiredViewAsType(source, R.id.holder, "field 'holder'", LinearLayout.class);
    target.labelCurrentConsumption = Utils.findRequiredViewAsType(source, R.id.currentConsumption, "field 'labelCurrentConsumption'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    CurrentConsumptionButton target = this.target;
    // Unbinding twice throws, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.holder = null;
    target.labelCurrentConsumption = null;
    target.progressBar = null;
  }
}
