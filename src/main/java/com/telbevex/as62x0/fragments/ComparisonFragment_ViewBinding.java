/*
 * Wires views from a ComparisonFragment's layout into the fragment's fields and sends their clicks
 * to fragment handler methods, using ButterKnife's binding helpers. The constructor does every
 * lookup at once. Required views fail binding if they are absent. Optional views may leave a field
 * null. Each view that gets a click listener is also kept in a private reference so that unbind
 * can detach the listener later. unbind reverses the constructor and may run only once per
 * binding: it nulls the fragment's view fields, removes the listeners, and throws if called again.
 */
package com.telbevex.as62x0.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.telbevex.as62x0.R;
import com.telbevex.as62x0.views.AlertThresholdButton;
import com.telbevex.as62x0.views.SampleModeComboButton;
import com.telbevex.as62x0.views.SingleSampleButton;
import com.telbevex.as62x0.views.chart.ChartView;

/**
 * Holds the binding state for one fragment instance; target stays non-null from construction until
 * unbind clears it.
 */
public class ComparisonFragment_ViewBinding implements Unbinder {
    /**
     * Becomes null in unbind, and that null is the marker unbind checks to reject a second call.
     */
    private ComparisonFragment target;

    /**
     * Each of these refs points at a view that got a click listener. They are kept apart from the
     * fragment's fields because unbind nulls those fields first and still has to reach the views.
     * fab also has no fragment field at all.
     */
    private View recordViewRef;
    private View stopRecordViewRef;
    private View btnComparisonRef;
    private View btnDemo1Ref;
    private View btnDemo2Ref;
    private View btnDemo3Ref;
    private View btnTemperatureUnitRef;
    private View alertSwitchRef;
    private View alertThresholdButtonRef;
    private View fabRef;

    /**
     * source is the root view searched by id. The lookups run in the order written, so the first
     * missing required view stops binding before the later views are touched.
     */
    public ComparisonFragment_ViewBinding(final ComparisonFragment target, View source) {
        this.target = target;

        View view;
        // The description names both the field and the handler method, so a failure for a missing
        // view says which members needed it.
        view = Utils.findRequiredView(source, R.id.recordView, "field 'recordView' and method 'activateRecording'");
        target.recordView = Utils.castView(view, R.id.recordView, "field 'recordView'", ImageView.class);
        recordViewRef = view;
        // ButterKnife's debouncing listener ignores rapid repeated taps, so one tap reaches
        // activateRecording only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.activateRecording();
            }
        });
        view = Utils.findRequiredView(source, R.id.stopRecordView, "field 'stopRecordView' and method 'stopRecording'");
        target.stopRecordView = Utils.castView(view, R.id.stopRecordView, "field 'stopRecordView'", ImageView.class);
        stopRecordViewRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.stopRecording();
            }
        });
        // findRequiredViewAsType combines the lookup and the type cast used in the two steps
        // above, for views that need no listener.
        target.recordTimer = Utils.findRequiredViewAsType(source, R.id.recordTimer, "field 'recordTimer'", TextView.class);
        target.alertView = Utils.findRequiredViewAsType(source, R.id.alertView, "field 'alertView'", ImageView.class);
        target.alertActiveView = Utils.findRequiredViewAsType(source, R.id.alertActiveView, "field 'alertActiveView'", ImageView.class);
        // These optional lookups yield null when the id is not in the inflated layout. Fragment
        // code that uses these buttons has to allow for a null field.
        target.singleSampleButton1 = Utils.findOptionalViewAsType(source, R.id.btnSingleSample1, "field 'singleSampleButton1'", SingleSampleButton.class);
        target.singleSampleButton2 = Utils.findOptionalViewAsType(source, R.id.btnSingleSample2, "field 'singleSampleButton2'", SingleSampleButton.class);
        target.singleSampleButton3 = Utils.findOptionalViewAsType(source, R.id.btnSingleSample3, "field 'singleSampleButton3'", SingleSampleButton.class);
        target.sampleModeComboButton1 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode1, "field 'sampleModeComboButton1'", SampleModeComboButton.class);
        target.sampleModeComboButton2 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode2, "field 'sampleModeComboButton2'", SampleModeComboButton.class);
        target.sampleModeComboButton3 = Utils.findOptionalViewAsType(source, R.id.btnSampleMode3, "field 'sampleModeComboButton3'", SampleModeComboButton.class);
        target.sampleModeComboButton1Land = Utils.findOptionalViewAsType(source, R.id.btnSampleMode1Land, "field 'sampleModeComboButton1Land'", SampleModeComboButton.class);
        target.sampleModeComboButton2Land = Utils.findOptionalViewAsType(source, R.id.btnSampleMode2Land, "field 'sampleModeComboButton2Land'", SampleModeComboButton.class);
        target.sampleModeComboButton3Land = Utils.findOptionalViewAsType(source, R.id.btnSampleMode3Land, "field 'sampleModeComboButton3Land'", SampleModeComboButton.class);
        // A plain findViewById does no type check; the result is assigned as is and is null when
        // the id is absent.
        target.sampleLost1 = source.findViewById(R.id.btnSample1Lost);
        target.sampleLost2 = source.findViewById(R.id.btnSample2Lost);
        target.sampleLost3 = source.findViewById(R.id.btnSample3Lost);
        target.singleSampleButtonHolder1 = source.findViewById(R.id.btnSingleSampleHolder1);
        target.singleSampleButtonHolder2 = source.findViewById(R.id.btnSingleSampleHolder2);
        target.singleSampleButtonHolder3 = source.findViewById(R.id.btnSingleSampleHolder3);
        target.sampleModeButtonHolder1 = source.findViewById(R.id.btnSampleModeHolder1);
        target.sampleModeButtonHolder2 = source.findViewById(R.id.btnSampleModeHolder2);
        target.sampleModeButtonHolder3 = source.findViewById(R.id.btnSampleModeHolder3);
        target.btnComparison = source.findViewById(R.id.btnComparison);
        // The listener and btnComparisonRef are set only when the view exists; unbind relies on
        // the ref staying null otherwise.
        if (target.btnComparison != null) {
            view = target.btnComparison;
            btnComparisonRef = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.btnComparisonClicked();
                }
            });
        }
        // The field is assigned before the null check. The listener and reference are set only
        // when btnDemo1 exists, and the same pattern repeats for the other two demo buttons.
        view = source.findViewById(R.id.btnDemo1);
        target.btnDemo1 = Utils.castView(view, R.id.btnDemo1, "field 'btnDemo1'", TextView.class);
        if (view != null) {
            btnDemo1Ref = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.btnDemo1Clicked();
                }
            });
        }
        view = source.findViewById(R.id.btnDemo2);
        target.btnDemo2 = Utils.castView(view, R.id.btnDemo2, "field 'btnDemo2'", TextView.class);
        if (view != null) {
            btnDemo2Ref = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.btnDemo2Clicked();
                }
            });
        }
        view = source.findViewById(R.id.btnDemo3);
        target.btnDemo3 = Utils.castView(view, R.id.btnDemo3, "field 'btnDemo3'", TextView.class);
        if (view != null) {
            btnDemo3Ref = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.btnDemo3Clicked();
                }
            });
        }
        // These are more optional untyped lookups with no listeners, so unbind only has to null
        // their fields.
        target.controlHolderRow1 = source.findViewById(R.id.controlHolderRow1);
        target.controlHolderRow2 = source.findViewById(R.id.controlHolderRow2);
        target.controlHolderScrollView = source.findViewById(R.id.controlHolderScrollView);
        // The temperature unit button is required again, like recordView, so its ref is always set
        // when construction succeeds.
        view = Utils.findRequiredView(source, R.id.btnTemperatureUnit, "field 'btnTemperatureUnit' and method 'btnTemperatureUnitClicked'");
        target.btnTemperatureUnit = Utils.castView(view, R.id.btnTemperatureUnit, "field 'btnTemperatureUnit'", TextView.class);
        btnTemperatureUnitRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnTemperatureUnitClicked();
            }
        });
        // chartView is required but gets no listener, so it has no ref field.
        target.chartView = Utils.findRequiredViewAsType(source, R.id.chartView, "field 'chartView'", ChartView.class);
        // The id btnAlert is bound to the field alertSwitch, and its clicks go to btnAlertClicked.
        view = Utils.findRequiredView(source, R.id.btnAlert, "field 'alertSwitch' and method 'btnAlertClicked'");
        target.alertSwitch = Utils.castView(view, R.id.btnAlert, "field 'alertSwitch'", Switch.class);
        alertSwitchRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                // castParam hands the clicked view to the handler typed as Switch. The index
                // arguments name the listener parameter and the handler parameter for the error
                // message if the cast fails.
                target.btnAlertClicked(Utils.castParam(p0, "doClick", 0, "btnAlertClicked", 0, Switch.class));
            }
        });
        view = Utils.findRequiredView(source, R.id.btnAlertThresholds, "field 'alertThresholdButton' and method 'btnAlertThresholds'");
        target.alertThresholdButton = Utils.castView(view, R.id.btnAlertThresholds, "field 'alertThresholdButton'", AlertThresholdButton.class);
        alertThresholdButtonRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.btnAlertThresholds();
            }
        });
        // Only a click handler is bound here. The fab view is not stored on the fragment, so
        // fabRef is the sole handle unbind has to it.
        view = Utils.findRequiredView(source, R.id.fab, "method 'trackPressed'");
        fabRef = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.trackPressed();
            }
        });
    }

    /**
     * Undoes the constructor's work. Call it once, after the binding was built; a second call
     * throws instead of silently doing nothing.
     */
    @Override
    public void unbind() {
        // The fragment is copied to a local before the field is cleared, so the checks below see
        // the same instance and any later call finds null.
        ComparisonFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Every fragment field the constructor set, required or optional, is nulled, so the
        // fragment keeps no views once this runs.
        target.recordView = null;
        target.stopRecordView = null;
        target.recordTimer = null;
        target.alertView = null;
        target.alertActiveView = null;
        target.singleSampleButton1 = null;
        target.singleSampleButton2 = null;
        target.singleSampleButton3 = null;
        target.sampleModeComboButton1 = null;
        target.sampleModeComboButton2 = null;
        target.sampleModeComboButton3 = null;
        target.sampleModeComboButton1Land = null;
        target.sampleModeComboButton2Land = null;
        target.sampleModeComboButton3Land = null;
        target.sampleLost1 = null;
        target.sampleLost2 = null;
        target.sampleLost3 = null;
        target.singleSampleButtonHolder1 = null;
        target.singleSampleButtonHolder2 = null;
        target.singleSampleButtonHolder3 = null;
        target.sampleModeButtonHolder1 = null;
        target.sampleModeButtonHolder2 = null;
        target.sampleModeButtonHolder3 = null;
        target.btnComparison = null;
        target.btnDemo1 = null;
        target.btnDemo2 = null;
        target.btnDemo3 = null;
        target.controlHolderRow1 = null;
        target.controlHolderRow2 = null;
        target.controlHolderScrollView = null;
        target.btnTemperatureUnit = null;
        target.chartView = null;
        target.alertSwitch = null;
        target.alertThresholdButton = null;

        // The refs for required views are non-null here, because construction would have failed
        // before finishing otherwise, so they are not checked.
        recordViewRef.setOnClickListener(null);
        recordViewRef = null;
        stopRecordViewRef.setOnClickListener(null);
        stopRecordViewRef = null;
        // The optional refs are null whenever their view was missing at bind time, so each one is
        // checked before its listener is removed.
        if (btnComparisonRef != null) {
            btnComparisonRef.setOnClickListener(null);
            btnComparisonRef = null;
        }
        if (btnDemo1Ref != null) {
            btnDemo1Ref.setOnClickListener(null);
            btnDemo1Ref = null;
        }
        if (btnDemo2Ref != null) {
            btnDemo2Ref.setOnClickListener(null);
            btnDemo2Ref = null;
        }
        if (btnDemo3Ref != null) {
            btnDemo3Ref.setOnClickListener(null);
            btnDemo3Ref = null;
        }
        // Detaching the listeners drops the anonymous classes, each of which captures the
        // fragment, so the views no longer keep it reachable.
        btnTemperatureUnitRef.setOnClickListener(null);
        btnTemperatureUnitRef = null;
        alertSwitchRef.setOnClickListener(null);
        alertSwitchRef = null;
        alertThresholdButtonRef.setOnClickListener(null);
        alertThresholdButtonRef = null;
        // The fab listener is removed last. It has no fragment field to null, so this ref is the
        // only link cleared for it.
        fabRef.setOnClickListener(null);
        fabRef = null;
    }
}
