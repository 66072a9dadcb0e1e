/*
 * Connects SingleSampleButton's annotated fields to views found under a source view and routes
 * clicks on the button to toggleSampleMode() through a debouncing listener. unbind() reverses this
 * by nulling the fields and detaching the listener, and it may run only once.
 */
package com.telbevex.as62x0.views;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

/**
 * Binding for the SingleSampleButton view.  Only has UI resources and a single click interface to set.
 */
public class SingleSampleButton_ViewBinding implements Unbinder {
  private SingleSampleButton target;

  private View btnSingleSampleView;

  public SingleSampleButton_ViewBinding(SingleSampleButton target) {
    // The view itself is the source, since its layout is inflated directly into it.
    this(target, target);
  }

  public SingleSampleButton_ViewBinding(final SingleSampleButton target, View source) {
    this.target = target;

    View view;
    // Fails if the id is missing; the description names the field and method for that error
    // message.
    view = Utils.findRequiredView(source, R.id.button, "field 'btnSingleSample' and method 'toggleSampleMode'");
    target.btnSingleSample = view;
    // Kept separately so unbind() can still detach the listener after the target's field is
    // nulled.
    btnSingleSampleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.toggleSampleMode();
      }
    });
    target.sampleLabel = Utils.findRequiredViewAsType(source, R.id.sample, "field 'sampleLabel'", TextView.class);
    target.temperatureLabel = Utils.findRequiredViewAsType(source, R.id.temperature, "field 'temperatureLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    SingleSampleButton target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target makes a second unbind() call throw the exception above.
    this.target = null;

    target.btnSingleSample = null;
    target.sampleLabel = null;
    target.temperatureLabel = null;

    btnSingleSampleView.setOnClickListener(null);
    btnSingleSampleView = null;
  }
}
