/*
 * Lets the user edit temperature alert settings: an on/off switch plus low and high thresholds,
 * each entered as a whole-number picker and a tenths picker. Every change is written at once to
 * the default SharedPreferences, and onCreateView reads the same keys back to place the controls.
 * The host activity must implement NavigationCallback, which onAttach captures and later code uses
 * to enter detail mode and to open advanced settings. Reset writes defaults for the alert keys and
 * for several advanced-setting keys, then moves the controls to match.
 */
package com.telbevex.as62x0.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;
import com.telbevex.as62x0.utils.FormatHelper;

import java.lang.reflect.Field;
import java.math.BigDecimal;

public class SettingsFragment extends Fragment {

  public static final String FRAGMENT_TAG = "Settings";
  public static final String PARAM_TABLET = "tablet";

  @BindView(R.id.setting_alert)
  protected Switch alert;
  @BindView(R.id.lthresh_number)
  protected NumberPicker lThreshNumber;
  @BindView(R.id.lthresh_fraction)
  protected NumberPicker lThreshFraction;
  @BindView(R.id.hthresh_number)
  protected NumberPicker hThreshNumber;
  @BindView(R.id.hthresh_fraction)
  protected NumberPicker hThreshFraction;
  @BindView(R.id.advanced)
  protected TextView advanced;
  private NavigationCallback navigationCallback;
  private SharedPreferences sharedPref;
  /**
   * Latest threshold as built from its two pickers; it starts as the resource default divided by
   * 100 and is rewritten by each picker change.
   */
  private double lThresh;
  private double hThresh;

  private int maxValue;
  private int minValue;

  private boolean tablet;

  /**
   * onCreate reads the tablet flag from this arguments Bundle, so instances need to be created
   * through this factory.
   */
  public static SettingsFragment newInstance(boolean tablet) {
    SettingsFragment fragment = new SettingsFragment();
    Bundle args = new Bundle();
    args.putBoolean(PARAM_TABLET, tablet);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tablet = getArguments().getBoolean(PARAM_TABLET);
    // Resources hold the thresholds in hundredths, and dividing by 100f gives a float; for
    // example, 2850 becomes 28.5.
    lThresh = getResources().getInteger(R.integer.sensor_default_low_alert_threshold) / 100f;
    hThresh = getResources().getInteger(R.integer.sensor_default_high_alert_threshold) / 100f;
    sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Uses the callback set in onAttach to ask the host to enter content detail mode.
    navigationCallback.setContentDetailMode(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
    // Binding must come before the picker setup: it fills the annotated fields and attaches the
    // checked-change and click handlers.
    ButterKnife.bind(this, rootView);

    // Integer division drops any leftover hundredths; for example, 12599 gives 125. Both
    // whole-number pickers run from 0 up to this value.
    maxValue = getResources().getInteger(R.integer.sensor_max_temperature) / 100;
    minValue = getResources().getInteger(R.integer.sensor_min_temperature) / 100;

    lThreshNumber.setMaxValue(maxValue);
    lThreshNumber.setMinValue(0);
    lThreshNumber.setFormatter(new NumberPicker.Formatter() {
      @Override
      public String format(int i) {
        return FormatHelper.formatForAlertThresholdNumberPicker(i);
      }
    });
    setDividerColor(lThreshNumber, Color.RED);
    // Shows the floored whole part of the saved threshold. With no saved value, the fallback is
    // the default truncated to int, so a default of 28.5 shows 28.
    lThreshNumber.setValue((int) Math.floor(sharedPref.getFloat(C.KEY_SHARED_LTHRESH, (int) lThresh)));
    lThreshNumber.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        // Joins the new whole part and the current tenths digit as text, so 28 and 5 give "28.5";
        // this works because the fraction picker stays within 0 to 9. apply() updates the
        // in-memory preferences at once and writes to disk in the background.
        lThresh = Double.valueOf(i1 + "." + lThreshFraction.getValue());
        sharedPref.edit()
            .putFloat(C.KEY_SHARED_LTHRESH, (float) lThresh)
            .apply();
      }
    });
    // A single tenths digit, from 0 to 9.
    lThreshFraction.setMaxValue(9);
    lThreshFraction.setMinValue(0);
    lThreshFraction.setFormatter(new NumberPicker.Formatter() {
      @Override
      public String format(int i) {
        return FormatHelper.formatForAlertThresholdFractionNumberPicker(i);
      }
    });
    setDividerColor(lThreshFraction, Color.RED);
    // The remainder after dividing by one is the stored value's fractional part, shown as its
    // tenths digit. When the key is unset, the fallback of 0 gives 0.
    lThreshFraction.setValue(Math.round(BigDecimal.valueOf(sharedPref.getFloat(C.KEY_SHARED_LTHRESH, 0)).divideAndRemainder(BigDecimal.ONE)[1].floatValue() * 10));
    lThreshFraction.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        lThresh = Double.valueOf(lThreshNumber.getValue() + "." + i1);
        sharedPref.edit()
            .putFloat(C.KEY_SHARED_LTHRESH, (float) lThresh)
            .apply();
      }
    });


    hThreshNumber.setMaxValue(maxValue);
    hThreshNumber.setMinValue(0);
    hThreshNumber.setFormatter(new NumberPicker.Formatter() {
      @Override
      public String format(int i) {
        return FormatHelper.formatForAlertThresholdNumberPicker(i);
      }
    });
    setDividerColor(hThreshNumber, Color.RED);
    hThreshNumber.setValue((int) Math.floor(sharedPref.getFloat(C.KEY_SHARED_HTHRESH, (int) hThresh)));
    hThreshNumber.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        hThresh = Double.valueOf(i1 + "." + hThreshFraction.getValue());
        sharedPref.edit()
            .putFloat(C.KEY_SHARED_HTHRESH, (float) hThresh)
            .apply();
      }
    });

    hThreshFraction.setMaxValue(9);
    hThreshFraction.setMinValue(0);
    hThreshFraction.setFormatter(new NumberPicker.Formatter() {
      @Override
      public String format(int i) {
        return FormatHelper.formatForAlertThresholdFractionNumberPicker(i);
      }
    });
    setDividerColor(hThreshFraction, Color.RED);
    // Uses the same tenths extraction as the low picker. For example, a stored 30.7f widens to
    // about 30.7000008, and the remainder times ten, about 7.000008, rounds to 7, so float
    // imprecision does not shift the digit.
    hThreshFraction.setValue(Math.round(BigDecimal.valueOf(sharedPref.getFloat(C.KEY_SHARED_HTHRESH, 0)).divideAndRemainder(BigDecimal.ONE)[1].floatValue() * 10));
    hThreshFraction.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override
      public void onValueChange(NumberPicker numberPicker, int i, int i1) {
        hThresh = Double.valueOf(hThreshNumber.getValue() + "." + i1);
        sharedPref.edit()
            .putFloat(C.KEY_SHARED_HTHRESH, (float) hThresh)
            .apply();
      }
    });
    alert.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorTextGrey, null));
    // Binding has already attached changedAlert to this switch, so if the saved state differs from
    // the switch's initial state, this call writes that same state back to preferences.
    alert.setChecked(sharedPref.getBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled)));
    getActivity().setTitle(getString(R.string.title_alert_settings));
    return rootView;
  }

  @OnCheckedChanged(R.id.setting_alert)
  protected void changedAlert() {
    sharedPref.edit()
        .putBoolean(C.KEY_SHARED_ALERT, alert.isChecked())
        .apply();
  }

  @OnClick(R.id.advanced)
  protected void advancedSettings() {
    navigationCallback.showAdvancedSettings();
  }

  @OnClick(R.id.button_reset)
  protected void resetSettings() {

    sharedPref.edit()
        .putBoolean(C.KEY_SHARED_ALERT, getResources().getBoolean(R.bool.alert_default_enabled))
        .apply();
    // The checked-change handler stores the switch's state, so the switch takes the default too.
    alert.setChecked(getResources().getBoolean(R.bool.alert_default_enabled));

    sharedPref.edit()
        .putFloat(C.KEY_SHARED_HTHRESH, getResources()
            .getInteger(R.integer.sensor_default_high_alert_threshold) / 100f)
        .apply();
    // NumberPicker.setValue does not notify OnValueChangeListener, so these positions leave the
    // threshold stored just above untouched and also leave hThresh unchanged.
    hThreshNumber.setValue(30);
    hThreshFraction.setValue(0);

    sharedPref.edit()
        .putFloat(C.KEY_SHARED_LTHRESH, getResources()
            .getInteger(R.integer.sensor_default_low_alert_threshold) / 100f)
        .apply();
    lThreshNumber.setValue(28);
    lThreshFraction.setValue(0);

    // Advanced-setting keys are reset here too; comparator and interrupt get fixed values, while
    // the ring and fault-index keys below come from resources.
    sharedPref.edit()
        .putBoolean(C.KEY_SHARED_COMPARATOR, true)
        .putBoolean(C.KEY_SHARED_INTERRUPT, false)
        .apply();

    sharedPref.edit()
        .putBoolean(C.KEY_SHARED_RING, getResources()
            .getBoolean(R.bool.alert_default_ring))
        .apply();

    sharedPref.edit()
        .putInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, getResources()
            .getInteger(R.integer.alert_default_consecutive_fault_index))
        .apply();

    // Only in the tablet layout does a reset also call showAdvancedSettings on the host.
    if (tablet) {
      navigationCallback.showAdvancedSettings();
    }
  }

  // Recolors the picker's selection divider through its private field
  private void setDividerColor(NumberPicker picker, int color) {

    // Scans the fields NumberPicker declares for this name. If none matches, the loop ends and the
    // picker keeps its divider; if one matches, access failures are printed and ignored, and break
    // stops after that first match.
    Field[] pickerFields = NumberPicker.class.getDeclaredFields();
    for (Field pf : pickerFields) {
      if (pf.getName().equals("mSelectionDivider")) {
        pf.setAccessible(true);
        try {
          ColorDrawable colorDrawable = new ColorDrawable(color);
          pf.set(picker, colorDrawable);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (Resources.NotFoundException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
        break;
      }
    }
  }

  @Override
  public void onAttach(Context context) {
    // The host context must implement NavigationCallback, or a ClassCastException naming the
    // activity is thrown. onAttach runs before onCreateView and onActivityCreated, so the callback
    // is set before they use it.
    super.onAttach(context);
    try {
      navigationCallback = (NavigationCallback) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " must implement NavigationCallback");
    }
  }
}
