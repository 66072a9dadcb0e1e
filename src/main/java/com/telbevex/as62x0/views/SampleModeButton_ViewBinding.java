/*
 * Fills SampleModeButton's bound view fields with views looked up under the given root, and sends
 * clicks on the button view to toggleSampleMode. unbind undoes both the fields and the click
 * listener. Every lookup is required, so a missing id or a wrong view type fails while binding
 * rather than later.
 */
package com.telbevex.as62x0.views;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class SampleModeButton_ViewBinding implements Unbinder {
  private SampleModeButton target;

  private View view7f0900a2;

  @UiThread
  public SampleModeButton_ViewBinding(SampleModeButton target) {
    // With a single argument, the target view is also used as the root for the lookups.
    this(target, target);
  }

  @UiThread
  public SampleModeButton_ViewBinding(final SampleModeButton target, View source) {
    this.target = target;

    View view;
    target.labelSampleRate = Utils.findRequiredViewAsType(source, R.id.sampleRate, "field 'labelSampleRate'", TextView.class);
    target.labelSampleRateSamples = Utils.findRequiredViewAsType(source, R.id.sampleRateSamples, "field 'labelSampleRateSamples'", TextView.class);
    target.sampleRateHolder = Utils.findRequiredView(source, R.id.sampleRateHolder, "field 'sampleRateHolder'");
    target.sampleRateSleep = Utils.findRequiredViewAsType(source, R.id.sampleRateSleep, "field 'sampleRateSleep'", TextView.class);
    target.sampleRateUnitHolder = Utils.findRequiredView(source, R.id.sampleRateUnitHolder, "field 'sampleRateUnitHolder'");
    target.spacer = Utils.findRequiredView(source, R.id.spacer, "field 'spacer'");
    // The description string only names the bound method in the failure message if the view is
    // missing.
    view = Utils.findRequiredView(source, R.id.button, "method 'toggleSampleMode'");
    // The view is kept so that unbind can detach its click listener.
    view7f0900a2 = view;
    // The debouncing listener filters out rapid repeat clicks before they reach toggleSampleMode.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleSampleMode();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SampleModeButton target = this.target;
    // target is cleared on the first call, so a second unbind throws instead of running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelSampleRate = null;
    target.labelSampleRateSamples = null;
    target.sampleRateHolder = null;
    target.sampleRateSleep = null;
    target.sampleRateUnitHolder = null;
    target.spacer = null;

    // Detaching the listener stops the button view from keeping a reference to the target.
    view7f0900a2.setOnClickListener(null);
    view7f0900a2 = null;
  }
}
