/*
 * Shows and edits the advanced alert settings: comparator or interrupt mode, the ring switch, and
 * an index into a resource array of consecutive-fault counts, all kept in the default shared
 * preferences. onAttach fetches the preferences and registers a change listener. onCreateView
 * binds the views, copies the stored values into them and builds the picker dialog, and the click
 * and check handlers write user changes back. The listener then copies each watched change onto
 * the controls, so the views and the picker must exist before any watched key changes.
 * getConsecutiveFaults turns the stored index into a count for callers that have only a Context.
 */
package com.telbevex.as62x0.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.telbevex.as62x0.C;
import com.telbevex.as62x0.R;

import java.lang.reflect.Field;

/**
 * Used in Settings - Advanced Settings page
 */
public class AdvancedSettingsFragment extends Fragment {
    /**
     * Tag string exposed for callers; nothing in this class reads it.
     */
    public static final String FRAGMENT_TAG = "Advanced Alert";
    /**
     * Argument key under which newInstance stores the tablet flag and from which onCreate reads it
     * back.
     */
    public static final String PARAM_TABLET = "tablet";

    @BindView(R.id.alert_comp_check)
    protected CheckBox alertComparator;

    @BindView(R.id.alert_interr_check)
    protected CheckBox alertInterrupt;

    @BindView(R.id.alert_description)
    protected TextView alertDescription;

    @BindView(R.id.alert_title)
    protected TextView alertTitle;

    @BindView(R.id.alert_setting)
    protected ImageView alertImage;

    @BindView(R.id.consecutive_title)
    protected TextView consecutive;

    /** includes reference to ok button */
    private AlertDialog consecutiveDialog;

    /**
     * Built in code by onCreateView rather than bound from the layout; the preference listener
     * also sets its value, so it must exist before the fault index changes.
     */
    private NumberPicker consecutivePicker;

    @BindView(R.id.ring)
    protected Switch ring;

    @BindView(R.id.consecutive_value)
    protected TextView consecutiveValue;

    /** provides access to the app settings */
    private SharedPreferences sharedPref;

    /** held here, as the settings hold their listeners only weakly */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /** is fragment being used by tablet layout */
    private boolean tablet;

    /**
     * Factory method for creating new instances of the settings fragment.
     * @return A new instance of fragment advanced settings.
     */
    public static AdvancedSettingsFragment newInstance(boolean tablet) {
        // The flag travels in the arguments bundle so onCreate can read it; a fragment made with
        // the empty constructor has no arguments, and getArguments in onCreate then returns null.
        AdvancedSettingsFragment fragment = new AdvancedSettingsFragment();
        Bundle args = new Bundle();
        args.putBoolean(PARAM_TABLET, tablet);
        fragment.setArguments(args);
        return fragment;
    }

    public AdvancedSettingsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tablet = getArguments().getBoolean(PARAM_TABLET, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fetched here because onCreateView and every handler read this field, and attach runs
        // before view creation.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(requireActivity());

        // Keeps the controls in step with stored alert, ring and fault-index changes, including
        // writes made by this page, until the page is detached.
        prefsListener = (sharedPreferences, key) -> {
            // The comparator flag is always written together with the interrupt flag, so only this
            // key is watched, and the two boxes are set as opposites.
            if(C.KEY_SHARED_COMPARATOR.equals(key)) {
                boolean comparator = sharedPref.getBoolean(key, context.getResources().getBoolean(R.bool.alert_default_comparator));

                alertComparator.setChecked(comparator);
                alertInterrupt.setChecked(!comparator);

                if (comparator) {
                    alertTitle.setText(R.string.settings_comparator_mode);
                    alertDescription.setText(R.string.settings_comparator_mode_desc);
                    alertImage.setImageResource(R.drawable.startscreen_comparator);
                } else {
                    alertTitle.setText(R.string.settings_interrupt_mode);
                    alertDescription.setText(R.string.settings_interrupt_mode_desc);
                    alertImage.setImageResource(R.drawable.startscreen_interrupt);
                }
            }

            if(C.KEY_SHARED_RING.equals(key)) {
                ring.setChecked(sharedPref.getBoolean(C.KEY_SHARED_RING, context.getResources().getBoolean(R.bool.alert_default_ring)));
            }

            if(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX.equals(key)) {
                // Moves the picker to the stored index and shows the count it maps to;
                // getConsecutiveFaults returns 1 if the index lies outside the array.
                consecutivePicker.setValue(sharedPref.getInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, context.getResources().getInteger(R.integer.alert_default_consecutive_fault_index)));
                consecutiveValue.setText(Integer.toString(getConsecutiveFaults(context)));
            }
        };
        // Registered on each attach and removed in onDetach, so each registration is paired with
        // one removal.
        sharedPref.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sharedPref.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_advanced_settings, container, false);
        // Binds the annotated fields and handlers; those fields stay null until this call.
        ButterKnife.bind(this, v);

        boolean comparator = sharedPref.getBoolean(C.KEY_SHARED_COMPARATOR, getResources().getBoolean(R.bool.alert_default_comparator));

        // When the stored comparator flag is false the interrupt flag decides; if both are false,
        // the boxes and texts keep the state set in the layout.
        if (comparator) {
            alertComparator.setChecked(true);
            alertInterrupt.setChecked(false);
            alertTitle.setText(R.string.settings_comparator_mode);
            alertDescription.setText(R.string.settings_comparator_mode_desc);
            alertImage.setImageResource(R.drawable.startscreen_comparator);
        } else {
            // The default is the opposite of the comparator default, so with no stored values
            // exactly one mode is chosen.
            boolean interrupt = sharedPref.getBoolean(C.KEY_SHARED_INTERRUPT, !getResources().getBoolean(R.bool.alert_default_comparator));

            if (interrupt) {
                alertInterrupt.setChecked(true);
                alertComparator.setChecked(false);
                alertTitle.setText(R.string.settings_interrupt_mode);
                alertDescription.setText(R.string.settings_interrupt_mode_desc);
                alertImage.setImageResource(R.drawable.startscreen_interrupt);
            }
        }

        // set up picker for the number of consecutive faults
        AlertDialog.Builder consecutiveBuilder = new AlertDialog.Builder(getActivity(), R.style.AppTheme_AlertDialogStyle);
        consecutiveBuilder.setTitle(R.string.settings_consecutive);

        // integers to String
        int[] consecutiveNumbers = getResources().getIntArray(R.array.alert_default_consecutive_fault_values);
        // Example: an array of 1, 2, 4, 6 gives the labels "1", "2", "4", "6", and picker position
        // 2 then shows 4.
        String[] displayValues = new String[consecutiveNumbers.length];
        for(int i = 0; i < consecutiveNumbers.length; i++) {
            displayValues[i] = Integer.toString(consecutiveNumbers[i]);
        }

        // get the selected consecutive number
        int consecutiveIndex = sharedPref.getInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, getResources().getInteger(R.integer.alert_default_consecutive_fault_index));
        int[] values = getResources().getIntArray(R.array.alert_default_consecutive_fault_values);
        // The stored index is used directly as an array position here, so it must lie within the
        // array.
        consecutiveValue.setText(Integer.toString(values[consecutiveIndex]));

        // this outer layout is used to center the number picker
        FrameLayout consecutiveLayout = new FrameLayout(getActivity());
        consecutivePicker = new NumberPicker(getContext());
        final FrameLayout.LayoutParams npParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER);
        consecutiveLayout.addView(consecutivePicker, npParams);

        // The range 0 to 3 needs at least four display labels, because NumberPicker rejects a
        // displayed-values array shorter than its range.
        consecutivePicker.setMinValue(0);
        consecutivePicker.setMaxValue(3);
        consecutivePicker.setDisplayedValues(displayValues);
        consecutivePicker.setValue(sharedPref.getInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, getResources().getInteger(R.integer.alert_default_consecutive_fault_index)));
        // Each change is saved at once and the label is updated; the preference listener then sets
        // the same value again, so both paths agree.
        consecutivePicker.setOnValueChangedListener((picker, oldVal, newVal) -> {

            sharedPref.edit().putInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, newVal).apply();

            consecutiveValue.setText(Integer.toString(values[newVal]));
        });

        // Must run after the picker exists and before the dialog is shown.
        setNumberPickerDividerColour(consecutivePicker);

        consecutiveBuilder.setView(consecutiveLayout);
        // Each change has already been saved, so OK only closes the dialog.
        consecutiveBuilder.setPositiveButton("OK", (dialog, which) -> dialog.cancel());

        consecutiveDialog = consecutiveBuilder.create();

        ring.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorTextGrey, null));

        // set the switch to the proper setting
        ring.setChecked(sharedPref.getBoolean(C.KEY_SHARED_RING, getResources().getBoolean(R.bool.alert_default_ring)));

        // if this fragment not being rendered in a tablet layout then set the title here
        if(!tablet) {
            // In the tablet layout this step is skipped, and the activity title is left unchanged.
            getActivity().setTitle(getString(R.string.settings_advanced));
        }

        // Keeps the soft keyboard hidden while this page is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return v;
    }

    /**
     * This is a work around because the default number picker does not respect the theme.
     * @param numberPicker
     */
    private void setNumberPickerDividerColour(NumberPicker numberPicker) {

        // Replaces the picker's private divider drawable by reflection with the alert colour; the
        // same field is written once per child view, so a picker with no children keeps its
        // default divider.
        final int count = numberPicker.getChildCount();

        for (int i = 0; i < count; i++) {
            try {
                Field selectionDivider = numberPicker.getClass().getDeclaredField("mSelectionDivider");
                selectionDivider.setAccessible(true);
                selectionDivider.set(numberPicker, new ColorDrawable(requireContext().getColor(R.color.colorAlert)));
                numberPicker.invalidate();
            }
            catch(NoSuchFieldException e){
                // Each of the three failures only logs a warning and leaves the default divider in
                // place.
                Log.w("setNumberPickerTxtClr", e);
            }
            catch(IllegalAccessException e){
                Log.w("setNumberPickerTxtClr", e);
            }
            catch(IllegalArgumentException e){
                Log.w("setNumberPickerTxtClr", e);
            }
        }
    }

    @OnClick(R.id.btnConsecutiveFaults)
    protected void consecutiveFaultsClicked() {
        // Shows the single dialog built in onCreateView; the same dialog is reused on every click.
        consecutiveDialog.show();
    }

    @OnCheckedChanged(R.id.ring)
    protected void changedRing() {
        // Also runs when onCreateView or the listener sets the switch from code, and then it
        // writes back the value just read.
        sharedPref.edit().putBoolean(C.KEY_SHARED_RING, ring.isChecked()).apply();
    }

    @OnClick(R.id.alert_comp_check)
    protected void setComparatorDetails() {
        alertComparator.setChecked(true);
        alertInterrupt.setChecked(false);
        alertTitle.setText(R.string.settings_comparator_mode);
        alertDescription.setText(R.string.settings_comparator_mode_desc);
        alertImage.setImageResource(R.drawable.startscreen_comparator);
        // Both flags go into one apply so they are stored as opposites together; the listener then
        // redraws the page from the comparator key.
        sharedPref.edit().putBoolean(C.KEY_SHARED_COMPARATOR, true)
                .putBoolean(C.KEY_SHARED_INTERRUPT, false).apply();
    }

    @OnClick(R.id.alert_interr_check)
    protected void setInterrupt() {
        alertInterrupt.setChecked(true);
        alertComparator.setChecked(false);
        alertTitle.setText(R.string.settings_interrupt_mode);
        alertDescription.setText(R.string.settings_interrupt_mode_desc);
        alertImage.setImageResource(R.drawable.startscreen_interrupt);
        // Mirror of setComparatorDetails, with the two flags reversed.
        sharedPref.edit().putBoolean(C.KEY_SHARED_COMPARATOR, false)
                .putBoolean(C.KEY_SHARED_INTERRUPT, true).apply();
    }

    /**
     * Used for getting the number of allowed consecutive faults stored in the preferances.
     * @param context
     * @return number of consecutive faults stored in the application preferences.
     */
    public static int getConsecutiveFaults(Context context){
        // Static, so the count can be read from any Context without this fragment.
        Resources resources = context.getResources();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        int[] consecutiveNumbers = resources.getIntArray(R.array.alert_default_consecutive_fault_values);

        int consecutiveIndex = sharedPref.getInt(C.KEY_SHARED_CONSECUTIVE_FAULT_INDEX, resources.getInteger(R.integer.alert_default_consecutive_fault_index));

        // set the number of consecutive faults
        if (consecutiveIndex >= 0 && consecutiveIndex < consecutiveNumbers.length) {
            return consecutiveNumbers[consecutiveIndex];

        } else {
            return 1;
        }
    }
}
