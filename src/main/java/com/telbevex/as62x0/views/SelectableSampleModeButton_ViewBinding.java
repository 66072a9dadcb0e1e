/*
 * Fills SelectableSampleModeButton's holder and label fields with views looked up under the root,
 * and sends debounced clicks on the button view to sampleModeClicked. unbind clears those fields
 * and detaches the click listener. Each lookup is required, so a missing id or a view that is not
 * a TextView where one is expected fails while binding.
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

public class SelectableSampleModeButton_ViewBinding implements Unbinder {
  private SelectableSampleModeButton target;

  private View view7f0900a2;

  @UiThread
  public SelectableSampleModeButton_ViewBinding(SelectableSampleModeButton target) {
    // The target view is also the root used for every lookup.
    this(target, target);
  }

  @UiThread
  public SelectableSampleModeButton_ViewBinding(final SelectableSampleModeButton target,
      View source) {
    this.target = target;

    View view;
    target.labelSampleRate = Utils.findRequiredViewAsType(source, R.id.sampleRate, "field 'labelSampleRate'", TextView.class);
    // buttonHolder only needs to be a View, because it is used only to set a background color.
    target.buttonHolder = Utils.findRequiredView(source, R.id.buttonHolder, "field 'buttonHolder'");
    target.sampleRateSamples = Utils.findRequiredViewAsType(source, R.id.sampleRateSamples, "field 'sampleRateSamples'", TextView.class);
    target.sampleRateHolder = Utils.findRequiredView(source, R.id.sampleRateHolder, "field 'sampleRateHolder'");
    target.sampleRateSleep = Utils.findRequiredViewAsType(source, R.id.sampleRateSleep, "field 'sampleRateSleep'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button, "method 'sampleModeClicked'");
    // The view is kept so that unbind can detach the listener later.
    view7f0900a2 = view;
    // The debouncing listener filters out rapid repeat clicks, so a quick double tap does not
    // report the mode twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sampleModeClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SelectableSampleModeButton target = this.target;
    // Clearing target first makes a second unbind throw instead of acting on fields that are
    // already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.labelSampleRate = null;
    target.buttonHolder = null;
    target.sampleRateSamples = null;
    target.sampleRateHolder = null;
    target.sampleRateSleep = null;

    // Detaching the listener lets the button view stop referencing the target.
    view7f0900a2.setOnClickListener(null);
    view7f0900a2 = null;
  }
}
