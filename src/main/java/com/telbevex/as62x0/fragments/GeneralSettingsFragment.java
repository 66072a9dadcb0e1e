/*
 * Lets the user toggle an LED preference and choose Celsius or Fahrenheit, storing both in the
 * default SharedPreferences under keys from C. onCreate opens the preferences, and onCreateView
 * binds the views and loads saved values, falling back to boolean resources. The ButterKnife
 * handlers write each change back with apply. The two unit check boxes are kept mutually exclusive
 * in code, and both unit keys are written together so they stay opposite. onAttach casts the host
 * to NavigationCallback, which onActivityCreated uses to switch detail mode on.
 */
package com.telbevex.as62x0.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;
import com.telbevex.as62x0.fragments.callbacks.NavigationCallback;

/**
 * General settings for LEDs and units
 */
public class GeneralSettingsFragment extends Fragment {
    /**
     * Tag string for this fragment, the same text as its settings title.
     */
    public static final String FRAGMENT_TAG = "General Settings";

    @BindView(R.id.setting_led) protected Switch buttonLED;
    @BindView(R.id.settings_celcius) protected CheckBox celcius;
    @BindView(R.id.settings_fahrenheit) protected CheckBox fahrenheit;

    /**
     * Opened in onCreate, which runs before onCreateView reads from it.
     */
    private SharedPreferences sharedPref;
    // callback for actions
    private NavigationCallback navigationCallback;

    /**
     * The arguments Bundle is empty; this fragment takes no parameters.
     */
    public static GeneralSettingsFragment newInstance() {
        GeneralSettingsFragment fragment = new GeneralSettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // There is no null check here; this relies on onAttach having stored the callback, which
        // it does or else throws.
        navigationCallback.setContentDetailMode(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_general_settings, container, false);
        ButterKnife.bind(this, view);

        // If the LED key has never been saved, the bool resource supplies the initial state.
        buttonLED.setChecked(sharedPref.getBoolean(C.KEY_SHARED_LED, getResources().getBoolean(R.bool.sensor_default_led)));

        // Only the Celsius key is read, and Fahrenheit is shown as its negation, so the stored
        // Fahrenheit key does not affect the display.
        boolean tempCelsius = sharedPref.getBoolean(C.KEY_SHARED_CELSIUS, getResources().getBoolean(R.bool.unit_default_celsius));
        if (tempCelsius) {
            celcius.setChecked(true);
            fahrenheit.setChecked(false);
        } else {
            celcius.setChecked(false);
            fahrenheit.setChecked(true);
        }

        getActivity().setTitle(getString(R.string.title_general_settings));

        return view;
    }

    /**
     * The listener is attached during bind, so the setChecked call in onCreateView also triggers
     * this when the state changes, and it writes the same value back.
     */
    @OnCheckedChanged(R.id.setting_led)
    protected void setLEDs() {
        sharedPref.edit().putBoolean(C.KEY_SHARED_LED, buttonLED.isChecked()).apply();
    }

    @OnClick(R.id.settings_celcius)
    protected void setCelcius() {
        // A click on a CheckBox toggles it first, so this call re-checks the box when the user
        // taps an already checked unit and prevents both boxes from ending up unchecked.
        celcius.setChecked(true);
        fahrenheit.setChecked(false);
        // Both keys are written in one edit so they never disagree; apply saves asynchronously.
        sharedPref.edit()
                .putBoolean(C.KEY_SHARED_CELSIUS, true)
                .putBoolean(C.KEY_SHARED_FAHRENHEIT, false)
                .apply();
    }

    @OnClick(R.id.settings_fahrenheit)
    protected void setFahrenheit() {
        fahrenheit.setChecked(true);
        celcius.setChecked(false);
        sharedPref.edit()
                .putBoolean(C.KEY_SHARED_CELSIUS, false)
                .putBoolean(C.KEY_SHARED_FAHRENHEIT, true)
                .apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigationCallback = (NavigationCallback) context;
        } catch (ClassCastException e) {
            // This replaces the cast failure with a new ClassCastException whose message names the
            // host activity.
            throw new ClassCastException(getActivity().toString()
                    + " must implement NavigationCallback");
        }
    }
}
