/*
 * Binds SettingsFragment's four threshold pickers, alert switch and advanced text view to views
 * found under a source view, and wires the switch and two buttons to fragment methods. The
 * constructor must finish before unbind, which reads the three saved views. The constructor fills
 * the fragment's fields with the "required" lookups. unbind nulls those fields and detaches every
 * listener, and may run only once per binding.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  private SettingsFragment target;

  /**
   * Kept only so unbind can remove the checked-change listener it set.
   */
  private View alertView;

  private View btnAdvancedView;

  private View defaultBtnView;

  public SettingsFragment_ViewBinding(final SettingsFragment target, View source) {
    this.target = target;

    View view;
    // Each threshold is split over two pickers, one for the whole number and one for the fraction,
    // for both the low and the high threshold.
    target.lThreshNumber = Utils.findRequiredViewAsType(source, R.id.lthresh_number, "field 'lThreshNumber'", NumberPicker.class);
    target.lThreshFraction = Utils.findRequiredViewAsType(source, R.id.lthresh_fraction, "field 'lThreshFraction'", NumberPicker.class);
    target.hThreshNumber = Utils.findRequiredViewAsType(source, R.id.hthresh_number, "field 'hThreshNumber'", NumberPicker.class);
    target.hThreshFraction = Utils.findRequiredViewAsType(source, R.id.hthresh_fraction, "field 'hThreshFraction'", NumberPicker.class);
    // Looked up once, then cast and stored in the fragment's field, so one lookup serves both the
    // field and the listener.
    view = Utils.findRequiredView(source, R.id.setting_alert, "field 'alert' and method 'changedAlert'");
    target.alert = Utils.castView(view, R.id.setting_alert, "field 'alert'", Switch.class);
    alertView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        // Neither the button nor its new checked state is passed on, because changedAlert takes no
        // arguments.
        target.changedAlert();
      }
    });
    target.advanced = Utils.findRequiredViewAsType(source, R.id.advanced, "field 'advanced'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnAdvanced, "method 'advancedSettings'");
    btnAdvancedView = view;
    // Butter Knife's debouncing listener drops clicks that arrive too quickly one after another,
    // so advancedSettings is not run several times by one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.advancedSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.defaultBtn, "method 'resetSettings'");
    defaultBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetSettings();
      }
    });
  }

  @Override
  public void unbind() {
    SettingsFragment target = this.target;
    // The first call nulls target, so a second call fails here instead of clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.lThreshNumber = null;
    target.lThreshFraction = null;
    target.hThreshNumber = null;
    target.hThreshFraction = null;
    target.alert = null;
    target.advanced = null;

    ((CompoundButton) alertView).setOnCheckedChangeListener(null);
    alertView = null;
    // Each anonymous listener captures the fragment, so detaching them drops the views' path back
    // to it.
    btnAdvancedView.setOnClickListener(null);
    btnAdvancedView = null;
    defaultBtnView.setOnClickListener(null);
    defaultBtnView = null;
  }
}
