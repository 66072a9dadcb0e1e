/*
 * Connects a GeneralSettingsFragment to its layout. Each of the three views is looked up once,
 * cast into the fragment field, and given a listener that forwards to the matching handler. The
 * LED switch gets a checked-change listener, so setLEDs runs on every state change, while the two
 * check boxes get debouncing click listeners. unbind clears the fields and listeners, and it
 * throws if called a second time.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;

public class GeneralSettingsFragment_ViewBinding implements Unbinder {
  private GeneralSettingsFragment target;

  private View ledView;

  private View celciusView;

  private View fahrenheitView;

  public GeneralSettingsFragment_ViewBinding(final GeneralSettingsFragment target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the handler, and the description names both for the
    // error message.
    view = Utils.findRequiredView(source, R.id.setting_led, "field 'buttonLED' and method 'setLEDs'");
    // castView throws if the view at this id is not a Switch.
    target.buttonLED = Utils.castView(view, R.id.setting_led, "field 'buttonLED'", Switch.class);
    ledView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // The new checked state passed in is ignored; setLEDs reads it back from the switch
          // itself.
          target.setLEDs();
        }
      });
    view = Utils.findRequiredView(source, R.id.settings_celcius, "field 'celcius' and method 'setCelcius'");
    target.celcius = Utils.castView(view, R.id.settings_celcius, "field 'celcius'", CheckBox.class);
    celciusView = view;
    // Click rather than checked-change listeners are used here, so setCelcius and setFahrenheit
    // run only on user clicks, not on setChecked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setCelcius();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_fahrenheit, "field 'fahrenheit' and method 'setFahrenheit'");
    target.fahrenheit = Utils.castView(view, R.id.settings_fahrenheit, "field 'fahrenheit'", CheckBox.class);
    fahrenheitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.setFahrenheit();
      }
    });
  }

  @Override
  public void unbind() {
    GeneralSettingsFragment target = this.target;
    // Calling unbind a second time throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.buttonLED = null;
    target.celcius = null;
    target.fahrenheit = null;

    ((CompoundButton) ledView).setOnCheckedChangeListener(null);
    // Listeners are detached before the view references are dropped, because the anonymous
    // listeners hold the fragment.
    ledView = null;
    celciusView.setOnClickListener(null);
    celciusView = null;
    fahrenheitView.setOnClickListener(null);
    fahrenheitView = null;
  }
}
